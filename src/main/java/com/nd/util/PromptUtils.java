package com.nd.util;

import android.content.Context;
import android.widget.Toast;

public class PromptUtils {

    /**
     * Shows text as a toast. duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void showToast(Context context, int duration, String text) {
        Toast.makeText(context, text, duration).show();
    }

    /** The same, with the text given as a string resource. */
    public static void showToast(Context context, int duration, int resId) {
        Toast.makeText(context, resId, duration).show();
    }
}
