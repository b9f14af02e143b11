package com.nd.sms.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.nd.google.android.mms.MmsException;
import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;
import com.nd.sms.data.Conversation;
import com.nd.sms.model.MediaModel;
import com.nd.sms.model.SlideModel;
import com.nd.sms.model.SlideshowModel;
import com.nd.sms.model.TextModel;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One SMS or MMS as the lists and the popup show it. An MMS's slides (its text, its attachment
 * type) are read by init(), at once or when the item is first shown.
 */
public class MessageItem {
    private static final String TAG = "MessageItem";

    public static final int ATTACHMENT_TYPE_TEXT = 0;
    public static final int ATTACHMENT_TYPE_IMAGE = 1;
    public static final int ATTACHMENT_TYPE_VIDEO = 2;
    public static final int ATTACHMENT_TYPE_AUDIO = 3;
    public static final int ATTACHMENT_TYPE_SLIDESHOW = 4;

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");

    private static final int SMS_TYPE_INBOX = 1;
    private static final int SMS_TYPE_DRAFT = 3;
    private static final int SMS_TYPE_FAILED = 5;
    private static final int MMS_BOX_INBOX = 1;
    private static final int MMS_BOX_DRAFTS = 3;
    private static final int MMS_ADDR_FROM = 137;
    private static final int MMS_ADDR_TO = 151;

    private final Context mContext;

    public long mMsgId;
    /** "sms" or "mms" */
    public String mType;
    public String mBody;
    public String mSubject;
    public SlideshowModel mSlideshow;
    public int mAttachmentType = ATTACHMENT_TYPE_TEXT;
    public Uri mMessageUri;
    /** The SIM column value of the row (the phone's own SIM column), -1 without one. */
    public int mPhoneId = -1;

    private long mThreadId;
    private String mAddress;
    private long mDate;
    private int mRead;
    private int mBoxId;
    private int mMessageType;
    private int mErrorCode;
    private String mContentType;
    private boolean mLoaded;

    private MessageItem(Context context) {
        mContext = context;
    }

    /**
     * The SMS and MMS rows that the selections pick, newest first; the MMS are read at once.
     */
    public static List<MessageItem> getSortedMmsSmsMessage(Context context, String smsSelection,
            String[] smsSelectionArgs, String mmsSelection, String[] mmsSelectionArgs) {
        return getSortedMmsSmsMessage(context, smsSelection, smsSelectionArgs, mmsSelection,
                mmsSelectionArgs, false);
    }

