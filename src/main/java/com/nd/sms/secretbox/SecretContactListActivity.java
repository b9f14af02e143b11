/*
 * Shows the phone numbers stored in one box (the blacklist when the SECRET_TYPE extra is "1", the
 * secret box otherwise) and lets the user add or remove them. Numbers enter from the contact
 * picker (request 19) or from a typed number that checkNumber accepts, and removal starts from a
 * row's delete icon. Each add or remove starts a MoveMmsSmsThread that is given the shared
 * contactList, the progress dialog and a new MoveHandler. MoveHandler then shows or hides the
 * progress dialog and refreshes the list. Only one thread is kept at a time: a running one is
 * interrupted before the next starts, and again in finish.
 */
package com.nd.sms.secretbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ContactsListActivity;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.ui.ProgressDialog1;
import com.nd.util.Log;
import com.nd.util.PromptUtils;

import java.util.ArrayList;
import java.util.List;

public class SecretContactListActivity extends ThemeBaseActivity implements
		View.OnClickListener {
	private static final String TAG = "SecretContactListActivity";
	private Context context;
	private TextView title;
	private TextView black_or_secret;
	private TextView warnning;
	private LayoutInflater mInflater;
	private ListView mSecretContactLv;

	private Button addContact;

	private ContactList contactList;

	private SecretContactListAdapter mAdapter;

	private LinearLayout mAddSecretContactLl;

	private ImageButton mToContactBtn;

	private SecretContactDbUtil util;

	private MoveMmsSmsThread thread;

	private MoveHandler handler;
	private ProgressDialog1 progressBar;
	private PopupWindow mPopupWindow;
	// position of the contact being removed
	private int curPosition;
	/**
	 * "1" selects the blacklist texts and checks in this class; any other value keeps the layout's
	 * default secret-box texts.
	 */
	private String secretType;

	private EditText mInputPhoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("secret_contact_list");
		Intent intent = getIntent();
		secretType = intent.getStringExtra("SECRET_TYPE");
		initSettings();
	}

	/**
	 * Views must be bound before the list is filled, because the stored numbers decide whether the
	 * list or the empty "add first contact" panel is shown.
	 */
	private void initSettings() {
		context = this;
		title = (TextView) findViewById(R.id.title);
		addContact = (Button) findViewById(R.id.btn_add_first);
		addContact.setOnClickListener(this);
		black_or_secret = (TextView) findViewById(R.id.black_or_secret);
		warnning = (TextView) findViewById(R.id.warning);
		if (secretType.equals("1")) {
			title.setText(getString(R.string.black_box_name));
			addContact.setText(getString(R.string.add_black_contact));
			black_or_secret.setText(getString(R.string.first_black_contact));
			warnning.setText(getString(R.string.warning_black));
		}
		mSecretContactLv = (ListView) findViewById(R.id.lv_secret_contact);
		mAddSecretContactLl = (LinearLayout) findViewById(R.id.ll_add_secret_contact);
		mAddSecretContactLl.setOnClickListener(this);
		mInflater = LayoutInflater.from(this);
		handler = new MoveHandler();
		progressBar = new ProgressDialog1(this);
		progressBar.setProgressStyle(1);
		mToContactBtn = (ImageButton) findViewById(R.id.btn_secret_to_contact);
		mToContactBtn.setOnClickListener(this);
		util = new SecretContactDbUtil(this);
		contactList = new ContactList();
		// Only numbers of this box's type are loaded, and each becomes a Contact through
		// Contact.get with false as the second argument.
		List<String> phoneList = util.getAllSecretPhoneNumber(secretType);
		if (phoneList != null && phoneList.size() > 0) {
			int size = phoneList.size();
			for (int i = 0; i < size; i++) {
				contactList.add(Contact.get(phoneList.get(i), false));
			}
			mSecretContactLv.setVisibility(View.VISIBLE);
			mAddSecretContactLl.setVisibility(View.GONE);
		} else {
			mSecretContactLv.setVisibility(View.GONE);
			mAddSecretContactLl.setVisibility(View.VISIBLE);

		}
		mAdapter = new SecretContactListAdapter();
		mSecretContactLv.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_secret_to_contact:
			showPopupWindow();
			break;
		case R.id.btn_set:
			Intent intent = new Intent(this, SecretBoxSettingActivity.class);
			this.startActivity(intent);
			break;
		case R.id.ll_from_address_book:
			Log.v(TAG, "toContactListener");
			intent = new Intent(this, ContactsListActivity.class);
			intent.putExtra("mode_key", 1);
			// A null type asks for the numbers of every box, passed so the picker knows them; the
			// empty-panel button below sends no such list.
			ArrayList<String> arrayList = (ArrayList<String>) util
					.getAllSecretPhoneNumber(null);
			intent.putExtra("secret_contact_phone_key", arrayList);
			// Both picker paths use request code 19, so onActivityResult handles their results the
			// same way.
			startActivityForResult(intent, 19);
			mPopupWindow.dismiss();
			break;
		case R.id.ll_hand_input:
			inputNumber();
			mPopupWindow.dismiss();
			break;
		case R.id.btn_add_first:
			intent = new Intent(this, ContactsListActivity.class);
			intent.putExtra("mode_key", 1);
			startActivityForResult(intent, 19);
			break;
		default:
			break;
		}
	}

	/**
	 * The popup is built once and reused on later clicks. It is focusable and has a transparent
	 * background drawable, so the window takes focus and a touch outside can close it.
	 */
	private void showPopupWindow() {
		if (mPopupWindow == null) {
			final View v = mInflater.inflate(R.layout.secret_contact_option_box,
					null);
			mPopupWindow = new PopupWindow(this);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(android.R.color.transparent)));
			mPopupWindow.setContentView(v);
			mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			v.findViewById(R.id.ll_from_address_book).setOnClickListener(this);
			v.findViewById(R.id.ll_hand_input).setOnClickListener(this);
		}
		mPopupWindow.showAsDropDown(mToContactBtn);
	}

	/**
	 * mInputPhoneNumber is replaced each time the dialog is built, so ConfirmListener always reads
	 * the field of the dialog now showing.
	 */
	private void inputNumber() {
		LayoutInflater mInflater;
		View contents;
		mInflater = LayoutInflater.from(context);
		contents = mInflater.inflate(R.layout.hand_input_phone_dialog, null);
		mInputPhoneNumber = (EditText) contents
				.findViewById(R.id.et_input_phone_number);
		CustomDialog.Builder cb = new CustomDialog.Builder(context);
		CustomDialog cdlg = cb.setContentView(contents)
				.setTitle(R.string.please_input_number)
				.setPositiveButton(R.string.yes, confirmListener)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		cdlg.show();
	}

	/**
	 * A toast is shown on every failure, with number_not_null for null or empty input and
	 * number_not_spot for bad format. To pass, a number must be longer than 3 characters, hold
	 * only digits and hyphens, start and end with a digit, and contain at most one hyphen. For
	 * example "138-0000" passes, "123" is too short, and "1-2-3" splits into 3 parts and is
	 * rejected.
	 */
	private boolean checkNumber(String phoneNumber) {
		boolean checkSucc = false;
		int errorStr = R.string.number_not_null;
		if (phoneNumber != null && phoneNumber.length() > 0) {
			if (phoneNumber.length() > 3
					&& phoneNumber.matches("^\\d[0-9-]+\\d$")) {
				String[] splitNumbber = phoneNumber.split("-");
				if (splitNumbber.length > 2) {
					errorStr = R.string.number_not_spot;
				} else {
					checkSucc = true;
				}
			} else {
				errorStr = R.string.number_not_spot;
			}
		}

		if (!checkSucc) {
			PromptUtils.showToast(context, 0,
					errorStr);
		}
		return checkSucc;

	}

	DialogInterface.OnClickListener deleteListener = new DeleteListener();

	/**
	 * Removes the number at curPosition by starting a thread with the add flag false and that
	 * position. A new MoveHandler is made for it, so messages from any earlier thread's handler
	 * are ignored.
	 */
	class DeleteListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (thread != null) {
				if (thread.isAlive()) {
					thread.interrupt();
				}
				thread = null;
			}
			List<String> phoneNumberList = new ArrayList<String>();
			phoneNumberList.add(contactList.get(curPosition).getNumber());
			handler = new MoveHandler();
			thread = new MoveMmsSmsThread(context, handler, progressBar,
					phoneNumberList, false, contactList, curPosition,
					secretType);
			thread.start();

		}

	}

	DialogInterface.OnClickListener confirmListener = new ConfirmListener();

	/**
	 * The dialog is dismissed only once the number passes checkNumber. If the number is already
	 * stored, no thread starts, and a toast names the box that already holds it, looked up with
	 * getSecretType.
	 */
	class ConfirmListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String phoneNumber = mInputPhoneNumber.getText().toString().trim();
			boolean checkResult = checkNumber(phoneNumber);
			if (checkResult) {
				dialog.dismiss();
				if (!util.isExistsPhoneNumber(phoneNumber)) {
					if (thread != null) {
						if (thread.isAlive()) {
							thread.interrupt();
						}
						thread = null;
					}
					List<String> phoneNumberList = new ArrayList<String>();
					phoneNumberList.add(phoneNumber);
					handler = new MoveHandler();
					// -1 is the position for an add, because the new entry has no row yet.
					thread = new MoveMmsSmsThread(context, handler,
							progressBar, phoneNumberList, true, contactList, -1,
							secretType);
					thread.start();
				} else {
					if (util.getSecretType(phoneNumber).equals(
							"1")) {
						PromptUtils
								.showToast(
										context,
										0,
										getResources().getString(
												R.string.exsist_black));
					} else {
						PromptUtils
								.showToast(
										context,
										0,
										getResources().getString(
												R.string.exsist_secret));
					}
				}
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 19
				&& resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				List<String> phoneNumberList = bundle
						.getStringArrayList("select_contact");
				if (phoneNumberList != null && phoneNumberList.size() > 0) {
					mSecretContactLv.setVisibility(View.VISIBLE);
					mAddSecretContactLl.setVisibility(View.GONE);
					if (thread != null) {
						if (thread.isAlive()) {
							thread.interrupt();
						}
						thread = null;
					}
					handler = new MoveHandler();
					thread = new MoveMmsSmsThread(context, handler,
							progressBar, phoneNumberList, true, contactList,
							-1, secretType);
					thread.start();

				} else {
					mSecretContactLv.setVisibility(View.GONE);
					mAddSecretContactLl.setVisibility(View.VISIBLE);
				}
			} else {
				mSecretContactLv.setVisibility(View.GONE);
				mAddSecretContactLl.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	public void finish() {
		super.finish();
		if (progressBar != null) {
			progressBar.dismiss();
		}
		if (thread != null) {
			if (thread.isAlive()) {
				thread.interrupt();
			}
			thread = null;
		}
	}

	/* updates the progress dialog and the list as the move thread reports */
	class MoveHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped when they come through a handler that has since been replaced,
			// when no thread is set, or when the thread is interrupted. This way a cancelled or
			// superseded thread cannot touch the UI.
			if (this != handler || thread == null || thread.isInterrupted()) {
				return;
			}
			switch (msg.what) {
			// 0 shows the progress dialog, 1 hides it, and 2 hides it, refreshes the list from
			// contactList, and switches to the empty panel when contactList holds no numbers.
			case 0:
				progressBar.show();
				break;
			case 1:
				progressBar.hide();
				break;
			case 2:
				progressBar.hide();
				mAdapter.notifyDataSetChanged();
				if (contactList.size() > 0) {
					mSecretContactLv.setVisibility(View.VISIBLE);
					mAddSecretContactLl.setVisibility(View.GONE);
				} else {
					mSecretContactLv.setVisibility(View.GONE);
					mAddSecretContactLl.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/* secret contact adapter */
	class SecretContactListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contactList != null ? contactList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return contactList != null ? contactList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View myView, ViewGroup parent) {
			View view = myView;
			if (view == null) {
				view = mInflater.inflate(R.layout.secret_contact_list_item,
						null);
			}
			TextView mNameView = (TextView) view.findViewById(R.id.tv_name);
			TextView mNumberView = (TextView) view.findViewById(R.id.tv_number);
			Contact contact = contactList.get(position);
			mNameView.setText(contact.getName());
			mNumberView.setText(contact.getNumber());

			ImageView mDeleteIv = (ImageView) view.findViewById(R.id.btn_delete);
			mDeleteIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					curPosition = position;
					if (secretType.equals("1")) {
						SecretBoxUtil.showCustomDialog(context,
								R.string.black_contact_delete, R.string.yes,
								R.string.no, deleteListener);
					} else {
						SecretBoxUtil.showCustomDialog(context,
								R.string.secret_contact_delete, R.string.yes,
								R.string.no, deleteListener);
					}

				}
			});
			return view;
		}

	}

}
