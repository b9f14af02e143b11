/*
 * Reads an MMS message's download state from its pdu row. init must run first and keeps the
 * application context, so no activity is held. getState queries the st column of the given uri,
 * clears the deferred flag and falls back to the unstarted state when no row is found.
 */
package com.nd.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nd.util.NdCursorWrapper;

/**
 * 彩信下载状态: 取自彩信 pdu 的 st 列。
 */
public class DownloadManager {
    private static final int STATE_UNSTARTED = 0x80;

    // 延迟下载标志位, 不属于状态本身
    private static final int DEFERRED_MASK = 0x04;

    private static DownloadManager sInstance;

    private final Context mContext;

    private DownloadManager(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new DownloadManager(context.getApplicationContext());
    }

    public static DownloadManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    /**
     * 彩信的下载状态(0x81 下载中); 查不到时为未开始。
     */
    public int getState(Uri uri) {
        Cursor cursor = NdCursorWrapper.createCursor(mContext.getContentResolver().query(uri,
                new String[] { "st" }, null, null, null));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the deferred bit is cleared: 0x85 becomes 0x81, while 0x81 stays 0x81.
                    return cursor.getInt(0) & ~DEFERRED_MASK;
                }
            } finally {
                cursor.close();
            }
        }
        return STATE_UNSTARTED;
    }
}
