/*
 * Wraps one SMS or MMS text row, read from a cursor, as a message object whose getters are
 * synchronized on the instance. startQueryForAll starts an asynchronous provider query that merges
 * SMS rows with MMS text parts. Callers turn each result row into an instance with from, which
 * copies the columns through fillFromCursor. markAsRead later uses that row's id to set the read
 * and seen flags on a background thread, and blockMarkAsRead can hold that work until it is
 * released.
 */
package com.nd.sms.data;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nd.sms.LogTag;
import com.nd.sms.SmsApp;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

public class TradMessage{

    /**
     * Monitor shared by markAsRead's worker thread and blockMarkAsRead; it guards
     * mMarkAsReadBlocked.
     */
    private Object mMarkAsBlockedSyncer = new Object();
    private boolean mMarkAsReadBlocked;
    /**
     * Built once and shared by all instances; see buildReadContentValues.
     */
    private static ContentValues mReadContentValues;
    /**
     * Both baseId and tId hold the row's _id column.
     */
    private int baseId;
    private long mThreadId;
    private int tId;
    private final Context mContext;
    private boolean mHasUnreadMessages;
    /**
     * Held per instance: fillFromCursor sets it from this row's address.
     */
    private ContactList mRecipients;
    private long mDate;
    private boolean mHasAttachment;
    private String mBody;
    private TradMessage thread;
    private boolean mHasError;
    private static final Uri sAllSmsInboxUri = Telephony.Sms.CONTENT_URI;
    private static final Uri sAllMmsInboxUri = Telephony.Mms.CONTENT_URI;
    private static final Uri sAllOutboxUri = Telephony.Sms.Sent.CONTENT_URI;
    private static final Uri sAllThreadsUri = Telephony.Threads.CONTENT_URI.buildUpon().
            appendQueryParameter("simple", "true").build();
    private static final String[] UNREAD_PROJECTION = new String[]{
        "_id",
        "read"
    };
    private static AsyncQueryHandler mQueryHandler;
    private int readFlag;
    private String mAdrress;

    private TradMessage(Context context){
        mContext = context;
        mRecipients = new ContactList();
        mThreadId = 0;
    }

