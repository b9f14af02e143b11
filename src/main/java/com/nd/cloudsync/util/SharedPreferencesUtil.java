/*
 * Keeps one private preferences file behind a lazily created, process-wide instance. Getters
 * return the given default when a key is absent; the one-argument getBoolean uses false. Each put
 * commits its own edit at once.
 */
package com.nd.cloudsync.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and state of the cloud sync, one preferences file per process. Once created it no
 * longer needs a context, so callers that only hold a null context still reach it.
 */
public class SharedPreferencesUtil {

    private static final String PREFS_NAME = "cloudsync_settings";

    /**
     * Built by the first getInstance call and never replaced, so later calls ignore their context.
     */
    private static SharedPreferencesUtil sInstance;

    private final SharedPreferences mPrefs;

    private SharedPreferencesUtil(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Only the first call
     * needs a non-null context; any later call may pass null.
     */
    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPreferencesUtil(context);
        }
        return sInstance;
    }

    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    /**
     * commit writes synchronously on the calling thread. Two puts in a row are two separate
     * writes, not one batch.
     */
    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }
}
