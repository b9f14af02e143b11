package com.nd.sms.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog (spinner, or a bar with setProgressStyle(1)); the platform's
 * ProgressDialog does the work.
 */
public class ProgressDialog1 extends ProgressDialog {

    public ProgressDialog1(Context context) {
        super(context);
    }

    public ProgressDialog1(Context context, int theme) {
        super(context, theme);
    }
}
