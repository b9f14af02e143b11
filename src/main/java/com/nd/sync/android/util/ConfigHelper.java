package com.nd.sync.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account's stored keys (OAuth tokens, profile, login state). saveKey and removeKey collect
 * changes that commit writes; loadKey reads what was committed, "" when a key is missing.
 */
public class ConfigHelper {

    public static final String CONFIG_KEY_BINDED_ACCOUNT_NAME = "binded_account_name";
    public static final String CONFIG_KEY_BINDED_ACCOUNT_TYPE = "binded_account_type";
    public static final String CONFIG_KEY_SKIP_VERSION = "skip_version";

    private static final String PREFS_NAME = "sync_config";

    private static ConfigHelper sInstance;

    private final SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    private ConfigHelper(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public static synchronized ConfigHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigHelper(context);
        }
        return sInstance;
    }

    public String loadKey(String key) {
        return mPrefs.getString(key, "");
    }

    public synchronized void saveKey(String key, String value) {
        editor().putString(key, value);
    }

    public synchronized void removeKey(String key) {
        editor().remove(key);
    }

    public synchronized boolean commit() {
        if (mEditor == null) {
            return true;
        }
        boolean ok = mEditor.commit();
        mEditor = null;
        return ok;
    }

    /** Removes every key at once, together with any change not yet committed. */
    public synchronized void clearkeys() {
        mEditor = null;
        mPrefs.edit().clear().commit();
    }

    private SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = mPrefs.edit();
        }
        return mEditor;
    }
}
