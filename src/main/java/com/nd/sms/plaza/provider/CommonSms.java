/*
 * Static helpers for a list of stock SMS texts kept in two stores: a content provider table
 * reached through CONTENT_URI, and a private SQLite table handled by CommonSmsDb. The provider
 * methods build ContentValues or selections and hand results back to callers. Each CommonSmsDb
 * method opens a fresh database object, does one operation and closes it in a finally block. Both
 * stores are seeded from the same string-array resource.
 */
package com.nd.sms.plaza.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nd.sms.R;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.List;

public class CommonSms {
    /**
     * Authority the URIs below are built on; resolver calls reach the provider only if it is
     * registered under this same authority.
     */
    public final static String AUTHORITY = "com.nd.sms.commonsmsprovider"; 
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CommonSms.TABLE_NAME);
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY + CommonSms.TABLE_NAME;
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY + CommonSms.TABLE_NAME;

    public final static String TABLE_NAME = "commonsms";
    
    public static final String _ID = "_id";
    public static final String BODY = "body";
    public static final String USETIMES = "usetimes";
    public static final String LASTUSEDATE = "lastusedate";
    
    /**
     * Projection order matters: getBodyList reads index 1, which is BODY in this order.
     */
    public final static String[] ALL_COLUMNS = new String[]
        {
            _ID, BODY,  USETIMES, LASTUSEDATE
        };
    
    /**
     * The id field of item is not written; the new row id is parsed from the last path segment of
     * the URI the resolver returns.
     */
    public static long add(Context context,CommonSmsEntity item)
    {
        ContentValues values = new ContentValues();
        values.put(BODY, item.body);
        values.put(USETIMES, item.useTimes);
        values.put(LASTUSEDATE, item.lastUseDate);
        Uri uri =  context.getContentResolver().insert(CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }
    
    public static void init(Context context)
    {
        String[] bodyListCommonSms = context.getResources().getStringArray(R.array.common_sms_items);

        // One entity reused for every row is enough because add copies its fields into fresh
        // ContentValues on each call; lastUseDate stays null. Nothing checks for existing rows, so
        // each call appends the whole list again.
        CommonSmsEntity item = new CommonSmsEntity();
        for (int i = 0; i < bodyListCommonSms.length; i++)
        {
            item.body = bodyListCommonSms[i];
            item.useTimes = 0;
            CommonSms.add(context, item);
        }
    }
    
    /**
     * 根据要显示的列字段查询短信信息
     */
    public static Cursor query(Context cxt)
    { 
        Cursor cursor = null;
        ContentResolver cr = null;
        cr = cxt.getContentResolver();
        // Highest _id first, so the newest rows come first.
        String sortOrder = _ID + " desc ";
        // The caller owns the returned cursor and must close it.
        cursor = cr.query(CommonSms.CONTENT_URI, ALL_COLUMNS, null, null, sortOrder);
       cursor = NdCursorWrapper.createCursor(cursor);
        return cursor;
    }
    
    /**
     * Walks from the first row until past the last and collects column 1, which is BODY under
     * ALL_COLUMNS. The cursor is left open and positioned after the last row; an empty cursor
     * gives an empty list.
     */
    public static List<String> getBodyList(Cursor cursor)
    {
        List<String> result = new ArrayList<String>();
        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast()) 
            {
                result.add(cursor.getString(1));
                cursor.moveToNext();
            }
        }
        return result;
    }

    /**
     * Removes from the local table every row whose text equals name; returns false only when the
     * SQL threw, so no match still gives true.
     */
    public static boolean delCommomSms(Context mContext, String name)
    {
        boolean bResult = true;

        // 1.创建CommonSmsDB对象
        CommonSmsDb mCommonSmsDB = new CommonSmsDb(mContext);

        try
        {
            bResult = mCommonSmsDB.del(name);
        } finally
        {
            mCommonSmsDB.close();
        }

        return bResult;
    }

    /**
     * Appends name as a new row; the same text may be stored more than once.
     */
    public static boolean addCommomSms(Context context, String name)
    {
        boolean bResult = true;

        // 1.创建CommonSmsDB对象
        CommonSmsDb mCommonSmsDB = new CommonSmsDb(context);

        try
        {
            bResult = mCommonSmsDB.save(name);
        } finally
        {
            mCommonSmsDB.close();
        }

        return bResult;
    }

    /**
     * Changes every row whose text equals oldname; as with delete, true even when no row matched.
     */
    public static boolean modiCommomSms(Context context, String oldname, String newname)
    {
        boolean bResult = true;

        // 1.创建CommonSmsDB对象
        CommonSmsDb mCommonSmsDB = new CommonSmsDb(context);

        try
        {
            bResult = mCommonSmsDB.modify(oldname, newname);
        } finally
        {
            mCommonSmsDB.close();
        }

        return bResult;
    }

    public static String[] getCommomSmsString(Context mContext)
    {
        String[] nameItems = null;
        Cursor curItems = null;
        // 1.创建CommonSmsDB对象
        CommonSmsDb mCommonSmsDB = null;

        try
        {
            mCommonSmsDB = new CommonSmsDb(mContext);

            // 2.获取所有常用短信列表
            curItems = mCommonSmsDB.loadAll();

            // 1.0 获取常用短信记录数
            int nCount = curItems.getCount();
            // Moves to row 0 before reading; with zero rows the array is empty and the loop never
            // runs. Column 1 is NAME in the loadAll projection.
            curItems.moveToFirst();

            // 2.0 定义并初始化字符数组对象
            nameItems = new String[nCount];
            for (int i = 0; i < nCount; ++i)
            {
                nameItems[i] = curItems.getString(1);
                curItems.moveToNext();
            }
        } finally
        {
            // Closing in finally releases the cursor and the database even if loadAll or getString
            // throws; the null checks cover a failure before they were assigned.
            if (curItems != null)
            {
                curItems.close();
            }
            if (mCommonSmsDB != null)
            {
                mCommonSmsDB.close();
            }
        }

        return nameItems;
    }

    public static List<String> getDefaultBodyList(Context context)
    {
        List<String> result = new ArrayList<String>();

        Cursor curItems = null;
        // 1.创建CommonSmsDB对象
        CommonSmsDb mCommonSmsDB = null;

        try
        {
            mCommonSmsDB = new CommonSmsDb(context);

            // 2.获取所有常用短信列表
            curItems = mCommonSmsDB.loadAll();

            // 1.0 获取常用短信记录数
            int nCount = curItems.getCount();
            curItems.moveToFirst();

            // Same read as getCommomSmsString, collected into a list instead of an array.
            for (int i = 0; i < nCount; ++i)
            {
                result.add(curItems.getString(1));
                curItems.moveToNext();
            }
        } finally
        {
            if (curItems != null)
            {
                curItems.close();
            }
            if (mCommonSmsDB != null)
            {
                mCommonSmsDB.close();
            }
        }

        return result;
    }

    /**
     * 删除短信息，返回删除条数
     * @param id  短信ID
     */
    public static long deleteCommonSmsById(Context cxt, int id)
    { 
        ContentResolver cr = cxt.getContentResolver();
        String where =  _ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        int retColony = 0;
        // The int row count from the resolver is widened to long; 0 when no row has that id.
        retColony =  cr.delete(CommonSms.CONTENT_URI, where, selectionArgs);
        return retColony;
    }


}
