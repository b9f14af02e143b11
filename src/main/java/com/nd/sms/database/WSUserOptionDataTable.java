/*
 * Defines a table of device and product fields (imei, os, version, model, web_way, send time,
 * product id and product version) with static create and upgrade hooks.
 */
package com.nd.sms.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * (用户功能使用情况上传表结构)
 */
public class WSUserOptionDataTable {
	private static final String TAG = "WSUserOption";
	private static final String TABLE_NAME = "tb_useroption";

	private static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
			+ "_id INTEGER PRIMARY KEY autoincrement, "
			+ "imei varchar, " + "os varchar, "
			+ "version varchar, " + "model varchar"
			+ ", "+ "web_way varchar"
			+ ", "+ "send_time varchar"
			+ ", "+ "product_id varchar"
			+ ", "+ "product_version varchar"
			+ "  );";

	private SmsSQLiteOpenHelper dbOpenHelper;

	public WSUserOptionDataTable(Context context) {
		dbOpenHelper = new SmsSQLiteOpenHelper(context);
	}

	public static void onCreateTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

		// The table is always dropped and is recreated empty only when oldVersion is above 16, so
		// upgrading from 16 leaves no table while upgrading from 18 leaves an empty one.
		db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
		if(oldVersion <=16){
			//当为该版本时，升级则不再需要升级该表
		}else{
			onCreateTable(db);
		}
	}
}
