/*
 * Stores favorited text messages (source message id, type, address, body, send time) in their own
 * table and offers save, single and batch delete, lookup, loading and count. Every method except
 * loadAll takes a database from its own open helper and closes it before returning, so calls share
 * no handle. save first calls isExsistsByMsgId, which closes its handle, and only then opens a
 * writable one. Duplicates are detected by msgid alone, not by content.
 */
package com.nd.sms.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.nd.sms.model.SmsFavoriteEntity;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.List;

public class SmsFavoritesBoxDb {
	private static final String TAG = "SmsFavoritesBoxDb";
	
	public static  final String TABLE_NAME = "sms_favorites_box";
	
	private static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + 
														"_id INTEGER PRIMARY KEY autoincrement," +
														"msgid INTEGER," +
														"type INTEGER," +
														"address TEXT, " +
														"smscontent TEXT, " +
														"sendtime INTEGER" + 
														");";
	
	private SmsSQLiteOpenHelper dbOpenHelper;
	public SmsSQLiteOpenHelper getDBOpenHelper() {
		return dbOpenHelper;
	}
	
	public static void onCreateTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}
	
	public SmsFavoritesBoxDb(Context context) {
		dbOpenHelper = new SmsSQLiteOpenHelper(context);
	}
	
	/**
	 * Only an upgrade from a version below 11 drops and recreates the table, which discards every
	 * saved favorite; later upgrades leave it untouched.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 11) {
			db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
			onCreateTable(db);
		}
	}
	
	/**
	 * 新增一条收藏短信，已存在时直接返回true
	 */
	public boolean save(String msgid, String address, String smscontent, String type, String sendtime) {
		// Starts true so that a msgid already present counts as success without inserting a second
		// row; only a failed insert turns it false.
		boolean result = true;
		// 先判断是否存在
		if(!isExsistsByMsgId(msgid)){
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			try {
				String sql = " insert into " + TABLE_NAME + "(msgid,type,address,smscontent,sendtime) values (?, ?, ?, ?, ?) ";
				// All values are bound as strings; SQLite's integer affinity stores numeric text
				// such as "3" in the INTEGER columns as a number.
				db.execSQL(sql, new String[] { msgid, type, address,smscontent, sendtime });
				Log.v(TAG, " insert data for " + TABLE_NAME);
			} catch (Exception e) {
				result = false;
				Log.e(TAG, "insert Table " + TABLE_NAME + " err", e);
			} finally {
				if (db != null)
					db.close();
			}
		}
		return result;
	}
	/**
	 * 新增sms收藏对象
	 * @param sms
	 * @return
	 */
	public boolean saveByModel(SmsFavoriteEntity sms) {
		return save(""+sms.getMsgid(), sms.getAddress(), sms.getSmsContent(), ""+sms.getType(), ""+sms.getSendtime());
	}
	
	public boolean delById(Long _id)
	{
		
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {
			// The id is concatenated into the SQL; a null _id yields "_id= null", which matches no
			// row, and the method still returns true.
			sql = "delete FROM " + TABLE_NAME + " where _id= " + _id ;
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e(TAG, "delete Table " + TABLE_NAME + " err ,sql: " + sql,e);
			
			return false;
		} finally {
			if (db != null)
				db.close();
		}
		
		return true;
	}
	
	/**
	 * 批量删除
	 * @param list
	 * @return
	 */
	public boolean deleteBatch(List<SmsFavoriteEntity> list)
	{
		boolean result = false;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {
			// Ids are joined with a trailing comma and the last comma is cut: ids 4 and 7 give
			// "4,7," and then "4,7". An empty list has no comma, so substring(0, -1) throws, the
			// catch logs it and the method returns false.
			StringBuilder str = new StringBuilder("");
			for(SmsFavoriteEntity entity : list){
				str.append(entity.getId()).append(",");
			}
			String resultStr = str.substring(0, str.lastIndexOf(","));
			if(TextUtils.isEmpty(resultStr)){
				return result;
			}
			sql = "delete FROM " + TABLE_NAME + " where _id  in (" + resultStr+")" ;
			Log.v(TAG, sql);
			db.execSQL(sql);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "delete Table " + TABLE_NAME + " err ,sql: " + sql,e);
		} finally {
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
	/**
	 * 加载全部收藏
	 * 
	 * @return
	 */
	public Cursor loadAll() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// The returned cursor is still open and its database is not closed here; the caller must
		// close the cursor.
		return NdCursorWrapper.createCursor(db.query(TABLE_NAME, new String[]{"_id","msgid","address","smscontent","type","sendtime"}, null, null, null, null,null));
	}
	
	/**
	 * 判断是否存在
	 * @param msgid
	 * @return
	 */
	public boolean isExsistsByMsgId(String msgid)
	{
		boolean result = false;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			// There is no catch here: a query failure propagates after the cursor and database are
			// closed, and since save calls this outside its own try, the failure escapes save too.
			String sql = "select * from " + TABLE_NAME + " where msgid = ? ";
			cur = db.rawQuery(sql, new String[] {msgid});
			if (cur.moveToFirst()) {
				result = true;
			}
			
		} finally {
			if(cur!= null){
				cur.close();
			}
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param id
	 * @return
	 */
	public SmsFavoriteEntity queryById(String id)
	{
		SmsFavoriteEntity entity = null;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			String sql = "select * from " + TABLE_NAME + " where _id = ? ";
			cur = db.rawQuery(sql, new String[] {id});
			// Only the first matching row is read; with no match the method returns null. sendtime
			// is read as text even though the column is INTEGER.
			if (cur.moveToFirst()) {
				entity = new SmsFavoriteEntity();
				entity.setId(cur.getLong(cur.getColumnIndex("_id")));
				entity.setMsgid(cur.getLong(cur.getColumnIndex("msgid")));
				entity.setType(cur.getInt(cur.getColumnIndex("type")));
				entity.setAddress(cur.getString(cur.getColumnIndex("address")));
				entity.setSmsContent(cur.getString(cur.getColumnIndex("smscontent")));
				entity.setSendtime(cur.getString(cur.getColumnIndex("sendtime")));
			}
			
		} finally {
			if(cur!= null){
				cur.close();
			}
			if (db != null)
				db.close();
		}
		
		return entity;
	}

	/**
	 * 获取收藏数量
	 * @return
	 */
	public int getCount()
	{
		int result = 0;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if (db != null) {
			try {
				// The count comes from a single aggregate row, read from column 0; an empty table
				// gives 0.
				Cursor cursor = NdCursorWrapper.createCursor(db.query(TABLE_NAME, new String[]{"count(_id)"}, null, null, null, null, null));
				if (cursor != null) {
					try {
						if(cursor.moveToFirst()){
							result = cursor.getInt(0);
						}
					} finally {
						cursor.close();
					}
				}
			}
			finally {
				db.close();
			}
		}
		return result;
	}
	
}
