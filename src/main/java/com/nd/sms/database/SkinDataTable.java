/*
 * Keeps a SQLite table of skins with their name, type, display name, version, scope and install
 * time, and offers listing, insert, update, delete and existence checks over it. The static
 * onCreateTable and onUpgrade run inside the shared open helper's schema callbacks, and
 * onCreateTable seeds rows from SkinManager's installed skins. Instance methods can share one
 * writable handle: open() stores it, and each write uses it if present or else opens and closes
 * its own around the single call. Reads take their own handle and close it only when no open()
 * handle is held.
 */
package com.nd.sms.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.sms.skin.NetSkin;
import com.nd.sms.skin.Skin;
import com.nd.sms.skin.SkinManager;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.List;

public class SkinDataTable {
	private static final String TAG = "SkinDataTable";
	
	private static final String TABLE_NAME = "skin";
	private static final String COL_ID = "_id";
	private static final String COL_NAME = "name";
	private static final String COL_DISPLAYNAME = "displayname";
	// 类型
	private static final String COL_TYPE = "type";
	private static final String COL_VERSION = "version";
	/**
	 * 适用范围，有短信主题，气泡主题
	 */
	private static final String COL_SCOPE = "scope";
	private static final String COL_INSTALL_TIME = "installTime";
	
	private static final String SQL_CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +"(" +
		 COL_ID + " INTEGER PRIMARY KEY autoincrement," +
		 COL_NAME + " TEXT," +
		 COL_TYPE + " INTEGER," +
		 COL_DISPLAYNAME + " TEXT," +
		 COL_VERSION + " TEXT," +
		 COL_SCOPE + " INTEGER," +
		 COL_INSTALL_TIME + " INTEGER" +
		 ");";
	
	/**
	 * installTime is left out, so seeded rows store NULL there; with the descending sort in
	 * getAllSkins, SQLite places these rows after every row that has an install time.
	 */
	private static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + 
				"(" + 
				COL_NAME + "," + 
				COL_TYPE + "," + 
				COL_DISPLAYNAME + "," + 
				COL_VERSION + "," + 
				COL_SCOPE +
				") VALUES(?,?,?,?,?)";
	
