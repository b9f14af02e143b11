/*
 * Stores stock phrases in a SQLite table. Each phrase has an autoincrement _id, its text (sms), a
 * numeric category (smstype) and a grade. The static onCreateTable, onUpgrade and insertData
 * methods build the table on a database the caller passes in, then seed it from two string-array
 * resources. Instance methods open the database through their own SmsSQLiteOpenHelper on every
 * call. The write methods, counts and list readers close it before they return, while loadAll, the
 * paged loadSms and loadSearchSms return a cursor that is still open. Paged reads and the
 * position-based deletes share one ordering (newest _id first) and an offset of page*pagesize, so
 * a position on a shown page points at exactly one row.
 */
package com.nd.sms.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.sms.R;
import com.nd.sms.plaza.adapter.SmsManageSelectCommonUseSmsAdapter;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 常用语
 * 
 */
public class CommonUseSmsDb {

	public static final String TABLE_NAME = "commonuse_sms";
	private static final String TAG = "CommonSmsDb";

	/**
	 * 建表并插入默认常用语
	 */
	public static void onCreateTable(Context context, SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE " + TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY autoincrement,"
				+ "sms TEXT,smstype INTEGER, grade INTEGER);";
		db.execSQL(createTableSql);
		// The table is seeded at once, so a newly created or rebuilt table starts out holding the
		// resource phrases for categories 8 and 10.
		insertData(context, db);
	}

	public static void onUpgrade(Context context, SQLiteDatabase db,
			int oldVersion, int newVersion) {
		// Databases at version 8 or lower are rebuilt: the table is dropped, any phrases the user
		// added are lost, and it is seeded again. Later versions leave it untouched.
		if (oldVersion <= 8) {
			db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
			onCreateTable(context, db);
		}
	}

	/**
	 * Each instance owns this helper, and every method gets a fresh database handle from it.
	 */
	private SmsSQLiteOpenHelper dbOpenHelper;

	public CommonUseSmsDb(Context context) {
		this.dbOpenHelper = new SmsSQLiteOpenHelper(context);
	}

	public SmsSQLiteOpenHelper getDBOpenHelper() {
		return this.dbOpenHelper;
	}

