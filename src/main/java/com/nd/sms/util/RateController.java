package com.nd.sms.util;

import android.content.Context;

/**
 * 彩信发送频率控制, 启动时建立。
 */
public class RateController {
    private static RateController sInstance;

    private final Context mContext;

    private RateController(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new RateController(context.getApplicationContext());
    }
}
