/*
 * Lists the conversations of one secret type from the private store: the secret numbers are
 * matched against the store's canonical addresses, and threads whose recipient_ids hold one of
 * those address ids are shown newest first. query fills mAddresses and swaps the adapter's cursor,
 * and both binding and clicks then look up each row's number in mAddresses. A content observer and
 * onResume both rerun query, so the list follows changes to the store and to the contact list.
 */
package com.nd.sms.secretbox;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.data.Contact;
import com.nd.sms.data.Conversation;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.ui.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 私密信箱（SECRET_TYPE "0"）或黑名单（"1"）的会话列表：私密存储中属于该类号码的会话，新的在前。
 * 由此进入联系人管理和（私密信箱的）设置。
 */
public class SecretConversationList extends ThemeBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Rows of _id and address for the private store, the ids that threads refer to in
	 * recipient_ids.
	 */
	private static final Uri ND_CANONICAL_ADDRESSES_URI = Uri.parse("content://nd-mms-sms/canonical-addresses");
	/**
	 * Observed with descendants, so a change to any table under this authority refreshes the list.
	 */
	private static final Uri ND_MMS_SMS_URI = Uri.parse("content://nd-mms-sms/");

	private String secretType;
	private ListView mListView;
	private TextView mEmptyView;
	private SecretThreadsAdapter mAdapter;
	//收件人 ID 与号码
	private final HashMap<Long, String> mAddresses = new HashMap<Long, String>();
	private ContentObserver mObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("secret_conversation_list");
		// "1" selects the blacklist; any other value, including none, shows the secret box's title
		// and settings button.
		secretType = getIntent().getStringExtra("SECRET_TYPE");
		if ("1".equals(secretType)) {
			((TextView) findViewById(R.id.title)).setText(R.string.black_box_name);
			//黑名单不上锁，没有设置
			findViewById(R.id.btn_set).setVisibility(View.GONE);
		}
		// Set even when the button is hidden; a gone view gets no clicks.
		findViewById(R.id.btn_set).setOnClickListener(this);
		findViewById(R.id.btn_secret_contacts).setOnClickListener(this);
		mEmptyView = (TextView) findViewById(R.id.tv_secret_empty);
		mListView = (ListView) findViewById(R.id.lv_secret_conversation);
		mListView.setOnItemClickListener(this);
		mAdapter = new SecretThreadsAdapter(this);
		mListView.setAdapter(mAdapter);
		// The Handler ties the callbacks to the thread that runs onCreate, so query runs where it
		// can touch the views.
		mObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				query();
			}
		};
		getContentResolver().registerContentObserver(ND_MMS_SMS_URI, true, mObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also refreshes after returning from the contact list, where numbers may have been added
		// or removed.
		query();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		// changeCursor closes the last cursor; the observer is removed first, so no query can open
		// a new cursor afterward.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * 私密存储中号码属于本类型的会话
	 */
	private void query() {
		List<String> numbers = new SecretContactDbUtil(this).getAllSecretPhoneNumber(secretType);
		mAddresses.clear();
		List<String> ids = new ArrayList<String>();
		// With no number list, no canonical address is read and the list shows as empty.
		Cursor c = numbers == null ? null : getContentResolver().query(ND_CANONICAL_ADDRESSES_URI,
				new String[] { "_id", "address" }, null, null, null);
		if (c != null) {
			try {
				// Every canonical address is compared with every secret number using
				// PhoneNumberUtils.compare, so differently formatted forms of the same number
				// match; the first match is enough.
				while (c.moveToNext()) {
					for (String number : numbers) {
						if (PhoneNumberUtils.compare(c.getString(1), number)) {
							// The stored canonical address is kept, not the secret number it
							// matched, and is later shown and passed on.
							mAddresses.put(c.getLong(0), c.getString(1));
							ids.add(c.getString(0));
							break;
						}
					}
				}
			} finally {
				c.close();
			}
		}
		Cursor threads = null;
		if (!ids.isEmpty()) {
			// One placeholder per id: ids 3 and 7 give "recipient_ids IN (?,?)". Matching is on
			// the whole text, so a group thread whose recipient_ids is "3 7" is not listed.
			String[] marks = new String[ids.size()];
			Arrays.fill(marks, "?");
			threads = getContentResolver().query(Conversation.sAllThreadsUriForSecret,
					Conversation.ALL_THREADS_PROJECTION,
					"recipient_ids IN (" + TextUtils.join(",", marks) + ")",
					ids.toArray(new String[ids.size()]), "date DESC");
		}
		// Null when nothing matched; the adapter then shows no rows.
		mAdapter.changeCursor(threads);
		// The empty text replaces the list whenever there is no cursor or it has no rows.
		boolean empty = threads == null || threads.getCount() == 0;
		mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
		mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private String addressOf(Cursor cursor) {
		String recipientIds = cursor.getString(cursor.getColumnIndexOrThrow("recipient_ids"));
		// Works for listed rows because each one's recipient_ids is a single id found in
		// mAddresses; an id missing from it gives null.
		return mAddresses.get(Long.parseLong(recipientIds));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_set:
			startActivity(new Intent(this, SecretBoxSettingActivity.class));
			break;
		case R.id.btn_secret_contacts:
			Intent intent = new Intent(this, SecretContactListActivity.class);
			intent.putExtra("SECRET_TYPE", secretType);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cursor comes back already moved to the clicked row.
		Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
		if (cursor == null) {
			return;
		}
		// The thread's _id is passed along with the row's address from mAddresses.
		Intent intent = ComposeMessageActivity.createIntentForSecretBoxUnlock(this,
				cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		intent.putExtra("address", addressOf(cursor));
		startActivity(intent);
	}

	private final class SecretThreadsAdapter extends CursorAdapter {

		public SecretThreadsAdapter(Context context) {
			// Starts with no cursor and flags 0, so the adapter never requeries; the activity's
			// observer handles updates.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflate(R.layout.secret_conversation_list_item);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String address = addressOf(cursor);
			((TextView) view.findViewById(R.id.from)).setText(Contact.get(address, true).getName());
			((TextView) view.findViewById(R.id.subject)).setText(
					cursor.getString(cursor.getColumnIndexOrThrow("snippet")));
			((TextView) view.findViewById(R.id.date)).setText(MessageUtils.formatTimeStampString(
					context, cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
			// A thread with read equal to 0 gets the unread background; the color is set for every
			// bind so recycled rows are reset.
			boolean unread = cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 0;
			view.setBackgroundColor(getResources().getColor(
					unread ? R.color.unread_bgcolor : R.color.read_bgcolor));
		}
	}
}
