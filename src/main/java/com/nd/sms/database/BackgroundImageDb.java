/*
 * Stores background image records in the background_image SQLite table and maps its rows to
 * BackImage objects. The static onCreateTable and onUpgrade act on a database handed to them.
 * Every instance method opens a database through SmsSQLiteOpenHelper, does one insert, update or
 * query, and closes the cursor and database in finally. Rows with an empty locale_number apply to
 * every number and others belong to one number; queryAll matches them in Java and
 * queryLocaleByNumber in SQL.
 */
package com.nd.sms.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.nd.sms.model.BackImage;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 背景图片模型表 数据库操作类
 */
public class BackgroundImageDb {
    private static final String TAG = "BackgroundImageDb";
    public static final String TABLE_NAME = "background_image";

    private static final String CL_NETBGID = "net_bg_id";

    private static final String CL_NAME = "name";

    private static final String CL_ICON_SMALL_URL = "icon_small_url";

    private static final String CL_ICONURL = "icon_url";

    private static final String CL_THUMBNAIL = "thumbnail";

    private static final String CL_BACKGROUND_PATH = "background_path";

    /**
     * In queryAll, an empty value means the row is offered for any number.
     */
    private static final String CL_LOCAL_NUMBER = "locale_number";

    /**
     * Shared by all calls on this instance. Each method closes the database it gets, so the next
     * call reopens it through the helper.
     */
    private SmsSQLiteOpenHelper dbOpenHelper;

    public BackgroundImageDb(Context context) {
        dbOpenHelper = new SmsSQLiteOpenHelper(context);
    }

    public static void onCreateTable(SQLiteDatabase db) {
        // _id is an autoincrement key, so ids of deleted rows are not reused. The other columns
        // are plain TEXT with no constraints, so duplicate net ids are allowed.
        String sql = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY autoincrement,"
                + CL_NETBGID + " TEXT," + CL_NAME + " TEXT," + CL_ICON_SMALL_URL + " TEXT," + CL_ICONURL
                + " TEXT," + CL_THUMBNAIL + " TEXT," + CL_BACKGROUND_PATH + " TEXT," + CL_LOCAL_NUMBER
                + " TEXT);";
        db.execSQL(sql);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from 17 to 18 rebuilds the table empty and loses the stored rows; upgrading
        // from 18 to 19 leaves it untouched.
        if (oldVersion <= 17) {// 版本不高于17时删除并重建表
            db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
            onCreateTable(db);
        }
    }

    public SmsSQLiteOpenHelper getDBOpenHelper() {
        return dbOpenHelper;
    }

