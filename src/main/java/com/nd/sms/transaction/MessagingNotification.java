/*
 * Builds the new-message and send-failed notifications from the phone's SMS and MMS stores, and
 * starts the popup for messages not seen yet. blockingUpdateNewMessageIndicator scans the unread
 * inbox SMS and MMS and keeps the newest one for the text. It then cancels or posts notification
 * 123, and for a new message it rings and vibrates through alert and hands the unseen rows to
 * popup. popup marks those rows seen before it starts the popup screen.
 * updateSendFailedNotification counts failed SMS for notification 789. On API 26 and up, the
 * channel that init creates must exist before either notification is posted.
 */
package com.nd.sms.transaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The new-message and send-failed notifications, and the new-message popup. What they do follows
 * the general settings: "status" (the status-bar notification), "status_sms" (the message text in
 * it), "ringtone" (the ring in "music_uri", else the phone's notification sound), "vibrate",
 * "popwindow" (the popup) and "random_skip_pop" (no popup for the conversation that is open on
 * screen).
 */
public class MessagingNotification {
    private static final String TAG = "MessagingNotification";

    private static final String CHANNEL_ID = "new_messages";
    /**
     * Each id is fixed, so every update replaces the earlier notification of its kind instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 123;
    private static final int FAILED_NOTIFICATION_ID = 789;

    /**
     * The whole-store uris serve the failed-message count and the seen updates; the inbox uris
     * bound the unread scans.
     */
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri MMS_INBOX_URI = Uri.parse("content://mms/inbox");

    /**
     * Type 1 is the SMS inbox box, and read = 0 keeps only the unread rows.
     */
    private static final String NEW_INCOMING_SM_CONSTRAINT = "(type = 1 AND read = 0)";
    // m-notification-ind (130) and m-retrieve-conf (132)
    private static final String NEW_INCOMING_MM_CONSTRAINT = "(msg_box=1 AND read=0 AND (m_type=130 OR m_type=132))";
    /**
     * The loops read columns by index, so this order matters: seen is index 5 for SMS and index 4
     * for MMS.
     */
    private static final String[] SMS_PROJECTION = { "_id", "thread_id", "address", "body", "date", "seen" };
    private static final String[] MMS_PROJECTION = { "_id", "thread_id", "date", "sub", "seen" };

    /**
     * Vibrator pattern: wait 0 ms, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
     */
    private static final long[] VIBRATE_PATTERN = { 0, 250, 250, 250 };

    // The screens are named, as the app's other starters name them, so that this class can be
    // used before (and by) them.
    private static final String POPUP_ACTIVITY = "com.nd.sms.activity.MessagePopup";
    private static final String COMPOSE_ACTIVITY = "com.nd.sms.activity.ComposeMessageActivity";
    private static final String MAIN_ACTIVITY = "com.nd.sms.activity.MainActivity";

    /**
     * Volatile because a UI thread writes it while the worker thread of
     * nonBlockingUpdateNewMessageIndicator reads it in popup.
     */
    private static volatile long sCurrentlyDisplayedThreadId = -1;

    private MessagingNotification() {
    }

    /**
     * Below API 26 there are no channels, so nothing is done.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Sound and vibration follow the settings at each message, so the channel has none.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_messages),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration(false);
            getNotificationManager(context).createNotificationChannel(channel);
        }
    }

    /**
     * The thread the compose screen shows, or -1 when none is shown.
     */
    public static void setCurrentlyDisplayedThreadId(long threadId) {
        sCurrentlyDisplayedThreadId = threadId;
    }

    /**
     * Each call starts its own plain thread, so the caller doesn't wait on the provider queries,
     * and overlapping calls can run at the same time.
     */
    public static void nonBlockingUpdateNewMessageIndicator(final Context context,
            final boolean isNew, final boolean isStatusMessage) {
        new Thread(new Runnable() {
            public void run() {
                blockingUpdateNewMessageIndicator(context, isNew, isStatusMessage);
            }
        }).start();
    }

    /**
     * With isNew false, both notifications are refreshed without ringing, vibrating or opening the
     * popup.
     */
    public static void blockingUpdateAllNotifications(Context context) {
        blockingUpdateNewMessageIndicator(context, false, false);
        updateSendFailedNotification(context);
    }

    /**
     * Shows or clears the new-message notification for the unread received messages. For a new
     * message (isNew) it also rings, vibrates and opens the popup on the messages not seen yet,
     * which are then marked seen; a status report (isStatusMessage) opens no popup.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, boolean isNew,
            boolean isStatusMessage) {
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(context);
        // Each entry is {message id, thread id}, so popup can drop the on-screen thread before
        // only the ids go into the intent.
        List<long[]> unseenSms = new ArrayList<long[]>();
        List<long[]> unseenMms = new ArrayList<long[]>();
        // Holds the distinct threads across both stores; clickIntent opens a conversation only
        // when there is exactly one.
        HashSet<Long> threads = new HashSet<Long>();
        int count = 0;
        long latestDate = 0;
        String latestAddress = null;
        String latestText = null;

        Cursor c = query(context, SMS_INBOX_URI, SMS_PROJECTION, NEW_INCOMING_SM_CONSTRAINT);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    count++;
                    threads.add(c.getLong(1));
                    if (c.getInt(5) == 0) {
                        unseenSms.add(new long[] { c.getLong(0), c.getLong(1) });
                    }
                    // The rows come sorted date desc, so the first row sets the newest values and
                    // >= replaces them only on a tie. With dates 500, 500, 300, the second 500
                    // wins and 300 is skipped.
                    if (c.getLong(4) >= latestDate) {
                        latestDate = c.getLong(4);
                        latestAddress = c.getString(2);
                        latestText = c.getString(3);
                    }
                }
            } finally {
                c.close();
            }
        }
        c = query(context, MMS_INBOX_URI, MMS_PROJECTION, NEW_INCOMING_MM_CONSTRAINT);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    count++;
                    threads.add(c.getLong(1));
                    if (c.getInt(4) == 0) {
                        unseenMms.add(new long[] { c.getLong(0), c.getLong(1) });
                    }
                    // The MMS date is in seconds.
                    if (c.getLong(2) * 1000 >= latestDate) {
                        // Scaling to milliseconds lets the MMS compete with SMS dates: an MMS at
                        // 1000 s becomes 1,000,000 ms.
                        latestDate = c.getLong(2) * 1000;
                        // A null address makes the sender show as the MMS label, since no address
                        // column is read for MMS.
                        latestAddress = null;
                        latestText = context.getString(R.string.mms)
                                + (TextUtils.isEmpty(c.getString(3)) ? "" : " " + c.getString(3));
                    }
                }
            } finally {
                c.close();
            }
        }

        NotificationManager nm = getNotificationManager(context);
        // Both stores count: with 2 unread SMS and 1 unread MMS, count is 3, so the
        // multiple-messages title and setNumber(3) are used.
        if (count == 0 || !prefs.getBoolean("status", true)) {
            nm.cancel(NOTIFICATION_ID);
        } else {
            String from = latestAddress == null ? context.getString(R.string.mms)
                    : Contact.get(latestAddress, true).getName();
            String title = count == 1 ? from
                    : context.getString(R.string.notification_multiple_messages, count);
            // With "status_sms" off, the generic text hides both the sender and the body.
            String text = prefs.getBoolean("status_sms", true) ? from + ": " + latestText
                    : context.getString(R.string.notification_new_message);
            Intent clickIntent = clickIntent(context, threads);
            Notification.Builder builder = newBuilder(context)
                    .setSmallIcon(R.drawable.stat_notify_sms)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setNumber(count)
                    .setWhen(latestDate)
                    .setContentIntent(PendingIntent.getActivity(context, 0, clickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Only a new arrival gets a ticker, sound and vibration; a plain refresh updates the
            // count silently.
            if (isNew) {
                builder.setTicker(text);
                alert(context, prefs, builder);
            }
            nm.notify(NOTIFICATION_ID, builder.build());
        }

        // The popup depends only on isNew, isStatusMessage and "popwindow", so it still runs when
        // the "status" setting cancelled the notification above.
        if (isNew && !isStatusMessage && prefs.getBoolean("popwindow", true)) {
            popup(context, prefs, unseenSms, unseenMms);
        }
    }

    private static void alert(Context context, SharedPreferencesUtil prefs,
            Notification.Builder builder) {
        if (prefs.getBoolean("ringtone", true)) {
            String ring = prefs.getString("music_uri", null);
            // An empty or absent "music_uri" falls back to the default notification sound.
            Uri sound = TextUtils.isEmpty(ring)
                    ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    : Uri.parse(ring);
            builder.setSound(sound);
            // From API 26 the channel carries no sound and the builder's sound is not used, so the
            // ring is played directly here. Earlier versions play it from the notification itself.
            if (Build.VERSION.SDK_INT >= 26 && sound != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, sound);
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        }
        if (prefs.getBoolean("vibrate", true)) {
            builder.setVibrate(VIBRATE_PATTERN);
            if (Build.VERSION.SDK_INT >= 26) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // A repeat index of -1 plays the pattern once.
                    vibrator.vibrate(VIBRATE_PATTERN, -1);
                }
            }
        }
    }

    /**
     * Opens the popup (or adds to the open one) with the messages not seen yet, and marks them
     * seen so that they pop up once.
     */
    private static void popup(Context context, SharedPreferencesUtil prefs,
            List<long[]> unseenSms, List<long[]> unseenMms) {
        // With "random_skip_pop" on, messages in the thread shown on screen are left out of the
        // popup and stay unseen.
        long shown = prefs.getBoolean("random_skip_pop", false) ? sCurrentlyDisplayedThreadId : -1;
        long[] smsIds = ids(unseenSms, shown);
        long[] mmsIds = ids(unseenMms, shown);
        // If skipping leaves nothing, no row is marked seen and no popup starts.
        if (smsIds.length == 0 && mmsIds.length == 0) {
            return;
        }
        // Marking the rows seen first keeps the next scan from offering them again, even if
        // startActivity fails below.
        markSeen(context, SMS_URI, smsIds);
        markSeen(context, MMS_URI, mmsIds);
        Intent intent = new Intent();
        intent.setClassName(context, POPUP_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sms_message_ids", smsIds);
        intent.putExtra("mms_message_ids", mmsIds);
        // A failure to start the popup is only logged, so the notification already posted stands.
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't open the popup", e);
        }
    }

    /**
     * Flattens rows to message ids and drops those in skipThreadId: rows {7,3} and {8,4} with skip
     * 3 give [8].
     */
    private static long[] ids(List<long[]> rows, long skipThreadId) {
        ArrayList<Long> list = new ArrayList<Long>();
        for (long[] row : rows) {
            if (row[1] != skipThreadId) {
                list.add(row[0]);
            }
        }
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i);
        }
        return ids;
    }

    private static void markSeen(Context context, Uri uri, long[] ids) {
        if (ids.length == 0) {
            return;
        }
        // One placeholder per id keeps the ids as bound arguments: ids {4, 9} give "_id IN (?,?)"
        // with args "4" and "9".
        StringBuilder where = new StringBuilder("_id IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        where.append(")");
        ContentValues values = new ContentValues(1);
        values.put("seen", 1);
        context.getContentResolver().update(uri, values, where.toString(), args);
    }

    /**
     * Shows the number of messages that could not be sent, or clears the notification when there
     * are none.
     */
    public static void updateSendFailedNotification(Context context) {
        int count = 0;
        HashSet<Long> threads = new HashSet<Long>();
        // Type 5 is the failed box, the value markFailed in PrivilegedSmsReceiver writes.
        Cursor c = query(context, SMS_URI, new String[] { "_id", "thread_id" }, "type = 5");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    count++;
                    threads.add(c.getLong(1));
                }
            } finally {
                c.close();
            }
        }
        NotificationManager nm = getNotificationManager(context);
        if (count == 0) {
            nm.cancel(FAILED_NOTIFICATION_ID);
            return;
        }
        Intent clickIntent = clickIntent(context, threads);
        String title = context.getString(R.string.notification_failed_title);
        String text = context.getString(R.string.notification_failed_multiple, count);
        // Request code 1 differs from the new-message notification's 0. When both open the start
        // screen, FLAG_UPDATE_CURRENT then can't overwrite the other's click intent.
        Notification.Builder builder = newBuilder(context)
                .setSmallIcon(R.drawable.stat_notify_sms_failed)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(count)
                .setContentIntent(PendingIntent.getActivity(context, 1, clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(FAILED_NOTIFICATION_ID, builder.build());
    }

    /**
     * The conversation when all the messages are in one thread (the compose screen's
     * createIntent), else the app's start screen.
     */
    private static Intent clickIntent(Context context, HashSet<Long> threads) {
        Intent intent = new Intent();
        // A non-zero count always leaves at least one thread here, so this branch picks one
        // conversation or the start screen; CLEAR_TOP reuses an instance already in the task.
        if (threads.size() == 1) {
            intent.setClassName(context, COMPOSE_ACTIVITY);
            intent.putExtra("thread_id", threads.iterator().next());
        } else {
            intent.setClassName(context, MAIN_ACTIVITY);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Provider exceptions are logged and turned into null, which callers treat as no rows, so an
     * unreadable store shows no messages rather than ending the update.
     */
    private static Cursor query(Context context, Uri uri, String[] projection, String selection) {
        try {
            return NdCursorWrapper.createCursor(context.getContentResolver().query(uri,
                    projection, selection, null, "date desc"));
        } catch (RuntimeException e) {
            Log.e(TAG, "query " + uri, e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder newBuilder(Context context) {
        // The channel constructor exists only from API 26; the deprecated one serves older
        // versions, hence the suppression.
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
