/*
 * Keeps collected messages in a SQLite table. Each row holds an external message id (smsid), the
 * message text, a category name and a stored-time string. The static hooks create or rebuild the
 * table on a database the caller supplies. Instance methods open the database through their own
 * SmsSQLiteOpenHelper, and every one except loadAll closes it before returning; loadAll hands back
 * an open cursor. Readers turn rows into CollectionSmsEntity objects. Deletion and the existence
 * check go by smsid, not by the row's own _id.
 */
package com.nd.sms.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.sms.plaza.CollectionSmsEntity;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;

/**
 * 收藏信息sqllite操作
 * 
 * 
 */
public class CommonUserCollectSmsDb {

	public static final String TABLE_NAME = "commonusercollect_sms";
	private static final String TAG = "CommonUserCollectSmsDb";

	public static void onCreateTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE " + TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY autoincrement,"
				+ "smsid INTEGER, " + "sms TEXT, " + "typename varchar, "
				+ "storetime varchar);";
		db.execSQL(createTableSql);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Versions 8 or lower drop and recreate the table, which discards every collected message.
		if (oldVersion <= 8) {
			db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
			onCreateTable(db);
		}
	}

	private SmsSQLiteOpenHelper dbOpenHelper;

	public CommonUserCollectSmsDb(Context context) {
		this.dbOpenHelper = new SmsSQLiteOpenHelper(context);
	}

	public SmsSQLiteOpenHelper getDBOpenHelper() {
		return this.dbOpenHelper;
	}

	
	/**
	 * 插入收藏
	 * @param smsid
	 * @param sms
	 * @param typename
	 * @param storetime
	 * @return
	 */
	public boolean save(String smsid, String sms, String typename,
			String storetime) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {

			// The bound values fill smsid, sms, typename and storetime in column order. smsid
			// arrives as text, and the INTEGER column's affinity stores numeric text as a number.
			sql = " insert into " + TABLE_NAME
					+ " values (null, ?, ?, ?, ?) ";
			db.execSQL(sql, new String[] { smsid, sms, typename, storetime });
			Log.v(TAG, " insert data for " + TABLE_NAME);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "insert Table t_user err", e);
			return false;
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	/**
	 * 删除记录
	 * @param _id
	 * @return
	 */
	public boolean delById(Integer _id) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {
			// Matches the smsid column, not _id, so every row collected for that message id is
			// removed. true is returned only when execSQL did not throw.
			sql = "delete FROM " + TABLE_NAME + " where smsid= " + _id;
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e(TAG, "delete Table commonuse_sms err ,sql: " + sql, e);
			return false;
		} finally {
			if (null != db) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * 读取全部记录
	 * @return
	 */
	public Cursor loadAll() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// The open cursor leaves the database open and does not include smsid.
		Cursor cur = NdCursorWrapper.createCursor(db.query(TABLE_NAME,
				new String[] { "_id", "sms", "typename", "storetime" }, null,
				null, null, null, null));
		return cur;

	}


	/**
	 * 根据类型查询该类型下的东西
	 * @param typename
	 * @return
	 */
	public ArrayList<CollectionSmsEntity> searchByType(String typename) {
		ArrayList<CollectionSmsEntity> typelist = new ArrayList<CollectionSmsEntity>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		try {
			// The selected columns include the unique _id, so distinct never merges two rows here.
			String sql = "select distinct * from " + TABLE_NAME
					+ " where typename = ? ";

			Cursor cur = db.rawQuery(sql, new String[] { typename });
			if (null != cur) {
				try {
					while (cur.moveToNext()) {
						CollectionSmsEntity entity = new CollectionSmsEntity();
						entity.setSmsId(cur.getInt(cur.getColumnIndex("smsid")));
						entity.setTypeName(cur.getString(cur
								.getColumnIndex("typename")));
						entity.setSmsText(cur.getString(cur.getColumnIndex("sms")));
						typelist.add(entity);
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			}
		} finally {
			if (null != db) {
				db.close();
			}
		}

		return typelist;
	}
	
	
	/**
	 * 判断是否已收藏指定的信息
	 * @param id
	 * @return
	 */
	public boolean isHaveSms(int id)
	{
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		String sql = "select * from " + TABLE_NAME + " where smsid = ? ";
		try
		{
			
			// moveToFirst succeeds only when at least one row matches. The nested finally blocks
			// close the cursor and then the database after the result is decided.
			Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(id) });
			try{
				if(cur.moveToFirst())
				{
					return true;
				}
				else
				{
					
					return false;
				}
			}finally{
				if(cur!=null)
				{
					cur.close();
				}
			}
		}
		finally
		{
			if(db!=null)
			{
				db.close();
			}
		}
		
		
	}

	/**
	 * 按收藏时间查找最近的10条记录
	 * @param endtime
	 * @return
	 */
	public ArrayList<CollectionSmsEntity> searchBytime(String endtime) {
		ArrayList<CollectionSmsEntity> typelist = new ArrayList<CollectionSmsEntity>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// storetime is varchar, so both the >= filter and the ordering compare text. They follow
		// time order only when stored times use a format that sorts that way. limit 0,10 means
		// offset 0 and at most 10 rows, newest first.
		String sql = "select * from " + TABLE_NAME
				+ " where storetime >= ? order by storetime DESC limit 0,10";

		Cursor cur = null;
		try {
			cur = db.rawQuery(sql, new String[] { endtime });
			if (null != cur) {
				while (cur.moveToNext()) {
					CollectionSmsEntity entity = new CollectionSmsEntity();
					entity.setSmsId(cur
							.getInt(cur.getColumnIndex("smsid")));
					entity.setTypeName((cur.getString(cur
							.getColumnIndex("typename"))));
					entity.setSmsText((cur.getString(cur
							.getColumnIndex("sms"))));
					typelist.add(entity);
				}
			}
		} finally {
			if (null != db) {
				db.close();
			}
			if (cur != null) {
				cur.close();
			}
		}

		return typelist;
	}

	public ArrayList<CollectionSmsEntity> getalltype() {
		ArrayList<CollectionSmsEntity> typelist = new ArrayList<CollectionSmsEntity>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// Each returned entity carries only a category name, and its other fields keep their
		// defaults.
		String sql = "select distinct typename from " + TABLE_NAME
				+ " order by _id asc";

		Cursor cur = null;
		try {
			cur = db.rawQuery(sql, null);
			if (null != cur) {
				while (cur.moveToNext()) {
					CollectionSmsEntity entity = new CollectionSmsEntity();
					entity.setTypeName((cur.getString(cur
							.getColumnIndex("typename"))));
					typelist.add(entity);
				}
			}
		} finally {
			if (null != db) {
				db.close();
			}
			if (cur != null) {
				cur.close();
			}
		}

		return typelist;
	}

	/**
	 * 查询收藏数量
	 * @return
	 */
	public int getCount() {
		int count = 0;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if(null != db) {
			try {
				// count(_id) always returns one row, and _id is never null, so this is the total
				// row count. count stays 0 if no row can be read.
				Cursor cur = NdCursorWrapper.createCursor(db.query(TABLE_NAME,
						new String[] { "count(_id)" }, null, null, null, null, null));
				if(null != cur) {
					try{
						if(cur.moveToFirst()) {
							count = cur.getInt(0);
						}
					} finally {
						cur.close();
					}
				}
			}finally{
				db.close();
			}
		}
		
		return count;
	}

}
