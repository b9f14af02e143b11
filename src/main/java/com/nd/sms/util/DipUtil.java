package com.nd.sms.util;

import android.content.Context;

/**
 * Converts density-independent pixels to the screen's pixels.
 */
public class DipUtil {

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The same conversion, unrounded. */
    public static float dp2Px(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
