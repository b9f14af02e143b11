/*
 * Wraps a private SQLite database file holding a table of stock message texts, keyed by an
 * autoincrement ID with the text in NAME. Constructing an instance opens the file and makes sure
 * the table exists, seeding it from the string-array resource the first time. save, modify, del
 * and loadAll then run against that open handle until close is called.
 */
package com.nd.sms.plaza.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.sms.R;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

public class CommonSmsDb 
{
    private final static String TAG = "CommonSmsDb";

    SQLiteDatabase db = null;
    Context context = null;
 
    private static final String DATABASE_NAME = "ndsms.db";
    private static final String TABLE_NAME = "common_sms"; 
    
    CommonSmsDb(Context ctx)
    {
        context = ctx;
        // Mode 0 is MODE_PRIVATE; CreateTable must run right after so later methods find the
        // table.
        db = context.openOrCreateDatabase(DATABASE_NAME, 0, null);
        CreateTable();
        Log.v(TAG, "db path="+db.getPath());
    }
    
    /**
     * 创建数据库表
     */
    public void CreateTable()
    {       
        Cursor utilHasMore = null;
        boolean succeeded = false;
        try
        {
            // Looks the table up in sqlite_master; no matching row means it does not exist yet.
            utilHasMore = db.query("sqlite_master", null, "type='table' and name='"+TABLE_NAME +"'", null, null, null, null);
            utilHasMore = NdCursorWrapper.createCursor(utilHasMore);

            if(utilHasMore.getCount()<=0)
            {
                // Seeding happens only when the table is created here, so rows edited later
                // survive reopening. Each seed row goes through save, which logs and skips a
                // failing insert.
                db.execSQL("CREATE TABLE "+TABLE_NAME+"(ID INTEGER PRIMARY KEY autoincrement,NAME TEXT);");

                String[] bodyListCommonSms = context.getResources().getStringArray(R.array.common_sms_items);

                for(int i=0 ; i<bodyListCommonSms.length ; i++)
                {                   
                    save(bodyListCommonSms[i]);
                }
            }
            succeeded = true;
        }
        catch(Exception ex)
        {
            // Failures are logged, not rethrown, so the constructor still returns an instance.
            Log.e(TAG,"Create Table t_user err,table exists.", ex);
        }finally 
        {
            try 
            {
                if (utilHasMore != null)      
                    utilHasMore.close();
                if (succeeded)
                    Log.v(TAG, "Create Table t_user ok");
            } catch (Exception ex) 
            {
                Log.e(TAG,"Create Table t_user err,table exists.", ex);
            }
        }       
    }
    
    /**
     * 保存常用短信
     */
    public boolean save(String uname)
    {
        boolean result = true;
        String sql = "";
        try
        {
            // Passing null for ID lets autoincrement assign it; the text is bound as a parameter,
            // so quotes inside a message need no escaping.
            sql = "insert into "+TABLE_NAME+" values(null,?)";
            db.execSQL(sql, new Object[]{uname});
            Log.v(TAG, "insert Table t_user ok");
        }
        catch(Exception ex)
        {
            result = false;
            Log.e(TAG,"insert Table t_user err ,sql: " + sql , ex);
        }       
        
        return result;
    }
    
    /**
     * 修改常用短信
     * @param olduname, 原来的短信正文
     * @param newuname, 要修改的短信正文
     */
    public boolean modify(String olduname, String newuname)
    {
        boolean result = true;
        String sql = "";
        try
        {
            // Matches on text, so every row holding the old text changes; true even if nothing
            // matched.
            sql = "update "+TABLE_NAME+" set NAME=? where NAME=?" ;
            db.execSQL(sql, new Object[]{newuname, olduname});
            Log.v(TAG, "modify Table t_user ok");
        }
        catch(Exception ex)
        {
            result = false;
            Log.e(TAG,"modify Table t_user err ,sql: " + sql, ex);
        }       
        return result;
    }
    
    /**
     * 删除常用短信
     */
    public boolean del(String Name)
    {
        boolean result = true;
        String sql = "";
        try
        {
            // Removes every row whose NAME equals the argument, duplicates included.
            sql = "delete FROM "+TABLE_NAME+" where Name=?";
            db.execSQL(sql, new Object[]{Name});
            Log.v(TAG, "delete Table t_user ok");
        }
        catch(Exception ex)
        {
            result = false;
            Log.e(TAG,"delete Table t_user err ,sql: " + sql, ex);
        }       
        return result;
    }
    
    /**
     * 加载常用短信基本信息
     */
    public Cursor loadAll()
    {    
        // ID is at index 0 and NAME at 1; callers read index 1 and must close the cursor before
        // calling close.
        return NdCursorWrapper.createCursor(db.query(TABLE_NAME, new String[]{"ID", "NAME"}, null, null, null, null, null));
    }

    /**
     * 关闭数据库
     */
    public void close()
    {    
        // The instance can't be used afterwards; callers create a new one per operation.
        db.close();
    }
}
