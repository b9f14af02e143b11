package com.nd.sms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nd.sms.MmsConfig;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 旧消息自动删除: 开关存在默认设置 pref_key_auto_delete 中; 每个会话的短信、彩信条数上限取自 MmsConfig。
 */
public class Recycler {
    private static final String TAG = "Recycler";

    private static final String AUTO_DELETE = "pref_key_auto_delete";
    private static final boolean DEFAULT_AUTO_DELETE = false;

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");

    public static boolean isAutoDeleteEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(AUTO_DELETE, DEFAULT_AUTO_DELETE);
    }

    /**
     * 是否有会话的短信或彩信条数超过上限。
     */
    public static boolean checkForThreadsOverLimit(Context context) {
        return anyThreadOverLimit(context, SMS_URI, MmsConfig.getDefaultSMSMessagesPerThread())
                || anyThreadOverLimit(context, MMS_URI, MmsConfig.getDefaultMMSMessagesPerThread());
    }

    private static boolean anyThreadOverLimit(Context context, Uri uri, int limit) {
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        Cursor cursor = null;
        try {
            cursor = NdCursorWrapper.createCursor(context.getContentResolver().query(uri,
                    new String[] { "thread_id" }, null, null, null));
            if (cursor == null) {
                return false;
            }
            while (cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                Integer count = counts.get(threadId);
                int n = count == null ? 1 : count + 1;
                if (n > limit) {
                    Log.v(TAG, "thread " + threadId + " over limit " + limit + " in " + uri);
                    return true;
                }
                counts.put(threadId, n);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
