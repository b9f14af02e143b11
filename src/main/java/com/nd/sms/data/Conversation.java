package com.nd.sms.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.nd.sms.android.provider.Telephony;
import com.nd.sms.database.SqliteWrapper;
import com.nd.sms.util.DraftCache;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * One thread of the SMS/MMS store: its recipients and the summary the provider keeps (date,
 * message count, snippet, read, error and attachment marks). Conversations are cached per thread
 * id, one cache for the system store and one for the secret box store (nd-mms-sms), so the
 * lists and the screens share one object per thread.
 */
public class Conversation {
    private static final String TAG = "Conversation";

    /** content://mms-sms/conversations?simple=true: one row per thread of the threads table. */
    public static final Uri sAllThreadsUri = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();

    /** The same for the secret box store. */
    public static final Uri sAllThreadsUriForSecret = Uri.parse("content://nd-mms-sms/conversations")
            .buildUpon().appendQueryParameter("simple", "true").build();

    private static final Uri SECRET_THREAD_ID_URI = Uri.parse("content://nd-mms-sms/threadID");
    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
    private static final Uri SECRET_CANONICAL_ADDRESSES_URI = Uri.parse("content://nd-mms-sms/canonical-addresses");

    public static final String[] ALL_THREADS_PROJECTION = {
            "_id", "date", "message_count", "recipient_ids", "snippet", "read", "error",
            "has_attachment"
    };

    private static final String[] CANONICAL_PROJECTION = { "_id", "address" };

    private static final HashMap<Long, Conversation> sCache = new HashMap<Long, Conversation>();
    private static final HashMap<Long, Conversation> sSecretCache = new HashMap<Long, Conversation>();
    private static final HashMap<Long, String> sRecipientIds = new HashMap<Long, String>();
    private static final HashMap<Long, String> sSecretRecipientIds = new HashMap<Long, String>();

    private final Context mContext;
    private final boolean mIsSecret;
    private long mThreadId;
    private ContactList mRecipients = new ContactList();
    private long mDate;
    private int mMessageCount;
    private String mSnippet;
    private boolean mHasUnreadMessages;
    private boolean mHasError;
    private boolean mHasAttachment;

    private Conversation(Context context, boolean isSecret) {
        mContext = context;
        mIsSecret = isSecret;
    }

    /**
     * Reloads the thread cache of the system store (or of the secret box store) on a worker
     * thread: threads are read anew, deleted ones leave the cache.
     */
    public static void init(final Context context, final boolean isSecret) {
        new Thread(new Runnable() {
            public void run() {
                cacheAllThreads(context, isSecret);
            }
        }, "Conversation.init").start();
    }

    private static void cacheAllThreads(Context context, boolean isSecret) {
        Cursor c = NdCursorWrapper.createCursor(SqliteWrapper.query(context,
                context.getContentResolver(), isSecret ? sAllThreadsUriForSecret : sAllThreadsUri,
                ALL_THREADS_PROJECTION, null, null, null));
        if (c == null) {
            return;
        }
        HashSet<Long> threadIds = new HashSet<Long>();
        try {
            while (c.moveToNext()) {
                Conversation conv = from(context, c, isSecret);
                threadIds.add(conv.getThreadId());
            }
        } finally {
            c.close();
        }
        HashMap<Long, Conversation> cache = isSecret ? sSecretCache : sCache;
        synchronized (cache) {
            cache.keySet().retainAll(threadIds);
        }
    }

