/*
 * Creates, at schema version 1, two SQLite tables whose names the caller supplies: one holding
 * per-contact sync records keyed by luid, and a companion temp table with only luid and hash.
 * onCreate runs once when the database file is first made; onOpen and onUpgrade do nothing, so
 * column changes here never reach databases that already exist.
 */
package com.nd.sync.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	private final String ID_COLUMN_NAME = "luid";
	private final String HASH_COLUMN_NAME = "hash";
	private final String ISSIMUIM_COLUMN_NAME = "is_simuim";

	private final String MOMOID_COLUMN_NAME = "momoid";
	private final String LASTMOFIED_COLUMN_NAME = "lastmofied";
	private final String PHOTOURI_COLUMN_NAME = "photouri";
	private final String CUSTITEM_COLUMN_NAME = "custitem";
	private final String HASPHOTOU_COLUMN_NAME = "hasphoto";
	private final String SIMPLEHASH_COLUMN_NAME = "simplehash";
	private final String URI_COLUMN_NAME = "uri";
	private final String P_COLUMN_NAME = "p";
	private final String T_COLUMN_NAME = "t";
	private final String M_COLUMN_NAME = "m";
	private String hashTableName;
	private String hashTempTableName;

	public DbHelper(Context context, String name, String tableName,
			String hashTempTableName) {
		// CursorFactory设置为null,使用默认值
		super(context, name, null, 1);
		// Table names are pasted into the CREATE statements unquoted, so they must be valid SQL
		// identifiers.
		this.hashTableName = tableName;
		this.hashTempTableName = hashTempTableName;
	}

	// 数据库第一次被创建时onCreate会被调用
	@Override
	public void onCreate(SQLiteDatabase db) {
		// luid as INTEGER PRIMARY KEY becomes the rowid alias, so inserting a repeated luid fails;
		// LONG and BOOLEAN are not SQLite type names and get numeric affinity.
		db.execSQL("CREATE TABLE " + hashTableName + " (" + ID_COLUMN_NAME
				+ " INTEGER PRIMARY KEY," + MOMOID_COLUMN_NAME + " INTEGER ,"
				+ LASTMOFIED_COLUMN_NAME + " INTEGER ," + HASH_COLUMN_NAME
				+ " LONG ," + ISSIMUIM_COLUMN_NAME + " BOOLEAN ,"
				+ PHOTOURI_COLUMN_NAME + " TEXT ," + CUSTITEM_COLUMN_NAME
				+ " TEXT ," + HASPHOTOU_COLUMN_NAME + " BOOLEAN "
				+ ");");
		db.execSQL("CREATE TABLE " + hashTempTableName + " ("
				+ ID_COLUMN_NAME + " INTEGER PRIMARY KEY,"
				+ HASH_COLUMN_NAME + " LONG"
				+ ");");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	// 数据库版本升高时会调用onUpgrade
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
