/*
 * Shows newly arrived SMS and MMS messages, whose ids come in the launching intent, one at a time
 * in a popup. The user pages through them with arrow buttons or a horizontal fling, and acts on
 * the shown one: reply inline, open its thread, forward, call, delete, mark read or mark pending.
 * startNewMessagesQuery loads the items on a worker thread and merges them into mMessageItems on
 * the main thread. showMessage clamps mIndex, picks mCurrentItem, and bindView fills the header,
 * the body or MMS parts, and the page indicators. Actions that consume a message remove it and
 * show the item now at that index, or finish when none are left; the screen-unlock hold is
 * released after 30 seconds or on destroy unless open or forward cleared allowRlock.
 */
package com.nd.sms.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.google.android.mms.MmsException;
import com.nd.google.android.mms.pdu.EncodedStringValue;
import com.nd.google.android.mms.pdu.PduPersister;
import com.nd.google.android.mms.pdu.SendReq;
import com.nd.sms.LogTag;
import com.nd.sms.MmsConfig;
import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;
import com.nd.sms.data.Conversation;
import com.nd.sms.plaza.SmsManageSelectCommonUseSms;
import com.nd.sms.transaction.MessageSender;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.sms.transaction.SmsMessageSender;
import com.nd.sms.transaction.TransactionService;
import com.nd.sms.ui.ContactAvatarView;
import com.nd.sms.ui.MessageItem;
import com.nd.sms.ui.MessageUtils;
import com.nd.sms.ui.Presenter;
import com.nd.sms.ui.PresenterFactory;
import com.nd.sms.ui.SlideViewInterface;
import com.nd.sms.util.DipUtil;
import com.nd.sms.util.DownloadManager;
import com.nd.sms.util.PowerUtils;
import com.nd.sms.util.SmileyParser;
import com.nd.sms.view.SmaleView;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.util.VideoUtils;
import com.nd.ws.utils.ProductFuntionConsts;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MessagePopup extends ThemeBaseActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, SlideViewInterface {
	private static final String TAG = "MessagePopup";
	/**
	 * Request code for the common-SMS picker; onActivityResult appends the text it returns to the
	 * reply box.
	 */
	private static final int INSERT_COMMON_SMS = 10;
	private Handler mHandler = new Handler();
	private GestureDetector mGestureDetector;
	/**
	 * Pending messages in display order; every action that consumes a message removes it from
	 * here.
	 */
	private LinkedList<MessageItem> mMessageItems;
	/**
	 * Position of mCurrentItem in mMessageItems; starts at -1 so the first showMessage clamps it
	 * to 0.
	 */
	private int mIndex;
	protected PowerUtils powerUtils = null;
	protected Handler powerHandler;
	/**
	 * What-code posted by onCreate after a delay and handled by powerHandler to drop the unlock
	 * hold.
	 */
	protected static final int AUTO_RELEASE_UNLOCK = 121;
	/**
	 * Passed to Conversation.get when a reply is sent.
	 */
	private boolean isSecretSms = false;
	/**
	 * Cleared by open and forward; while false, neither the delayed AUTO_RELEASE_UNLOCK handler
	 * nor onDestroy releases the power hold.
	 */
	private boolean allowRlock = true;
	private View mSendView;
	private View mOpenView;
	private View mDeleteView;
	private View mMarkReadView;
	private View mCallView;
	private View mForwardView;
	private View mMarkPendView;
	private View mPopupMore, mToolSmiler, mToolCommonSms, mToolAddContacts;
	/**
	 * Created lazily by getPopupWindow on the first tap of the more button and kept for later
	 * taps.
	 */
	private PopupWindow popupWindow;
	
	/**
	 * Built once by showSmileyDialog and reused on later calls.
	 */
	private Dialog mSmileyDialog;

	/**
	 * Item at mIndex, set by showMessage; every button and slider action works on it.
	 */
	private MessageItem mCurrentItem;

	private ImageView mLeftScrollView;
	private ImageView mRightScrollView;

	private ImageView mIndexIndicatorView1;
	private ImageView mIndexIndicatorView2;
	private ImageView mIndexIndicatorView3;
	private View mIndexView;

	private View mPageIndexView;

	private ContactAvatarView mAvatarView;
	private TextView mNumberView;
	private TextView mNameView;
	private TextView mDateView;
	private TextView mSubjectView;
	private TextView mLocationView;

	private EditText mEditMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Drops any hold left by an earlier popup before deciding whether to take a new one.
		PowerUtils.release();
		// Auto-unlock takes precedence: brightness is only requested when unlock is off.
		if (MmsConfig.getNewMessageAutoUnlockEnabled()) {
			powerUtils = PowerUtils.getInstance(this);
			powerUtils.getUnlock();
		} else if (MmsConfig.getNewMessageAutoBrightEnabled()) {
			powerUtils = PowerUtils.getInstance(this);
			powerUtils.getBright();
		}
		// The power setup runs before super.onCreate, so the screen is woken before the layout is
		// inflated.
		super.onCreate(savedInstanceState);
		setContentView("message_popup");
		allowRlock = true;

		// Views must exist before the query starts, because the posted result calls showMessage
		// and bindView.
		initViews();

		mIndex = -1;
		mMessageItems = new LinkedList<MessageItem>();

		startNewMessagesQuery();
		// Runs on the main thread; it only reacts to AUTO_RELEASE_UNLOCK.
		powerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				if (what == AUTO_RELEASE_UNLOCK) {
					if (allowRlock && powerUtils != null) {
						powerUtils.releaseUnlock();
						// Nulling the field makes the release happen at most once, even if the
						// message is posted again.
						powerUtils = null;
					}
				}
			}
		};
		if (MmsConfig.getNewMessageAutoUnlockEnabled()) {
			// 30 * 1000 = 30000 ms, so the unlock hold lasts thirty seconds unless open or forward
			// keeps it.
			powerHandler.sendEmptyMessageDelayed(AUTO_RELEASE_UNLOCK, 30 * 1000);
		}

	}

	@Override
	public int getSkinScope() {
		return 1;
	}

	/**
	 * Optional text views are looked up with instanceof checks, so a skin layout lacking one
	 * leaves its field null and later code skips it. The edit box, both arrows, the three
	 * indicators, the index views and the more button are used without checks, so every layout
	 * must provide them.
	 */
	private void initViews() {
		mLayCounter = findViewById(R.id.button_with_counter);
		View textCounter = findViewById(R.id.text_counter);
		if (textCounter != null && textCounter instanceof TextView) {
			mTextCounter = (TextView) textCounter;
		} else {
			mTextCounter = null;
		}
		
		mAvatarView = (ContactAvatarView) findViewById(R.id.iv_avatar);
		View name = findViewById(R.id.tv_name);
		if (name != null && name instanceof TextView) {
			mNameView = (TextView) name;
		} else {
			mNameView = null;
		}
		View number = findViewById(R.id.tv_number);
		if (number != null && number instanceof TextView) {
			mNumberView = (TextView) number;
		} else {
			mNumberView = null;
		}
		View date = findViewById(R.id.tv_date);
		if (date != null && date instanceof TextView) {
			mDateView = (TextView) date;
		} else {
			mDateView = null;
		}
		View location = findViewById(R.id.tv_location);
		if (location != null && location instanceof TextView) {
			mLocationView = (TextView) location;
		} else {
			mLocationView = null;
		}
		View message = findViewById(R.id.tv_message);
		if (message != null && message instanceof TextView) {
			mSubjectView = (TextView) message;
		} else {
			mSubjectView = null;
		}

		mLeftScrollView = (ImageView) findViewById(R.id.iv_left_scroll);
		mRightScrollView = (ImageView) findViewById(R.id.iv_right_scroll);
		mIndexIndicatorView1 = (ImageView) findViewById(R.id.iv_index_indicator_1);
		mIndexIndicatorView2 = (ImageView) findViewById(R.id.iv_index_indicator_2);
		mIndexIndicatorView3 = (ImageView) findViewById(R.id.iv_index_indicator_3);
	
		mPageIndexView = findViewById(R.id.tv_page_index);
		mIndexView = findViewById(R.id.message_index_indicator);
		
		mEditMessage = (EditText) findViewById(R.id.edt_message);
		// onTextChanged refreshes the counter only when both counter views exist; afterTextChanged
		// turns smiley text into image spans inside the same Editable.
		mEditMessage.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mTextCounter != null && mLayCounter != null) {
					updateCounter(s, start, before, count);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				SmileyParser.getInstance().addSmileySpans(s);
			}

		});
		// Both arrows start disabled; bindView enables them once more than one message is loaded.
		mLeftScrollView.setEnabled(false);
		mRightScrollView.setEnabled(false);

		mLeftScrollView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPrevious();
			}
		});

		mRightScrollView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNext();
			}
		});

		// Horizontal flings page through messages; onDown returns false so other gestures reach
		// the views underneath.
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {

					private static final int SWIPE_MIN_DISTANCE = 120;
					private static final int SWIPE_THRESHOLD_VELOCITY = 200;

					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}

					public void onShowPress(MotionEvent e) {

					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					public void onLongPress(MotionEvent e) {

					}

					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						boolean ret = true;
						// A leftward fling shows the next message. For example, a start x of 400
						// and an end x of 250 is a 150 px move, over the 120 px minimum, and it
						// counts when the horizontal speed is above 200 px/s.
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							showNext();
							ret = true;
						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
								&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							showPrevious();
							ret = true;
						} else {
							ret = false;
						}
						return ret;
					}

					public boolean onDown(MotionEvent e) {
						return false;
					}
				});

		// Each action button is optional. Call and delete may be SeekBar sliders, which act
		// through onStopTrackingTouch instead of onClick.
		mSendView = findViewById(R.id.btn_send);
		if (mSendView != null) {
			mSendView.setOnClickListener(this);
		}
		mOpenView = findViewById(R.id.btn_open);
		if (mOpenView != null) {
			mOpenView.setOnClickListener(this);
		}
		mForwardView = findViewById(R.id.btn_forward);
		if (mForwardView != null) {
			mForwardView.setOnClickListener(this);
		}
		mMarkPendView = findViewById(R.id.btn_pend);
		if (mMarkPendView != null) {
			mMarkPendView.setOnClickListener(this);
		}
		mMarkReadView = findViewById(R.id.btn_seen);
		if (mMarkReadView != null) {
			mMarkReadView.setOnClickListener(this);
		}
		mCallView = findViewById(R.id.btn_call);
		if (mCallView != null) {
			if (mCallView instanceof SeekBar) {
				((SeekBar) mCallView).setOnSeekBarChangeListener(this);
			} else {
				mCallView.setOnClickListener(this);
			}
		}
		mDeleteView = findViewById(R.id.btn_delete);
		if (mDeleteView != null) {
			if (mDeleteView instanceof SeekBar) {
				((SeekBar) mDeleteView).setOnSeekBarChangeListener(this);
			} else {
				mDeleteView.setOnClickListener(this);
			}
		}

		// When a counter layout exists it is rotated in place of the send button. Each view's tag
		// gives its angle; see rotate.
		if (mLayCounter != null && mTextCounter != null) {
			rotate(mLayCounter);
		} else {
			rotate(mSendView);
		}
		if (mCallView != null) {
			rotate(mCallView);
		}
		rotate(mDeleteView);
		if (mForwardView != null) {
			rotate(mForwardView);
		}
		rotate(mOpenView);
		if (mMarkPendView != null) {
			rotate(mMarkPendView);
		}
		rotate(mMarkReadView);

		mPopupMore = findViewById(R.id.btn_popup_more);
		mPopupMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPopupWindow();

				// dp values are converted to pixels for the current density. At density 2 the
				// popup's y offset becomes -(anchor height + 126 px), so for a 48 px button it is
				// -174 px and the menu opens above the button, shifted 14 px left.
				float tempHeight = DipUtil.dp2Px(MessagePopup.this, 63);
				float tempx = DipUtil.dp2Px(MessagePopup.this, 7);

				// y轴偏移量为负数
				popupWindow.showAsDropDown(v, -(int) tempx, -(v.getHeight()
						+ (int) tempHeight));

			}
		});

	}

	/**
	 * The first call builds the window. Later calls only dismiss it, and the caller then shows it
	 * again at the anchor, so the same PopupWindow is reused.
	 */
	private void getPopupWindow() {
		if (null != popupWindow) {
			popupWindow.dismiss();
			return;
		} else {
			initPopuptWindow();
		}

	}

	/**
	 * Inflates the tool menu with wrap-content size and a fully transparent background, and gives
	 * each of its three items its own ToolClick listener.
	 */
	protected void initPopuptWindow() {

		View popupWindowView = getLayoutInflater().inflate(
				R.layout.message_pop_tool_dialog, null);

		popupWindow = new PopupWindow(popupWindowView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// 使其聚集
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(dw);

		// popmeau item初始化
		mToolSmiler = popupWindowView.findViewById(R.id.tool_smiler);
		mToolCommonSms = popupWindowView.findViewById(R.id.tool_common_sms);
		mToolAddContacts = popupWindowView.findViewById(R.id.tool_contacts);

		mToolSmiler.setOnClickListener(new ToolClick());
		mToolCommonSms.setOnClickListener(new ToolClick());
		mToolAddContacts.setOnClickListener(new ToolClick());

	}

	/**
	 * popWindow 单击事件
	 */
	private class ToolClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The menu is dismissed before any action so it does not stay over the dialog or
			// screen that opens next.
			popupWindow.dismiss();

			switch (v.getId()) {

			case R.id.tool_smiler:
				showSmileyDialog();
				break;

			case R.id.tool_common_sms: {
				Intent i = new Intent(MessagePopup.this,
						SmsManageSelectCommonUseSms.class);
				i.putExtra("SELECT_COMMONUSESMS",
						true);
				startActivityForResult(i, INSERT_COMMON_SMS);
				break;
			}

			// Request code 21 is matched in onActivityResult, where the picked contacts become
			// calling-card text.
			case R.id.tool_contacts: {
				Intent intent2 = new Intent(MessagePopup.this,
						ContactsListActivity.class);
				intent2.putExtra("mode_key",
						1);
				startActivityForResult(intent2, 21);
				break;
			}
			}
		}
	}

	/**
	 * Each smiley cell carries its text in its view tag. A non-empty tag is inserted at the cursor
	 * and closes the dialog; an empty tag leaves the dialog open.
	 */
	private void showSmileyDialog() {
		if (mSmileyDialog == null) {
			SmaleView smileySmale = (SmaleView) getLayoutInflater().inflate(
					R.layout.smiley_layout, null);
			smileySmale.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String smiledText = (String) view.getTag();
					if (!TextUtils.isEmpty(smiledText)) {
						mEditMessage
								.getText()
								.insert(mEditMessage.getSelectionStart(),
										smiledText);

						mSmileyDialog.dismiss();
					}
				}
			});
			mSmileyDialog = new Dialog(this, R.style.dialog);
			mSmileyDialog.setContentView(smileySmale);
		}
		mSmileyDialog.show();
	}

	/**
	 * The gesture detector sees every event first. When it consumes a fling, child views never get
	 * the event, and the method reports the event as handled in every case.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 让Activity的mGestureDetector有机会捕获事件
		boolean shouldIntercept = mGestureDetector.onTouchEvent(ev);
		if (!shouldIntercept) {
			// 只有当当前Activity的mGestureDetector对事件不关心才分发给具体View
			super.dispatchTouchEvent(ev);
		}
		return true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Replacing the intent lets startNewMessagesQuery read the new ids. The new items are added to
	 * the current list and mIndex is kept.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		startNewMessagesQuery();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Releases the avatar's contact binding while the popup is not visible; bindView binds it
		// again.
		mAvatarView.unbind();
		super.onStop();
	}

	/**
	 * With an empty or null list it returns without touching the views. Otherwise mIndex is
	 * clamped to 0..size-1: with 3 items, a showNext from index 2 gives 3, which is clamped back
	 * to 2. After the last of 3 items is removed at index 2, size 2 clamps it to 1.
	 */
	private void showMessage() {
		int pendingCount = 0;
		if (mMessageItems != null) {
			pendingCount = mMessageItems.size();
		}
		if (pendingCount < 1) {
			return;
		}

		if (mIndex < 0) {
			mIndex = 0;
		}
		if (mIndex >= pendingCount) {
			mIndex = pendingCount - 1;
		}

		// A null entry disables every action button instead of binding.
		mCurrentItem = mMessageItems.get(mIndex);
		if (mCurrentItem != null) {
			if (mSendView != null) {
				mSendView.setEnabled(true);
			}
			if (mOpenView != null) {
				mOpenView.setEnabled(true);
			}
			if (mDeleteView != null) {
				mDeleteView.setEnabled(true);
			}
			if (mForwardView != null) {
				mForwardView.setEnabled(true);
			}
			if (mCallView != null) {
				mCallView.setEnabled(true);
			}
			if (mMarkPendView != null) {
				mMarkPendView.setEnabled(true);
			}
			if (mMarkReadView != null) {
				mMarkReadView.setEnabled(true);
			}
			bindView();
		} else {
			if (mSendView != null) {
				mSendView.setEnabled(false);
			}
			if (mOpenView != null) {
				mOpenView.setEnabled(false);
			}
			if (mDeleteView != null) {
				mDeleteView.setEnabled(false);
			}
			if (mForwardView != null) {
				mForwardView.setEnabled(false);
			}
			if (mCallView != null) {
				mCallView.setEnabled(false);
			}
			if (mMarkPendView != null) {
				mMarkPendView.setEnabled(false);
			}
			if (mMarkReadView != null) {
				mMarkReadView.setEnabled(false);
			}
		}

	}

	/**
	 * The current item is marked read before moving. At the end of the list the clamp in
	 * showMessage keeps the same item, and a fling can still reach here when the arrow is
	 * disabled.
	 */
	private void showNext() {
		if (mCurrentItem != null) {
			mCurrentItem.markAsRead(this);
		}

		mIndex++;

		showMessage();
	}

	private void showPrevious() {
		if (mCurrentItem != null) {
			mCurrentItem.markAsRead(this);
		}

		mIndex--;

		showMessage();
	}

	private void bindView() {
		// Drops the previous contact's avatar binding before binding the new one.
		mAvatarView.unbind();
		final MessageItem msgItem = mCurrentItem;
		if (msgItem != null) {
			Log.v(TAG, "bind message" + msgItem.getUri());

			// Sliders are reset so a partial drag on the last message does not carry over.
			if (mCallView != null && mCallView instanceof SeekBar) {
				((SeekBar) mCallView).setProgress(0);
			}
			if (mDeleteView instanceof SeekBar) {
				((SeekBar) mDeleteView).setProgress(0);
			}

			Contact contact = mCurrentItem.getContactObject();
			mAvatarView.bind(this, contact);
			if (contact != null) {
				String name = contact.getName();
				if (mNameView != null) {
					mNameView.setText(name);
				}
				String number = contact.getNumber();
				// When the contact has no separate name, name and number are equal and the number
				// line is blanked so it is not shown twice. name must be non-null here.
				if (name.equals(number)) {
					number = "";
				}
				if (mNumberView != null) {
					mNumberView.setText(number);
				}
			} else {
				if (mNameView != null) {
					mNameView.setText("");
				}
				if (mNumberView != null) {
					mNumberView.setText("");
				}
			}

			if (mDateView != null) {
				mDateView.setText(msgItem.getDate());
			}
			if (mLocationView != null) {
				mLocationView.setText(contact != null ? contact.getLocation() : "");
			}

			switch (msgItem.getMessageType()) {
			case 130: // MMS notification indication
				bindNotifInd();
				Log.v(TAG, "**msgItem.mMessageType..PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:"
						+ 130);
				break;
			default:
				Log.v(TAG, "**msgItem.mMessageType..default:"
						+ msgItem.getMessageType());
				bindCommonMessage();
				break;
			}

			// There are three dots for first, middle and last. With 5 messages at index 2 the
			// middle dot is selected and the text reads "3/5". With 2 messages the middle dot is
			// gone, and index 1 selects the third dot and reads "2/2".
			int count = mMessageItems.size();
			if (count > 1) {
				mIndexView.setVisibility(View.VISIBLE);
				mLeftScrollView.setEnabled(mIndex > 0);
				mRightScrollView.setEnabled(mIndex < (count - 1));

				mIndexIndicatorView1.setSelected(false);
				mIndexIndicatorView2.setSelected(false);
				mIndexIndicatorView3.setSelected(false);

				mIndexIndicatorView2.setVisibility(count > 2 ? View.VISIBLE
						: View.GONE);

				if (mIndex == 0) {
					mIndexIndicatorView1.setSelected(true);
				} else if (mIndex >= (count - 1)) {
					mIndexIndicatorView3.setSelected(true);
				} else {
					mIndexIndicatorView2.setSelected(true);
				}

				if (mPageIndexView instanceof TextView) {
					((TextView) mPageIndexView).setText(String.format(
							"%d/%d", mIndex + 1, count));
				}
			} else {
				mIndexView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The id arrays are read from the intent when the call starts and captured for the worker
	 * thread. Nothing is queried when both are null or empty.
	 */
	private void startNewMessagesQuery() {
		final Intent intent = getIntent();
		final long[] smsMsgIds = intent
				.getLongArrayExtra("sms_message_ids");
		final long[] mmsMsgIds = intent
				.getLongArrayExtra("mms_message_ids");

		if ((smsMsgIds != null && smsMsgIds.length != 0)
				|| (mmsMsgIds != null && mmsMsgIds.length != 0)) {

			new Thread(new Runnable() {
				public void run() {
					// Builds an SQL selection from the ids: {4, 7} gives "_id in (4,7)" once the
					// trailing comma is cut. A null or empty array leaves "_id in ()".
					String smsSelection = "_id in (";
					int i;

					if ((smsMsgIds != null) && (smsMsgIds.length > 0)) {
						for (i = 0; i < smsMsgIds.length; i++) {
							smsSelection += (smsMsgIds[i] + ",");
						}

						smsSelection = smsSelection.substring(0,
								smsSelection.length() - 1);
					}
					smsSelection += ")";

					String mmsSelection = "_id in (";

					if ((mmsMsgIds != null) && (mmsMsgIds.length > 0)) {
						for (i = 0; i < mmsMsgIds.length; i++) {
							mmsSelection += (mmsMsgIds[i] + ",");
						}
						mmsSelection = mmsSelection.substring(0,
								mmsSelection.length() - 1);
					}
					mmsSelection += ")";

					final List<MessageItem> messages = MessageItem
							.getSortedMmsSmsMessage(MessagePopup.this,
									smsSelection, null, mmsSelection, null);

					// mHandler was created on the main thread, so the list is changed and the
					// views are bound only there.
					mHandler.post(new Runnable() {
						public void run() {
							int count = messages.size();
							// Walks the returned list from its end, so items are added in reverse
							// of the returned order.
							for (int i = count - 1; i >= 0; i--) {
								MessageItem msg = messages.get(i);
								Log.v(TAG, "new message:" + (msg).getUri());

								// A downloaded MMS replaces its pending notification from the same sender
								boolean addOrReplace = true;
								// A non-notification MMS takes the slot of the first queued
								// notification (type 130) whose address matches by
								// PhoneNumberUtils.compare. The downloaded message then keeps the
								// notification's place and is not listed twice.
								if (msg.isMms()
										&& msg.getMessageType() != 130) {
									int lastCount = mMessageItems.size();
									for (int j = 0; j < lastCount; j++) {
										MessageItem lastMsg = mMessageItems
												.get(j);
										if (lastMsg.isMms()
												&& lastMsg.getMessageType() == 130
												&& PhoneNumberUtils.compare(
														msg.getAddress(),
														lastMsg.getAddress())) {
											mMessageItems.set(j, msg);
											addOrReplace = false;
											break;
										}
									}
								}

								if (addOrReplace) {
									mMessageItems.add(msg);
								}
							}
							showMessage();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Open and forward clear allowRlock before launching, so the unlock hold is not released under
	 * the new screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			send();
			ProductFuntionConsts.FUNTION_POPUP_SEND.intValue();
			break;

		case R.id.btn_forward:
			allowRlock = false;
			forward();
			ProductFuntionConsts.FUNTION_POPUP_FORWARD.intValue();
			break;

		case R.id.btn_pend:
			markPending();
			ProductFuntionConsts.FUNTION_POPUP_PENDING.intValue();
			break;

		case R.id.btn_call:
			call();
			ProductFuntionConsts.FUNTION_POPUP_CALL.intValue();
			break;

		case R.id.btn_open:
			allowRlock = false;
			open();
			ProductFuntionConsts.FUNTION_POPUP_OPEN.intValue();
			break;

		case R.id.btn_seen:
			markRead();
			ProductFuntionConsts.FUNTION_POPUP_READ.intValue();
			break;

		case R.id.btn_delete:
			delete();
			ProductFuntionConsts.FUNTION_POPUP_DELETE.intValue();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The data intent is read only when the result is RESULT_OK.
		switch (requestCode) {
		case INSERT_COMMON_SMS:
			if (resultCode == RESULT_OK) {
				String contct = data
						.getStringExtra("PARAM_COMMON_SMS");
				// Appends the picked common SMS after any text already typed.
				mEditMessage.getText().append(contct);

			}
			break;

		case 21:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();

				if (bundle != null) {
					ArrayList<String> list = bundle
							.getStringArrayList("select_contact");
					if (list != null && !list.isEmpty()) {
						StringBuilder sb = new StringBuilder("");
						// Each selected contact id becomes its calling card followed by a newline.
						// Two ids therefore append two lines to the reply.
						for (String id : list) {
							// 以联系人id得到contact
							Contact contact = Contact.get(id, false);
							sb.append(contact.getCallingCard())
									.append("\n");
						}
						mEditMessage.append(sb);

					}

				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * A slider fires only when released at 100 or more. It is then always set back to 0, so a
	 * partial slide snaps back without acting.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getProgress() >= 100) {
			switch (seekBar.getId()) {
			case R.id.btn_call:
				call();
				break;
			case R.id.btn_delete:
				delete();
				break;
			}
		}
		seekBar.setProgress(0);
	}

	@Override
	protected void onDestroy() {
		// The power hold is left in place when open or forward cleared allowRlock.
		if (allowRlock) {
			PowerUtils.release();
		}
		super.onDestroy();

	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * The item is removed and the view moves on at once. Marking it read, deleting its row by URI
	 * and refreshing notifications then run on a worker thread, so the UI does not wait for the
	 * provider.
	 */
	private void delete() {
		final MessageItem item = mCurrentItem;
		if (mCurrentItem != null) {

			if (item != null) {
				mMessageItems.remove(mCurrentItem);
				// Removing the last remaining message closes the popup.
				if (mMessageItems.size() == 0) {
					finish();
				} else {
					showMessage();
				}
				new Thread(new Runnable() {
                    public void run() {
                        item.blockingMarkAsRead(MessagePopup.this);
                        getContentResolver().delete(item.getUri(), null, null);
                        MessagingNotification.blockingUpdateAllNotifications(MessagePopup.this);
                    }
                }).start();
			}
		} else if (mMessageItems == null) {
			finish();
		} else {
			mMessageItems.remove(mCurrentItem);
			if (mMessageItems.size() == 0) {
				finish();
			} else {
				showNext();
			}
		}
	}

	/**
	 * Marks the message seen with argument 0 instead of read, and drops it from the popup.
	 */
	private void markPending() {
		if (mCurrentItem != null) {
			mCurrentItem.markAsSeen(this, 0);
			
			mMessageItems.remove(mCurrentItem);
			if (mMessageItems.size() == 0) {
				finish();
			} else {
				// The next item slides into the same index; at the end, showMessage clamps back
				// one place.
				showMessage();
			}
		} else if (mMessageItems == null) {
			finish();
		} else {
			mMessageItems.remove(mCurrentItem);
			if (mMessageItems.size() == 0) {
				finish();
			} else {
				showNext();
			}
		}
	}

	/**
	 * Places the call directly with ACTION_CALL to the sender's address. The message is marked
	 * read but stays in the list.
	 */
	private void call() {
		if (mCurrentItem != null) {
			mCurrentItem.markAsRead(this);
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ mCurrentItem.getAddress()));
			startActivity(intent);
		}
	}

	/**
	 * Does nothing when no item is current; otherwise it removes the item and shows the next one
	 * or closes.
	 */
	private void markRead() {
		if (mCurrentItem != null) {
			mCurrentItem.markAsRead(this);

			mMessageItems.remove(mCurrentItem);
			if (mMessageItems.size() == 0) {
				finish();
			} else {
				showMessage();
			}
		}
	}

	/**
	 * SMS and "wpm" items forward their body text. Any other type has its slideshow copied into a
	 * new MMS draft, and the draft URI and prefixed subject are passed on; subject "Hi" becomes
	 * the forward_prefix string followed by "Hi".
	 */
	private void forward() {
		if (mCurrentItem != null) {
			Intent intent = ComposeMessageActivity
					.createIntent(this, 0L);
			intent.putExtra("exit_on_sent", true);
			intent.putExtra("forwarded_message", true);

			if (!mCurrentItem.mType.equals("sms")
					&& !mCurrentItem.mType.equals("wpm")) {
				SendReq sendReq = new SendReq();
				String subject = getString(R.string.forward_prefix);
				if (mCurrentItem.mSubject != null) {
					subject += mCurrentItem.mSubject;
				}
				sendReq.setSubject(new EncodedStringValue(subject));
				if (mCurrentItem.mSlideshow != null) {
					sendReq.setBody(mCurrentItem.mSlideshow.makeCopy(this));
				}

				Uri uri = null;
				try {
					PduPersister persister = PduPersister.getPduPersister(this);
					uri = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI);
				} catch (MmsException e) {
					Log.e(TAG,
							"Failed to copy message: " + mCurrentItem.getUri(),
							e);
					Toast.makeText(this, R.string.cannot_save_message,
							Toast.LENGTH_SHORT).show();
					return;
				}
				intent.putExtra("msg_uri", uri);
				intent.putExtra("subject", subject);
			} else {
				intent.putExtra("sms_body",
						mCurrentItem.mBody);
			}

			// The explicit class name sends the compose intent to ForwardMessageActivity.
			intent.setClassName(this,
					"com.nd.sms.activity.ForwardMessageActivity");
			if (MmsConfig.getNewMessageAutoUnlockEnabled()) {
				intent.putExtra("is_from_message_popup", true);
			}
			startActivity(intent);

			// markRead runs after launching, which removes the forwarded message and may finish
			// the popup.
			markRead();
		}
	}

	/**
	 * Opens the message's conversation thread, then marks it read and removes it from the popup.
	 */
	private void open() {
		if (mCurrentItem != null) {
			Intent intent = ComposeMessageActivity.createIntent(this,
					mCurrentItem.getThreadId());
			// The flag is added only when auto-unlock is on.
			if (MmsConfig.getNewMessageAutoUnlockEnabled()) {
				intent.putExtra("is_from_message_popup", true);
			}
			startActivity(intent);

			markRead();
		}
	}

	private void send() {
		if (mCurrentItem != null) {
			// The item is marked read even when the reply is empty; in that case it stays in the
			// list.
			mCurrentItem.markAsRead(this);
		}
		String text = mEditMessage.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			return;
		}

		if (mCurrentItem != null) {
			// Looks up the conversation for the sender's address, and ensureThreadId gets the
			// thread id the reply is stored under.
			Conversation conversation = Conversation.get(this,
					ContactList.getByNumbers(mCurrentItem.getAddress(), false,
							true), false, isSecretSms);
			final long threadId = conversation.ensureThreadId();

			String[] dests = new String[] { mCurrentItem.getAddress() };
			if (Log.isLoggable("Mms:transaction", 2)) {
				LogTag.debug("sendSmsWorker sending message");
			}

			String content = mEditMessage.getText().toString().trim();
			// The box is cleared before sending, so the text is not sent twice by a second tap.
			mEditMessage.setText("");
			int phoneId = -1;
			// On a dual-mode phone the reply goes out on the slot matching the item's phone id;
			// otherwise -1 is passed.
			if (phoneManager.getInstance(this).isDualModePhone()) {
				phoneId = phoneManager.getInstance(this)
						.getSlotBySmsFieldValue(mCurrentItem.mPhoneId);
			}
			final MessageSender sender = new SmsMessageSender(this, dests,
					content, threadId, phoneId);

			try {
				// Sending runs on a worker thread. MmsException from sendMessage is only printed
				// there, and the outer catch covers only starting the thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							sender.sendMessage(threadId);
						} catch (MmsException e) {
							e.printStackTrace();
						}
					}
				}).start();
			} catch (Exception e) {
				Log.e(TAG,
						"Failed to send SMS message, threadId=" + threadId, e);
			}

			// The replied-to message leaves the popup as soon as the send is started.
			mMessageItems.remove(mCurrentItem);
			if (mMessageItems.size() == 0) {
				finish();
			} else {
				showMessage();
			}
		}
	}

	/**
	 * Rotates the view by the angle given in its tag, if any.
	 */
	private void rotate(View v) {
		// The tag is parsed as degrees. A zero-duration animation with fill-after applies the turn
		// at once and keeps it, with the pivot at pixel (0.5, 0.5) of the view. A tag of "90"
		// turns the view 90 degrees; a tag that is not a number leaves the view unrotated, because
		// the exception is swallowed.
		String rotateExtend = (String) v.getTag();
		if (!TextUtils.isEmpty(rotateExtend)) {
			try {
				float toDegrees = Float.valueOf(rotateExtend);
				Animation rotate = new RotateAnimation(0.0f, toDegrees,
						0.5f, 0.5f);
				rotate.setRepeatCount(0);
				rotate.setDuration(0);
				rotate.setFillAfter(true);
				v.setAnimation(rotate);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Shows an MMS notification: the body line becomes the MMS label, and the download controls
	 * are inflated on first use.
	 */
	private void bindNotifInd() {
		final MessageItem msgItem = mCurrentItem;
		if (msgItem != null) {
			hideMmsViewIfNeeded();

			if (mSubjectView != null) {
				mSubjectView.setText(getText(R.string.mms));
			}

			int state = DownloadManager.getInstance().getState(
					msgItem.getUri());

			// State 129 shows the downloading label. Any other state shows the download button,
			// whose click switches to the label and asks TransactionService to fetch the message
			// by its URI.
			switch (state) {
			case 129: // downloading
				inflateDownloadControls();
				if (mDownloadingLabel != null) {
					mDownloadingLabel.setVisibility(View.VISIBLE);
				}
				if (mDownloadButton != null) {
					mDownloadButton.setVisibility(View.GONE);
				}
				break;
			default:
				inflateDownloadControls();
				if (mDownloadingLabel != null) {
					mDownloadingLabel.setVisibility(View.GONE);
				}
				if (mDownloadButton != null) {
					mDownloadButton.setVisibility(View.VISIBLE);
					mDownloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.v(TAG,
									"start download mms:"
											+ msgItem.getUri());
							mDownloadingLabel.setVisibility(View.VISIBLE);
							mDownloadButton.setVisibility(View.GONE);

							// Initiate the message download.
							Intent intent = new Intent(MessagePopup.this,
									TransactionService.class);
							intent.putExtra(
									"uri",
									msgItem.mMessageUri.toString());
							intent.putExtra(
									"type",
									1);
							startService(intent);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Hides download controls left from a notification shown earlier, then sets the formatted
	 * subject and body.
	 */
	private void bindCommonMessage() {
		final MessageItem msgItem = mCurrentItem;
		if (mDownloadButton != null) {
			mDownloadButton.setVisibility(View.GONE);
			mDownloadingLabel.setVisibility(View.GONE);
		}

		mSubjectView
				.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
		CharSequence formattedMessage = formatMessage(msgItem,
				msgItem.getBody(), msgItem.getSubject(),
				msgItem.getContentType());
		if (mSubjectView != null) {
			mSubjectView.setText(formattedMessage);
		}

		if (msgItem.isSms()) {
			hideMmsViewIfNeeded();
		} else {
			// The thumbnail presenter calls back into setImage or setVideo on this activity to
			// fill the MMS image.
			Presenter presenter = PresenterFactory
					.getPresenter("MmsThumbnailPresenter", this, this,
							msgItem.getSlideshowModel());
			presenter.present();

			// Attachment type 0 means plain text
			if (msgItem.getAttachmentType() != 0) {
				inflateMmsView();
				mMmsView.setVisibility(View.VISIBLE);
				setOnClickListener(msgItem);
				drawPlaybackButton(msgItem);
			} else {
				hideMmsViewIfNeeded();
			}
		}
	}

	/**
	 * The stub is made visible and the views are cached on the first call; later calls do nothing
	 * because mMmsView is set.
	 */
	private void inflateMmsView() {
		if (mMmsView == null) {
			// Inflate the surrounding parts
			View v = findViewById(R.id.mms_layout_view_stub);
			if (null != v) {
				v.setVisibility(View.VISIBLE);
			}

			// Cache the mms message items
			mMmsView = findViewById(R.id.mms_view);
			mMmsImageView = (ImageView) findViewById(R.id.image_view);
			mSlideShowButton = (ImageButton) findViewById(R.id.play_slideshow_button);
		}
	}

	private void hideMmsViewIfNeeded() {
		if (null != mMmsView) {
			mMmsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same lazy pattern as inflateMmsView, keyed on mDownloadButton.
	 */
	private void inflateDownloadControls() {
		if (mDownloadButton == null) {
			// Inflate the downloading progress view
			View v = findViewById(R.id.mms_downloading_view_stub);
			if (null != v) {
				v.setVisibility(View.VISIBLE);
			}

			mDownloadButton = findViewById(R.id.btn_download_msg);
			mDownloadingLabel = (TextView) findViewById(R.id.label_downloading);
		}
	}

	/**
	 * Combine all of the data for this message into a CharSequence.
	 */
	private CharSequence formatMessage(MessageItem msgItem, String body,
			String subject, String contentType) {
		// Puts the subject first, using the inline_subject format. An HTML body goes on a new
		// line. A plain body follows " - " when there is a subject, so subject "A" with body "hi"
		// renders as the formatted subject, then " - hi", with smileys turned into images.
		SpannableStringBuilder buf = new SpannableStringBuilder("");

		boolean hasSubject = !TextUtils.isEmpty(subject);
		if (hasSubject) {
			buf.append(getResources()
					.getString(R.string.inline_subject, subject));
		}

		if (!TextUtils.isEmpty(body)) {
			// Converts html to spannable if ContentType is "text/html".
			if (contentType != null
					&& "text/html".equals(contentType)) {
				buf.append("\n");
				buf.append(Html.fromHtml(body));
			} else {
				if (hasSubject) {
					buf.append(" - ");
				}
				SmileyParser parser = SmileyParser.getInstance();
				buf.append(parser.addSmileySpans(body));
			}
		}

		return buf;
	}

	private TextView mTextCounter;
	private View mLayCounter;

	private ImageButton mSlideShowButton;

	private View mMmsView;
	private ImageView mMmsImageView;

	private View mDownloadButton;
	private TextView mDownloadingLabel;

	/**
	 * For attachment types 1 and 2, a tap opens the slideshow in the attachment viewer and a long
	 * press opens the context menu. Other types clear the click listener.
	 */
	private void setOnClickListener(final MessageItem msgItem) {
		switch (msgItem.mAttachmentType) {
		case 1:
		case 2:
			mMmsImageView
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MessageUtils.viewMmsMessageAttachment(
									MessagePopup.this, null,
									msgItem.getSlideshowModel());
						}
					});

			mMmsImageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return v.showContextMenu();
				}
			});
			break;
		default:
			mMmsImageView.setOnClickListener(null);
			break;
		}
	}

	/**
	 * Types 2 to 4 show the playback button. The item is stored in the button's tag, so the
	 * listener uses whichever item was bound last.
	 */
	private void drawPlaybackButton(MessageItem msgItem) {
		switch (msgItem.getAttachmentType()) {
		case 2:
		case 3:
		case 4:
			mSlideShowButton.setTag(msgItem);
			mSlideShowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageItem item = (MessageItem) v.getTag();
					switch (item.mAttachmentType) {
					case 2:
					case 3:
					case 4:
						MessageUtils.viewMmsMessageAttachment(
								MessagePopup.this, item.getUri(),
								item.getSlideshowModel());
						break;
					default:
						break;
					}
				}
			});
			mSlideShowButton.setVisibility(View.VISIBLE);
			break;
		default:
			mSlideShowButton.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Most SlideViewInterface callbacks do nothing here; only image, video and reset change the
	 * popup.
	 */
	@Override
	public void setImageRegionFit(String fit) {
	}

	@Override
	public void setImageVisibility(boolean visible) {
	}

	@Override
	public void setText(String name, String text) {
	}

	@Override
	public void setTextVisibility(boolean visible) {
	}

	/**
	 * A missing video thumbnail falls back to the stock placeholder picture.
	 */
	@Override
	public void setVideo(String name, Uri video) {
		inflateMmsView();

		Bitmap b = VideoUtils.createVideoThumbnail(this, video);
		if (b == null) {
			b = BitmapFactory.decodeResource(
					this.getResources(),
					R.drawable.ic_missing_thumbnail_video);
		}
		mMmsImageView.setImageBitmap(b);
		mMmsImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setVideoVisibility(boolean visible) {
	}

	@Override
	public void startAudio() {
	}

	@Override
	public void startVideo() {
	}

	@Override
	public void stopAudio() {
	}

	@Override
	public void stopVideo() {
	}

	/**
	 * Hides the thumbnail when the presenter resets the view.
	 */
	@Override
	public void reset() {
		if (mMmsImageView != null) {
			mMmsImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setAudio(Uri audio, String name, Map<String, ?> extras) {

	}

	@Override
	public void setVisibility(boolean visible) {

	}

	@Override
	public void pauseAudio() {
	}

	@Override
	public void pauseVideo() {
	}

	@Override
	public void seekAudio(int seekTo) {
	}

	@Override
	public void seekVideo(int seekTo) {
	}

	/**
	 * The size reported to the presenter is the WRAP_CONTENT constant in both directions.
	 */
	@Override
	public int getWidth() {
		return LayoutParams.WRAP_CONTENT;
	}

	@Override
	public int getHeight() {
		return LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void setImage(String name, Bitmap bitmap) {
		inflateMmsView();

		// A null bitmap is replaced by the missing-picture placeholder so the thumbnail area is
		// never empty.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.ic_missing_thumbnail_picture);
		}

		mMmsImageView.setImageBitmap(bitmap);
		mMmsImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * SmsMessage.calculateLength returns the part count at index 0 and the characters left in the
	 * current part at index 2. The counter reads "left/parts", so ten GSM characters show "150/1".
	 * The counter is hidden when the text is empty.
	 */
	private void updateCounter(CharSequence text, int start, int before,
			int count) {
		if (mTextCounter != null) {
			int[] params = SmsMessage.calculateLength(text, false);
			final int msgCount = params[0];
			final int remainingInCurrentMessage = params[2];

			String counterText = new StringBuilder()
					.append(remainingInCurrentMessage).append("/")
					.append(msgCount).toString();
			if (TextUtils.isEmpty(text)) {
				mTextCounter.setVisibility(View.GONE);
			} else {
				mTextCounter.setVisibility(View.VISIBLE);
				mTextCounter.setText(counterText);
			}
		}
	}
}
