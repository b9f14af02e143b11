/*
 * onCreate decides from the intent extras (thread id, secret flag, address) which conversation to
 * bind. It then shows that conversation and fills the editor from a passed body, from a forwarded
 * MMS's text, or from the stored draft. Provider reads and writes run on plain threads and hand
 * their results back to the UI thread through mHandler. mIsSecret switches every store uri between
 * the system provider and the secret-box stores, and mSent keeps onStop from saving a draft while
 * a send is still running.
 */
package com.nd.sms.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.google.android.mms.MmsException;
import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.ContactList;
import com.nd.sms.data.Conversation;
import com.nd.sms.database.SmsFavoritesBoxDb;
import com.nd.sms.model.BackImage;
import com.nd.sms.model.ConversationBackground;
import com.nd.sms.model.MediaModel;
import com.nd.sms.model.SlideModel;
import com.nd.sms.model.SlideshowModel;
import com.nd.sms.model.TextModel;
import com.nd.sms.plaza.SmsManageSelectCommonUseSms;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.sms.transaction.SmsMessageSender;
import com.nd.sms.ui.MessageItem;
import com.nd.sms.ui.MessageListAdapter;
import com.nd.sms.ui.MessageUtils;
import com.nd.sms.util.DraftCache;
import com.nd.sms.util.PowerUtils;
import com.nd.sms.util.SmileyParser;
import com.nd.sms.util.SmsBackgroundUtil;
import com.nd.sms.view.SmaleView;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The conversation screen: the messages of a thread, and the editor that writes and sends an SMS
 * to one or more recipients (each recipient's message goes into that recipient's own thread). A
 * text left unsent is kept as the thread's draft and comes back when the thread is opened again.
 * The thread's background picture is chosen and shown here.
 */
public class ComposeMessageActivity extends ThemeBaseActivity implements View.OnClickListener {
    private static final String TAG = "ComposeMessageActivity";

    /** Position in the thread's messages to show first, set by the traditional list. */
    public static int tradLocation = -1;

    private static final String EXTRA_THREAD_ID = "thread_id";
    private static final String EXTRA_SECRET = "secret";

    private static final int REQUEST_CODE_PICK_CONTACTS = 21;
    private static final int REQUEST_CODE_COMMON_SMS = 10;

    /**
     * MENU_BACKGROUND belongs to the options menu. The other four ids belong to a message's
     * context menu.
     */
    private static final int MENU_BACKGROUND = 1;
    private static final int MENU_COPY = 10;
    private static final int MENU_FORWARD = 11;
    private static final int MENU_DELETE = 12;
    private static final int MENU_FAVORITE = 13;

    /**
     * Used in place of the matching Telephony uris whenever mIsSecret is set.
     */
    private static final Uri SECRET_CONVERSATIONS_URI = Uri.parse("content://nd-mms-sms/conversations");
    private static final Uri SECRET_SMS_URI = Uri.parse("content://nd-sms");
    private static final Uri SECRET_MMS_URI = Uri.parse("content://nd-mms");

    /**
     * Created with the activity on the UI thread, so everything posted to it from worker threads
     * runs on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private TextView mTitleView;
    private View mRecipientsPanel;
    private EditText mRecipientsEditor;
    private ListView mMsgListView;
    private EditText mTextEditor;
    private TextView mTextCounter;
    private View mSendButton;
    private Dialog mSmileyDialog;

    private MessageListAdapter mMsgListAdapter;
    private Conversation mConversation;
    private boolean mIsSecret;
    private boolean mExitOnSent;
    private boolean mFromPopup;
    /**
     * One-shot: it is cleared after the first successful scroll to tradLocation.
     */
    private boolean mScrollToTrad;
    /**
     * Set when a send starts and cleared on the UI thread when the send thread ends. While it is
     * set, onStop skips saveDraft, which would otherwise act on the editor that was just cleared.
     */
    private boolean mSent;
    /**
     * A forwarded MMS. onDestroy deletes it once its text has been copied into the editor.
     */
    private Uri mForwardMmsUri;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ContentObserver mObserver;

