/*
 * Serves table timesmstable through one SmsSQLiteOpenHelper created in onCreate and used by every
 * query and write. The passed uri never picks rows: selection and selectionArgs go straight to
 * SQLite. Writes that change rows notify CONTENT_URI, which query cursors watch.
 */
package com.nd.sms.timesms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.nd.sms.database.SmsSQLiteOpenHelper;

/**
 * The timed messages at TimeSmsTable.TimeSms.CONTENT_URI: the rows of table timesmstable in
 * ndsms.db (created by TimeSendSmsDb). Every change is announced on CONTENT_URI.
 */
public class TimeSmsContentProvider extends ContentProvider {

	private static final String TABLE_NAME = "timesmstable";

	private SmsSQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new SmsSQLiteOpenHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs,
				null, null, sortOrder);
		// The cursor watches CONTENT_URI rather than the requested uri, so a change notification
		// after any write reaches every cursor this provider returned.
		c.setNotificationUri(getContext().getContentResolver(),
				TimeSmsTable.TimeSms.CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long id = db.insert(TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure. The caller then gets null and no
		// notification is sent.
		if (id < 0) {
			return null;
		}
		notifyChange();
		// For example, row id 7 yields CONTENT_URI with /7 appended.
		return ContentUris.withAppendedId(TimeSmsTable.TimeSms.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(TABLE_NAME, values, selection, selectionArgs);
		// A selection that matches nothing returns 0 and sends no notification.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(TABLE_NAME, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(
				TimeSmsTable.TimeSms.CONTENT_URI, null);
	}
}