    /**
     * The conversation of a thread of the system store. allowQuery looks the recipients up in the
     * contacts at once. For a thread that doesn't exist it is a new conversation without a thread
     * (id 0, no recipients), which is not cached.
     */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        synchronized (sCache) {
            Conversation conv = sCache.get(threadId);
            if (conv != null) {
                return conv;
            }
        }
        Conversation conv = new Conversation(context, false);
        if (conv.loadFromThreadId(threadId, allowQuery)) {
            synchronized (sCache) {
                Conversation cached = sCache.get(threadId);
                if (cached != null) {
                    return cached;
                }
                sCache.put(threadId, conv);
            }
        }
        return conv;
    }

    /**
     * The conversation with exactly these recipients, in the secret box store when isSecret. Its
     * thread is found or created; with no recipients it is a new conversation without a thread.
     */
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery,
            boolean isSecret) {
        Conversation conv = new Conversation(context, isSecret);
        if (recipients.size() < 1) {
            return conv;
        }
        HashMap<Long, Conversation> cache = isSecret ? sSecretCache : sCache;
        synchronized (cache) {
            for (Conversation c : cache.values()) {
                if (c.getRecipients().equals(recipients)) {
                    return c;
                }
            }
        }
        long threadId = getOrCreateThreadId(context, recipients, isSecret);
        if (!conv.loadFromThreadId(threadId, allowQuery)) {
            conv.mThreadId = threadId;
        }
        if (conv.getRecipients().isEmpty()) {
            conv.setRecipients(recipients);
        }
        synchronized (cache) {
            Conversation cached = cache.get(threadId);
            if (cached != null) {
                return cached;
            }
            cache.put(threadId, conv);
        }
        return conv;
    }

    /**
     * The conversation of the cursor's row of the system store's threads (ALL_THREADS_PROJECTION
     * columns), updated from the row; recipients are looked up in the contacts on the worker
     * thread.
     */
    public static Conversation from(Context context, Cursor cursor) {
        return from(context, cursor, false);
    }

    private static Conversation from(Context context, Cursor cursor, boolean isSecret) {
        long threadId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        HashMap<Long, Conversation> cache = isSecret ? sSecretCache : sCache;
        Conversation conv;
        synchronized (cache) {
            conv = cache.get(threadId);
            if (conv == null) {
                conv = new Conversation(context, isSecret);
                cache.put(threadId, conv);
            }
        }
        conv.fillFromCursor(cursor, false);
        return conv;
    }

    /**
     * The thread id, found or created from the recipients when the conversation has none yet.
     */
    public synchronized long ensureThreadId() {
        if (mThreadId <= 0) {
            mThreadId = getOrCreateThreadId(mContext, mRecipients, mIsSecret);
        }
        return mThreadId;
    }

    public synchronized long getThreadId() {
        return mThreadId;
    }

    public synchronized ContactList getRecipients() {
        return mRecipients;
    }

    private synchronized void setRecipients(ContactList recipients) {
        mRecipients = recipients;
    }

    public synchronized long getDate() {
        return mDate;
    }

    public synchronized int getMessageCount() {
        return mMessageCount;
    }

    public synchronized String getSnippet() {
        return mSnippet;
    }

    public synchronized boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public synchronized boolean hasError() {
        return mHasError;
    }

    public synchronized boolean hasAttachment() {
        return mHasAttachment;
    }

    /** Whether the thread holds a draft (DraftCache knows the system store's drafts). */
    public boolean hasDraft() {
        long threadId = getThreadId();
        if (threadId <= 0 || mIsSecret) {
            return false;
        }
        return DraftCache.getInstance().hasDraft(threadId);
    }

    private boolean loadFromThreadId(long threadId, boolean allowQuery) {
        Cursor c = NdCursorWrapper.createCursor(SqliteWrapper.query(mContext,
                mContext.getContentResolver(), mIsSecret ? sAllThreadsUriForSecret : sAllThreadsUri,
                ALL_THREADS_PROJECTION, "_id=?", new String[] { String.valueOf(threadId) }, null));
        if (c == null) {
            return false;
        }
        try {
            if (c.moveToFirst()) {
                fillFromCursor(c, allowQuery);
                return true;
            }
            Log.w(TAG, "no thread " + threadId);
            return false;
        } finally {
            c.close();
        }
    }

    private void fillFromCursor(Cursor c, boolean allowQuery) {
        String recipientIds = c.getString(c.getColumnIndexOrThrow("recipient_ids"));
        ContactList recipients = getByRecipientIds(mContext, recipientIds, allowQuery, mIsSecret);
        synchronized (this) {
            mThreadId = c.getLong(c.getColumnIndexOrThrow("_id"));
            mDate = c.getLong(c.getColumnIndexOrThrow("date"));
            mMessageCount = c.getInt(c.getColumnIndexOrThrow("message_count"));
            mSnippet = c.getString(c.getColumnIndexOrThrow("snippet"));
            mHasUnreadMessages = c.getInt(c.getColumnIndexOrThrow("read")) == 0;
            mHasError = c.getInt(c.getColumnIndexOrThrow("error")) != 0;
            mHasAttachment = c.getInt(c.getColumnIndexOrThrow("has_attachment")) != 0;
            mRecipients = recipients;
        }
    }

    /**
     * The contacts of a thread's space-separated canonical address ids, e.g. "3 7".
     */
    private static ContactList getByRecipientIds(Context context, String spaceSepIds,
            boolean canBlock, boolean isSecret) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(spaceSepIds)) {
            return list;
        }
        for (String id : spaceSepIds.split(" ")) {
            if (id.length() == 0) {
                continue;
            }
            long recipientId;
            try {
                recipientId = Long.parseLong(id);
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad recipient id " + id);
                continue;
            }
            String number = getAddress(context, recipientId, isSecret);
            if (number == null) {
                Log.w(TAG, "no canonical address " + recipientId);
                continue;
            }
            Contact contact = Contact.get(number, canBlock);
            contact.setRecipientId(recipientId);
            list.add(contact);
        }
        return list;
    }

    /**
     * The address of a canonical address id. The ids are read all at once and read again when an
     * id is not known yet.
     */
    private static String getAddress(Context context, long recipientId, boolean isSecret) {
        HashMap<Long, String> ids = isSecret ? sSecretRecipientIds : sRecipientIds;
        synchronized (ids) {
            String address = ids.get(recipientId);
            if (address != null) {
                return address;
            }
            Cursor c = NdCursorWrapper.createCursor(SqliteWrapper.query(context,
                    context.getContentResolver(),
                    isSecret ? SECRET_CANONICAL_ADDRESSES_URI : CANONICAL_ADDRESSES_URI,
                    CANONICAL_PROJECTION, null, null, null));
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        ids.put(c.getLong(0), c.getString(1));
                    }
                } finally {
                    c.close();
                }
            }
            return ids.get(recipientId);
        }
    }

    private static long getOrCreateThreadId(Context context, ContactList recipients,
            boolean isSecret) {
        Set<String> numbers = new HashSet<String>();
        for (Contact c : recipients) {
            numbers.add(c.getNumber());
        }
        if (!isSecret) {
            return Telephony.Threads.getOrCreateThreadId(context, numbers);
        }
        // The secret box store answers the same threadID query as the system store.
        Uri.Builder builder = SECRET_THREAD_ID_URI.buildUpon();
        for (String number : numbers) {
            if (Telephony.Mms.isEmailAddress(number)) {
                number = Telephony.Mms.extractAddrSpec(number);
            }
            builder.appendQueryParameter("recipient", number);
        }
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), builder.build(),
                Telephony.Threads.ID_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        throw new IllegalArgumentException("Unable to find or allocate a secret thread ID.");
    }
}