    /**
     * The conversation of a thread; 0 writes a new message.
     */
    public static Intent createIntent(Context context, long threadId) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        // With no id put in the extras, onCreate reads 0 and opens a blank new message.
        if (threadId > 0) {
            intent.putExtra(EXTRA_THREAD_ID, threadId);
        }
        return intent;
    }

    /**
     * A conversation of the secret box, opened after its password was given.
     */
    public static Intent createIntentForSecretBoxUnlock(Context context, long threadId) {
        Intent intent = createIntent(context, threadId);
        intent.putExtra(EXTRA_SECRET, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        // Views must exist before the intent is handled, because binding and the editors write to
        // them.
        initViews();

        Intent intent = getIntent();
        mIsSecret = intent.getBooleanExtra(EXTRA_SECRET, false);
        mExitOnSent = intent.getBooleanExtra("exit_on_sent", false);
        mFromPopup = intent.getBooleanExtra("is_from_message_popup", false);
        mScrollToTrad = "trad".equals(intent.getStringExtra("tradmessage"));

        long threadId = intent.getLongExtra(EXTRA_THREAD_ID, 0);
        String address = intent.getStringExtra("address");
        // A secret thread opened without an address takes one from its first message in the secret
        // SMS store. It may stay null.
        if (threadId > 0 && mIsSecret && TextUtils.isEmpty(address)) {
            address = secretThreadAddress(threadId);
        }
        // System threads are found by id, and secret threads by their numbers. A message without a
        // thread id but with an address is bound to the existing thread of exactly those numbers;
        // if there is none, the address goes into the recipients editor for a new message. A
        // forward binds nothing.
        if (threadId > 0 && !mIsSecret) {
            mConversation = Conversation.get(this, threadId, true);
        } else if (threadId > 0) {
            mConversation = Conversation.get(this,
                    ContactList.getByNumbers(address, true, true), true, true);
        } else if (!TextUtils.isEmpty(address) && !intent.getBooleanExtra("forwarded_message", false)) {
            mConversation = findConversation(address);
            if (mConversation == null) {
                mRecipientsEditor.setText(address);
            }
        }
        bindConversation();

        String body = intent.getStringExtra("sms_body");
        String subject = intent.getStringExtra("subject");
        mForwardMmsUri = intent.getParcelableExtra("msg_uri");
        if (mForwardMmsUri != null) {
            // A forwarded MMS's text, with its subject first, replaces any sms_body extra.
            body = readMmsText(mForwardMmsUri, subject);
            Toast.makeText(this, R.string.mms_forward_text_only, Toast.LENGTH_LONG).show();
        }
        // A passed body takes priority over the draft, which is loaded only when no body was
        // given.
        if (!TextUtils.isEmpty(body)) {
            mTextEditor.setText(body);
            mTextEditor.setSelection(mTextEditor.length());
        } else {
            loadDraft();
        }
        if (intent.getBooleanExtra("forwarded_message", false)) {
            mRecipientsEditor.requestFocus();
        }

        SmsBackgroundUtil.insertInnerBg(this);
        // Must follow bindConversation, because the background depends on the recipients that
        // binding writes into the editor.
        applyBackground();

        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                startMsgListQuery();
            }
        };
        // Any change under this uri, including its descendants, triggers a complete requery of the
        // thread.
        getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, mObserver);
    }

    private void initViews() {
        mTitleView = (TextView) findViewById(R.id.tv_title);
        mRecipientsPanel = findViewById(R.id.recipients_panel);
        mRecipientsEditor = (EditText) findViewById(R.id.recipients_editor);
        mMsgListView = (ListView) findViewById(R.id.history);
        mTextEditor = (EditText) findViewById(R.id.embedded_text_editor);
        mTextCounter = (TextView) findViewById(R.id.text_counter);
        mSendButton = findViewById(R.id.send_button);

        mSendButton.setOnClickListener(this);
        findViewById(R.id.btn_add_recipient).setOnClickListener(this);
        findViewById(R.id.btn_smiley).setOnClickListener(this);
        findViewById(R.id.btn_common_sms).setOnClickListener(this);

        mTextEditor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButtonState();
                updateCounter(s);
            }

            public void afterTextChanged(Editable s) {
                // Smileys are turned into spans after each change. This step is skipped while
                // getInstance returns null.
                SmileyParser parser = SmileyParser.getInstance();
                if (parser != null) {
                    parser.addSmileySpans(s);
                }
            }
        });

        // The adapter starts with no cursor; startMsgListQuery supplies one later.
        mMsgListAdapter = new MessageListAdapter(this, null);
        mMsgListView.setAdapter(mMsgListAdapter);
        mMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageItem item = (MessageItem) view.getTag();
                // Only MMS rows with a nonzero attachment type open the attachment viewer. Tapping
                // an SMS row does nothing.
                if (item != null && item.isMms() && item.getAttachmentType() != 0) {
                    MessageUtils.viewMmsMessageAttachment(ComposeMessageActivity.this,
                            item.getUri(), item.getSlideshowModel());
                }
            }
        });
        registerForContextMenu(mMsgListView);
    }

    /**
     * The existing thread of exactly these recipients, without making one; null when there is
     * none.
     */
    private Conversation findConversation(String address) {
        // Splits on ';' alone. The whole thread list is scanned and the first thread with the same
        // number set wins.
        String[] numbers = address.split(";");
        Cursor c = NdCursorWrapper.createCursor(getContentResolver().query(
                Conversation.sAllThreadsUri, Conversation.ALL_THREADS_PROJECTION, null, null, null));
        if (c == null) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                Conversation conv = Conversation.from(this, c);
                String[] threadNumbers = conv.getRecipients().getNumbers();
                // Order does not matter: {"1001","1002"} matches a thread of {"1002","1001"}.
                if (sameNumbers(numbers, threadNumbers)) {
                    return conv;
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    /** The address of a secret-box thread, read from its messages; null when there is none. */
    private String secretThreadAddress(long threadId) {
        Cursor c = NdCursorWrapper.createCursor(getContentResolver().query(SECRET_SMS_URI,
                new String[] { "address" }, "thread_id=?",
                new String[] { String.valueOf(threadId) }, null));
        if (c == null) {
            return null;
        }
        try {
            // The query has no sort order, so this is the address of whichever row the store
            // returns first.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static boolean sameNumbers(String[] a, String[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (String x : a) {
            boolean found = false;
            for (String y : b) {
                // Numbers are compared with PhoneNumberUtils.compare rather than as exact strings,
                // so formatting differences can still match.
                if (PhoneNumberUtils.compare(x, y)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the bound conversation: its recipients in the title, its messages, read from now on.
     */
    private void bindConversation() {
        // A bound thread hides the recipients panel. Its numbers go into the recipients editor,
        // joined with ';', because sending, drafts and backgrounds all read the numbers from
        // there.
        if (mConversation != null && mConversation.getThreadId() > 0) {
            mRecipientsPanel.setVisibility(View.GONE);
            mTitleView.setText(mConversation.getRecipients().formatNames(", "));
            mRecipientsEditor.setText(TextUtils.join(";", mConversation.getRecipients().getNumbers()));
            startMsgListQuery();
            markAsRead(mConversation.getThreadId());
        } else {
            mRecipientsPanel.setVisibility(View.VISIBLE);
            mTitleView.setText(R.string.compose_title);
        }
    }

    private Uri getThreadUri(long threadId) {
        return Uri.withAppendedPath(mIsSecret ? SECRET_CONVERSATIONS_URI
                : Telephony.Threads.CONTENT_URI, String.valueOf(threadId));
    }

    /**
     * Reads the thread's messages on a worker thread and shows them.
     */
    private void startMsgListQuery() {
        // A new message has no thread yet, so there is nothing to show.
        if (mConversation == null || mConversation.getThreadId() <= 0) {
            return;
        }
        final Uri uri = getThreadUri(mConversation.getThreadId());
        new Thread(new Runnable() {
            public void run() {
                final Cursor cursor = NdCursorWrapper.createCursor(getContentResolver().query(uri,
                        MessageListAdapter.PROJECTION, null, null, null));
                mHandler.post(new Runnable() {
                    public void run() {
                        // Once the activity is finishing the adapter will not take the cursor, so
                        // the cursor is closed here instead.
                        if (isFinishing()) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            return;
                        }
                        // changeCursor closes the previous cursor.
                        mMsgListAdapter.changeCursor(cursor);
                        // Scrolls only when tradLocation falls inside the rows that were returned.
                        if (mScrollToTrad && tradLocation >= 0 && cursor != null
                                && tradLocation < cursor.getCount()) {
                            mMsgListView.setSelection(tradLocation);
                            mScrollToTrad = false;
                        }
                    }
                });
            }
        }).start();
    }

    /** The SMS store of the conversation: the secret box's for a secret one. */
    private Uri smsUri() {
        return mIsSecret ? SECRET_SMS_URI : Telephony.Sms.CONTENT_URI;
    }

    private void markAsRead(final long threadId) {
        new Thread(new Runnable() {
            public void run() {
                ContentValues values = new ContentValues(2);
                values.put("read", 1);
                values.put("seen", 1);
                String[] args = new String[] { String.valueOf(threadId) };
                // Only unread rows of the thread are updated, in both the SMS and the MMS store.
                // The notification update then blocks this worker thread rather than the UI
                // thread.
                getContentResolver().update(smsUri(), values, "thread_id=? AND read=0", args);
                getContentResolver().update(mIsSecret ? SECRET_MMS_URI : Telephony.Mms.CONTENT_URI,
                        values, "thread_id=? AND read=0", args);
                MessagingNotification.blockingUpdateNewMessageIndicator(
                        ComposeMessageActivity.this, false, false);
            }
        }).start();
    }

    /**
     * The text of an MMS (its subject first) to forward.
     */
    private String readMmsText(Uri uri, String subject) {
        // Example: subject "Hi" with slide texts "a" and "b" gives "Hi\na\nb". If reading fails,
        // whatever was gathered so far is returned, which may be only the subject.
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(subject)) {
            text.append(subject);
        }
        try {
            SlideshowModel slideshow = SlideshowModel.createFromMessageUri(this, uri);
            for (SlideModel slide : slideshow) {
                for (MediaModel media : slide) {
                    if (media.isText()) {
                        if (text.length() > 0) {
                            text.append("\n");
                        }
                        text.append(((TextModel) media).getText());
                    }
                }
            }
        } catch (MmsException e) {
            Log.e(TAG, "Can't read " + uri, e);
        }
        return text.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the notification code which thread is on screen, or -1 for a new message. onPause
        // resets it to -1.
        MessagingNotification.setCurrentlyDisplayedThreadId(
                mConversation == null ? -1 : mConversation.getThreadId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessagingNotification.setCurrentlyDisplayedThreadId(-1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!mSent) {
            saveDraft();
        }
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        // Passing null closes the list's current cursor.
        mMsgListAdapter.changeCursor(null);
        if (mForwardMmsUri != null) {
            // The copy that the popup made to forward is not kept.
            final Uri uri = mForwardMmsUri;
            new Thread(new Runnable() {
                public void run() {
                    getContentResolver().delete(uri, null, null);
                }
            }).start();
        }
        if (mFromPopup) {
            // The popup left its screen hold for this screen.
            PowerUtils.release();
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.send_button:
            sendMessage();
            break;
        case R.id.btn_add_recipient: {
            Intent intent = new Intent(this, ContactsListActivity.class);
            intent.putExtra(ContactsListActivity.MODE_KEY, 1);
            startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
            break;
        }
        case R.id.btn_smiley:
            showSmileyDialog();
            break;
        case R.id.btn_common_sms: {
            Intent intent = new Intent(this, SmsManageSelectCommonUseSms.class);
            intent.putExtra(SmsManageSelectCommonUseSms.PARAM_SELECT_COMMONUSESMS, true);
            startActivityForResult(intent, REQUEST_CODE_COMMON_SMS);
            break;
        }
        }
    }

    /**
     * The numbers written in the recipients editor (separated by ';', ',' or spaces), or those of
     * the bound conversation.
     */
    private String[] getRecipientNumbers() {
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        // Splits on ASCII and full-width ';' and ',' and on whitespace. The LinkedHashSet drops
        // repeats and keeps first-seen order, so "1001; 1002，1001" gives {"1001","1002"}.
        for (String n : mRecipientsEditor.getText().toString().split("[;,，；\\s]+")) {
            String number = n.trim();
            if (number.length() > 0) {
                numbers.add(number);
            }
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    private void updateSendButtonState() {
        // A text of only blanks leaves the send button disabled.
        mSendButton.setEnabled(mTextEditor.getText().toString().trim().length() > 0);
    }

    private void updateCounter(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            mTextCounter.setVisibility(View.GONE);
            return;
        }
        // {message count, code units used, code units remaining, code unit size}
        int[] params = SmsMessage.calculateLength(text, false);
        // Shows the remaining code units over the message count. For example, 10 plain characters
        // show "150/1".
        mTextCounter.setText(params[2] + "/" + params[0]);
        mTextCounter.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the text to each recipient, in that recipient's own thread. Nothing is sent for a
     * text of only blanks; without a recipient the user is asked for one.
     */
    private void sendMessage() {
        // The text is sent as typed; trimming is used only for the empty check.
        final String text = mTextEditor.getText().toString();
        if (text.trim().length() == 0) {
            return;
        }
        final String[] numbers = getRecipientNumbers();
        if (numbers.length == 0) {
            Toast.makeText(this, R.string.recipients_alert_body, Toast.LENGTH_SHORT).show();
            mRecipientsEditor.requestFocus();
            return;
        }
        // The conversation is captured at the time of the tap, so rebinding during the send does
        // not change where the message goes.
        final Conversation bound = mConversation;
        final long oldThreadId = bound == null ? 0 : bound.getThreadId();
        // Set and cleared before the worker starts, so an onStop that follows finds mSent already
        // set.
        mSent = true;
        mTextEditor.setText("");
        new Thread(new Runnable() {
            public void run() {
                Conversation first = null;
                for (String number : numbers) {
                    // A single recipient with a bound conversation reuses it. Otherwise each
                    // number gets its own one-person conversation, so "1001;1002" sends to two
                    // threads.
                    Conversation conv = numbers.length == 1 && bound != null ? bound
                            : Conversation.get(ComposeMessageActivity.this,
                                    ContactList.getByNumbers(number, false, true), false, mIsSecret);
                    // Creates the thread when the conversation has none yet.
                    long threadId = conv.ensureThreadId();
                    if (first == null) {
                        first = conv;
                    }
                    try {
                        new SmsMessageSender(ComposeMessageActivity.this, new String[] { number },
                                text, threadId, -1, mIsSecret).sendMessage(threadId);
                    } catch (MmsException e) {
                        Log.e(TAG, "Failed to send SMS message, threadId=" + threadId, e);
                        // Without a cause the message wasn't stored; a failed radio send has
                        // already stored it and marked it failed.
                        if (e.getCause() == null) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // The text is restored only if the user has not started typing
                                    // again.
                                    if (mTextEditor.length() == 0) {
                                        mTextEditor.setText(text);
                                        mTextEditor.setSelection(mTextEditor.length());
                                    }
                                }
                            });
                            // The thread's draft is kept, since this message was not stored.
                            continue;
                        }
                    }
                    deleteDraft(threadId);
                }
                // Example: while bound to thread 5, a send to two numbers lands in threads 8 and
                // 9, so the draft of thread 5 is removed as well.
                if (oldThreadId > 0 && (first == null || first.getThreadId() != oldThreadId)) {
                    deleteDraft(oldThreadId);
                }
                // Null when there were several recipients, and the screen then finishes. With one
                // recipient the screen rebinds to that recipient's thread, so a new message turns
                // into its conversation.
                final Conversation sentTo = numbers.length == 1 ? first : null;
                mHandler.post(new Runnable() {
                    public void run() {
                        mSent = false;
                        if (mExitOnSent || sentTo == null) {
                            mHandler.post(new FinishActivityTask(ComposeMessageActivity.this));
                        } else if (mConversation != sentTo) {
                            mConversation = sentTo;
                            bindConversation();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps the unsent text as the SMS draft of its thread (one draft per thread), or drops the
     * thread's draft when the text was cleared.
     */
    private void saveDraft() {
        final String text = mTextEditor.getText().toString();
        final String[] numbers = getRecipientNumbers();
        final Conversation conv = mConversation;
        // A blank text removes the bound thread's stored draft, if the thread has one.
        if (text.trim().length() == 0) {
            if (conv != null && conv.getThreadId() > 0) {
                final long threadId = conv.getThreadId();
                new Thread(new Runnable() {
                    public void run() {
                        deleteDraft(threadId);
                    }
                }).start();
            }
            return;
        }
        if (numbers.length == 0) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // A new message with recipients gets its thread found or created here, so that the
                // draft has a thread to belong to.
                Conversation c = conv != null ? conv : Conversation.get(ComposeMessageActivity.this,
                        ContactList.getByNumbers(TextUtils.join(";", numbers), false, true), false,
                        mIsSecret);
                long threadId = c.ensureThreadId();
                // The old draft row is deleted before the new one is inserted, which keeps one
                // draft per thread.
                getContentResolver().delete(smsUri(), "thread_id=? AND type=?",
                        new String[] { String.valueOf(threadId),
                                String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT) });
                ContentValues values = new ContentValues(6);
                values.put("thread_id", threadId);
                values.put("address", TextUtils.join(";", numbers));
                values.put("body", text);
                values.put("type", Telephony.Sms.MESSAGE_TYPE_DRAFT);
                values.put("date", System.currentTimeMillis());
                values.put("read", 1);
                getContentResolver().insert(smsUri(), values);
                // DraftCache is updated only for the system store, never for the secret box.
                if (!mIsSecret) {
                    DraftCache.getInstance().setDraftState(threadId, true);
                }
            }
        }).start();
    }

    private void deleteDraft(long threadId) {
        // Runs on the caller's thread; each caller here is a worker thread. The cache is updated
        // only when a row was actually removed.
        int n = getContentResolver().delete(smsUri(), "thread_id=? AND type=?",
                new String[] { String.valueOf(threadId),
                        String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT) });
        if (n > 0 && !mIsSecret) {
            DraftCache.getInstance().setDraftState(threadId, false);
        }
    }

    /**
     * Puts the thread's SMS draft into the editor.
     */
    private void loadDraft() {
        if (mConversation == null || mConversation.getThreadId() <= 0) {
            return;
        }
        // Runs on the UI thread. With more than one draft, the newest by date is used, and an
        // empty body is ignored.
        Cursor c = NdCursorWrapper.createCursor(getContentResolver().query(
                smsUri(), new String[] { "body" }, "thread_id=? AND type=?",
                new String[] { String.valueOf(mConversation.getThreadId()),
                        String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT) }, "date DESC"));
        if (c != null) {
            try {
                if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                    mTextEditor.setText(c.getString(0));
                    mTextEditor.setSelection(mTextEditor.length());
                }
            } finally {
                c.close();
            }
        }
    }

    private void showSmileyDialog() {
        // Built on first use and reused afterwards.
        if (mSmileyDialog == null) {
            SmaleView smileyView = (SmaleView) getLayoutInflater().inflate(R.layout.smiley_layout, null);
            smileyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String smiley = (String) view.getTag();
                    if (!TextUtils.isEmpty(smiley)) {
                        // Inserted at the cursor. An item with an empty tag leaves the dialog
                        // open.
                        mTextEditor.getText().insert(mTextEditor.getSelectionStart(), smiley);
                        mSmileyDialog.dismiss();
                    }
                }
            });
            mSmileyDialog = new Dialog(this, R.style.dialog);
            mSmileyDialog.setContentView(smileyView);
        }
        mSmileyDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, or one without data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
        case REQUEST_CODE_PICK_CONTACTS: {
            ArrayList<String> numbers = data.getStringArrayListExtra(ContactsListActivity.SELETE_CONTACT_KEY);
            if (numbers != null && !numbers.isEmpty()) {
                // Numbers already written come first, and picked numbers that exactly match one of
                // them are dropped.
                LinkedHashSet<String> all = new LinkedHashSet<String>();
                for (String n : getRecipientNumbers()) {
                    all.add(n);
                }
                all.addAll(numbers);
                mRecipientsEditor.setText(TextUtils.join(";", all));
            }
            break;
        }
        case REQUEST_CODE_COMMON_SMS: {
            String text = data.getStringExtra(SmsManageSelectCommonUseSms.PARAM_SELECT_COMMON_SMS);
            if (text != null) {
                mTextEditor.getText().insert(mTextEditor.getSelectionStart(), text);
            }
            break;
        }
        }
    }

    // ---- the thread's background ----

    /**
     * The number whose background is shown: the single recipient's; null for a group or a new
     * message, which take the background of all conversations.
     */
    private String getBackgroundNumber() {
        String[] numbers = getRecipientNumbers();
        return numbers.length == 1 ? numbers[0] : null;
    }

    private void applyBackground() {
        String number = getBackgroundNumber();
        // A recipient's own background overrides the one set for all conversations.
        ConversationBackground bg = number == null ? null : SmsBackgroundUtil.getConvBg(this, number);
        if (bg == null) {
            bg = SmsBackgroundUtil.queryAllConverBg(this);
        }
        View root = findViewById(R.id.compose_root);
        String path = bg == null ? null : bg.getPath();
        if (TextUtils.isEmpty(path)) {
            root.setBackgroundResource(R.color.background_1);
            return;
        }
        // The path is tried first as a drawable resource name, then as a file path. If neither
        // works, the default color is used.
        int resId = getResources().getIdentifier(path, "drawable", getPackageName());
        if (resId != 0) {
            root.setBackgroundResource(resId);
        } else {
            Drawable d = Drawable.createFromPath(path);
            if (d != null) {
                root.setBackgroundDrawable(d);
            } else {
                root.setBackgroundResource(R.color.background_1);
            }
        }
    }

    private void showBackgroundChooser() {
        final String number = getBackgroundNumber();
        // A group or a new message passes "" in place of a number.
        List<BackImage> images = SmsBackgroundUtil.getAllBackImage(this, number == null ? "" : number);
        final BackgroudImageAdapter adapter = new BackgroudImageAdapter(this, images, 0,
                images.size());
        ConversationBackground current = number == null ? null : SmsBackgroundUtil.getConvBg(this, number);
        if (current == null) {
            current = SmsBackgroundUtil.queryAllConverBg(this);
        }
        // The current choice is shown as selected only when its image id parses as an integer.
        if (current != null && current.getBgImageId() != null) {
            try {
                adapter.setSelectID(Integer.parseInt(current.getBgImageId()));
            } catch (NumberFormatException e) {
                // no selection shown
            }
        }
        GridView grid = (GridView) getLayoutInflater().inflate(R.layout.background_chooser, null);
        grid.setAdapter(adapter);
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.menu_background);
        dialog.setContentView(grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BackImage image = (BackImage) view.getTag();
                if (image == null) {
                    return;
                }
                // The choice is saved either for this number or for all conversations, and
                // applyBackground then reloads it.
                if (number != null) {
                    SmsBackgroundUtil.insertOrUpdateConvBg(ComposeMessageActivity.this, number, image);
                } else {
                    SmsBackgroundUtil.insertOrUpdateALLConvBg(ComposeMessageActivity.this, image);
                }
                applyBackground();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_BACKGROUND, 0, R.string.menu_background);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_BACKGROUND) {
            showBackgroundChooser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- a message's menu ----

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only rows tagged with a MessageItem get a menu.
        if (info == null || !(info.targetView.getTag() instanceof MessageItem)) {
            return;
        }
        menu.setHeaderTitle(R.string.message_options);
        menu.add(0, MENU_COPY, 0, R.string.menu_copy_message_text);
        menu.add(0, MENU_FORWARD, 0, R.string.menu_forward);
        menu.add(0, MENU_DELETE, 0, R.string.menu_delete_messages);
        menu.add(0, MENU_FAVORITE, 0, R.string.menu_add_to_favorites);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        MessageItem item = (MessageItem) info.targetView.getTag();
        switch (menuItem.getItemId()) {
        case MENU_COPY: {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // A null body is copied as an empty string.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, item.getBody() == null ? "" : item.getBody()));
            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            return true;
        }
        case MENU_FORWARD: {
            Intent intent = createIntent(this, 0);
            intent.putExtra("exit_on_sent", true);
            intent.putExtra("forwarded_message", true);
            String body = item.getBody();
            // Example: an MMS with subject "S" and body "B" gives "S\nB". With a null body it
            // gives "S".
            if (item.isMms() && !TextUtils.isEmpty(item.getSubject())) {
                body = item.getSubject() + (body == null ? "" : "\n" + body);
            }
            intent.putExtra("sms_body", body);
            intent.setClassName(this, "com.nd.sms.activity.ForwardMessageActivity");
            startActivity(intent);
            return true;
        }
        case MENU_FAVORITE: {
            String body = item.getBody();
            if (item.isMms() && !TextUtils.isEmpty(item.getSubject())) {
                body = item.getSubject() + (body == null ? "" : "\n" + body);
            }
            // Type 2 marks a sent message, whose time shows as the sending time.
            boolean saved = new SmsFavoritesBoxDb(this).save(String.valueOf(item.mMsgId),
                    item.getAddress(), body, item.isOutgoing() ? "2" : "1",
                    String.valueOf(item.getDateMillis()));
            Toast.makeText(this, saved ? R.string.toast_save_success : R.string.cannot_save_message,
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        case MENU_DELETE: {
            final Uri uri = item.getUri();
            // Runs on a worker thread; the list refreshes through the content observer once the
            // row is gone.
            new Thread(new Runnable() {
                public void run() {
                    getContentResolver().delete(uri, null, null);
                    MessagingNotification.blockingUpdateAllNotifications(ComposeMessageActivity.this);
                }
            }).start();
            return true;
        }
        }
        return super.onContextItemSelected(menuItem);
    }
}
