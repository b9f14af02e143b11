/*
 * Shows SMS and MMS messages as one flat list for one of two boxes, picked with a tab switcher,
 * plus a search box that swaps that list for a list of search results. A background
 * QueryMessageThread loads the current box and posts its list to mHandler, which gives it to the
 * adapter only if that thread is still the latest one startQuery started. Opening a message first
 * runs an async query on its conversation through ThreadListQueryHandler to find the message's row
 * position, then launches the conversation screen. A ContentObserver on the MmsSms provider
 * reloads the list on each change, and the context menu runs view, contact, delete and secret-box
 * actions on the item recorded when the menu was built. The options menu opens the theme, draft
 * box and unread screens, or runs an update check on a worker thread that reports back to mHandler
 * by message code.
 */
package com.nd.sms.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Contact;
import com.nd.sms.plaza.PlazaMainActivity;
import com.nd.sms.secretbox.MoveSecretHandler;
import com.nd.sms.secretbox.MoveSecretListener;
import com.nd.sms.secretbox.SecretBoxUtil;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.ui.MessageItem;
import com.nd.sms.ui.MessageListAdapter;
import com.nd.sms.ui.ProgressDialog1;
import com.nd.sms.ui.SearchListAdapter;
import com.nd.sms.ui.TabSwitcher;
import com.nd.sms.ui.TradMessageAdapter;
import com.nd.sms.util.Recycler;
import com.nd.sms.util.UpdateVersion;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;
import com.nd.util.PromptUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class TradMessageActivity extends ThemeBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "TradMessageActivity";
    /**
     * Static, so it holds whichever instance ran onCreate most recently; the context menu, the
     * query thread and the adapters all read it.
     */
    static private Context mContext;

    public static final int HAVE_LOCKED_MESSAGES_TOKEN = 1705;

    /**
     * Token that sends a completed query to the branch that finds the message's position and then
     * opens its conversation.
     */
    private static final int START_QUERY_MSGLOCATION_TOKEN = 1702;
    /**
     * Set just before the position query starts and read when it completes, so that query can find
     * this message's row.
     */
    private long tradMessageId;
    private long threadId;
    private ThreadListQueryHandler mQueryHandler;
    private List<MessageItem> mMessageList;
    private TradMessageAdapter mAdapter;
    private TabSwitcher mSwitcher;
    /**
     * Static, like mContext, and assigned in findViews; the context menu and item click read items
     * from it by position.
     */
    private static ListView mListView;
    private QueryMessageThread mQueryThead;
    private SmsContent smsContent;
    private MessageItem menuMessageItem;

    private final static int TOKEN_QUERY_INBOX_OUTBOX = 1;
    /**
     * Box shown now: TOKEN_QUERY_INBOX_OUTBOX (1) for the first tab, 2 for the second. Any value
     * other than 1 takes QueryMessageThread's second branch.
     */
    private static int smsBoxFlag = TOKEN_QUERY_INBOX_OUTBOX;

    /**
     * Item ids for the context menu; onContextItemSelected switches on them.
     */
    public final static int MENU_DELETE = 0;
    public final static int MENU_VIEW = 1;
    public final static int MENU_VIEW_CONTACT = 2;
    public final static int MENU_ADD_TO_CONTACTS = 3;
    public final static int MENU_ADD_TO_SECRET = 4;

    private Contact menuRecipients;
    private static final String CHECKED_MESSAGE_LIMITS = "checked_message_limits";
    private SharedPreferences mPrefs;
    private EditText mSearchText;
    private static final int SEARCH_LIST_QUERY_TOKEN = 1804;
    private SearchListAdapter mSearchListAdapter;
    private ListView mSearchListView;
    private View mCleanSearch;

    /**
     * Builds the menu for a long-pressed row and keeps the row's item and contact in fields,
     * because onContextItemSelected and DeleteListener read them later instead of the menu info.
     */
    private final View.OnCreateContextMenuListener mTradListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Keep this before any menu.add: every handler for these items depends on
            // menuMessageItem being the row just pressed.
            menuMessageItem = (MessageItem) mListView.getItemAtPosition(info.position);
            menuRecipients = menuMessageItem.getContactObject();
            menu.add(0, MENU_VIEW, 0, R.string.menu_view);
            if (menuRecipients != null) {
                menu.setHeaderTitle(menuRecipients.getName());
                // A contact already in the database gets a view entry. Otherwise an add entry is
                // offered, but only when getNameAndNumber is not an empty string.
                if (menuRecipients.existsInDatabase()) {
                    menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact);
                } else {
                    if (!menuRecipients.getNameAndNumber().equals("")) {
                        menu.add(0, MENU_ADD_TO_CONTACTS, 0, R.string.menu_add_to_contacts);
                    }
                }
            } else {
                // With no contact object, the header falls back to the message's raw address.
                menu.setHeaderTitle(menuMessageItem.getAddress());
            }
            menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
            // The secret-box entry needs a secret password to be set, a contact and a non-empty
            // contact name.
            if (SecretBoxUtil.getSecretPwd(mContext) != null && menuRecipients != null
                    && !menuRecipients.getName().equals("")) {
                menu.add(0, MENU_ADD_TO_SECRET, 0, R.string.move_secret);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("tradmessage");
        mContext = this; // context对象赋值

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The limit check runs once per install: markCheckedMessageLimit stores true under this
        // key, so later launches skip it.
        boolean checkedMessageLimits = mPrefs.getBoolean(CHECKED_MESSAGE_LIMITS, false);
        Log.v(TAG, "checkedMessageLimits: " + checkedMessageLimits);
        if (!checkedMessageLimits) {
            runOneTimeStorageLimitCheckForLegacyMessages();
        }

        mSearchText = (EditText) findViewById(R.id.search_text);
        // Each edit runs doSearch, so the list switches between normal and search mode as the text
        // goes from empty to non-empty and back.
        mSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                doSearch();
            }
        });
        // Created before initAdapter and before any row click, since item clicks and searches both
        // start their queries through it.
        mQueryHandler = new ThreadListQueryHandler(getContentResolver());
        findViews();

        smsContent = new SmsContent(new Handler());
        // Observes the whole MmsSms tree (notifyForDescendants true). The observer's Handler is
        // built on the main thread, so onChange runs there.
        getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, smsContent);

        // smsBoxFlag is static and outlives the activity. It is reset here, before the first
        // query, for that query, later ones and batch operations.
        smsBoxFlag = TOKEN_QUERY_INBOX_OUTBOX;
        // mAdapter is created before startQuery runs, so the result message from the query thread
        // always finds an adapter to fill. The list starts empty.
        initAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setRecyclerListener(mAdapter);
        // The search views are looked up only here, at the end of onCreate. doSearch reads them,
        // and the watcher fires only once the user edits the text.
        mSearchListView = (ListView) findViewById(R.id.search_list);
        mCleanSearch = findViewById(R.id.image_clean_search);
        mCleanSearch.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSearchListAdapter != null) {
            // Detaches the search cursor from the adapter when the screen goes away.
            mSearchListAdapter.changeCursor(null);
        }
        // Stops onChange calls, which would start queries and touch the views of a destroyed
        // screen.
        getContentResolver().unregisterContentObserver(smsContent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.lv_tradmessage);
        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(mTradListOnCreateContextMenuListener);
        mSwitcher = (TabSwitcher) findViewById(R.id.tabSwitcher);
        // Tab clicks set smsBoxFlag and reload the list; see onItemClickLisener below.
        mSwitcher.setOnItemClickLisener(onItemClickLisener);
        findViewById(R.id.btn_batch_operation).setOnClickListener(this);
        findViewById(R.id.btn_sms_plaza).setOnClickListener(this);
    }

    private void initAdapter() {
        // mMessageList is still null here; the adapter gets a real list through setObjects once
        // message 1 arrives.
        mAdapter = new TradMessageAdapter(mContext, mMessageList);

        startQuery();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_batch_operation:
            Intent hpIntent = new Intent(this, TradMessageBatchOperation.class);
            // The batch screen gets the current box as a string extra, for example "2" on the
            // second tab.
            hpIntent.putExtra("boxflag", String.valueOf(smsBoxFlag));
            startActivity(hpIntent);
            break;
        case R.id.btn_sms_plaza:
            // 麦麦联盟
            Intent intent = new Intent(this, PlazaMainActivity.class);
            startActivity(intent);
            break;
        case R.id.image_clean_search:
            mSearchText.setText("");
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageItem item = (MessageItem) mListView.getItemAtPosition(position);
        tradMessageId = item.mMsgId;
        threadId = item.getThreadId();
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        mQueryHandler.startQuery(START_QUERY_MSGLOCATION_TOKEN, null, uri,
                MessageListAdapter.PROJECTION, null, null, null);

    }

    /**
     * Marks the intent with the "tradmessage" extra set to "trad" before starting the conversation
     * screen.
     */
    private void openThread(long tid) {
        Intent intent = ComposeMessageActivity.createIntent(this, tid);
        intent.putExtra("tradmessage", "trad");
        startActivity(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        threadId = menuMessageItem.getThreadId();
        long id = menuMessageItem.mMsgId;
        switch (item.getItemId()) {
        case MENU_VIEW: {
            // Same route as a row click: store the id, then query the thread so its position is
            // known before it opens.
            tradMessageId = id;
            Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
            mQueryHandler.startQuery(START_QUERY_MSGLOCATION_TOKEN, null, uri,
                    MessageListAdapter.PROJECTION, null, null, null);
            break;
        }
        case MENU_VIEW_CONTACT: {
            Contact c = menuRecipients;
            // Opens the contact's own URI. The flag clears this activity from the task if the task
            // is reset.
            Intent intent = new Intent(Intent.ACTION_VIEW, c.getUri());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
            break;
        }
        case MENU_ADD_TO_CONTACTS: {
            String address = menuRecipients.getNumber();
            startActivity(ConversationList.createAddContactIntent(address));
            break;
        }
        case MENU_DELETE: {
            // Deletion is asked for first; the delete itself happens in DeleteListener.onClick.
            confirmDeleteMMsSms(id);
            break;
        }
        case MENU_ADD_TO_SECRET: {
            confirmMove2Secret(menuRecipients.getNumber());
            break;
        }
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Looks for the message id among locked messages, so the dialog can offer its "delete locked"
     * checkbox only when it applies.
     */
    public void confirmDeleteMMsSms(long id) {
        // Check whether the message is locked
        boolean have_locked_messages = false;
        Uri threadsUrl = Telephony.MmsSms.CONTENT_LOCKED_URI;
        // The id is a long joined straight into the IN list; for id 42 the selection is "_id in
        // (42)".
        String WHERE_LOCKED = "_id in (" + id + ")";
        Cursor cursor = NdCursorWrapper.createCursor(this.getContentResolver().query(threadsUrl,
                new String[] { "_id" }, WHERE_LOCKED, null, null));
        // One or more rows back means the message is locked.
        if (cursor != null && cursor.getCount() > 0) {
            have_locked_messages = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        confirmDeleteThreadDialog(new DeleteListener(mQueryHandler, mContext), have_locked_messages,
                mContext);
    }

    /**
     * Runs the delete when the dialog's positive button is pressed. The id and the SMS/MMS choice
     * come from menuMessageItem, the item the context menu was opened on.
     */
    public class DeleteListener implements DialogInterface.OnClickListener {
        private final long id;
        private final AsyncQueryHandler mHandler;
        private final Context mContext;
        private DialogInterface dialog;
        /**
         * Stays false unless confirmDeleteThreadDialog copies the checkbox state in; that only
         * happens when locked messages exist.
         */
        private boolean mDeleteLockedMessages;

        public DeleteListener(AsyncQueryHandler handler, Context context) {
            id = menuMessageItem.mMsgId;
            mHandler = handler;
            mContext = context;
        }

        public void setDeleteLockedMessage(boolean deleteLockedMessages) {
            mDeleteLockedMessages = deleteLockedMessages;
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            // MMS and SMS rows live in different tables, so the delete goes to Mms.CONTENT_URI or
            // Sms.CONTENT_URI to match the item.
            if (menuMessageItem.isMms()) {
                String WHERE_DELETE;
                // The second argument is always "0". With the checkbox ticked the row matches only
                // when locked is not 0; otherwise only when locked is 0.
                if (mDeleteLockedMessages) {
                    WHERE_DELETE = "_id=? AND locked!=?";
                } else {
                    WHERE_DELETE = "_id=? AND locked=?";
                }
                TradMessageActivity.this.getContentResolver().delete(Telephony.Mms.CONTENT_URI, WHERE_DELETE,
                        new String[] { String.valueOf(menuMessageItem.mMsgId), "0" });

            } else {
                String WHERE_DELETE;
                if (mDeleteLockedMessages) {
                    WHERE_DELETE = "_id=? AND locked!=?";
                } else {
                    WHERE_DELETE = "_id=? AND locked=?";
                }
                TradMessageActivity.this.getContentResolver().delete(Telephony.Sms.CONTENT_URI, WHERE_DELETE,
                        new String[] { String.valueOf(menuMessageItem.mMsgId), "0" });
            }

        }
    }

    /**
     * Static, so it gets its context as a parameter. It shows a confirm dialog whose positive
     * button is the listener and whose negative button only dismisses.
     */
    public static void confirmDeleteThreadDialog(final DeleteListener listener,
            boolean hasLockedMessages, Context context) {

        View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
        final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.cb_delete_locked);
        // Without locked messages the checkbox is hidden, and the listener keeps its default of
        // false.
        if (!hasLockedMessages) {
            checkbox.setVisibility(View.GONE);
        } else {
            // Copies the checkbox's starting state at once, then again on each click, so the
            // listener always holds the value showing when Delete is pressed.
            listener.setDeleteLockedMessage(checkbox.isChecked());
            checkbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.setDeleteLockedMessage(checkbox.isChecked());
                }
            });
        }

        CustomDialog cdlg = new CustomDialog.Builder(context)
                .setTitle(R.string.confirm_delete_all_conversations).setContentView(contents)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.delete, listener).create();
        listener.dialog = cdlg;
        cdlg.show();
    }

    /**
     * If auto delete is off, checks in the background whether any thread is over the limit
     * and silently turns auto delete on if none is. The check is recorded so it runs once.
     */
    synchronized public void runOneTimeStorageLimitCheckForLegacyMessages() {
        // When auto delete is already on, nothing needs checking, and the check is just recorded
        // as done.
        if (Recycler.isAutoDeleteEnabled(this)) {
            Log.v(TAG, "recycler is already turned on");
            markCheckedMessageLimit();
            return;
        }
        // checkForThreadsOverLimit runs off the main thread; each preference write is posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Recycler.checkForThreadsOverLimit(TradMessageActivity.this)) {
                    Log.v(TAG, "checkForThreadsOverLimit TRUE");
                } else {
                    // if the recycler limit was not reached, silently turn on auto delete
                    Log.v(TAG, "checkForThreadsOverLimit silently turning on recycler");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Writes the auto-delete preference key directly as true.
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putBoolean("pref_key_auto_delete", true);
                            editor.commit();
                        }
                    });
                }
                // Remember that the check has been done.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        markCheckedMessageLimit();
                    }
                });
            }
        }).start();
    }

    /**
     * Stores the flag that onCreate reads, which stops the limit check from running again.
     */
    private void markCheckedMessageLimit() {
        Log.v(TAG, "markCheckedMessageLimit");
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(CHECKED_MESSAGE_LIMITS, true);
        editor.commit();
    }

    /**
     * Built on the main thread with the activity, so every case runs there. Code 1 comes from
     * QueryMessageThread; codes 110 to 113 come from the update-check thread in
     * onOptionsItemSelected.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Runs on the main thread, because the handler is created with the activity and
                // binds to that thread's looper. Only the latest query's list is shown: a thread
                // that startQuery has since interrupted and replaced is ignored.
                if (msg.obj == mQueryThead) {
                    // Keeps the thread's list as the activity's own before handing it to the
                    // adapter.
                    mMessageList = mQueryThead.mResult;
                    mAdapter.setObjects(mMessageList);
                }
                break;
            case 110: {
                // Code 110: the update check returned an empty string.
                PromptUtils.showToast(TradMessageActivity.this, 0, getResources().getString(
                        R.string.toast_update));
                break;
            }
            case 111: {
                // Code 111 shows the "updating" toast; nothing in this class sends it.
                PromptUtils.showToast(TradMessageActivity.this, 0, getResources().getString(
                        R.string.toast_updating));
                break;
            }
            case 112: {
                // Code 112 carries an Intent with "version" and "history" extras, which
                // UpdateVersion.checkIntelligent receives.
                if (msg.obj != null) {
                    if (msg.obj instanceof Intent) {
                        Intent intent = (Intent) msg.obj;
                        UpdateVersion.checkIntelligent(TradMessageActivity.this, intent);
                    }
                }
                break;
            }
            case 113: {
                // Code 113: the update check returned null.
                PromptUtils.showToast(TradMessageActivity.this, 0, getResources().getString(
                        R.string.toast_checknet));
                break;
            }

            default:
                // Do nothing
                break;
            }

        }
    };

    /**
     * Loads one box's messages off the main thread. mType is fixed when the thread is built, so
     * changing smsBoxFlag later does not change a running query.
     */
    class QueryMessageThread extends Thread {
        private int mType;
        /**
         * Filled in run() and read only through message 1 on the main thread.
         */
        private List<MessageItem> mResult;

        public QueryMessageThread(int type) {
            mType = type;
        }

        @Override
        public void run() {
            // First box: SMS rows with type 1, plus MMS rows with msg_box 1 that are not m_type
            // 134.
            if (mType == TOKEN_QUERY_INBOX_OUTBOX) {
                // 收件箱
                StringBuilder smsBuilder = new StringBuilder();
                smsBuilder.append("msg_box").append("=? and ").append("m_type").append("!=?");
                // 134: notification indication
                mResult = MessageItem.getSortedMmsSmsMessage(mContext, "type = ?",
                        new String[] { "1" }, smsBuilder.toString(), new String[] { "1",
                                String.valueOf(134) }, true);
            } else {
                // 发件箱
                StringBuilder smsBuilder = new StringBuilder();
                // Any other box: SMS rows whose type is not 1 and whose thread_id is not 0, plus
                // MMS rows whose msg_box is not 1, not m_type 134 and thread_id not 0. The
                // thread_id 0 clause is written into the MMS string itself rather than bound as an
                // argument.
                smsBuilder.append("type != ? and ").append("thread_id").append(" != ?");
                String smsSelection = smsBuilder.toString();
                StringBuilder mmsBuilder = new StringBuilder();
                mmsBuilder.append("msg_box").append("!=? and ")
                .append("m_type").append("!=? and ").append("thread_id").append(" != 0");
                mResult = MessageItem.getSortedMmsSmsMessage(mContext, smsSelection,
                        new String[] { "1", "0" }, mmsBuilder.toString(), new String[] { "1",
                                String.valueOf(134) }, true);
            }

            // The list is kept on this thread. Message 1 makes the main thread hand it to the
            // adapter.
            mHandler.obtainMessage(1, this).sendToTarget();
        }
    }

    /**
     * Reloads the current box whenever the provider reports a change, then clicks the tab
     * switcher.
     */
    public class SmsContent extends ContentObserver {
        public SmsContent(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Uses the current smsBoxFlag, so the same box is shown again after the change.
            startQuery();
            mSwitcher.performClick();
        }
    }

    /**
     * Handles both async query kinds by token: finding a message's position before opening it, and
     * the search results.
     */
    private final class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case START_QUERY_MSGLOCATION_TOKEN: {
                // tradMessageId is always set from the item just before this query, so the scan
                // runs every time. If the id is not found, tradLocation keeps its old value.
                if (tradMessageId != -1) {
                    // Rewinds to before the first row, so the first moveToNext reads row 0.
                    cursor.moveToPosition(-1);
                    try {
                        while (cursor.moveToNext()) {
                            // Column 1 of MessageListAdapter.PROJECTION holds the message id being
                            // matched.
                            long msg_id = cursor.getLong(1);
                            if (msg_id == Long.valueOf(tradMessageId)) {
                                // The 0-based row index: a match on the third row sets
                                // tradLocation to 2.
                                ComposeMessageActivity.tradLocation = cursor.getPosition();
                                break;
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // The thread opens whether or not the message was found.
                openThread(threadId);
                break;
            }
            case SEARCH_LIST_QUERY_TOKEN: {
                // The cookie is the trimmed search term doSearch passed with the query. It is
                // given to the adapter along with the new cursor.
                String searchStr = (String) cookie;
                mSearchListAdapter.setSearchString(searchStr);
                mSearchListAdapter.changeCursor(cursor);
                mSearchListAdapter.notifyDataSetChanged();
                break;
            }
            default:
                // Do nothing
                break;
            }

        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare. Items 0 to 3 match the cases in
        // onOptionsItemSelected.
        menu.clear();
        int[] toolsImgs = new int[] { R.drawable.mn_theme, R.drawable.mn_draft_box,
                R.drawable.mn_setting_update };
        // Only index 0 of this array is read, for the theme item.
        String[] toolsName = getResources().getStringArray(R.array.tools_name);
        final MenuItem theme = menu.add(0, 0, 0, null);
        theme.setTitle(toolsName[0]);
        theme.setIcon(toolsImgs[0]);
        final MenuItem draft_box = menu.add(0, 1, 0, null);
        draft_box.setTitle(R.string.draftbox);
        draft_box.setIcon(toolsImgs[1]);
        final MenuItem update = menu.add(0, 2, 0, null);
        update.setTitle(R.string.setting_update);
        update.setIcon(toolsImgs[2]);
        // 未读短信菜单
        final MenuItem unreadSmsBox = menu.add(0, 3, 0, null);
        unreadSmsBox.setTitle(R.string.unread_box);
        unreadSmsBox.setIcon(R.drawable.unreadsms);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        // Each case first logs an analytics event with the function's code, then acts.
        case 0: {
            MobclickAgent.onEvent(mContext,
                    String.valueOf(ProductFuntionConsts.FUNTION_TOOLS_SKINMAIN));
            startActivity(ThemeSelector.createIntent(this, 0));
            break;
        }
        case 1: {
            MobclickAgent.onEvent(mContext,
                    String.valueOf(ProductFuntionConsts.FUNTION_TOOLS_DRAFT_BOX));
            intent = new Intent(this, DraftBoxActivity.class);
            startActivity(intent);
            break;
        }
        case 2: {
            MobclickAgent.onEvent(mContext,
                    String.valueOf(ProductFuntionConsts.FUNTION_SETTING_AUTOUPDATE));
            PromptUtils.showToast(this, 0, getResources().getString(R.string.toast_updating));
            // UpdateVersion.check runs on a worker thread. The result reaches the main thread as
            // message 113 (null), 110 (empty string) or 112 (any other version, with its history).
            new Thread(new Runnable() {
                public void run() {
                    String version = UpdateVersion.check(TradMessageActivity.this);
                    if (version == null) {
                        mHandler.sendEmptyMessage(113);
                    } else {
                        if ("".equals(version)) {
                            // 版本最新无需更新
                            mHandler.sendEmptyMessage(110);
                        } else {
                            String ver_history = UpdateVersion.getVerHistoryInfo(TradMessageActivity.this);
                            Intent intent = new Intent();
                            intent.putExtra("version", version);
                            intent.putExtra("history", ver_history);
                            Message msg = new Message();
                            msg.what = 112;
                            msg.obj = intent;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }).start();
            break;
        }
        case 3: {
            MobclickAgent.onEvent(this, String.valueOf(ProductFuntionConsts.FUNTION_TOOLS_UNREAD_SMS));
            Intent intent1 = new Intent(this, UnReadSmsActivity.class);
            startActivity(intent1);
            break;
        }
        default:
            // Unknown ids return true; handled ones fall through to return false.
            return true;
        }
        return false;
    }

    /**
     * Position 0 shows box 1 and position 1 shows box 2, each with a new query. Other positions do
     * nothing.
     */
    TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {

        @Override
        public void onItemClickLisener(View view, int position) {
            switch (position) {
            case 0:
                smsBoxFlag = TOKEN_QUERY_INBOX_OUTBOX;
                startQuery();
                break;
            case 1:
                smsBoxFlag = 2;
                startQuery();
                break;
            default:
                break;
            }
        }
    };

    private void confirmMove2Secret(String phoneNumber) {
        // The progress dialog goes to both the handler and the listener, so the move can report
        // progress as it runs.
        ProgressDialog1 progressBar = new ProgressDialog1(this);
        // 1: horizontal style
        progressBar.setProgressStyle(1);
        MoveSecretHandler moveHandler = new MoveSecretHandler(progressBar);
        MoveSecretListener move2SecretListener = new MoveSecretListener(this, moveHandler,
                progressBar, phoneNumber, true, "0");
        // The move starts only through the listener on this confirmation dialog.
        SecretBoxUtil.showCustomDialog(this, R.string.yes_no_add_secret_person, R.string.yes,
                R.string.no, move2SecretListener);
    }

    /**
     * Created lazily on the first non-empty search, with no cursor until the first result arrives.
     */
    private void initSearchListAdapter() {
        mSearchListAdapter = new SearchListAdapter(this, null, false);
        mSearchListView.setAdapter(mSearchListAdapter);
    }

    protected void doSearch() {
        // Trimmed, so text of only spaces counts as empty and shows the normal list again.
        String searchStr = mSearchText.getText().toString().trim();
        if (searchStr.length() > 0) {
            if (mSearchListAdapter == null) {
                initSearchListAdapter();
            }
            mListView.setVisibility(View.GONE);
            mSearchListView.setVisibility(View.VISIBLE);
            mCleanSearch.setVisibility(View.VISIBLE);
            // Single quotes in the term are doubled, so for example it's becomes it''s and stays
            // inside the LIKE literal.
            String likeStr = " body like '%" + searchStr.replace("'", "''") + "%' ";
            // The selection closes the provider's WHERE clause and unions the MMS text parts,
            // grouping the results by thread.
            StringBuilder searchWhereBuilder = new StringBuilder();
            // The trailing "GROUP BY (thread_id" leaves a parenthesis open, which the provider's
            // own closing parenthesis around the selection completes.
            searchWhereBuilder
                    .append(" 1=1) AND ")
                    .append(likeStr)
                    .append(
                            " UNION SELECT pdu._id as _id,thread_id,addr.address as address,part.text as body,pdu.date as date FROM pdu,part,addr")
                    .append(
                            " WHERE ((part.mid=pdu._id) AND (addr.msg_id=pdu._id) AND ((addr.type=151 AND pdu.msg_box != 1 ) OR (addr.type=137 AND pdu.msg_box == 1 )) AND (part.ct='text/plain'))")
                    .append(" AND ").append(likeStr).append(" GROUP BY (thread_id");
            String searchWhere = searchWhereBuilder.toString();
            // Each keystroke starts a new async query. The term rides along as the cookie so the
            // result can be shown with the term it was made for.
            mQueryHandler.startQuery(SEARCH_LIST_QUERY_TOKEN, searchStr,
                    Telephony.Sms.CONTENT_URI,
                    ConversationList.querySearchCloumn, searchWhere, null, "date DESC,thread_id ASC");
        } else {
            mListView.setVisibility(View.VISIBLE);
            mSearchListView.setVisibility(View.GONE);
            mCleanSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a fresh load for the current smsBoxFlag. An older thread that is still alive is
     * interrupted.
     */
    private void startQuery() {
        if (mQueryThead != null && mQueryThead.isAlive()) {
            mQueryThead.interrupt();
        }
        // Replacing mQueryThead is what keeps stale results out: an old thread that still finishes
        // posts itself as msg.obj, which no longer equals mQueryThead.
        mQueryThead = null;
        mQueryThead = new QueryMessageThread(smsBoxFlag);
        mQueryThead.start();
    }
}