	public static void onCreateTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
		List<Skin> skins = SkinManager.getInstance().getInstalledSkins();
		for (Skin skin : skins) {
			db.execSQL(SQL_INSERT, new Object[]{
				skin.getName(),
				skin.getType(),
				skin.getDisplayName(),
				skin.getVersion(),
				skin.getScope()
			});
		}
	}
	
	/**
	 * Drops the table on every version change, whatever the numbers, so rows added through insert
	 * are lost and the table is rebuilt only from what SkinManager reports as installed.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
		onCreateTable(db);
	}
	
	private SmsSQLiteOpenHelper mOpenHelper;
	/**
	 * Non-null only between open() and close(); insert, update and both deletes reuse it instead
	 * of opening their own handle.
	 */
	private SQLiteDatabase mDatabase;
	
	public SkinDataTable(Context context){
		mOpenHelper = new SmsSQLiteOpenHelper(context);
	}
	
	/**
	 * 获取该类型的所有的皮肤
	 * 
	 * @param scope
	 *            类型 当为-1时，所有的主题集都作为结果返回
	 * @return
	 */
	public List<Skin> getAllSkins(int scope) {
		List<Skin> results = new ArrayList<Skin>();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Every row is read, newest install first; scope filtering happens in the loop rather
			// than in SQL, so -1 keeps every row and any other value keeps only rows whose scope
			// column equals it.
			cursor = NdCursorWrapper.createCursor(db.query(TABLE_NAME,null,null,null,null,null,COL_INSTALL_TIME + " desc"));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (scope != -1) {
						if (scope != cursor.getInt(cursor.getColumnIndex(COL_SCOPE))) {
							continue;
						}
					}
					int id = cursor.getInt(cursor.getColumnIndex(COL_ID));
					String name=cursor.getString(cursor.getColumnIndex(COL_NAME));
					int type=cursor.getInt(cursor.getColumnIndex(COL_TYPE));
					String displayname=cursor.getString(cursor.getColumnIndex(COL_DISPLAYNAME));
					String version=cursor.getString(cursor.getColumnIndex(COL_VERSION));
					// The stored scope column is passed, so each skin keeps its own scope.
					Skin skin = new Skin(id,name, type, displayname, version, cursor.getInt(cursor.getColumnIndex(COL_SCOPE)));
					results.add(skin);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllSkins", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The helper returns its one cached database for both readable and writable requests,
			// so closing here while open() is in effect would close the handle the write methods
			// rely on.
			if (!isOpened()) {
				db.close();
			}
		}
		return results;
	}
	
	public void open() {
		mDatabase = mOpenHelper.getWritableDatabase();
	}
	
	public void close() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	public boolean isOpened() {
		return mDatabase != null;
	}
	
	public void insert(Skin skin) {
		// Records whether this call opened the handle, so only a handle opened here is closed
		// afterwards and one opened by the caller stays open.
		boolean needClose = false;
		if (!isOpened()) {
			open();
			needClose = true;
		}
		try {
			ContentValues values = new ContentValues();
			values.put(COL_NAME, skin.getName());
			values.put(COL_TYPE, skin.getType());
			values.put(COL_DISPLAYNAME, skin.getDisplayName());
			values.put(COL_VERSION, skin.getVersion());
			values.put(COL_SCOPE, skin.getScope());
			values.put(COL_INSTALL_TIME, skin.getInstallTime());
			Log.v(TAG, "****skin.getInstallTime()" + skin.getInstallTime());
			// Failures are logged and swallowed, so the caller gets no signal that nothing was
			// written.
			mDatabase.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			Log.e(TAG, "insert", e);
		} finally {
			if (needClose) {
				close();
			}
		}
	}
	
	public void update(Skin skin) {
		boolean needClose = false;
		if (!isOpened()) {
			open();
			needClose = true;
		}
		try {
			ContentValues values = new ContentValues();
			values.put(COL_ID, skin.getId());
			values.put(COL_NAME, skin.getName());
			values.put(COL_TYPE, skin.getType());
			values.put(COL_DISPLAYNAME, skin.getDisplayName());
			values.put(COL_VERSION, skin.getVersion());
			values.put(COL_SCOPE, skin.getScope());
			
			// installTime is not among the values, so an update keeps the stored install time; the
			// row is matched by its _id.
			mDatabase.update(TABLE_NAME, values, COL_ID + "=" + skin.getId(), null);
		} catch (Exception e) {
			Log.e(TAG, "update", e);
		} finally {
			if (needClose) {
				close();
			}
		}
	}
	
	public void delete(int id) {
		boolean needClose = false;
		if (!isOpened()) {
			open();
			needClose = true;
		}
		try {
			mDatabase.delete(TABLE_NAME, COL_ID + "=" + id, null);
		} catch (Exception e) {
			Log.e(TAG, "delete", e);
		} finally {
			if (needClose) {
				close();
			}
		}
	}
	
	public void delete(String fileName) {
		boolean needClose = false;
		if (!isOpened()) {
			open();
			needClose = true;
		}
		try {
			// Removes every row whose name equals the given string, so rows sharing a name are all
			// deleted.
			mDatabase.delete(TABLE_NAME, COL_NAME + "=?", new String[]{fileName});
		} catch (Exception e) {
			Log.e(TAG, "delete", e);
		} finally {
			if (needClose) {
				close();
			}
		}
	}
	
	public boolean skinExists(Context mContent,NetSkin skin,int type){
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		boolean isExists = false;
		try {
			int count = 0;
			String nameString = null;
			// The stored name is the title behind a prefix chosen by type: type 0 with title
			// "Blue" looks for "com.nd.sms.style.Blue", and type 1 looks for
			// "com.nd.sms.style.smspopup.Blue". Any other type runs no query and the method
			// returns false.
			switch (type) {
			case 0:
				nameString = "com.nd.sms.style.".concat(skin.getTitle());
				break;
			case 1:
				nameString = "com.nd.sms.style.smspopup.".concat(skin.getTitle());
				break;
			default:
				break;
			}
			if (nameString != null) {
				cursor = NdCursorWrapper.createCursor(db.query(TABLE_NAME,
						null, COL_NAME + "=?", new String[] { nameString }, null, null, null));
			}
			count = cursor.getCount();
			if (count > 0) {
				isExists = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllSkins", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (!isOpened()) {
				db.close();
			}
		}
		return isExists;
	}
}
