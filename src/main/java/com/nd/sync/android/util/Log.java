package com.nd.sync.android.util;

/**
 * Log of the sync code, handed on to android.util.Log. Nothing is logged unless logFlag is set
 * (NdSynchronizer.NdSynchronizerSetLogOpen).
 */
public class Log {

    private static final String TAG = "NdSync";

    public static boolean logFlag = false;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (logFlag) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (logFlag) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (logFlag) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    /** Fine-grained tracing, at the verbose level. */
    public static void trace(String tag, String msg) {
        if (logFlag) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }
}
