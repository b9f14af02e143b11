package com.nd.tms.dualsim;

import android.os.Build;

/**
 * The phone's maker and model, by which MobilFactory picks the SIM manager.
 */
public class MobilInfo {

    public static String MANUFACTURER() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String MODEL() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
