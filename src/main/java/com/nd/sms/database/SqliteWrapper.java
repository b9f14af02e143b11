package com.nd.sms.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Provider calls that survive a full disk: android.database.sqlite.SqliteWrapper does the work,
 * telling the user when the database can't be opened and rethrowing other SQLite errors.
 */
public final class SqliteWrapper {

    private SqliteWrapper() {
    }

    /**
     * Null when the provider gives no cursor or the database can't be opened.
     */
    public static Cursor query(Context context, ContentResolver resolver, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return android.database.sqlite.SqliteWrapper.query(context, resolver, uri, projection,
                selection, selectionArgs, sortOrder);
    }

    /**
     * The number of rows deleted, or -1 when the database can't be opened.
     */
    public static int delete(Context context, ContentResolver resolver, Uri uri,
            String where, String[] selectionArgs) {
        return android.database.sqlite.SqliteWrapper.delete(context, resolver, uri, where,
                selectionArgs);
    }
}
