/*
 * Runs each MMS retrieve request on its own worker thread, and each thread stops only its own
 * start id. onStartCommand checks the intent, marks the notification row downloading and starts
 * retrieve. retrieve reads the content location, holds the MMS connection through phoneManager
 * only while httpGet runs, then parses the bytes and persists a RetrieveConf. Any exception on
 * that path sets the state back so the download can be tried again.
 */
package com.nd.sms.transaction;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.RetrieveConf;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Downloads an MMS whose notification (m-notification-ind) is in the inbox: extra "uri" names the
 * notification, "type" the transaction (1: retrieve). The message is fetched from its content
 * location over the MMS connection (through the carrier's MMS proxy when there is one), parsed,
 * stored in the inbox in place of the notification and announced as a new message. While it runs
 * the notification's state ("st") is "downloading", and it goes back to "not started" on failure.
 */
public class TransactionService extends Service {
    private static final String TAG = "TransactionService";

    public static final int RETRIEVE_TRANSACTION = 1;

    /**
     * The values written to the notification row's "st" column.
     */
    private static final int STATE_UNSTARTED = 0x80;
    private static final int STATE_DOWNLOADING = 0x81;

    private static final Uri MMS_INBOX_URI = Uri.parse("content://mms/inbox");

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A request that is not a retrieve or has no uri is dropped at once and is not restarted.
        if (intent == null || intent.getIntExtra("type", -1) != RETRIEVE_TRANSACTION
                || intent.getStringExtra("uri") == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Uri uri = Uri.parse(intent.getStringExtra("uri"));
        // Set on the calling thread before the worker starts, so the row shows downloading as soon
        // as the request is accepted.
        setState(uri, STATE_DOWNLOADING);
        new Thread(new Runnable() {
            public void run() {
                try {
                    retrieve(uri);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to retrieve " + uri, e);
                    setState(uri, STATE_UNSTARTED);
                } finally {
                    // stopSelf(startId) stops the service only when this is the latest start, so
                    // parallel downloads keep it alive until the last one ends.
                    stopSelf(startId);
                }
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    private void retrieve(Uri uri) throws Exception {
        String location = null;
        Cursor c = NdCursorWrapper.createCursor(getContentResolver().query(uri,
                new String[] { "ct_l" }, null, null, null));
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    location = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if (TextUtils.isEmpty(location)) {
            throw new IllegalStateException("No content location in " + uri);
        }

        phoneManager pm = phoneManager.getInstance(this);
        // Slot 0's send type is kept in one variable, so the connection is opened and closed for
        // the same type.
        int phoneType = pm.getSendType(0);
        pm.beginMmsConnectivity(phoneType);
        byte[] data;
        try {
            // The finally releases the MMS connection even when the download throws.
            data = httpGet(location, pm.getMmsc(0));
        } finally {
            pm.endMmsConnectivity(phoneType);
        }

        GenericPdu pdu = new PduParser(data, true).parse();
        // Any other PDU type counts as a failure and leads to the state reset in onStartCommand.
        if (!(pdu instanceof RetrieveConf)) {
            throw new IllegalStateException("Not a retrieved message: " + location);
        }
        // The notification row is deleted only after this persist succeeds, so a failure earlier
        // leaves the notification for a retry.
        Uri msgUri = com.google.android.mms.pdu.PduPersister
                .getPduPersister(getApplicationContext())
                .persist(pdu, MMS_INBOX_URI, true, false, null);
        ContentValues values = new ContentValues(1);
        // seen=0 lets the popup scan in MessagingNotification offer this message.
        values.put("seen", 0);
        getContentResolver().update(msgUri, values, null, null);
        getContentResolver().delete(uri, null, null);
        MessagingNotification.blockingUpdateNewMessageIndicator(this, true, false);
    }

    private static byte[] httpGet(String location, ContentValues mmsc) throws Exception {
        Proxy proxy = Proxy.NO_PROXY;
        // The proxy comes from the MMSC settings when an address is set; a missing port defaults
        // to 80.
        if (mmsc != null && !TextUtils.isEmpty(mmsc.getAsString("proxyAddress"))) {
            Integer port = mmsc.getAsInteger("proxyPort");
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    mmsc.getAsString("proxyAddress"), port == null ? 80 : port));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection(proxy);
        // Connect may take 30 s and each read 60 s before the call throws.
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(60 * 1000);
        conn.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message");
        try {
            // Only status 200 counts; any other status throws and ends in the reset to not
            // started.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode() + " " + location);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads in 8 KB chunks until end of stream.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private void setState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put("st", state);
        try {
            // Failures are only logged, so a reset that fails in the catch path can't stop
            // stopSelf from running.
            getContentResolver().update(uri, values, null, null);
        } catch (RuntimeException e) {
            Log.e(TAG, "setState " + uri, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
