package com.nd.sms;

import com.nd.util.Log;

/**
 * The messaging core's debug log, under one tag with the calling thread's id.
 */
public class LogTag {
    public static final String TAG = "Mms";

    public static void debug(String msg) {
        Log.d(TAG, "[" + Thread.currentThread().getId() + "] " + msg);
    }
}
