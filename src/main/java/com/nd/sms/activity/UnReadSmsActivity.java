package com.nd.sms.activity;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.ui.MessageItem;
import com.nd.sms.ui.TradMessageAdapter;

import java.util.List;

/**
 * The unread received messages of all threads (SMS of type 1, MMS of box 1 that are not download
 * notifications, with read 0), newest first. A tap opens the message's conversation. The list
 * reloads whenever the SMS/MMS provider reports a change, so a message read there leaves it.
 */
public class UnReadSmsActivity extends ThemeBaseActivity implements
        AdapterView.OnItemClickListener {
    private static final int LIST_QUERY_COMPLETE = 1;

    private Context mContext;
    private ListView mListView;
    private View mNullLayout;
    private TradMessageAdapter mAdapter;
    private SmsContent smsContent;
    /** Counts the queries started, so only the result of the latest one is shown. */
    private int mQueryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("unreadsms_list");
        mContext = this;
        mListView = (ListView) findViewById(R.id.lv_unreadsms);
        mNullLayout = findViewById(R.id.lay_null_unreadsms);
        mAdapter = new TradMessageAdapter(mContext, null);
        mListView.setAdapter(mAdapter);
        mListView.setRecyclerListener(mAdapter);
        mListView.setOnItemClickListener(this);

        smsContent = new SmsContent(new Handler());
        getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, smsContent);
        startQuery();
    }

    private void startQuery() {
        final int query = ++mQueryCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MessageItem> list = MessageItem.getSortedMmsSmsMessage(mContext,
                        "type = ? and read = ?", new String[] { "1", "0" },
                        "msg_box=? and m_type!=? and read = ?", new String[] { "1", "134", "0" },
                        true);
                mHandler.obtainMessage(LIST_QUERY_COMPLETE, query, 0, list).sendToTarget();
            }
        }).start();
    }

    private final Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.what != LIST_QUERY_COMPLETE || msg.arg1 != mQueryCount) {
                return;
            }
            List<MessageItem> list = (List<MessageItem>) msg.obj;
            mAdapter.setObjects(list);
            mNullLayout.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            mListView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageItem item = (MessageItem) mListView.getItemAtPosition(position);
        startActivity(ComposeMessageActivity.createIntent(this, item.getThreadId()));
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(smsContent);
        super.onDestroy();
    }

    private class SmsContent extends ContentObserver {
        public SmsContent(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            startQuery();
        }
    }
}