    /**
     * Reads the SMS inbox on a background thread and fills a temporary
     * TradMessage from the resulting cursor.
     */
    public static void init(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                Cursor c = NdCursorWrapper.createCursor(context.getContentResolver().query(sAllSmsInboxUri, null, null, null, null));
                try {
                    if (c.moveToFirst()) {
                        TradMessage trad = new TradMessage(context);
                        fillFromCursor(context, trad, c, true);
                    }
                } finally {
                    NdCursorWrapper.closeCursor(c);
                }
            }
        }).start();
    }

    public static void startQueryForAll(AsyncQueryHandler handler, int token, int tradflag) {

        mQueryHandler = handler;
        // Cancels any query still pending under the same token, so an older result cannot arrive
        // after this one.
        handler.cancelOperation(token);
        String queryColumns[] = {"_id", "thread_id", "address", "body", "date","type","read"};
        String typeSelection=null;
        // tradflag 1 keeps rows whose type is 1; tradflag 2 keeps all other types.
        if(tradflag == 1){
            typeSelection = "type = '1'";
        }
        if(tradflag == 2){
            typeSelection = "type != '1'";
        }
        // The selection closes the provider's own WHERE clause and appends an MMS text query via UNION
        String mmsQuery = "SELECT pdu._id as _id,thread_id,addr.address as address,part.text as body,pdu.date as date,pdu.msg_box as type,pdu.read as read FROM pdu,part,addr WHERE ((part.mid=pdu._id) AND (addr.msg_id=pdu._id) AND ((addr.type=151 AND pdu.msg_box != 1 ) OR (addr.type=137 AND pdu.msg_box == 1 )) AND (part.ct='text/plain')) AND "
                + typeSelection;
        // The leading " 1=1)" balances the provider's opening parenthesis. The trailing "GROUP BY
        // (thread_id" is completed by the provider's closing parenthesis.
        String selection = " 1=1) AND "+typeSelection+"UNION  "+mmsQuery+"GROUP BY (thread_id";
        // fillFromCursor reads these same queryColumns with getColumnIndexOrThrow. The MMS half
        // aliases its columns to the same names, so both halves of the union line up.
        handler.startQuery(token, null, Telephony.Sms.CONTENT_URI, queryColumns, selection, null, "date DESC,thread_id ASC");
    }

    /**
     * Create a lightweight TradMessage that has only the recipient and most
     * recent message information.
     */
    public static TradMessage from(Context context, Cursor cursor){
        TradMessage trad = new TradMessage(context);

        fillFromCursor(context, trad, cursor, false);
        return trad;
    }

    /**
     * Runs under the instance lock, so the synchronized getters never see a half-updated row. A
     * cursor missing any of the six columns makes getColumnIndexOrThrow throw
     * IllegalArgumentException. Recipients are rebuilt from the single address string.
     */
    private static void fillFromCursor(Context context, TradMessage trad, Cursor c, boolean allowQuery) {
        synchronized(trad) {
            // Reset all cached information since it might have changed.
            trad.mThreadId = c.getLong(c.getColumnIndexOrThrow("thread_id"));
            trad.tId = c.getInt(c.getColumnIndexOrThrow("_id"));
            trad.baseId= c.getInt(c.getColumnIndexOrThrow("_id"));
            trad.mDate = c.getLong(c.getColumnIndexOrThrow("date"));
            trad.mBody = c.getString(c.getColumnIndexOrThrow("body"));
            trad.mAdrress = c.getString(c.getColumnIndexOrThrow("address"));
            trad.readFlag = c.getInt(c.getColumnIndexOrThrow("read"));
            trad.mRecipients = ContactList.getByNumbers(trad.mAdrress, false, false);
        }
    }

    /**
     * The values are built only on the first call, so whether seen is included depends on
     * SmsApp.sHasSeenProjection at that moment.
     */
    private void buildReadContentValues() {
        if (mReadContentValues == null) {
            mReadContentValues = new ContentValues(2);
            mReadContentValues.put("read", 1);
            if(SmsApp.sHasSeenProjection){
                mReadContentValues.put("seen", 1);
            }
        }
    }

    public void markAsRead() {
        // The URI is taken on the caller's thread, before the worker starts. A null URI means the
        // thread id was not positive, and then only the notification refresh runs.
        final Uri tradUri = getUri();

        new Thread(new Runnable() {
            public void run() {
                synchronized (mMarkAsBlockedSyncer) {
                    // This is a single wait: the worker sleeps until blockMarkAsRead(false) calls
                    // notifyAll, then carries on.
                    if (mMarkAsReadBlocked) {
                        try {
                            mMarkAsBlockedSyncer.wait();
                        } catch (InterruptedException e) {
                            // Do nothing
                        }
                    }
                    if (tradUri != null) {
                        buildReadContentValues();
                        boolean needUpdate = true;
                        // Counts unread rows first, so the update is skipped when nothing is
                        // unread. If the query returns null, the update runs anyway.
                        Cursor c = NdCursorWrapper.createCursor(mContext.getContentResolver().query(tradUri, UNREAD_PROJECTION,
                                unreadSelection(),
                                null,
                                null));
                        if (c != null) {
                            try {
                                needUpdate = c.getCount() > 0;
                            } finally {
                                c.close();
                            }
                        }
                        if (needUpdate) {
                            LogTag.debug("markAsRead: update read/seen for thread uri: " + tradUri);
                            mContext.getContentResolver().update(tradUri,
                                                                 mReadContentValues,
                                                                 unreadSelection(),
                                                            null);
                        }
                        setHasUnreadMessages(false);
                    }
                }
                // Runs outside the monitor, whether or not an update was made.
                MessagingNotification.blockingUpdateAllNotifications(mContext);
            }
        }).start();
    }

    /**
     * Only a change to unblocked wakes waiting workers; setting the same value twice does nothing.
     */
    public void blockMarkAsRead(boolean block) {
        if (Log.isLoggable("Mms:app", 2)) {
            LogTag.debug("blockMarkAsRead: " + block);
        }

        synchronized (mMarkAsBlockedSyncer) {
            if (block != mMarkAsReadBlocked) {
                mMarkAsReadBlocked = block;
                if (!mMarkAsReadBlocked) {
                    mMarkAsBlockedSyncer.notifyAll();
                }
            }
        }
    }

    /**
     * When seen is tracked, a row counts as unread if either flag is 0.
     */
    private static String unreadSelection() {
        return SmsApp.sHasSeenProjection ? "(read=0 OR seen=0)" : "(read=0)";
    }

    public synchronized Uri getUri() {
        // Appends tId, the row's _id, to the inbox content URI; for a tId of 42 the result ends in
        // /42. An mThreadId of 0 or below, as in a fresh instance, gives null.
        return (mThreadId <= 0 ? null : ContentUris.withAppendedId(Telephony.Sms.Inbox.CONTENT_URI, tId));
    }
    
   
    public synchronized ContactList getRecipients() {
        return mRecipients;
    }
    
  
    public synchronized long getThreadId() {
        return mThreadId;
    }

    public int getReadFlag() {
        synchronized (this) {
            return readFlag;
        }
    }

    private void setHasUnreadMessages(boolean flag) {
        synchronized (this) {
            mHasUnreadMessages = flag;
        }
    }

    public synchronized String getAddress() {
        return mAdrress;
    }

    public synchronized long getDate() {
        return mDate;
    }

    public synchronized String getBody() {
        return mBody;
    }

    public synchronized boolean hasError() {
        return mHasError;
    }

    public synchronized boolean hasAttachment() {
        return mHasAttachment;
    }
    public synchronized int getId() {
        return tId;
    }

    public synchronized int getBaseId() {
        return baseId;
    }

}
