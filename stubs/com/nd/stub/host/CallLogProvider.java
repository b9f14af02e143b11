/*
 * Stand-in for the phone's call log provider (authority call_log, CallLog.Calls), which
 * Robolectric lacks: one SQLite table calls with the platform's column names.
 *   call_log/calls[/<id>], call_log/calls/filter/<number> (PHONE_NUMBERS_EQUAL); newest first
 *   unless a sort order is given; a new call is dated now and counts as new and unread unless its
 *   values say otherwise. Writes notify CallLog.Calls.CONTENT_URI.
 */
package com.nd.stub.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import java.util.List;

/**
 * Keeps the call log in a single SQLite table, calls, and serves the three uri forms by placing
 * its own condition and argument ahead of the caller's selection and arguments. Unlike the
 * platform provider, it checks no call log permission.
 */
public class CallLogProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;

    private static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "calllog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                    + " presentation INTEGER NOT NULL DEFAULT 1, post_dial_digits TEXT NOT NULL DEFAULT '',"
                    + " via_number TEXT NOT NULL DEFAULT '', date INTEGER, duration INTEGER,"
                    + " data_usage INTEGER, type INTEGER, features INTEGER NOT NULL DEFAULT 0,"
                    + " subscription_component_name TEXT, subscription_id TEXT,"
                    + " phone_account_address TEXT, new INTEGER, name TEXT, numbertype INTEGER,"
                    + " numberlabel TEXT, countryiso TEXT, voicemail_uri TEXT, is_read INTEGER,"
                    + " geocoded_location TEXT, lookup_uri TEXT, matched_number TEXT,"
                    + " normalized_number TEXT, photo_id INTEGER NOT NULL DEFAULT 0, photo_uri TEXT,"
                    + " formatted_number TEXT, transcription TEXT, last_modified INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new Database(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mOpenHelper.close();
    }

    /** { own where, own args } of the rows a uri names, or null. */
    private static String[] resolve(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.isEmpty() || !"calls".equals(s.get(0))) {
            return null;
        }
        if (s.size() == 1) {
            return new String[] { null, null };
        }
        if (s.size() == 2 && TextUtils.isDigitsOnly(s.get(1))) {
            return new String[] { "_id=?", s.get(1) };
        }
        if (s.size() == 3 && "filter".equals(s.get(1))) {
            return new String[] { "PHONE_NUMBERS_EQUAL(number, ?, 0)", s.get(2) };
        }
        return null;
    }

    private static String where(String own, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return own;
        }
        return own == null ? "(" + selection + ")" : "(" + own + ") AND (" + selection + ")";
    }

    private static String[] args(String own, String[] selectionArgs) {
        if (own == null) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = own;
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] r = resolve(uri);
        if (r == null) {
            // An unknown uri gives null here, and also from insert, while update and delete give
            // 0; the platform provider throws IllegalArgumentException for an unknown uri.
            return null;
        }
        String w = where(r[0], selection);
        String sql = "SELECT " + (projection == null || projection.length == 0 ? "*"
                : TextUtils.join(", ", projection)) + " FROM calls"
                + (w == null ? "" : " WHERE " + w) + " ORDER BY "
                + (TextUtils.isEmpty(sortOrder) ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
        Cursor c = mOpenHelper.getReadableDatabase().rawQuery(sql, args(r[1], selectionArgs));
        c.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String[] r = resolve(uri);
        if (r == null || r[0] != null) {
            return null;
        }
        ContentValues values = initialValues == null ? new ContentValues()
                : new ContentValues(initialValues);
        if (!values.containsKey(CallLog.Calls.DATE)) {
            values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        }
        if (!values.containsKey(CallLog.Calls.NEW)) {
            values.put(CallLog.Calls.NEW, 1);
        }
        if (!values.containsKey(CallLog.Calls.IS_READ)) {
            values.put(CallLog.Calls.IS_READ, 0);
        }
        values.put(CallLog.Calls.LAST_MODIFIED, System.currentTimeMillis());
        long id = mOpenHelper.getWritableDatabase().insertOrThrow("calls", null, values);
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] r = resolve(uri);
        if (r == null) {
            return 0;
        }
        ContentValues v = new ContentValues(values);
        v.put(CallLog.Calls.LAST_MODIFIED, System.currentTimeMillis());
        int count = mOpenHelper.getWritableDatabase().update("calls", v, where(r[0], selection),
                args(r[1], selectionArgs));
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] r = resolve(uri);
        if (r == null) {
            return 0;
        }
        int count = mOpenHelper.getWritableDatabase().delete("calls", where(r[0], selection),
                args(r[1], selectionArgs));
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() == 2 && TextUtils.isDigitsOnly(s.get(1))
                ? CallLog.Calls.CONTENT_ITEM_TYPE : CallLog.Calls.CONTENT_TYPE;
    }
}
