/*
 * Stand-in for the phone's system SMS/MMS provider (authorities sms, mms and mms-sms), which
 * Robolectric lacks. The system store is laid out and answers as the app's own secret box store
 * does, so this is NdMmsSmsProvider over a database of its own, mmssms.db (without the secret
 * store's simfield columns). Register it for "sms;mms;mms-sms".
 */
package com.nd.stub.host;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.nd.sms.secretbox.provider.NdMmsSmsDatabaseHelper;
import com.nd.sms.secretbox.provider.NdMmsSmsProvider;

public class MmsSmsProvider extends NdMmsSmsProvider {

    public static final String DATABASE_NAME = "mmssms.db";

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        return new NdMmsSmsDatabaseHelper(context, DATABASE_NAME);
    }
}
