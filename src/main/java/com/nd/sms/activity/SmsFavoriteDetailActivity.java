/*
 * Shows one saved favorite message and offers call, forward and delete actions on it. onCreate
 * binds the views, then initActivity loads the entry named by the "FAVORITE_DETAIL_ID" extra from
 * SmsFavoritesBoxDb into the entity field that every button handler reads. Deletion runs on a
 * worker thread and reports back through mHandler, which closes the screen with RESULT_OK on
 * success.
 */
package com.nd.sms.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.database.SmsFavoritesBoxDb;
import com.nd.sms.model.SmsFavoriteEntity;
import com.nd.sms.ui.ContactAvatarView;
import com.nd.sms.ui.MessageUtils;

public class SmsFavoriteDetailActivity extends ThemeBaseActivity implements View.OnClickListener {
	private static final String TAG = "SmsFavoriteDetail";

	/**
	 * Message codes sent from the delete thread to mHandler; only DELETE_SUCCESS is handled, so a
	 * failed delete leaves the screen open.
	 */
	private static final int DELETE_SUCCESS = 10;
	private static final int DELETE_FAILED = 11;

	private ContactAvatarView mAvatar;
	private ImageButton mCallButton;
	private TextView mRecipients;
	private TextView mNumber;
	private TextView mContent;
	private TextView mSendTime;
	private Button mDeleteButton;
	private Button mForwordButton;

	private SmsFavoriteEntity entity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView("sms_favorite_detail");
		// initView must run first because initActivity fills the views it finds.
		initView();
		initActivity();
	}

	private void initView() {
		mAvatar = (ContactAvatarView) findViewById(R.id.iv_avatar);
		mCallButton = (ImageButton) findViewById(R.id.to_call_btn);
		mCallButton.setOnClickListener(this);
		mDeleteButton = (Button) findViewById(R.id.btn_delete);
		mDeleteButton.setOnClickListener(this);
		mForwordButton = (Button) findViewById(R.id.btn_forward);
		mForwordButton.setOnClickListener(this);
		mRecipients = (TextView) findViewById(R.id.tv_recipients);
		mNumber = (TextView) findViewById(R.id.tv_number);
		mContent = (TextView) findViewById(R.id.tv_favorite_content);
		mSendTime = (TextView) findViewById(R.id.tv_send_time);
	}

	private void initActivity() {
		String id = getIntent().getExtras().getString("FAVORITE_DETAIL_ID");
		SmsFavoritesBoxDb dbUtil = new SmsFavoritesBoxDb(this);
		entity = dbUtil.queryById(id);
		// With several recipients the call button is hidden; with one, it is shown, and the bare
		// number is also shown when the address matches a saved contact.
		if (entity.isMultiAddress()) {
			mCallButton.setVisibility(View.GONE);
			mRecipients.setText(SmsFavoriteEntity.getAllAddress(entity
					.getAddress()));
		} else {
			mCallButton.setVisibility(View.VISIBLE);
			if (SmsFavoriteEntity.hasContactExistsInDatabase(entity
					.getAddress())) {
				mNumber.setText(SmsFavoriteEntity.getOnlyNumber(entity
						.getAddress()));
			}
			mRecipients.setText(SmsFavoriteEntity.getAllAddress(entity
					.getAddress()));
		}
		// The avatar uses only the first contact, so the contact list must not be empty.
		mAvatar.bind(this, entity.getContacts().get(0));
		mContent.setText(entity.getSmsContent());
		// The stored send time is a numeric string; a non-numeric value would throw
		// NumberFormatException here.
		String date = MessageUtils.formatTimeStampString(this,
				Long.parseLong(entity.getSendtime()));
		// 2: 已发送的短信
		if (entity.getType() == 2) {
			mSendTime.setText(String.format(getString(R.string.sent_on), date));
		} else {
			mSendTime.setText(String
					.format(getString(R.string.receive_time), date));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_forward:
			forwardMessage();
			break;
		case R.id.btn_delete:
			deleteFavoriteSms();
			break;
		case R.id.to_call_btn:
			// ACTION_CALL dials the whole stored address at once instead of opening the dialer.
			String number = entity.getAddress();
			Intent dialIntent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + number));
			startActivity(dialIntent);
			break;

		default:
			break;
		}
	}

	private void forwardMessage() {
		// The compose intent is built first for its extras, then redirected by class name to
		// ForwardMessageActivity with the message body prefilled.
		Intent intent = ComposeMessageActivity.createIntent(this, 0);
		intent.putExtra("exit_on_sent", true);
		intent.putExtra("forwarded_message", true);
		intent.putExtra("sms_body", entity.getSmsContent());
		intent.setClassName(this,
				"com.nd.sms.activity.ForwardMessageActivity");
		startActivity(intent);
	}

	private void deleteFavoriteSms() {
		// The database delete runs off the main thread, and the result is posted to mHandler so
		// that finish runs on the thread that created it.
		new Thread() {
			public void run() {
				SmsFavoritesBoxDb dbUtil = new SmsFavoritesBoxDb(
						SmsFavoriteDetailActivity.this);
				if (dbUtil.delById(entity.getId())) {
					mHandler.sendEmptyMessage(DELETE_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(DELETE_FAILED);
				}
			};
		}.start();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_SUCCESS:
				// The caller receives RESULT_OK only after a successful delete.
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	};
}
