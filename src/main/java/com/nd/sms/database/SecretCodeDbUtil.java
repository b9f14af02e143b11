/*
 * Stores and checks a single secret-box password in the SecretCode table of the database opened
 * through SmsSQLiteOpenHelper. save writes the value produced by Md5.getMD5Str16. getPwd reads
 * that value back. isRealPwd runs the same transform on a candidate and compares the two results,
 * so the entered text itself is never written to the table. Each instance method opens the
 * database itself and closes it before returning.
 */
package com.nd.sms.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.util.Log;
import com.nd.util.Md5;

public class SecretCodeDbUtil {
	private SmsSQLiteOpenHelper dbOpenHelper ;
	public static final String TABLE_NAME = "SecretCode";
	public static final String CN_SECRETCODE = "SecretCode";
	public static final String TAG="SecretCodeDbUtil";
	public SecretCodeDbUtil(Context context){
		dbOpenHelper = new SmsSQLiteOpenHelper(context);
	}
	public static synchronized void onCreateTable(SQLiteDatabase db) {
	    String sqlCreatePrinter="CREATE TABLE "+TABLE_NAME+"("+
                                "_id INTEGER PRIMARY KEY autoincrement"+
                                ","+
                                "SecretBoxPwd TEXT"+
                                ");";
	    db.execSQL(sqlCreatePrinter);
		
	}
	public static synchronized void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Versions below 12 are rebuilt from scratch, so any stored password is discarded on that
		// upgrade.
		if(oldVersion<12){
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			
            onCreateTable(db);
		}
	}
	
	/**
	 * 获取dbhelper
	 * @return SmsSQLiteOpenHelper
	 */
	public SmsSQLiteOpenHelper getDBOpenHelper(){
		return dbOpenHelper;
	}

	/**
	 * 保存密码
	 */
	public synchronized void save(String pwd){
		SQLiteDatabase db=dbOpenHelper.getWritableDatabase();
		// Must be the same transform isRealPwd applies, or stored and entered values would never
		// compare equal.
		String spwd= Md5.getMD5Str16(pwd);
		
		try{
			// Appends a row rather than replacing one, so repeated saves leave several rows and
			// getPwd reads only the first one the query returns.
			String sql=" insert into "+TABLE_NAME+"(SecretBoxPwd) values(?)";
			db.execSQL(sql,new String[]{spwd});
			Log.v(TAG, " insert data for "+TABLE_NAME);
		}finally{
			if(db!=null)db.close();
		}
	}
	/**
	 * 删除密码
	 */
	public synchronized void deletePwd(){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		try{
			String sql=" delete from "+TABLE_NAME;
			db.execSQL(sql);
			Log.v(TAG, " delete All data for "+TABLE_NAME);
		}finally{
			if(db!=null)db.close();
		}
	}
	
	/**
	 * 判断是否为真实的密码
	 */
	public boolean isRealPwd(String pwd){
		
		boolean flag=false;
		String insertPwd=Md5.getMD5Str16(pwd);
		String realPwd=getPwd();
		
		// When no password is stored getPwd yields null, and equals(null) is false, so every
		// candidate is rejected.
		if(insertPwd.equals(realPwd))
			flag=true;
		
		return flag;
		
	}
	
	
	public synchronized String getPwd(){
		String pwd = null ;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cur = null ;
		try{
			String sql="select SecretBoxPwd from "+TABLE_NAME;
			cur =db.rawQuery(sql, null);
			// An empty table returns null, which isRealPwd treats as no match.
			if(!cur.moveToFirst()){
				return pwd;
			}
			pwd=cur.getString(cur.getColumnIndex("SecretBoxPwd"));
			
			return pwd;
		}finally{
			if(cur!=null)cur.close();
			if(db!=null)db.close();
		}
	}
}
