/*
 * Creates one SQLite table, named by the caller, at schema version 1 for per-photo upload records;
 * onOpen and onUpgrade are empty.
 */
package com.nd.sync.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhotoDbHelper extends SQLiteOpenHelper {
	/**
	 * Only this column name is public, so callers can name the id column in their own queries.
	 */
	public final String ID_COLUMN_NAME = "id";
	private final String LASTMOFIED_COLUMN_NAME = "lastmofied";
	private final String UPLOADOVER_COLUMN_NAME = "uploadover";
	private final String UPLOADLENG_COLUMN_NAME = "uploadleng";
	private final String TITILE_COLUMN_NAME = "title";
	private final String PATH_COLUMN_NAME = "path";
	private String hashTableName;

	public PhotoDbHelper(Context context, String name, String tableName) {
		// CursorFactory设置为null,使用默认值
		super(context, name, null, 1);
		this.hashTableName = tableName;
	}

	// 数据库第一次被创建时onCreate会被调用
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key (id, path) lets one id appear with several paths but rejects a
		// repeated pair; unlike DbHelper's luid, id is not a rowid alias.
		db.execSQL("CREATE TABLE " + hashTableName + " (" + ID_COLUMN_NAME
				+ " INTEGER ," + PATH_COLUMN_NAME + " TEXT ,"
				+ LASTMOFIED_COLUMN_NAME + " INTEGER , " + UPLOADOVER_COLUMN_NAME
				+ " BOOLEAN ," + UPLOADLENG_COLUMN_NAME + " LONG ,"
				+ TITILE_COLUMN_NAME + " TEXT ," + "CONSTRAINT   ID_PK   "
				+ "PRIMARY   KEY  " + " ( " + ID_COLUMN_NAME + "," + PATH_COLUMN_NAME
				+ " ) );");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	// 数据库版本升高时会调用onUpgrade
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
