package com.nd.util;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor that tolerates faults of the providers it reads: a value that can't be read gives the
 * column's empty value (null or 0) instead of an exception, and closing never throws.
 */
public class NdCursorWrapper extends CursorWrapper {

    private static final String TAG = "NdCursorWrapper";

    public NdCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Wraps c; null stays null, so callers keep their null checks.
     */
    public static Cursor createCursor(Cursor c) {
        if (c == null) {
            return null;
        }
        if (c instanceof NdCursorWrapper) {
            return c;
        }
        return new NdCursorWrapper(c);
    }

    public static void closeCursor(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    @Override
    public String getString(int columnIndex) {
        try {
            return super.getString(columnIndex);
        } catch (RuntimeException e) {
            Log.e(TAG, "getString(" + columnIndex + ")", e);
            return null;
        }
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            return super.getInt(columnIndex);
        } catch (RuntimeException e) {
            Log.e(TAG, "getInt(" + columnIndex + ")", e);
            return 0;
        }
    }

    @Override
    public long getLong(int columnIndex) {
        try {
            return super.getLong(columnIndex);
        } catch (RuntimeException e) {
            Log.e(TAG, "getLong(" + columnIndex + ")", e);
            return 0;
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        try {
            return super.getBlob(columnIndex);
        } catch (RuntimeException e) {
            Log.e(TAG, "getBlob(" + columnIndex + ")", e);
            return null;
        }
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "close", e);
        }
    }
}