    public void add(BackImage backImage) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            // Values are bound as parameters in column order, so a null getter result stores NULL.
            // The new _id is not read back into backImage.
            String sql = " insert into ".concat(TABLE_NAME)
                    .concat("(" + CL_NETBGID + "," + CL_NAME + "," + CL_ICON_SMALL_URL + "," + CL_ICONURL + ","
                            + CL_THUMBNAIL + "," + CL_BACKGROUND_PATH + "," + CL_LOCAL_NUMBER
                            + ") values (?, ?, ?,?,?,?,?) ");
            db.execSQL(
                    sql,
                    new String[] { backImage.getNetBgId(), backImage.getName(),
                            backImage.getIconSmallUrl(), backImage.getIconUrl(),
                            backImage.getThumbnail(), backImage.getBackgroundPath(),
                            backImage.getLocalNumber() });
            Log.v(TAG, " insert data for ".concat(TABLE_NAME));
        } catch (Exception e) {
            Log.e(TAG, "insert Table sms_thread_bg err", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void update(BackImage backImage) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            // Only the thumbnail and background path are rewritten; other columns keep their
            // stored values. An id with no row updates nothing and raises no error.
            ContentValues values = new ContentValues();
            values.put(CL_THUMBNAIL, backImage.getThumbnail());
            values.put(CL_BACKGROUND_PATH, backImage.getBackgroundPath());
            // getId() is turned into a string for the selection argument, so id 7 becomes "7".
            db.update(TABLE_NAME, values, "_id=?", new String[] { backImage.getId() + "" });
            Log.v(TAG, " update data for ".concat(TABLE_NAME));
        } catch (Exception e) {
            Log.e(TAG, "update Table sms_thread_bg err", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads the whole table and filters in Java. A row is kept when its locale_number is empty or
     * null, or when PhoneNumberUtils.compare treats it as the same number as the argument. The
     * locale number itself is not copied into the returned objects. With no matching rows the list
     * is empty, not null.
     */
    public List<BackImage> queryAll(String number) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cur = null;
        List<BackImage> list = new ArrayList<BackImage>();
        try {
            // Passing null for columns and selection fetches every column of every row.
            cur = NdCursorWrapper.createCursor(db.query(TABLE_NAME, null, null, null, null, null, null));
            if (null != cur) {
                while (cur.moveToNext()) {
                    String localNumber = cur.getString(cur.getColumnIndex(CL_LOCAL_NUMBER));
                    System.out.println("...localNumber:" + localNumber);
                    if (TextUtils.isEmpty(localNumber)
                            || PhoneNumberUtils.compare(number, localNumber)) {
                        BackImage bg = new BackImage();
                        bg.setId(cur.getInt(cur.getColumnIndex("_id")));
                        bg.setName(cur.getString(cur.getColumnIndex(CL_NAME)));
                        bg.setNetBgId(cur.getString(cur.getColumnIndex(CL_NETBGID)));
                        bg.setIconSmallUrl(cur.getString(cur.getColumnIndex(CL_ICON_SMALL_URL)));
                        bg.setIconUrl(cur.getString(cur.getColumnIndex(CL_ICONURL)));
                        bg.setThumbnail(cur.getString(cur.getColumnIndex(CL_THUMBNAIL)));
                        bg.setBackgroundPath(cur.getString(cur.getColumnIndex(CL_BACKGROUND_PATH)));
                        list.add(bg);
                    }
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    /**
     * Looks up one row by its _id, passed as text, and returns null when no row matches.
     */
    public BackImage queryByBgId(String _id) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cur = null;
        BackImage bg = null;
        try {
            cur = NdCursorWrapper.createCursor(db.query(TABLE_NAME, null, " _id=?", new String[] { _id }, null, null, null));
            // moveToFirst returns false on an empty result, which leaves bg null.
            if (cur != null && cur.moveToFirst()) {
                bg = new BackImage();
                bg.setId(cur.getInt(cur.getColumnIndex("_id")));
                bg.setName(cur.getString(cur.getColumnIndex(CL_NAME)));
                bg.setNetBgId(cur.getString(cur.getColumnIndex(CL_NETBGID)));
                bg.setIconSmallUrl(cur.getString(cur.getColumnIndex(CL_ICON_SMALL_URL)));
                bg.setIconUrl(cur.getString(cur.getColumnIndex(CL_ICONURL)));
                bg.setThumbnail(cur.getString(cur.getColumnIndex(CL_THUMBNAIL)));
                bg.setBackgroundPath(cur.getString(cur.getColumnIndex(CL_BACKGROUND_PATH)));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return bg;
    }

    /**
     * Returns the first row whose net_bg_id equals netId, or null. With duplicate net ids, no
     * ORDER BY fixes which row comes first.
     */
    public BackImage queryByBgNetId(String netId) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cur = null;
        BackImage bg = null;
        try {
            cur = NdCursorWrapper.createCursor(db.query(TABLE_NAME, null, CL_NETBGID + "=?", new String[] { netId }, null,
                    null, null));
            if (cur != null && cur.moveToFirst()) {
                bg = new BackImage();
                bg.setId(cur.getInt(cur.getColumnIndex("_id")));
                bg.setName(cur.getString(cur.getColumnIndex(CL_NAME)));
                bg.setNetBgId(cur.getString(cur.getColumnIndex(CL_NETBGID)));
                bg.setIconSmallUrl(cur.getString(cur.getColumnIndex(CL_ICON_SMALL_URL)));
                bg.setIconUrl(cur.getString(cur.getColumnIndex(CL_ICONURL)));
                bg.setThumbnail(cur.getString(cur.getColumnIndex(CL_THUMBNAIL)));
                bg.setBackgroundPath(cur.getString(cur.getColumnIndex(CL_BACKGROUND_PATH)));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return bg;
    }

    /**
     * 获取表中数据总数
     */
    public int getCount() {
        // count(_id) counts every row, since _id as the integer primary key is never null. Returns
        // 0 when the database handle is null or the cursor has no row.
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        int count = 0;
        if (null != db) {
            try {
                Cursor cursor = NdCursorWrapper.createCursor(db.query(TABLE_NAME, new String[] { "count(_id)" },
                        null, null, null, null, null));
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            count = cursor.getInt(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } finally {
                // Closed in finally even when the query throws; the cursor is closed first, in its
                // own finally.
                db.close();
            }
        }
        return count;
    }

    /**
     * Compares the number against the locale_number column, using the PHONE_NUMBERS_EQUAL
     * function Android registers in SQLite; the final 0 asks for non-strict matching. Returns the
     * first match or null.
     */
    public BackImage queryLocaleByNumber(String number) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cur = null;
        BackImage bg = null;
        try {
            cur = NdCursorWrapper.createCursor(db.query(TABLE_NAME, null, "PHONE_NUMBERS_EQUAL(" + CL_LOCAL_NUMBER
                    + ",?,0)", new String[] { number }, null, null, null));
            // Only the first matching row is read; later matches are ignored.
            if (cur != null && cur.moveToFirst()) {
                bg = new BackImage();
                bg.setId(cur.getInt(cur.getColumnIndex("_id")));
                bg.setName(cur.getString(cur.getColumnIndex(CL_NAME)));
                bg.setNetBgId(cur.getString(cur.getColumnIndex(CL_NETBGID)));
                bg.setIconSmallUrl(cur.getString(cur.getColumnIndex(CL_ICON_SMALL_URL)));
                bg.setIconUrl(cur.getString(cur.getColumnIndex(CL_ICONURL)));
                bg.setThumbnail(cur.getString(cur.getColumnIndex(CL_THUMBNAIL)));
                bg.setBackgroundPath(cur.getString(cur.getColumnIndex(CL_BACKGROUND_PATH)));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return bg;
    }

}
