package com.nd.sms.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Contact;
import com.nd.sms.data.Conversation;
import com.nd.sms.ui.ConversationListItem;
import com.nd.sms.ui.ConversationListItemData;

/**
 * The conversation list: one row per thread, newest first. It is the first tab of MainActivity
 * when the display model is 0. The list reloads whenever the SMS/MMS provider reports a change,
 * unless refreshing has been paused through setUpdate.
 */
public class ConversationList extends ThemeBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final int THREAD_LIST_QUERY_TOKEN = 1701;

    /**
     * Columns of a message search over content://sms. The selection of such a search adds a
     * UNION over the MMS text parts, which must return these same columns in this order.
     */
    public static final String[] querySearchCloumn = { "_id", "thread_id", "address", "body", "date" };

    /**
     * False while messages are being moved in bulk (secret box): the list then skips the reloads
     * that every single write would cause, and reloads once when it is turned back on.
     */
    private static volatile boolean sUpdate = true;
    private static ConversationList sInstance;

    private ListView mListView;
    private ConversationListAdapter mAdapter;
    private ThreadListQueryHandler mQueryHandler;
    private ThreadsObserver mThreadsObserver;
    private boolean mNeedRequery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("conversation_list");

        mListView = (ListView) findViewById(R.id.lv_conversation);
        mListView.setOnItemClickListener(this);
        findViewById(R.id.btn_batch_operation).setOnClickListener(this);

        mAdapter = new ConversationListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setRecyclerListener(mAdapter);

        mQueryHandler = new ThreadListQueryHandler(getContentResolver());

        // The observer's callbacks arrive through a handler made on the main thread.
        mThreadsObserver = new ThreadsObserver(new Handler());
        getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true,
                mThreadsObserver);
        sInstance = this;

        startAsyncQuery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A change that came while refreshing was paused is picked up here.
        if (mNeedRequery && sUpdate) {
            startAsyncQuery();
        }
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mThreadsObserver);
        mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
        // Closes the last cursor.
        mAdapter.changeCursor(null);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Pauses (false) or resumes (true) the reloads on provider changes. Resuming reloads the list
     * if anything changed in between.
     */
    public static void setUpdate(boolean update) {
        sUpdate = update;
        final ConversationList list = sInstance;
        if (update && list != null) {
            list.runOnUiThread(new Runnable() {
                public void run() {
                    if (list.mNeedRequery) {
                        list.startAsyncQuery();
                    }
                }
            });
        }
    }

    /**
     * An intent that opens the contacts app to add the address to a new or existing contact: as an
     * e-mail address when it is one, else as a mobile number.
     */
    public static Intent createAddContactIntent(String address) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (Telephony.Mms.isEmailAddress(address)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        } else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    private void startAsyncQuery() {
        mNeedRequery = false;
        // Only the newest query's result is wanted.
        mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
        mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, Conversation.sAllThreadsUri,
                Conversation.ALL_THREADS_PROJECTION, null, null, "date DESC");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_batch_operation:
            startActivity(new Intent(this, ConversationBatchOperation.class));
            break;
        default:
            break;
        }
    }

    /**
     * The row id is the thread's _id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(ComposeMessageActivity.createIntent(this, id));
    }

    private final class ThreadsObserver extends ContentObserver {
        public ThreadsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (sUpdate) {
                startAsyncQuery();
            } else {
                mNeedRequery = true;
            }
        }
    }

    private final class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case THREAD_LIST_QUERY_TOKEN:
                if (isFinishing()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                mAdapter.changeCursor(cursor);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Rows are ConversationListItem views over the threads cursor. A row is unbound when the list
     * recycles it, so it stops listening for contact changes.
     */
    private final class ConversationListAdapter extends CursorAdapter implements
            AbsListView.RecyclerListener {

        public ConversationListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflate(R.layout.conversation_list_item);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ConversationListItem item = (ConversationListItem) view;
            item.unbind();
            // Listening before the lookup starts, the row hears of a name found before bind.
            Contact.addListener(item);
            Conversation conv = Conversation.from(context, cursor);
            item.bind(context, new ConversationListItemData(context, conv));
        }

        @Override
        public void onMovedToScrapHeap(View view) {
            if (view instanceof ConversationListItem) {
                ((ConversationListItem) view).unbind();
            }
        }
    }
}
