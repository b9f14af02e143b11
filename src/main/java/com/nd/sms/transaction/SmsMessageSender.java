package com.nd.sms.transaction;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nd.google.android.mms.MmsException;
import com.nd.tms.phoneManager;
import com.nd.util.Log;

import java.util.ArrayList;

/**
 * Sends a text to each destination: the message is put into the SMS provider's outbox (the
 * secret box's for a secret thread) in the given thread, then handed to the radio through phoneManager in the parts it divides it into.
 * The radio's report for each part comes back to PrivilegedSmsReceiver (MESSAGE_SENT), which moves
 * the message to the sent box or marks it failed.
 */
public class SmsMessageSender implements MessageSender {
    private static final String TAG = "SmsMessageSender";

    public static final String MESSAGE_SENT_ACTION = "com.nd.sms.transaction.MESSAGE_SENT";
    public static final String EXTRA_LAST_PART = "last_part";

    private static final Uri OUTBOX_URI = Uri.parse("content://sms/outbox");
    private static final Uri SECRET_OUTBOX_URI = Uri.parse("content://nd-sms/outbox");

    private final Context mContext;
    private final String[] mDests;
    private final String mMessageText;
    private final long mThreadId;
    private final int mPhoneId;
    private final boolean mIsSecret;

    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId,
            int phoneId) {
        this(context, dests, msgText, threadId, phoneId, false);
    }

    /**
     * isSecret: the thread is one of the secret box, whose store keeps the message.
     */
    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId,
            int phoneId, boolean isSecret) {
        mIsSecret = isSecret;
        mContext = context;
        mMessageText = msgText;
        mDests = dests == null ? new String[0] : dests;
        mThreadId = threadId;
        mPhoneId = phoneId;
    }

    public boolean sendMessage(long token) throws MmsException {
        if (mMessageText == null || mDests.length == 0) {
            throw new MmsException("Null message body or have no destination.");
        }
        phoneManager pm = phoneManager.getInstance(mContext);
        ContentResolver resolver = mContext.getContentResolver();
        for (String dest : mDests) {
            Uri uri = phoneManager.addMessageToUri(resolver,
                    mIsSecret ? SECRET_OUTBOX_URI : OUTBOX_URI, dest, mMessageText, null,
                    System.currentTimeMillis(), true, false, mThreadId, mPhoneId, mIsSecret);
            if (uri == null) {
                throw new MmsException("SmsMessageSender: can't store the message to " + dest);
            }
            ArrayList<String> parts = pm.divideMessage(mMessageText, mPhoneId);
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(parts.size());
            for (int i = 0; i < parts.size(); i++) {
                Intent intent = new Intent(MESSAGE_SENT_ACTION, uri, mContext,
                        PrivilegedSmsReceiver.class);
                intent.putExtra(EXTRA_LAST_PART, i == parts.size() - 1);
                sentIntents.add(PendingIntent.getBroadcast(mContext, i, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            try {
                pm.sendMultipartTextMessage(dest, null, parts, sentIntents, null, mPhoneId);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to send to " + dest, e);
                PrivilegedSmsReceiver.markFailed(mContext, uri, 0);
                throw new MmsException("SmsMessageSender: can't send to " + dest, e);
            }
        }
        return false;
    }
}
