/*
 * Holds one shared slide layout size in pixels, taken from the display metrics and matched to the
 * current orientation; init must run before getInstance, and onConfigurationChanged recomputes the
 * size.
 */
package com.nd.sms.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.nd.util.Log;

/**
 * 彩信幻灯片的版面: 随屏幕方向在横屏和竖屏之间切换, 尺寸取屏幕的宽高。
 */
public class LayoutManager {
    private static final String TAG = "LayoutManager";

    private static LayoutManager sInstance;

    private final Context mContext;
    private int mOrientation;
    private int mWidth;
    private int mHeight;

    private LayoutManager(Context context) {
        mContext = context;
        initLayoutParameters(context.getResources().getConfiguration());
    }

    public static void init(Context context) {
        sInstance = new LayoutManager(context);
    }

    public static LayoutManager getInstance() {
        // Throws until init has been called.
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        initLayoutParameters(newConfig);
    }

    private void initLayoutParameters(Configuration configuration) {
        mOrientation = configuration.orientation;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The sides are sorted first, so the result doesn't depend on how the metrics are
        // reported; e.g. 1080x1920 in landscape gives mWidth 1920 and mHeight 1080.
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        // Any orientation other than landscape, undefined included, gets the portrait sizes.
        boolean landscape = mOrientation == Configuration.ORIENTATION_LANDSCAPE;
        mWidth = landscape ? longSide : shortSide;
        mHeight = landscape ? shortSide : longSide;
        Log.v(TAG, "layout " + (landscape ? "landscape " : "portrait ") + mWidth + "x" + mHeight);
    }
}
