/*
 * Opens the app's shared SQLite file at schema version 21 and delegates table creation and
 * upgrades to the per-table classes, calling each one's static hook in a fixed order. Each table
 * decides from oldVersion whether to drop and rebuild, so raising DB_VERSION runs every listed
 * upgrade hook. A lazily created shared instance and a static table-existence check are also
 * offered.
 */
package com.nd.sms.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nd.util.Log;

public class SmsSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ndsms.db";

	private static final int DB_VERSION = 21;

	private final Context mContext;
	
	public SmsSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	public SmsSQLiteOpenHelper(Context context) {
		this(context, DB_NAME, null, DB_VERSION);
	}
	
	private static SmsSQLiteOpenHelper helper = null;
	
	/**
	 * Checks for null twice, outside and inside the class lock, so concurrent first calls build
	 * only one helper; the context from the first call is the one kept.
	 */
	public static SmsSQLiteOpenHelper getInstance(Context ctx){
		if (helper == null) {
			synchronized (SmsSQLiteOpenHelper.class) {
				if (helper == null) {
					helper = new SmsSQLiteOpenHelper(ctx);
				}
			}
		}
		
		return helper;
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		SkinDataTable.onCreateTable(db);
		// This is the only creation hook here that receives the context.
		CommonUseSmsDb.onCreateTable(mContext,db);
		CommonUserCollectSmsDb.onCreateTable(db);
		SmsFavoritesBoxDb.onCreateTable(db);
		SecretContactDbUtil.onCreateTable(db);
		TimeSendSmsDb.onCreateTable(db);
		ConvBgDb.onCreateTable(db);
		BackgroundImageDb.onCreateTable(db);
		SimCardDb.onCreateTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("TAG", "更新数据库///....onUpgrade");
		SkinDataTable.onUpgrade(db, oldVersion, newVersion);
		CommonUserCollectSmsDb.onUpgrade(db, oldVersion, newVersion);
		CommonUseSmsDb.onUpgrade(mContext, db, oldVersion, newVersion);
		SmsFavoritesBoxDb.onUpgrade(db, oldVersion, newVersion);
		SecretContactDbUtil.onUpgrade(db, oldVersion, newVersion);
		
		TimeSendSmsDb.onUpgrade(db, oldVersion, newVersion);
		ConvBgDb.onUpgrade(db, oldVersion, newVersion);
		BackgroundImageDb.onUpgrade(db, oldVersion, newVersion);
		SimCardDb.onUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * check if a table exists.
	 * 
	 * @param db
	 * @param tabName
	 * @return
	 */
	public static boolean tabbleIsExist(SQLiteDatabase db, String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}

		try {
			// Counts sqlite_master entries of type table with the trimmed name; a count above zero
			// means the table exists.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
			Cursor cursor = db.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();

		} catch (Exception e) {
			// a failed lookup is reported as a missing table
		}
		return result;
	}
}
