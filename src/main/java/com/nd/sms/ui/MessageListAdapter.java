/*
 * Binds each row of a conversation cursor to a message_list_item view through a MessageItem, which
 * is built once per message and cached until the cursor is replaced. getCachedMessageItem reads
 * the cache key from columns 0 and 1 by position, so any cursor must put the transport type and id
 * first, as PROJECTION does. bindView fills the text from the subject and body and shows an
 * attachment icon for non-text MMS. It also picks a status line and aligns and colors the bubble
 * by direction.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.util.SmileyParser;

import java.util.HashMap;

/**
 * The messages of one conversation, oldest first, as the provider lists them for
 * content://mms-sms/conversations/&lt;thread&gt; with PROJECTION. Received messages stand on the
 * left, sent ones on the right with their state (draft, sending, failed).
 */
public class MessageListAdapter extends CursorAdapter {

    /** Column 1 is the message id. */
    public static final String[] PROJECTION = new String[] {
            "transport_type", "_id", "thread_id",
            // SMS
            "address", "body", "date", "read", "type", "status", "locked", "error_code",
            // MMS
            "sub", "sub_cs", "m_type", "msg_box"
    };

    /**
     * SMS types that bindView shows as sending.
     */
    private static final int SMS_TYPE_OUTBOX = 4;
    private static final int SMS_TYPE_QUEUED = 6;

    private final LayoutInflater mInflater;
    /**
     * The key is the transport type followed by the id, for example "sms42" or "mms42", so an SMS
     * and an MMS with the same id stay apart.
     */
    private final HashMap<String, MessageItem> mCache = new HashMap<String, MessageItem>();

    public MessageListAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The message of a row, read once per message.
     */
    public MessageItem getCachedMessageItem(Cursor c) {
        String key = c.getString(0) + c.getLong(1);
        MessageItem item = mCache.get(key);
        if (item == null) {
            // For an MMS, from() reads the slides right away on the calling thread, so this cost
            // is paid only on the first bind of each message.
            item = MessageItem.from(mContext, c);
            mCache.put(key, item);
        }
        return item;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Cleared first so that rows of the new cursor are not shown with items read from old
        // data, such as an earlier read state.
        mCache.clear();
        super.changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.message_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessageItem item = getCachedMessageItem(cursor);
        view.setTag(item);

        SpannableStringBuilder text = new SpannableStringBuilder();
        // For subject "Hi" and body "Yo", the result is the inline_subject text for "Hi", then " -
        // ", then "Yo". The separator appears only when both parts are present.
        if (!TextUtils.isEmpty(item.getSubject())) {
            text.append(context.getString(R.string.inline_subject, item.getSubject()));
            if (!TextUtils.isEmpty(item.getBody())) {
                text.append(" - ");
            }
        }
        if (!TextUtils.isEmpty(item.getBody())) {
            SmileyParser parser = SmileyParser.getInstance();
            // Without a SmileyParser instance, the body is shown without smiley spans.
            text.append(parser == null ? item.getBody() : parser.addSmileySpans(item.getBody()));
        }
        ((TextView) view.findViewById(R.id.text_view)).setText(text);

        ImageView attachment = (ImageView) view.findViewById(R.id.iv_attachment);
        // Any MMS whose attachment type is not text, a slideshow included, gets the icon.
        attachment.setVisibility(item.isMms() && item.getAttachmentType() != 0
                ? View.VISIBLE : View.GONE);

        // Draft takes precedence over failed, and failed over sending. Otherwise the formatted
        // date stays.
        String status = item.getDate();
        if (item.isDraft()) {
            status = context.getString(R.string.message_status_draft);
        } else if (item.isFailedMessage()) {
            status = context.getString(R.string.message_status_failed);
        } else if (item.isSms() && (item.getBoxId() == SMS_TYPE_OUTBOX
                || item.getBoxId() == SMS_TYPE_QUEUED)) {
            status = context.getString(R.string.message_status_sending);
        }
        ((TextView) view.findViewById(R.id.date_view)).setText(status);

        LinearLayout bubble = (LinearLayout) view.findViewById(R.id.mms_layout);
        ((LinearLayout) view).setGravity(item.isOutgoing() ? Gravity.RIGHT : Gravity.LEFT);
        bubble.setGravity(item.isOutgoing() ? Gravity.RIGHT : Gravity.LEFT);
        bubble.setBackgroundResource(item.isOutgoing() ? R.color.selected : R.color.white);
    }
}
