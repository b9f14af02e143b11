/*
 * Keeps a list of secret phone numbers, each with an integer type, in SecretContactTable, and
 * answers whether a given number is in it. Numbers are added and deleted one at a time, listed all
 * at once or by type, and looked up with SQLite's PHONE_NUMBERS_EQUAL function rather than plain
 * string equality. onCreateTable and onUpgrade are static hooks that take the caller's open
 * database. The instance methods each open their own connection from the helper and close it
 * before returning.
 */
package com.nd.sms.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;

import com.nd.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SecretContactDbUtil {
	public static final String TAG="SecretContactDbUtil";
	private SmsSQLiteOpenHelper dbOpenHelper;
	public static final String TABLE_NAME="SecretContactTable" ;
	private static final String COL_ID="_id" ;
	private static final String COL_PHONENUMBER="PhoneNumber" ;
	private static final String COL_TYPE="type" ;
	
	private static final String SQL_CREATE_TABLE="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+//creating a Table which's name is SecretContactTable
			COL_ID+" INTEGER PRIMARY KEY autoincrement"+
	        ","+
	        COL_PHONENUMBER+" TEXT"+
	        ","+
	        COL_TYPE+" INTEGER DEFAULT 0"+
	       
	        ");";
	 
	public SecretContactDbUtil(Context context){
		dbOpenHelper=new SmsSQLiteOpenHelper(context);
	}
	
    public static synchronized void onCreateTable(SQLiteDatabase db){
   	 
        db.execSQL(SQL_CREATE_TABLE);
        
    }
    
    /**
     * Branches are exclusive by oldVersion: below 12 the table is dropped and recreated with its
     * rows lost, 12 to 16 may gain the type column, and 17 to 19 may gain simfield.
     */
    public static synchronized void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
    	if (oldVersion < 12) {
    		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreateTable(db);
		}else if (oldVersion < 17) {//低于17版本的表可能已有type字段，所以需要检查。
			// Counts the sqlite_master rows for this table whose stored CREATE statement contains
			// the text "type"; a count of 0 means the column must be added.
			String querySql = "select count(*) as count  from sqlite_master where tbl_name=? and [sql] like '%"
					+ COL_TYPE + "%' ";
			Cursor c = null;
			int count = 0;
			try {
				c = db.rawQuery(querySql, new String[] { TABLE_NAME });
				while (c.moveToNext()) {
					count = c.getInt(c.getColumnIndex("count"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(c!=null){
			    	c.close();
			    }
			}
			// Existing rows get type 0 from the column default, the same value a freshly created
			// table uses.
			if (count == 0) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_TYPE + " INTEGER DEFAULT 0");
			}
		}else if(oldVersion<20){//增加一个simfield的字段
			String querySql = "select count(*) as count  from sqlite_master where tbl_name=? and [sql] like '%"
					+ "simfield" + "%' ";
			Cursor c = null;
			int count = 0;
			try {
				c = db.rawQuery(querySql, new String[] { TABLE_NAME });
				while (c.moveToNext()) {
					count = c.getInt(c.getColumnIndex("count"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(c!=null){
			    	c.close();
			    }
			}
			if (count == 0) {
				// Rows already present take simfield -1 from the column default.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "simfield" + " INTEGER DEFAULT -1");
			}
		}
    }

    public SmsSQLiteOpenHelper getDBOpenHelper() {
		return dbOpenHelper;
	}
	/**
	 * 添加私密联系人号码
	 */
	public synchronized void addSecretPhoneNumber(String phoneNumber,String type){
		SQLiteDatabase db=dbOpenHelper.getWritableDatabase();
		// There is no duplicate check, so adding the same number twice stores two rows.
		String sql="insert into "+TABLE_NAME+"(PhoneNumber,"+COL_TYPE+")"+" values(?,?)";
		try{
			db.execSQL(sql,new String[]{phoneNumber,type});
			Log.v(TAG, " insert data for "+TABLE_NAME);
			
		}finally{
			if(db!=null)db.close();
		}
	}
	public synchronized void deleteSecretPhoneNumber(String phoneNumber){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Removes every row whose number PHONE_NUMBERS_EQUAL treats as equal, so all duplicates of
		// a number go at once.
		String sql = "delete from "+TABLE_NAME+" where PHONE_NUMBERS_EQUAL(PhoneNumber,?,0)";
		try{
			db.execSQL(sql,new String[]{phoneNumber});
			Log.v(TAG, " delete data for "+TABLE_NAME);
		}finally{
			if(db!=null)db.close();
		}
	}
	
	/**
     * 获取私密号码，type为null时获取全部
     * @param type  号码类型
     * @return 无记录时返回null
     */
	public synchronized List<String> getAllSecretPhoneNumber(String type){
		SQLiteDatabase db=dbOpenHelper.getReadableDatabase();
		String sql;
		if (type == null) {
			sql = "select * from "+TABLE_NAME;
		}else {
			// type is bound as text; SQLite applies the column's INTEGER affinity to it before
			// comparing, so "1" matches a stored 1.
			sql = "select * from "+TABLE_NAME+" where type=?";
		}
		Cursor cur=null;
		List<String> al = null;
		try{
			if (type == null) {
				cur = db.rawQuery(sql, null);
			}else {
				cur = db.rawQuery(sql, new String[]{type});
			}
			// The list is created only when rows exist, so an empty table or an unmatched type
			// returns null, not an empty list.
			if(cur.getCount()>0){
				al = new ArrayList<String>();
				while (cur.moveToNext()) {
					al.add(cur.getString(cur.getColumnIndex(COL_PHONENUMBER)));
				}
				return al;
			}
		}finally{
			if(cur!=null)cur.close();
			if(db!=null)db.close();
		}
		return al;
	}

	public synchronized boolean isExistsPhoneNumber(String pNumber){
		boolean flag=false;
		if (pNumber != null) {
			// Separators are stripped before comparing, e.g. "555-0100" becomes "5550100".
			pNumber = PhoneNumberUtils.stripSeparators(pNumber);
			String sql="select count("+COL_PHONENUMBER+") from "+TABLE_NAME+" where PHONE_NUMBERS_EQUAL("+COL_PHONENUMBER+",?,0)";
			SQLiteDatabase db=dbOpenHelper.getReadableDatabase();
			Cursor cur=null;
			// A query failure is swallowed and leaves the result false; a null number returns
			// false without opening the database.
			try{
				cur =  db.rawQuery(sql, new String[]{pNumber});
				if(cur.moveToFirst()){
					if(cur.getInt(0)>0){
						flag=true;
					}
				}
			}catch(Exception ex){

			}finally{
				if(cur!=null)cur.close();
				if(db!=null)db.close();
			}
		}
		return flag;
	}
	
	public synchronized String getSecretType(String pNumber){
		pNumber = PhoneNumberUtils.stripSeparators(pNumber);
		String sql="select "+COL_TYPE+" from "+TABLE_NAME+" where PHONE_NUMBERS_EQUAL("+COL_PHONENUMBER+",?,0)";
		SQLiteDatabase db=dbOpenHelper.getReadableDatabase();
		Cursor cur=null;
		try{
			cur =  db.rawQuery(sql, new String[]{pNumber});
			if(cur.moveToFirst()){
				// With several matches the first row's type wins; no match yields "0", the same as
				// the column default.
				return cur.getString(0);
			}
			return "0";
		}finally{
			if(cur!=null)cur.close();
			if(db!=null)db.close();
		}
	}
}