    /**
     * The same; with lazyLoad the MMS are read when init() is first called (when a list row
     * shows them).
     */
    public static List<MessageItem> getSortedMmsSmsMessage(Context context, String smsSelection,
            String[] smsSelectionArgs, String mmsSelection, String[] mmsSelectionArgs,
            boolean lazyLoad) {
        List<MessageItem> items = new ArrayList<MessageItem>();
        String smsField = phoneManager.getInstance(context).getSmsField();
        Cursor c = query(context, SMS_URI, smsSelection, smsSelectionArgs);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    MessageItem item = new MessageItem(context);
                    item.fillSms(c, smsField);
                    items.add(item);
                }
            } finally {
                c.close();
            }
        }
        c = query(context, MMS_URI, mmsSelection, mmsSelectionArgs);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    MessageItem item = new MessageItem(context);
                    item.fillMms(c, smsField);
                    if (!lazyLoad) {
                        try {
                            item.init();
                        } catch (MmsException e) {
                            Log.e(TAG, "Can't load " + item.mMessageUri, e);
                        }
                    }
                    items.add(item);
                }
            } finally {
                c.close();
            }
        }
        Collections.sort(items, new Comparator<MessageItem>() {
            public int compare(MessageItem a, MessageItem b) {
                return a.mDate < b.mDate ? 1 : (a.mDate > b.mDate ? -1 : 0);
            }
        });
        return items;
    }

    /**
     * The item of a row of a conversation's messages (MessageListAdapter.PROJECTION).
     */
    static MessageItem from(Context context, Cursor c) {
        MessageItem item = new MessageItem(context);
        String smsField = phoneManager.getInstance(context).getSmsField();
        if ("mms".equals(c.getString(c.getColumnIndexOrThrow("transport_type")))) {
            item.fillMms(c, smsField);
            try {
                item.init();
            } catch (MmsException e) {
                Log.e(TAG, "Can't load " + item.mMessageUri, e);
            }
        } else {
            item.fillSms(c, smsField);
        }
        return item;
    }

    private static Cursor query(Context context, Uri uri, String selection, String[] args) {
        try {
            return NdCursorWrapper.createCursor(context.getContentResolver().query(uri, null,
                    selection, args, null));
        } catch (RuntimeException e) {
            Log.e(TAG, "query " + uri + " " + selection, e);
            return null;
        }
    }

    private void fillSms(Cursor c, String smsField) {
        mType = "sms";
        mMsgId = getLong(c, "_id");
        mThreadId = getLong(c, "thread_id");
        mAddress = getString(c, "address");
        mBody = getString(c, "body");
        mSubject = getString(c, "subject");
        mDate = getLong(c, "date");
        mRead = (int) getLong(c, "read");
        mBoxId = (int) getLong(c, "type");
        mErrorCode = (int) getLong(c, "error_code");
        mPhoneId = smsField == null || c.getColumnIndex(smsField) < 0 ? -1 : (int) getLong(c, smsField);
        mMessageUri = Uri.withAppendedPath(SMS_URI, String.valueOf(mMsgId));
        mLoaded = true;
        if (TextUtils.isEmpty(mAddress)) {
            mAddress = threadRecipients();
        }
    }

    private void fillMms(Cursor c, String smsField) {
        mType = "mms";
        mMsgId = getLong(c, "_id");
        mThreadId = getLong(c, "thread_id");
        mSubject = getString(c, "sub");
        // The MMS date is in seconds.
        long date = getLong(c, "date");
        mDate = date < 100000000000L ? date * 1000 : date;
        mRead = (int) getLong(c, "read");
        mBoxId = (int) getLong(c, "msg_box");
        mMessageType = (int) getLong(c, "m_type");
        mPhoneId = smsField == null || c.getColumnIndex(smsField) < 0 ? -1 : (int) getLong(c, smsField);
        mMessageUri = Uri.withAppendedPath(MMS_URI, String.valueOf(mMsgId));
        mAddress = loadMmsAddress();
        if (TextUtils.isEmpty(mAddress)) {
            mAddress = threadRecipients();
        }
    }

    private static long getLong(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 ? null : c.getString(index);
    }

    /**
     * The sender of a received MMS, the recipients of a sent one.
     */
    private String loadMmsAddress() {
        boolean received = mBoxId == MMS_BOX_INBOX;
        Uri addrUri = Uri.parse("content://mms/" + mMsgId + "/addr");
        Cursor c = query(mContext, addrUri, "msg_id=? AND type=?", new String[] {
                String.valueOf(mMsgId), String.valueOf(received ? MMS_ADDR_FROM : MMS_ADDR_TO) });
        if (c == null) {
            return null;
        }
        try {
            ArrayList<String> addresses = new ArrayList<String>();
            while (c.moveToNext()) {
                String address = getString(c, "address");
                if (!TextUtils.isEmpty(address) && !"insert-address-token".equals(address)) {
                    addresses.add(address);
                }
            }
            return addresses.isEmpty() ? null : TextUtils.join(";", addresses);
        } finally {
            c.close();
        }
    }

    /**
     * A draft keeps no address of its own: its recipients are those of its thread.
     */
    private String threadRecipients() {
        if (mThreadId <= 0) {
            return null;
        }
        ContactList recipients = Conversation.get(mContext, mThreadId, false).getRecipients();
        return recipients.isEmpty() ? null : TextUtils.join(";", recipients.getNumbers());
    }

    /**
     * Reads an MMS's slides: its text, content type and attachment type.
     */
    public void init() throws MmsException {
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        if (mMessageType == 130) {
            // A notification of a message still to be downloaded has no slides.
            return;
        }
        mSlideshow = SlideshowModel.createFromMessageUri(mContext, mMessageUri);
        boolean hasImage = false, hasVideo = false, hasAudio = false;
        for (SlideModel slide : mSlideshow) {
            for (MediaModel media : slide) {
                if (media.isText() && mBody == null) {
                    mBody = ((TextModel) media).getText();
                    mContentType = media.getContentType();
                } else if (media.isImage()) {
                    hasImage = true;
                } else if (media.isVideo()) {
                    hasVideo = true;
                } else if (media.isAudio()) {
                    hasAudio = true;
                }
            }
        }
        if (mSlideshow.size() > 1) {
            mAttachmentType = ATTACHMENT_TYPE_SLIDESHOW;
        } else if (hasVideo) {
            mAttachmentType = ATTACHMENT_TYPE_VIDEO;
        } else if (hasAudio) {
            mAttachmentType = ATTACHMENT_TYPE_AUDIO;
        } else if (hasImage) {
            mAttachmentType = ATTACHMENT_TYPE_IMAGE;
        } else {
            mAttachmentType = ATTACHMENT_TYPE_TEXT;
        }
    }

    public boolean isSms() {
        return "sms".equals(mType);
    }

    public boolean isMms() {
        return "mms".equals(mType);
    }

    public long getThreadId() {
        return mThreadId;
    }

    public Uri getUri() {
        return mMessageUri;
    }

    /**
     * The number of the other side; several are ';'-separated. Null when there is none.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * The name (or number) of the other side, the names of all of them for several; null with
     * none.
     */
    public String getContact() {
        if (TextUtils.isEmpty(mAddress)) {
            return null;
        }
        if (mAddress.indexOf(';') < 0) {
            return Contact.get(mAddress, false).getName();
        }
        return ContactList.getByNumbers(mAddress, false, false).formatNames(",");
    }

    /**
     * The contact of the (first) other side; with none, a draft's is the contact with an empty
     * number and name, anything else's null.
     */
    public Contact getContactObject() {
        if (TextUtils.isEmpty(mAddress)) {
            return isDraft() ? Contact.get("", false) : null;
        }
        int end = mAddress.indexOf(';');
        return Contact.get(end < 0 ? mAddress : mAddress.substring(0, end), false);
    }

    /**
     * The MMS message type (m_type: 130 a notification still to download, 132 a received one,
     * 128 a sent one); 0 for an SMS.
     */
    public int getMessageType() {
        return mMessageType;
    }

    /**
     * The SMS type or MMS box (1 received, 2 sent, 3 draft, 4 outbox, 5 failed, 6 queued).
     */
    public int getBoxId() {
        return mBoxId;
    }

    public long getDateMillis() {
        return mDate;
    }

    public String getDate() {
        return MessageUtils.formatTimeStampString(mContext, mDate);
    }

    public String getBody() {
        return mBody;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getContentType() {
        return mContentType;
    }

    public SlideshowModel getSlideshowModel() {
        return mSlideshow;
    }

    public int getAttachmentType() {
        return mAttachmentType;
    }

    public boolean isDraft() {
        return isSms() ? mBoxId == SMS_TYPE_DRAFT : mBoxId == MMS_BOX_DRAFTS;
    }

    public boolean isOutgoing() {
        return isSms() ? mBoxId != SMS_TYPE_INBOX : mBoxId != MMS_BOX_INBOX;
    }

    /**
     * An SMS the radio could not send.
     */
    public boolean isFailedMessage() {
        return isSms() && (mBoxId == SMS_TYPE_FAILED || mErrorCode > 0 && mBoxId != SMS_TYPE_INBOX);
    }

    /**
     * 0 while unread.
     */
    public int getRead() {
        return mRead;
    }

    public void markAsRead(final Context context) {
        mRead = 1;
        new Thread(new Runnable() {
            public void run() {
                blockingMarkAsRead(context);
            }
        }).start();
    }

    /**
     * Marks the message read and seen, and brings the new-message notification up to date.
     */
    public void blockingMarkAsRead(Context context) {
        mRead = 1;
        ContentValues values = new ContentValues(2);
        values.put("read", 1);
        values.put("seen", 1);
        context.getContentResolver().update(mMessageUri, values, "read=0", null);
        MessagingNotification.blockingUpdateNewMessageIndicator(context, false, false);
    }

    /**
     * Marks the message seen (it pops up no more) and sets its read state to read: 0 leaves it
     * unread for later.
     */
    public void markAsSeen(final Context context, final int read) {
        mRead = read;
        new Thread(new Runnable() {
            public void run() {
                ContentValues values = new ContentValues(2);
                values.put("seen", 1);
                values.put("read", read);
                context.getContentResolver().update(mMessageUri, values, null, null);
                MessagingNotification.blockingUpdateNewMessageIndicator(context, false, false);
            }
        }).start();
    }
}
