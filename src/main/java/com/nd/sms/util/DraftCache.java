/*
 * Keeps the set of thread ids that have a draft, shared by UI and worker threads under the
 * instance's lock. refresh starts a thread that rebuilds the set from the SMS and MMS providers,
 * replaces mDraftSet and reports every difference to the listeners. setDraftState updates the set
 * directly and reports that single change. Edits made while a rebuild is running are recorded and
 * replayed over the rebuilt set, so a provider read taken before the edit cannot undo it. init
 * must run before getInstance, and hasDraft may report false for a draft until the first rebuild
 * ends.
 */
package com.nd.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nd.sms.android.provider.Telephony;
import com.nd.sms.database.SqliteWrapper;
import com.nd.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Which threads hold a draft: the thread ids of the SMS drafts (type 3) and MMS drafts
 * (msg_box 3), read in the background at init and on refresh, and kept in step by the screens
 * that save or drop a draft through setDraftState.
 */
public class DraftCache {
    private static final String TAG = "DraftCache";

    private static final String[] DRAFT_PROJECTION = new String[] {
            Telephony.Sms.THREAD_ID
    };

    private static DraftCache sInstance;

    private final Context mContext;
    private HashSet<Long> mDraftSet = new HashSet<Long>(4);
    /**
     * Counts the rebuilds in progress; while it is above zero, setDraftState also records its
     * edits in mChangesDuringRebuild.
     */
    private int mRebuilds;
    /**
     * Maps a thread id to the last state set during a rebuild. Each rebuild replays it, and it is
     * cleared only when the last running rebuild finishes, so overlapping rebuilds each see every
     * edit.
     */
    private final HashMap<Long, Boolean> mChangesDuringRebuild = new HashMap<Long, Boolean>();
    private final HashSet<OnDraftChangedListener> mChangeListeners = new HashSet<OnDraftChangedListener>(1);

    public interface OnDraftChangedListener {
        void onDraftChanged(long threadId, boolean hasDraft);
    }

    private DraftCache(Context context) {
        mContext = context;
        refresh();
    }

    public static void init(Context context) {
        sInstance = new DraftCache(context);
    }

    public static DraftCache getInstance() {
        return sInstance;
    }

    /**
     * Rereads the drafts on a worker thread; listeners hear of each thread whose state changed.
     */
    public void refresh() {
        new Thread(new Runnable() {
            public void run() {
                rebuildCache();
            }
        }, "DraftCache.refresh").start();
    }

    private void rebuildCache() {
        synchronized (this) {
            mRebuilds++;
        }
        HashSet<Long> newDraftSet = new HashSet<Long>();
        readThreadIds(newDraftSet, Telephony.Sms.CONTENT_URI, Telephony.Sms.TYPE,
                Telephony.Sms.MESSAGE_TYPE_DRAFT);
        readThreadIds(newDraftSet, Telephony.Mms.CONTENT_URI, Telephony.Mms.MESSAGE_BOX,
                Telephony.Mms.MESSAGE_BOX_DRAFTS);

        HashSet<Long> oldDraftSet;
        OnDraftChangedListener[] listeners;
        synchronized (this) {
            for (Map.Entry<Long, Boolean> e : mChangesDuringRebuild.entrySet()) {
                if (e.getValue()) {
                    newDraftSet.add(e.getKey());
                } else {
                    newDraftSet.remove(e.getKey());
                }
            }
            if (--mRebuilds == 0) {
                mChangesDuringRebuild.clear();
            }
            oldDraftSet = mDraftSet;
            mDraftSet = newDraftSet;
            // Listeners iterate a private copy, because setDraftState may change mDraftSet itself
            // once the lock is released.
            newDraftSet = new HashSet<Long>(newDraftSet);
            // The snapshot is taken under the lock so listeners can be called outside it, while
            // listeners are added or removed.
            listeners = mChangeListeners.toArray(new OnDraftChangedListener[mChangeListeners.size()]);
        }
        // Example: old set {5, 7} and new set {7, 9} give each listener onDraftChanged(9, true)
        // and then onDraftChanged(5, false).
        for (OnDraftChangedListener l : listeners) {
            for (long threadId : newDraftSet) {
                if (!oldDraftSet.contains(threadId)) {
                    l.onDraftChanged(threadId, true);
                }
            }
            for (long threadId : oldDraftSet) {
                if (!newDraftSet.contains(threadId)) {
                    l.onDraftChanged(threadId, false);
                }
            }
        }
    }

    private void readThreadIds(HashSet<Long> set, Uri uri, String boxColumn, int draftBox) {
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                DRAFT_PROJECTION, boxColumn + "=?", new String[] { String.valueOf(draftBox) },
                null);
        if (cursor == null) {
            Log.w(TAG, "no drafts cursor for " + uri);
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                // Rows with no positive thread id are skipped.
                if (threadId > 0) {
                    set.add(threadId);
                }
            }
        } finally {
            cursor.close();
        }
    }

    public void setDraftState(long threadId, boolean hasDraft) {
        // Ids of zero or below are ignored and never reported.
        if (threadId <= 0) {
            return;
        }
        boolean changed;
        OnDraftChangedListener[] listeners;
        synchronized (this) {
            if (hasDraft) {
                changed = mDraftSet.add(threadId);
            } else {
                changed = mDraftSet.remove(threadId);
            }
            if (mRebuilds > 0) {
                mChangesDuringRebuild.put(threadId, hasDraft);
            }
            listeners = mChangeListeners.toArray(new OnDraftChangedListener[mChangeListeners.size()]);
        }
        // Listeners hear only real changes: marking a thread that already has a draft sends
        // nothing, though during a rebuild the edit is still recorded.
        if (changed) {
            for (OnDraftChangedListener l : listeners) {
                l.onDraftChanged(threadId, hasDraft);
            }
        }
    }

    public synchronized boolean hasDraft(long threadId) {
        return mDraftSet.contains(threadId);
    }

    public synchronized void addOnDraftChangedListener(OnDraftChangedListener l) {
        mChangeListeners.add(l);
    }

    public synchronized void removeOnDraftChangedListener(OnDraftChangedListener l) {
        mChangeListeners.remove(l);
    }
}
