/*
 * Deletes each entry directly inside the drm folder of the app's cache directory, logging any it
 * cannot remove; the folder itself stays.
 */
package com.nd.sms.drm;

import android.content.Context;

import com.nd.util.Log;

import java.io.File;

/**
 * 受版权保护(DRM)的彩信媒体在应用缓存目录 drm 下解出的临时文件; 启动和退出时清掉。
 */
public class DrmUtils {
    private static final String TAG = "DrmUtils";

    private static final String DRM_TEMP_DIR = "drm";

    public static void cleanupStorage(Context context) {
        File dir = new File(context.getCacheDir(), DRM_TEMP_DIR);
        File[] files = dir.listFiles();
        // Null when the folder is absent or unreadable.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                Log.w(TAG, "cannot delete " + file.getName());
            }
        }
    }
}