	/**
	 * 插入一条常用语
	 * 
	 * @param sms
	 * @param smstype
	 * @param grade
	 * @return
	 */
	public boolean save(String sms, Integer smstype, Integer grade) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {

			// The leading null lets SQLite assign _id. The three bound values fill sms, smstype
			// and grade in column order.
			sql = " insert into " + TABLE_NAME
					+ " values (null, ?, ?, ?) ";
			db.execSQL(
					sql,
					new String[] { sms, String.valueOf(smstype),
							String.valueOf(grade) });
			// Any exception is logged and turned into false, and the finally block closes the
			// database on both paths.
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
	 * 修改常用语
	 * 
	 * @param _id
	 * @param sms
	 * @param smstype
	 * @return
	 */
	public boolean modify(Integer _id, String sms, Integer smstype) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {
			// Only sms is bound as a parameter, while smstype and _id are concatenated as numbers.
			// The grade column is left as it was.
			sql = "update " + TABLE_NAME + " set sms=?,smstype="
					+ smstype + " where _id=" + _id;
			db.execSQL(sql, new Object[] { sms });
			Log.v(TAG, "modify Table t_user ok");
			return true;
		} catch (Exception e) {
			Log.e(TAG, "modify Table t_user err ,sql: " + sql, e);
			return false;
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	/**
	 * 删除常用语
	 * 
	 * @param sms
	 * @param smstype
	 * @return
	 */
	public boolean del(String sms, Integer smstype) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {
			// Removes every row with exactly this text and category, so duplicate phrases go
			// together.
			sql = "delete FROM " + TABLE_NAME + " where sms=?"
					+ " and smstype=" + smstype;
			db.execSQL(sql, new Object[] { sms });
			Log.v(TAG, "delete Table t_user ok");
			return true;
		} catch (Exception e) {
			Log.e(TAG, "delete Table t_user err ,sql: " + sql, e);
			return false;
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	/**
	 * 删除记录
	 * 
	 * @param _id
	 * @return
	 */
	public boolean delById(Integer _id) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {
			// _id is written as a quoted literal, but the INTEGER PRIMARY KEY column's affinity
			// converts it, so it matches the numeric id.
			sql = "delete FROM " + TABLE_NAME + " where _id='" + _id + "' ";
			db.execSQL(sql);

			Log.v(TAG, "delete Table " + TABLE_NAME + " ok");
			return true;
		} catch (Exception e) {
			Log.e(TAG, "delete Table " + TABLE_NAME + " err ,sql: " + sql, e);
			return false;
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	public Cursor loadAll() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// The database is not closed here because the returned cursor still reads from it. The
		// grade column is not selected.
		Cursor cur = NdCursorWrapper.createCursor(db.query(TABLE_NAME,
				new String[] { "_id", "sms", "smstype" }, null, null, null,
				null, null));
		return cur;

	}

	public Cursor loadSms(Integer smstype, Integer pagesize, Integer page) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		// page is zero-based. For example, pagesize 10 and page 2 give Offset 20, which returns
		// the 21st to 30th newest phrases in the category.
		String sql = "select _id,sms,smstype from " + TABLE_NAME
				+ " where smstype=" + smstype + " order by _id desc  "
				+ "Limit " + pagesize + " Offset "
				+ String.valueOf(page * pagesize);

		return db.rawQuery(sql, null);
	}

	@SuppressWarnings("unchecked")
	/**
	 *产生一个数据对象供模版套入 
	 */
	public ArrayList<HashMap<String, String>> loadSms(Integer smstype,
			String searchtext) {
		// The search text is wrapped in % and bound, so it matches anywhere in the phrase. Both
		// the cursor and the database are closed before returning, so the result is a detached
		// list of maps.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		String sql = "select _id,sms,smstype from " + TABLE_NAME
				+ " where smstype=" + smstype + " and sms like ?"
				+ " order by _id desc ";
		Cursor cur = null;
		ArrayList<HashMap<String, String>> data;
		try {
			cur = db.rawQuery(sql, new String[] { "%" + searchtext + "%" });
			data = this.getCommonSmsPolist(cur);
		} finally {
			if (null != cur) {
				cur.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return data;
	}

	/**
	 * 返回指定分类的常用语数量
	 * 
	 * @param smstype
	 * @return
	 */
	public Integer getLoadSmsCount(Integer smstype) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		// The count comes from fetching every matching row and reading getCount. The order by
		// clause has no effect on the count.
		String sql = "select * from " + TABLE_NAME + " where smstype="
				+ smstype + " order by _id desc ";
		Integer c = 0;
		Cursor cur = null;
		try {
			cur = db.rawQuery(sql, null);
			c = cur.getCount();
		} finally {
			if (null != cur) {
				cur.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return c;
	}

	/**
	 * 分页查询符合搜索条件的常用语
	 * 
	 * @param searchtext
	 * @param pagesize
	 * @param page
	 * @return
	 */
	public Cursor loadSearchSms(String searchtext, Integer pagesize,
			Integer page) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// Searches every category, with the same zero-based paging as loadSms, so it pairs with
		// getLoadSearchSmsCount for the page total.
		String sql = "select _id,sms,smstype from " + TABLE_NAME
				+ " where  sms like ? order by _id desc "
				+ " Limit " + pagesize + " Offset "
				+ String.valueOf(page * pagesize);
		return db.rawQuery(sql, new String[] { "%" + searchtext + "%" });
	}

	/**
	 * 返回符合搜索条件的常用语数量
	 * 
	 * @param searchtext
	 * @return
	 */
	public Integer getLoadSearchSmsCount(String searchtext) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		String sql = "select * from " + TABLE_NAME
				+ " where  sms like ? order by _id desc ";
		Cursor cur = null;
		Integer c = 0;
		try {
			cur = db.rawQuery(sql, new String[] { "%" + searchtext + "%" });
			c = cur.getCount();
		} finally {
			if (null != cur) {
				cur.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return c;
	}

	/**
	 * 查询搜索条件下的常用语列表
	 * 
	 * @param searchtext
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, String>> getCommonSmsListBySearch(
			String searchtext) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		ArrayList<HashMap<String, String>> data;
		// Selects all columns, but getCommonSmsPolist reads only _id, smstype and sms from them.
		String sql = "select * from " + TABLE_NAME
				+ " where sms like ? order by _id desc ";
		Cursor cur = db.rawQuery(sql, new String[] { "%" + searchtext + "%" });
		try {
			data = this.getCommonSmsPolist(cur);
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		if (null != db) {
			db.close();
		}
		return data;
	}

	/**
	 * 删除选中的某个常用语
	 * 
	 * @param smstype
	 * @param pagesize
	 * @param page
	 * @param recordid
	 */
	public void delSms(Integer smstype, Integer pagesize, Integer page,
			Integer recordid) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// Finds the row shown at position recordid on a page. For example, pagesize 10, page 1 and
		// recordid 3 give Offset 13, the 14th newest phrase in the category.
		String sql = "select _id from " + TABLE_NAME + " where smstype="
				+ smstype + " order by _id desc  " + "Limit "
				+ String.valueOf(1) + " Offset "
				+ String.valueOf(page * pagesize + recordid);
		Cursor cur = null;
		// id stays -1 when the offset runs past the last row. Autoincrement ids start at 1, so the
		// check id > 0 skips the delete in that case.
		Integer id = -1;
		try {
			cur = db.rawQuery(sql, null);
			Log.e(TAG, "sql:" + sql);
			Log.e(TAG, "count:" + String.valueOf(cur.getCount()));
			if (cur.getCount() >= 1) {
				cur.moveToFirst();
				// 找到该条数据
				id = cur.getInt(0);
			}
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		if (id > 0) {
			// 删除该条数据
			sql = "delete from " + TABLE_NAME + " where _id=" + id;
			db.execSQL(sql);
		}
		if (null != db) {
			db.close();
		}
	}

	/**
	 * 在搜索得到的结果中，删除指定位置的数据
	 * 
	 * @param searchtex
	 * @param pagesize
	 * @param page
	 * @param recordid
	 */
	public void delSerchSms(String searchtex, Integer pagesize, Integer page,
			Integer recordid) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// 查找到对应的ID
		String sql = "select _id from " + TABLE_NAME
				+ " where sms like ? order by _id desc  " + "Limit "
				+ String.valueOf(1) + " Offset "
				+ String.valueOf(page * pagesize + recordid);

		Cursor cur = null;
		Integer id = -1;
		try {
			cur = db.rawQuery(sql, new String[] { "%" + searchtex + "%" });
			Log.e(TAG, "sql:" + sql);
			Log.e(TAG, "count:" + String.valueOf(cur.getCount()));
			if (cur.getCount() >= 1) {
				cur.moveToFirst();
				// 找到该条数据
				id = cur.getInt(0);
			}
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		if (id > 0) {
			// 删除该条数据
			sql = "delete from " + TABLE_NAME + " where _id=" + id;
			db.execSQL(sql);

		}

		if (null != db) {
			db.close();
		}

	}

	/**
	 * Closes whatever database is passed in. It touches no instance state.
	 */
	public void close(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Runs inside table creation on the caller's database and does not close it. Every seeded row
	 * gets grade 0, with category 8 and 10 taken from the matching resource arrays.
	 */
	public static void insertData(Context context, SQLiteDatabase db) {
		String sql = " insert into " + TABLE_NAME
				+ " values (null, ?, ?, ?) ";
		String strs[] = context.getResources().getStringArray(
				R.array.common_smstype8);
		for (int i = 0; i < strs.length; i++) {
			db.execSQL(sql, new String[] { strs[i], "8", "0" });
		}

		String strts1[] = context.getResources().getStringArray(
				R.array.common_smstype10);
		for (int i = 0; i < strts1.length; i++) {
			db.execSQL(sql, new String[] { strts1[i], "10", "0" });
		}
	}

	/**
	 * Maps each row to the adapter's KEY_NAMES entries 1, 2 and 3 for _id, smstype and sms, with
	 * numbers stored as decimal strings. A null cursor gives an empty list, and the caller keeps
	 * the job of closing the cursor.
	 */
	private ArrayList<HashMap<String, String>> getCommonSmsPolist(Cursor cur) {
		ArrayList<HashMap<String, String>> polist = new ArrayList<HashMap<String, String>>();

		if (null != cur) {
			while (cur.moveToNext()) {
				HashMap<String, String> po = new HashMap<String, String>();
				po.put(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[1], (new StringBuilder(
						String.valueOf(cur.getInt(cur.getColumnIndex("_id")))))
						.toString());
				po.put(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[2],
						(new StringBuilder(String.valueOf(cur.getInt(cur
								.getColumnIndex("smstype"))))).toString());
				po.put(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[3],
						(cur.getString(cur.getColumnIndex("sms"))));
				polist.add(po);
			}
			return polist;
		} else {
			return polist;
		}
	}

}
