/*
 * Shows SMS and MMS drafts in a list and keeps it current while the activity lives. A worker
 * thread queries drafts through MessageItem, keeps only items whose isDraft() is true, and posts
 * the result to mHandler. On the main thread, mHandler refills the list shared with
 * DraftBoxAdapter and switches between the list and an empty-state view. A ContentObserver on the
 * combined MMS/SMS URI reruns the query on every change until onDestroy unregisters it. Tapping a
 * row opens that draft's thread in ComposeMessageActivity, and the batch button opens
 * DraftBoxBatchOperation.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.ui.DraftBoxAdapter;
import com.nd.sms.ui.MessageItem;

import java.util.ArrayList;
import java.util.List;

public class DraftBoxActivity extends ThemeBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static String TAG = "DraftBoxActivity";

	private List<MessageItem> mDraftMessageList;
	private ListView mDraftListView;
	private DraftBoxAdapter mDraftBoxAdapter;
	private Context mContext;
	private List<MessageItem> mDrafItems = new ArrayList<MessageItem>();
	private SmsContent smsContent;
	private View nullDraftLayout;
	private Button btnOperation;

	private static final int THREAD_LIST_QUERY_TOKEN = 100;
	private static final int LIST_QUERY_COMPLETE = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draftbox_list);
		mContext = this;
		// findViews must run before initListAdapter, which sets the adapter on the ListView that
		// findViews looks up.
		findViews();
		initListAdapter();
		getDraftThread();
		smsContent = new SmsContent(new Handler());
		// Passing true also reports changes to URIs below the MMS/SMS root, and each change starts
		// a fresh query thread.
		this.getContentResolver().registerContentObserver(
				Telephony.MmsSms.CONTENT_URI, true, smsContent);
	}

	private void findViews() {
		nullDraftLayout = findViewById(R.id.lay_null_draf);
		mDraftListView = (ListView) findViewById(R.id.lv_conversation);
		btnOperation = (Button) findViewById(R.id.btn_batch_operation);

		btnOperation.setOnClickListener(this);
	}

	private void getDraftThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// SMS type 3 and MMS box 3 are drafts; MMS type 134 is excluded
				List<MessageItem> draftMessageList = MessageItem.getSortedMmsSmsMessage(
						mContext,
						"type = ? and thread_id !=? ",
						new String[] { String.valueOf(3),
								"0" }, "msg_box=? and m_type!=? and thread_id != 0",
								new String[] { String.valueOf(3),
								String.valueOf(134) });
								
				int drafCount = draftMessageList.size();
				List<MessageItem> drafItems = new ArrayList<MessageItem>();
				for (int i = 0; i < drafCount; i++) {
					// The provider selections are followed by an isDraft() check, so only items
					// that report themselves as drafts reach the adapter.
					if (draftMessageList.get(i).isDraft()) {
						drafItems.add(draftMessageList.get(i));
					}
				}
				mHandler.obtainMessage(LIST_QUERY_COMPLETE, drafItems).sendToTarget();
			}

		}).start();

	}

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views even though the query ran on a worker thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LIST_QUERY_COMPLETE:
				// The list is refilled in place rather than replaced because the adapter was built
				// around this same instance in initListAdapter.
				mDrafItems.clear();
				mDrafItems.addAll((List<MessageItem>) msg.obj);
				// The count is read after the refill; with no drafts the empty-draft layout is
				// shown and the list is hidden.
				if (mDraftBoxAdapter.getCount() == 0) {
					nullDraftLayout.setVisibility(View.VISIBLE);
					mDraftListView.setVisibility(View.GONE);
				} else {
					nullDraftLayout.setVisibility(View.GONE);
					mDraftListView.setVisibility(View.VISIBLE);
				}
				mDraftBoxAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	private void initListAdapter() {
		mDraftBoxAdapter = new DraftBoxAdapter(mContext, mDrafItems);
		mDraftListView.setAdapter(mDraftBoxAdapter);
		mDraftListView.setOnItemClickListener(this);
		mDraftBoxAdapter.notifyDataSetChanged();
		mDraftListView.setRecyclerListener(mDraftBoxAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's MessageItem comes from the list's adapter, and only its thread id is passed
		// on.
		long tid = ((MessageItem) mDraftListView.getItemAtPosition(position))
				.getThreadId();
		openThread(tid);
	}

	private void openThread(long threadId) {
		startActivity(ComposeMessageActivity.createIntent(this, threadId));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_batch_operation:
			Intent intent = new Intent(this, DraftBoxBatchOperation.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(smsContent);
		super.onDestroy();
	}

	public class SmsContent extends ContentObserver {

		public SmsContent(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getDraftThread();
		}
	}
}
