package com.nd.sms;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
