/*
 * Lists every conversation thread as a selectable batch-operation row and deletes the chosen
 * threads through the telephony provider. loadData reads the all-threads query newest first and
 * turns each Conversation into an ItemData keyed by thread id. haveLockedMessages checks the
 * selected thread ids for locked SMS first and then MMS. delete removes one thread, optionally
 * sparing its locked messages, and doAfterDelete calls Conversation.init before handing back to
 * the base class.
 */
package com.nd.sms.activity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Conversation;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.List;

public class ConversationBatchOperation extends BatchOperation {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversation_batch_operation);
    }

    @Override
    protected List<ItemData> loadData() {
        List<ItemData> items = new ArrayList<ItemData>();

        // Rows come newest first because of the "date DESC" sort; a null cursor skips the loop and
        // an empty list is returned.
        Cursor cursor = NdCursorWrapper.createCursor(getContentResolver().query(Conversation.sAllThreadsUri,
                Conversation.ALL_THREADS_PROJECTION, null, null, "date DESC"));

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ItemData item = new ItemData();
                    Conversation conv = Conversation.from(this, cursor);
                    synchronized (conv) {
                        item.id = conv.getThreadId();
                        // With a count the label gets it in parentheses, e.g. recipients "Ann,
                        // Bob" and 3 messages give "Ann, Bob(3)"; a count of zero leaves just the
                        // names.
                        if (conv.getMessageCount() > 0) {
                            item.address = new StringBuilder(String.valueOf(conv.getRecipients().formatNames(", "))).append("(")
                                    .append(conv.getMessageCount()).append(")").toString();
                        } else {
                            item.address = conv.getRecipients().formatNames(", ");
                        }
                        item.content = conv.getSnippet();
                        item.isMms = false;
                    }
                    item.isSelected = false;
                    items.add(item);
                }
            } finally {
                // Closing in finally releases the cursor even if building a Conversation from a
                // row throws.
                cursor.close();
            }
        }
        return items;
    }

    @Override
    protected void delete(ItemData item, boolean deleteLockedMessage) {
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, item.id);
        // A null selection removes the whole thread, while "locked=0" limits the delete to
        // unlocked messages so locked ones stay in the thread.
        String selection = deleteLockedMessage ? null : "locked=0";
        getContentResolver().delete(uri, selection, null);
    }

    @Override
    protected boolean haveLockedMessages(List<ItemData> ids) {
        boolean have = false;

        StringBuilder sb = new StringBuilder();
        // For ids 5 and 9 the selection becomes "thread_id in (5,9) and locked=1"; the ids are
        // written straight into the SQL, with no selection arguments.
        sb.append("thread_id").append(" in ").append("(");
        for (int i = 0; i < ids.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(ids.get(i).id);
        }
        sb.append(")").append(" and ").append("locked").append("=1");

        String selection = sb.toString();

        Uri uri = Telephony.Sms.CONTENT_URI;
        String[] projection = new String[] { "thread_id" };
        Cursor cursor = null;
        Cursor cursorMms = null;

        try {
            cursor = NdCursorWrapper.createCursor(getContentResolver()
                    .query(uri, projection, selection, null, null));

            // The MMS table is queried only when the SMS query found no locked rows, so one locked
            // SMS is enough to return true.
            if (cursor != null && cursor.getCount() > 0) {
                have = true;
            } else {
                uri = Telephony.Mms.CONTENT_URI;
                cursorMms = NdCursorWrapper.createCursor(getContentResolver().query(
                        uri, projection, selection, null, null));
                if (cursorMms != null && cursorMms.getCount() > 0) {
                    have = true;
                }
            }
        } finally {
            // Both cursors are closed whichever branch ran; the MMS cursor stays null when the SMS
            // query already matched.
            if (cursor != null) {
                cursor.close();
            }
            if (cursorMms != null) {
                cursorMms.close();
            }
        }

        return have;
    }

    @Override
    protected void doAfterDelete(int items) {
        // Conversation.init runs before the base class's post-delete handling.
        Conversation.init(ConversationBatchOperation.this, false);

        super.doAfterDelete(items);
    }
}
