package com.nd.sms.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.nd.sms.secretbox.SecretBoxUtil;
import com.nd.tms.PhoneParam;
import com.nd.tms.phoneManager;
import com.nd.util.Log;

/**
 * Receives new SMS (SMS_RECEIVED, registered by LocalService with the highest priority): the
 * PDUs are parsed and the message stored in the inbox through phoneManager, in the thread and SIM
 * slot of its sender, then the new-message notification and popup are raised. A message from a
 * number of the secret box or the blacklist goes to the secret store's inbox instead, where
 * getOrCreateThreadId puts its thread, and raises neither. It also takes the
 * radio's report on a message that SmsMessageSender sent (MESSAGE_SENT).
 */
public class PrivilegedSmsReceiver extends BroadcastReceiver {
    private static final String TAG = "PrivilegedSmsReceiver";
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri SECRET_INBOX_URI = Uri.withAppendedPath(SecretBoxUtil.ND_SMS_URI, "inbox");
    private static final int MESSAGE_TYPE_SENT = 2;
    private static final int MESSAGE_TYPE_FAILED = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (SMS_RECEIVED_ACTION.equals(action)) {
            Uri uri = storeMessage(context, intent);
            if (uri != null && !SECRET_INBOX_URI.getAuthority().equals(uri.getAuthority())) {
                MessagingNotification.blockingUpdateNewMessageIndicator(context, true, false);
            }
        } else if (SmsMessageSender.MESSAGE_SENT_ACTION.equals(action)) {
            Uri uri = intent.getData();
            if (getResultCode() == Activity.RESULT_OK) {
                if (intent.getBooleanExtra(SmsMessageSender.EXTRA_LAST_PART, true)) {
                    ContentValues values = new ContentValues(1);
                    values.put("type", MESSAGE_TYPE_SENT);
                    context.getContentResolver().update(uri, values, "type<>?",
                            new String[] { String.valueOf(MESSAGE_TYPE_FAILED) });
                }
            } else {
                markFailed(context, uri, intent.getIntExtra("errorCode", getResultCode()));
            }
        }
    }

    /**
     * Moves a message that could not be sent to the failed box and raises the send-failed
     * notification.
     */
    static void markFailed(Context context, Uri uri, int errorCode) {
        ContentValues values = new ContentValues(2);
        values.put("type", MESSAGE_TYPE_FAILED);
        values.put("error_code", errorCode);
        context.getContentResolver().update(uri, values, null, null);
        MessagingNotification.updateSendFailedNotification(context);
    }

    /**
     * Joins the parts of the received message and stores it; null when the PDUs can't be read.
     */
    private Uri storeMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        if (pdus == null || pdus.length == 0) {
            return null;
        }
        phoneManager pm = phoneManager.getInstance(context);
        PhoneParam param = new PhoneParam(TelephonyManager.PHONE_TYPE_NONE);
        StringBuilder body = new StringBuilder();
        SmsMessage first = null;
        for (Object pdu : pdus) {
            SmsMessage msg = pm.createFromPdu((byte[]) pdu, param);
            if (msg == null) {
                continue;
            }
            if (first == null) {
                first = msg;
            }
            if (msg.getDisplayMessageBody() != null) {
                body.append(msg.getDisplayMessageBody());
            }
        }
        if (first == null || first.getDisplayOriginatingAddress() == null) {
            Log.e(TAG, "storeMessage: unreadable pdus");
            return null;
        }
        String address = first.getDisplayOriginatingAddress();
        long threadId = pm.getOrCreateThreadId(context, address, param);
        int phoneId = pm.getSlotByPhoneType(param.phoneType);
        boolean isSecret = SecretBoxUtil.isExistSecretNumber(context, address);
        Uri uri = phoneManager.addMessageToUri(context.getContentResolver(),
                isSecret ? SECRET_INBOX_URI : INBOX_URI, address,
                body.toString(), null, System.currentTimeMillis(), false,
                false, threadId, phoneId, isSecret);
        Log.v(TAG, "storeMessage: " + uri);
        return uri;
    }
}
