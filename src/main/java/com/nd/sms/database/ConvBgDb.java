/*
 * Maps phone numbers to conversation background choices, each an image id plus a path, in a SQLite
 * table. Lookups, updates and deletes match numbers with Android's PHONE_NUMBERS_EQUAL SQL
 * function, so different formats of one number can hit the same row, while add stores the number
 * exactly as given. add inserts without checking, so keeping one row per number means calling
 * isExsistsByMsgId first and using update when it returns true. Each instance method opens the
 * database through this object's helper and closes it before returning.
 */
package com.nd.sms.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.sms.model.ConversationBackground;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

public class ConvBgDb {

	public static final String TABLE_NAME = "conv_bg";

	/**
	 * These column names are shared by the schema, the ContentValues keys and the cursor lookups.
	 */
	private static final String CL_BG_IMAGE_ID = "bg_image_id";
	private static final String CL_PATH = "path";
	private static final String CL_PHONE_NUMBER = "phone_number";

	private static final String TAG = "ConvBgDb";

	private SmsSQLiteOpenHelper dbOpenHelper;

	public ConvBgDb(Context context) {
		dbOpenHelper = new SmsSQLiteOpenHelper(context);
	}

	public static void onCreateTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE " + TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY autoincrement," + "phone_number "
				+ "TEXT," + CL_BG_IMAGE_ID + " TEXT," + CL_PATH + " TEXT" + ");";
		db.execSQL(createTableSql);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Versions 17 or lower drop and recreate the table, which discards every saved background.
		if (oldVersion <= 17) {
			db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
			onCreateTable(db);
		}
	}

	public SmsSQLiteOpenHelper getDBOpenHelper() {
		return this.dbOpenHelper;
	}

	public void add(ConversationBackground convBg) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		try {
			sql = " insert into " + TABLE_NAME
					+ "(phone_number,bg_image_id,path) values (?,?,?) ";
			db.execSQL(sql,
					new String[] { convBg.getPhoneNumber(),
							convBg.getBgImageId(), convBg.getPath() });
			Log.v(TAG, " insert data for " + TABLE_NAME);
		} catch (Exception e) {
			Log.e(TAG, "insert Table  err", e);
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	public void update(ConversationBackground convBg) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(CL_BG_IMAGE_ID, convBg.getBgImageId());
			values.put(CL_PATH, convBg.getPath());
			// Rewrites the image id and path of every row whose number matches. The stored phone
			// number itself is not changed.
			db.update(TABLE_NAME, values, "PHONE_NUMBERS_EQUAL("
					+ CL_PHONE_NUMBER + ",?,0)",
					new String[] { convBg.getPhoneNumber() });
			Log.v(TAG, " update data for " + TABLE_NAME);
		} catch (Exception e) {
			Log.e(TAG, "update Table " + TABLE_NAME + " err", e);
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	public boolean isExsistsByMsgId(String phoneNumber) {
		// Starts as true and flips to false only when the query returns no row.
		boolean isExsists = true;

		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			String sql = "select * from " + TABLE_NAME
					+ " where PHONE_NUMBERS_EQUAL(" + CL_PHONE_NUMBER + ",?,0)";
			cur = db.rawQuery(sql, new String[] { phoneNumber });
			if (!cur.moveToFirst()) {
				isExsists = false;
			}
		} finally {
			if (null != cur) {
				cur.close();
			}
			if (null != db) {
				db.close();
			}
		}

		return isExsists;
	}

	public void deleteByThreadId(String phoneNumbers) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		try {
			// Despite the method name, rows are deleted by phone-number match on the given string.
			db.delete(TABLE_NAME, "PHONE_NUMBERS_EQUAL(" + CL_PHONE_NUMBER
					+ ",?,0)", new String[] { phoneNumbers });
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

	/**
	 * 查询背景图片的数量
	 * 
	 * @return
	 */
	public int getCount() {
		int count = 0;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if(null != db) {
			try {			
				Cursor cur = NdCursorWrapper.createCursor(db.query(TABLE_NAME,
						new String[] { "count(_id)" }, null, null, null, null, null));
				if(null != cur) {
					try {
						if(cur.moveToFirst()) {
							count = cur.getInt(0);
						}
					} finally {
						cur.close();
					}
				}
			} finally {
				db.close();
			}
		}
		return count;
	}

	/**
	 * 根据号码获取背景图片的PATH值
	 * 
	 * @param number
	 */
	public ConversationBackground queryBgImagePathByNumber(String number) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "";
		Cursor cur = null;
		ConversationBackground convBg = null;
		try {
			sql = "select * from " + TABLE_NAME
					+ " where PHONE_NUMBERS_EQUAL(" + CL_PHONE_NUMBER + ",?,0)";
			cur = db.rawQuery(sql, new String[] { number });
			// Only the first matching row is used. The method returns null when nothing matches,
			// and the returned object gets the image id and path but not the phone number.
			if (cur.moveToFirst()) {
				convBg = new ConversationBackground();
				String bgImageId = cur.getString(cur
						.getColumnIndex(CL_BG_IMAGE_ID));
				String path = cur.getString(cur.getColumnIndex(CL_PATH));
				convBg.setBgImageId(bgImageId);
				convBg.setPath(path);
			}
		} finally {
			if (null != cur) {
				cur.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return convBg;

	}

	/**
	 * 删除所有会话背景的数据
	 */
	public void deleteAll() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		try {
			// Deletes rows whose phone_number is not the text "0". Rows with a NULL number also
			// stay, because comparing NULL with <> never yields true.
			db.delete(TABLE_NAME, CL_PHONE_NUMBER + "<>? ",
					new String[] { "0" });
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}

}
