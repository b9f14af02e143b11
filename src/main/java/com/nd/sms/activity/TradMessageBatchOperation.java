package com.nd.sms.activity;

import android.database.Cursor;
import android.os.Bundle;

import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.ui.MessageItem;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch-delete screen for the messages of one box of TradMessageActivity: extra "boxflag" is "1"
 * for the inbox, anything else for the other boxes. Item id is the message id, and isMms picks the
 * SMS or MMS table.
 */
public class TradMessageBatchOperation extends BatchOperation {
    private static final String INBOX = "1";

    private String smsBoxFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which starts loadData.
        smsBoxFlag = getIntent().getStringExtra("boxflag");
        super.onCreate(savedInstanceState);
        String[] boxes = getResources().getStringArray(R.array.trade_message_tabswitcher);
        setTitle(INBOX.equals(smsBoxFlag) ? boxes[0] : boxes[1]);
    }

    @Override
    protected List<ItemData> loadData() {
        // The same selections as the lists of TradMessageActivity.
        List<MessageItem> messages;
        if (INBOX.equals(smsBoxFlag)) {
            messages = MessageItem.getSortedMmsSmsMessage(this, "type = ?", new String[] { "1" },
                    "msg_box=? and m_type!=?", new String[] { "1", "134" });
        } else {
            messages = MessageItem.getSortedMmsSmsMessage(this, "type != ? and thread_id != ?",
                    new String[] { "1", "0" }, "msg_box!=? and m_type!=? and thread_id != 0",
                    new String[] { "1", "134" });
        }
        List<ItemData> items = new ArrayList<ItemData>();
        for (MessageItem message : messages) {
            ItemData item = new ItemData();
            item.id = message.mMsgId;
            item.threadId = message.getThreadId();
            item.address = message.getContact();
            // An MMS shows its subject and an SMS its body.
            item.content = message.isMms() ? message.getSubject() : message.getBody();
            item.isMms = message.isMms();
            item.isSelected = false;
            items.add(item);
        }
        return items;
    }

    @Override
    protected void delete(ItemData item, boolean deleteLockedMessage) {
        String selection = deleteLockedMessage ? "_id=?" : "_id=? AND locked=?";
        String[] selectionArgs = deleteLockedMessage ? new String[] { String.valueOf(item.id) }
                : new String[] { String.valueOf(item.id), "0" };
        getContentResolver().delete(item.isMms ? Telephony.Mms.CONTENT_URI
                : Telephony.Sms.CONTENT_URI, selection, selectionArgs);
    }

    @Override
    protected boolean haveLockedMessages(List<ItemData> ids) {
        // The locked-messages URI holds SMS and MMS ids alike, so an id of either kind may match.
        StringBuilder selection = new StringBuilder("_id in (");
        String[] selectionArgs = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
            selectionArgs[i] = String.valueOf(ids.get(i).id);
        }
        selection.append(")");
        Cursor cursor = NdCursorWrapper.createCursor(getContentResolver().query(
                Telephony.MmsSms.CONTENT_LOCKED_URI, new String[] { "_id" },
                selection.toString(), selectionArgs, null));
        boolean have = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return have;
    }
}
