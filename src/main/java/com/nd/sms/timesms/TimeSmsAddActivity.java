/*
 * Screen for creating or editing a scheduled SMS: the user picks recipients, a send time and a
 * repeat mode, types a body, and the result is written as one row through the content resolver.
 * onCreate wires the views and seeds the date and time fields from the clock. When the launching
 * intent carries extras, it overwrites those fields from that bundle and switches to update mode.
 * The pickers, the repeat spinner and the weekday radio groups keep mYear through mMinute and
 * mWeekState current. sendTimeSms reads those fields, validates them, calls saveTimeSms, binds
 * LocalService so its TimeSmsTask runs, and finishes. Recipients live as image-spanned tokens in
 * the RecipientsEditor text, each followed by a clickable comma; the contact picker, the removal
 * dialog and the tool popup edit that text or the body editor.
 */
package com.nd.sms.timesms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.activity.ContactsListActivity;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;
import com.nd.sms.plaza.SmsManageSelectCommonUseSms;
import com.nd.sms.service.LocalService;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.ui.RecipientsEditor;
import com.nd.sms.ui.SizeChangedScrollView;
import com.nd.sms.ui.recipientNameAdapter;
import com.nd.sms.util.DipUtil;
import com.nd.sms.util.PicTextUtils;
import com.nd.sms.util.SmileyParser;
import com.nd.tms.SimCard;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.util.PromptUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the click listener for the send buttons; each button's tag, set in findViews,
 * carries the SIM slot passed to sendTimeSms.
 */
public class TimeSmsAddActivity extends ThemeBaseActivity implements
		android.view.View.OnClickListener{

	private static final String TAG = "TimeSmsAddActivity";

	/**
	 * Extras of the launching intent; non-null puts the screen into update mode, and its "id" and
	 * "actiontime" entries are read again when saving and when the week mode is picked.
	 */
	private Bundle mbBundle;
	private boolean mIsUpdate = false;

	private ListView lst;
	private ArrayList<String> namesAndNums;
	/**
	 * Name-and-number strings marked for removal in the recipients dialog; cleared when the dialog
	 * opens and after the removals are applied.
	 */
	private List<String> removeRecipients;
	/**
	 * Snapshot of the editor's name-and-number strings, index-aligned with the rows of the removal
	 * list, so a row position maps straight to its entry.
	 */
	private String[] recipientsArray;

	private View mDualPanel;
	private View mBottomPanel;
	private ImageButton mToContactsBtn;
	private RecipientsEditor mRecipientsEditor;
	private ImageButton mRecipientsBtnDown;
	private SizeChangedScrollView mSizeChanged;
	
	private ImageView mMoreTool;
	private PopupWindow popupWindow;
	private HorizontalScrollView mToolScroll;
	private View mToolWish;
	private View mToolSmiler;
	private View mToolCommonSms;

	private View lay_timesms_week;
	private View lay_timesms_date;
	private View lay_timesms_time;
	private View lay_timesms_resend;

	private EditText mTextEditor;

	/**
	 * mYear through mMinute mirror the pickers through their change listeners and are what
	 * sendTimeSms uses; mMonth is zero-based like Calendar.MONTH.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Holds a Calendar DAY_OF_WEEK value minus one, so Sunday is 0 and Saturday is 6; sendTimeSms
	 * adds the one back.
	 */
	private int mWeekState; // 标记周循环

	private RadioButton mWeekMon;
	private RadioButton mWeekTue;
	private RadioButton mWeekWed;
	private RadioButton mWeekthu;
	private RadioButton mWeekFri;
	private RadioButton mWeekSat;
	private RadioButton mWeekSun;

	private RadioGroup mWeekRadioGroup1;
	private RadioGroup mWeekRadioGroup2;
	private RadioGroup mWeekRadioGroup3;

	private Context mContext;

	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private Spinner mCirclSpinner;
	private CheckBox mResendcCheckBox;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
	 * returning screens apart.
	 */
	public static final int INSERT_COMMON_SMS = 20;
	public static final int REQUEST_CODE_SELECT_CONTACT = 19;
	public static final int REQUEST_CODE_ADD_CONTACT_TEXT = 21;
	public static final int REQUEST_CODE_ADD_WISH_TEXT = 22;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesmsadd);

		mbBundle = getIntent().getExtras();

		mContext = this;
		removeRecipients = new ArrayList<String>();
		// findViews must run first because the date and time setup works on the pickers it looks
		// up; updateTimeSms runs last so the stored values replace the current-time defaults.
		findViews();
		initTimeSmsDate();
		// Any extras at all switch on update mode; the bundle must then carry "address", which
		// updateTimeSms splits without a check.
		if (mbBundle != null) {
			mIsUpdate = true;
			updateTimeSms(mbBundle);
		}
	}

	/**
	 * 定时短信修改
	 */
	private void updateTimeSms(Bundle bundle) {
		ArrayList<String> arrayList = new ArrayList<String>();
		// The stored address uses the saveTimeSms format, each number followed by ';'. For example
		// "123;456;" splits into ["123","456"], because split drops the trailing empty piece.
		String[] adds = bundle.getString("address").split(";");
		for (int i = 0; i < adds.length; i++) {
			arrayList.add(adds[i]);
		}

		createRecipientsButton(arrayList);

		Calendar calendar =Calendar.getInstance();
		// actiontime is in epoch milliseconds; the same Calendar feeds both pickers and the
		// mirrored fields.
		calendar.setTimeInMillis(bundle.getLong("actiontime"));

		mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),dateChangedListener);

		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		// init() does not call the listener, so keep the fields in step with the pickers
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DATE);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);

		// circle is the spinner position saved by saveTimeSms; selecting it fires the spinner
		// listener, which shows the matching date, time and week panels.
		mCirclSpinner.setSelection(bundle.getInt("circle"));

		mTextEditor.setText(bundle.getString("body"));

		// Any non-zero resend value checks the box; saveTimeSms only ever writes 0 or 1.
		if (bundle.getInt("resend") == 0) {
			mResendcCheckBox.setChecked(false);
		} else {
			mResendcCheckBox.setChecked(true);
		}

	}

	/**
	 * 初始化时间和日期
	 */
	private void initTimeSmsDate() {

		// The time picker already shows the current time from findViews, so the fields and both
		// pickers agree until the user changes one.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		mDatePicker.init(mYear, mMonth, mDay, dateChangedListener);
		mTimePicker.setOnTimeChangedListener(timeChangedListener);

	}

	private DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
		}
	};

	private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
		}
	};

	/**
	 * Looks up and wires every view: the send buttons for one or two SIMs, the repeat spinner, the
	 * weekday groups, the recipients controls and the tool popup trigger. It must run before
	 * anything touches a view field.
	 */
	private void findViews() {

		lay_timesms_week = findViewById(R.id.lay_timesms_week);
		lay_timesms_date = findViewById(R.id.lay_timesms_date);
		lay_timesms_time = findViewById(R.id.lay_timesms_time);
		lay_timesms_resend = findViewById(R.id.lay_timesms_resend);
		lay_timesms_resend.setOnClickListener(resendLayListener);

		mCirclSpinner = (Spinner) findViewById(R.id.spinner_circle);

		mDatePicker = (DatePicker) findViewById(R.id.datepicker_time);
		mTimePicker = (TimePicker) findViewById(R.id.timepicker_time);
		// Shows the time picker in 24-hour form; its initial hour and minute come from the clock
		// just below.
		mTimePicker.setIs24HourView(true);
		// 初始化开始时间
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		mResendcCheckBox = (CheckBox) findViewById(R.id.cbx_resend);
		// Resend is on by default for a new message; updateTimeSms overrides it from the stored
		// value.
		mResendcCheckBox.setChecked(true);

		mBottomPanel = findViewById(R.id.bottom_panel);
		mTextEditor = (EditText) findViewById(R.id.embedded_text_editor);
		mTextEditor.addTextChangedListener(mTextEditorWatcher);

		mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
		// A highlight colour of 0 is fully transparent, so tapping a recipient's clickable comma
		// leaves no coloured highlight.
		mRecipientsEditor.setHighlightColor(0);

		mRecipientsEditor.setSingleLine(false);
		// Allows wrapping over several lines but caps the visible height at three, so many
		// recipient tokens do not grow the editor without limit.
		mRecipientsEditor.setMaxLines(3);

		mRecipientsEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mRecipientsEditor.onFocusChange();
				}
			}
		});
		mRecipientsBtnDown = (ImageButton) findViewById(R.id.recipients_btn_down);

		//发送按钮
		mSendButton = (Button) findViewById(R.id.send_button);
      
		mSendButton1 = (Button) findViewById(R.id.send_button1);
		mSendButton2 = (Button) findViewById(R.id.send_button2);

		mDualPanel = findViewById(R.id.dual_panel);
        
		// The tag becomes the slot argument of sendTimeSms: -1 for the single button, 1 and 2 for
		// the dual-SIM buttons.
		mSendButton.setTag(-1);
		//双卡双待发送按钮
		if (phoneManager.getInstance(this).isDualModePhone()) {
			mSendButton1.setTag(1);
			mSendButton2.setTag(2);

			mSendButton.setVisibility(View.GONE);
			mDualPanel.setVisibility(View.VISIBLE);
		} else {
			mSendButton.setVisibility(View.VISIBLE);
			mDualPanel.setVisibility(View.GONE);
		}
		
		//双卡双待判断各卡状态
		if (phoneManager.getInstance(this).isDualModePhone()) {
			// Each slot button shows its card's name and icon and is enabled only when that card's
			// subscriber id reports ready; an empty slot gets the none label and stays disabled.
			SimCard simCard1 = phoneManager.getInstance(this).getSimCardBySlot(1);
	       //如果存在卡槽1的卡	
			if (simCard1 != null) {
				mSendButton1.setText(simCard1.getCardName());
				Drawable d = simCard1.getCardIconDrawable();
				mSendButton1.setCompoundDrawablesWithIntrinsicBounds(d, null,
						null, null);
			if (phoneManager.getInstance(this).isReady(
						simCard1.getCardSubscriberId())) {
					mSendButton1.setEnabled(true);
				} else {
					mSendButton1.setEnabled(false);
				}
			} else {
	         //如果不存在卡槽/没有卡
				mSendButton1.setText(getString(R.string.dual_sim_none));
				mSendButton1.setEnabled(false);
			}

			SimCard simCard2 = phoneManager.getInstance(this).getSimCardBySlot(2);
			if (simCard2 != null) {
				mSendButton2.setText(simCard2.getCardName());
				Drawable d = simCard2.getCardIconDrawable();
				mSendButton2.setCompoundDrawablesWithIntrinsicBounds(d, null,
						null, null);
				if (phoneManager.getInstance(this).isReady(
						simCard2.getCardSubscriberId())) {
					mSendButton2.setEnabled(true);
				} else {
					mSendButton2.setEnabled(false);
				}
			} else {
				mSendButton2.setText(getString(R.string.dual_sim_none));
				mSendButton2.setEnabled(false);
			}
		}
		mSendButton.setOnClickListener(this);
		mSendButton1.setOnClickListener(this);
		mSendButton2.setOnClickListener(this);
		//加号工具
		mMoreTool = (ImageView) findViewById(R.id.more);
		mMoreTool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getPopupWindow either builds the popup on first use or dismisses the open one.
				// The popup is then scrolled to its start and shown as a drop-down of the scroll
				// view, shifted up by 50 dp.
				getPopupWindow();
				mToolScroll.scrollTo(0, 0);
				popupWindow.showAsDropDown(mSizeChanged, 0,
						DipUtil.dp2px(view.getContext(), -50));
			}
		});
		// Starts on position 0; the selection listener below decides which of the week, date and
		// time panels are visible for each position.
		mCirclSpinner.setSelection(0, true);
		mCirclSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {

						// Positions 0, 3 and 4 keep the date panel but expose different DatePicker
						// columns through showOrHidePick. Position 1 hides the date panel, and
						// position 2 swaps it for the weekday radio groups.
						switch (position) {
						case 0:
							mCirclSpinner.setSelection(0, true);
							lay_timesms_week.setVisibility(View.GONE);
							lay_timesms_date.setVisibility(View.VISIBLE);
							lay_timesms_time.setVisibility(View.VISIBLE);
							// Build.VERSION.SDK is a string, so it is parsed. Below level 14 the
							// column fields are looked up as ...Picker names, from 14 on as
							// ...Spinner names.
							if (Integer.parseInt(Build.VERSION.SDK) < 14)
							{
								showOrHidePick("mYearPicker", View.VISIBLE);
								showOrHidePick("mMonthPicker", View.VISIBLE);
								showOrHidePick("mYearPicker", View.VISIBLE);
							} else {
								showOrHidePick("mYearSpinner", View.VISIBLE);
								showOrHidePick("mMonthSpinner", View.VISIBLE);
								showOrHidePick("mYearSpinner", View.VISIBLE);
							}
							break;
						case 1:
							mCirclSpinner.setSelection(1, true);
							lay_timesms_week.setVisibility(View.GONE);
							lay_timesms_date.setVisibility(View.GONE);
							lay_timesms_time.setVisibility(View.VISIBLE);
							break;
						case 2:
							mCirclSpinner.setSelection(2, true);
							lay_timesms_week.setVisibility(View.VISIBLE);
							lay_timesms_date.setVisibility(View.GONE);
							lay_timesms_time.setVisibility(View.VISIBLE);
							// 实现对周循环的初始化
							Calendar calendar1=Calendar.getInstance();
							calendar1.setTimeInMillis(System.currentTimeMillis());
							mWeekState = calendar1.get(Calendar.DAY_OF_WEEK)-1;

							Log.v(TAG, "****mWeekState = "
									+ mWeekState);
							if (mIsUpdate){
								calendar1.setTimeInMillis(mbBundle.getLong("actiontime"));
								int d=calendar1.get(Calendar.DAY_OF_WEEK);
								mWeekState = d - 1;
							}
							switch (calendar1.get(Calendar.DAY_OF_WEEK)) {

							case Calendar.SUNDAY:
								mWeekSun.setChecked(true);
								break;
							case Calendar.MONDAY:
								mWeekMon.setChecked(true);
								break;
							case Calendar.TUESDAY:
								mWeekTue.setChecked(true);
								break;
							case Calendar.WEDNESDAY:
								mWeekWed.setChecked(true);
								break;
							case Calendar.THURSDAY:
								mWeekthu.setChecked(true);
								break;
							case Calendar.FRIDAY:
								mWeekFri.setChecked(true);
								break;
							case Calendar.SATURDAY:
								mWeekSat.setChecked(true);
								break;
							default:
								break;
							}

							break;
						case 3:
							mCirclSpinner.setSelection(3, true);
							lay_timesms_week.setVisibility(View.GONE);
							lay_timesms_date.setVisibility(View.VISIBLE);
							lay_timesms_time.setVisibility(View.VISIBLE);

							// Hides the year and month columns, leaving the day column and the
							// time.
							if (Integer.parseInt(Build.VERSION.SDK) < 14)
							{
								showOrHidePick("mYearPicker", View.GONE);
								showOrHidePick("mMonthPicker", View.GONE);

							} else {
								showOrHidePick("mYearSpinner", View.GONE);
								showOrHidePick("mMonthSpinner", View.GONE);

							}

							break;

						case 4:
							mCirclSpinner.setSelection(4, true);
							lay_timesms_week.setVisibility(View.GONE);
							lay_timesms_date.setVisibility(View.VISIBLE);
							lay_timesms_time.setVisibility(View.VISIBLE);
							// Hides only the year column, leaving month and day.
							if (Integer.parseInt(Build.VERSION.SDK) < 14)
							{
								showOrHidePick("mYearPicker", View.GONE);
								showOrHidePick("mMonthPicker", View.VISIBLE);
								showOrHidePick("mDayPicker", View.VISIBLE);
							} else {
								showOrHidePick("mYearSpinner", View.GONE);
								showOrHidePick("mMonthSpinner", View.VISIBLE);
								showOrHidePick("mDaySpinner", View.VISIBLE);
							}

							break;
						default:
							break;

						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
		//周循环
		mWeekMon = (RadioButton) findViewById(R.id.rad_week_mon);
		mWeekTue = (RadioButton) findViewById(R.id.rad_week_tue);
		mWeekWed = (RadioButton) findViewById(R.id.rad_week_wen);
		mWeekthu = (RadioButton) findViewById(R.id.rad_week_thu);
		mWeekFri = (RadioButton) findViewById(R.id.rad_week_fri);
		mWeekSat = (RadioButton) findViewById(R.id.rad_week_sat);
		mWeekSun = (RadioButton) findViewById(R.id.rad_week_sun);

		// The seven weekday buttons are split across three groups: Monday to Wednesday, Thursday
		// to Saturday, and Sunday. The listeners keep at most one button checked across all three.
		mWeekRadioGroup1 = (RadioGroup) findViewById(R.id.rg_week1);
		mWeekRadioGroup2 = (RadioGroup) findViewById(R.id.rg_week2);
		mWeekRadioGroup3 = (RadioGroup) findViewById(R.id.rg_week3);

		// All groups start unchecked before the listeners are attached, so nothing sets mWeekState
		// here.
		mWeekRadioGroup1.clearCheck();
		mWeekRadioGroup2.clearCheck();
		mWeekRadioGroup3.clearCheck();

		mWeekRadioGroup1.setOnCheckedChangeListener(listener1);
		mWeekRadioGroup2.setOnCheckedChangeListener(listener2);
		mWeekRadioGroup3.setOnCheckedChangeListener(listener3);

		mToContactsBtn = (ImageButton) findViewById(R.id.to_contacts_btn);
		mToContactsBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.v(TAG, "mRecipientsEditor.getNumbers()"
								+ mRecipientsEditor.getNumbers());						
						// The current numbers go to the contact picker under "select_contact" with
						// mode 1; onActivityResult replaces the recipients with the list it
						// returns under the same key.
						ArrayList<String> selectContact = new ArrayList<String>(mRecipientsEditor.getNumbers());
						Intent intent = new Intent(TimeSmsAddActivity.this,ContactsListActivity.class);
						intent.putExtra("mode_key", 1);
						intent.putExtra("select_contact", selectContact);
						startActivityForResult(intent,REQUEST_CODE_SELECT_CONTACT);
						
						
					}

				});
		// With no recipients, a one-button dialog says so. Otherwise the editor's name-and-number
		// strings are copied into recipientsArray, sized by the recipient count, and the removal
		// dialog opens.
		mRecipientsBtnDown.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//收件人为0时提示无收件人
						if (mRecipientsEditor.getRecipientCount()<=0){
							LayoutInflater factory0 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View onlyBtnViewLay0 = factory0.inflate(
									R.layout.dialog_onebutton, null);
							Button okButton0 = (Button) onlyBtnViewLay0
									.findViewById(R.id.onlybtn);
							okButton0.setText(R.string.yes);
							final CustomDialog cdlg = new CustomDialog.Builder(
									TimeSmsAddActivity.this).setTitle(
									R.string.recipients_alert_body)
									.setContentView(onlyBtnViewLay0).create();
							
							okButton0
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View button) {
											cdlg.dismiss();
										}
									});
							cdlg.show();

							}
						else{
						recipientsArray = new String[mRecipientsEditor
								.getRecipientCount()];
						mRecipientsEditor
								.getNameAndNumbers()
								.toArray(recipientsArray);

						showRecipients();
						}					}

				});
		mSizeChanged = (SizeChangedScrollView) findViewById(R.id.size_changed_sv);
		// When the scroll view changes size while the tool popup is showing, the popup is moved
		// back to the same 50 dp offset so it stays aligned with the resized view.
		mSizeChanged
				.setOnSizeChangedListener(new SizeChangedScrollView.OnSizeChangedListener() {
					@Override
					public boolean onSizeChanged(View view, int w, int h, int oldw, int oldh) {
						if(popupWindow != null && popupWindow.isShowing()){
							Log.v(TAG, "popupWindow.update");
							popupWindow.update(view,0,DipUtil.dp2px(view.getContext(),-50),-1,-1);
						}
						return false;
					}
				});
		mTextCounter = (TextView) findViewById(R.id.text_counter);
	}

	/**
	 * 通过反射隐藏datapicker的不同区域的显示
	 */
	private void showOrHidePick(String pickName, int flag) {
		// Scans the fields declared by the DatePicker's runtime class for one with the given name,
		// makes it accessible and sets that view's visibility. A name with no match changes
		// nothing, and a security or access failure is only logged.
		Field[] fields;
		try {
			fields = mDatePicker.getClass().getDeclaredFields();

			for (Field field : fields) {
				if (field.getName().equals(pickName)) {
					field.setAccessible(true);
					Object dataPicker = new Object();
					((View) field.get(mDatePicker)).setVisibility(flag);

				}
			}
		} catch (SecurityException e) {
			Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
			Log.d("ERROR", e.getMessage());
		}

	}

	private void showRecipients() {
		// Clears earlier marks, fills the list from recipientsArray and shows it in a custom
		// dialog. Checked rows are collected in removeRecipients and deleted from the editor text
		// only when OK is pressed.
		removeRecipients.clear();
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View list = factory.inflate(R.layout.recipients_list, null);
		lst = (ListView) list.findViewById(R.id.lv);
		lst.setDivider(null);
		namesAndNums = new ArrayList<String>();
		initDate();
		mAdapter = new recipientNameAdapter(namesAndNums, this);
		lst.setAdapter(mAdapter);
		// listview里的联系人单击选择
		lst.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				// The row's ViewHolder comes from the view tag. The toggled state is stored by
				// position in the adapter's selection map, and the row's string is added to or
				// dropped from removeRecipients.
				recipientNameAdapter.ViewHolder holder = (recipientNameAdapter.ViewHolder) v.getTag();
				holder.cb.toggle();
				recipientNameAdapter.getIsSelected().put(position,
						holder.cb.isChecked());
				if (holder.cb.isChecked()) {
					removeRecipients.add(recipientsArray[position]);
				} else {
					if (removeRecipients.contains(recipientsArray[position])) {
						removeRecipients.remove(recipientsArray[position]);
					}
				}

			}
		});
		// tittle
		final CustomDialog cdlg = new CustomDialog.Builder(this).setTitle(
				R.string.recipients_alert_title).setContentView(list).create();
		// positiveButton 重写positiveButton的监听事件
		Button okButton = (Button) list
				.findViewById(R.id.recipient_positiveButton);
		okButton.setText(R.string.yes);
		Button cancelButton = (Button) list
				.findViewById(R.id.recipient_negativeButton);
		cancelButton.setText(R.string.no);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cdlg.dismiss();
				if (removeRecipients.size() > 0) {
					for (String recipient : removeRecipients) {
						// Each marked string is found at its first occurrence in the editor text
						// and deleted together with the comma after it, or up to the end when no
						// comma follows. For "A,B,", removing "B" finds index 2 and the comma at
						// 3, then deletes "B,".
						int indexStart = mRecipientsEditor.getText().toString()
								.indexOf(recipient);
						int indexEnd = mRecipientsEditor.getText().toString()
								.indexOf(",", indexStart) == -1 ? mRecipientsEditor
								.getText().length() : mRecipientsEditor
								.getText().toString().indexOf(",", indexStart) + 1;
						mRecipientsEditor.getText().delete(indexStart, indexEnd);
					}
					removeRecipients.clear();
				} else {
					return;
				}

			}
		});

		// 重写negativeButton的监听事件
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cdlg.dismiss();
			}
		});

		cdlg.show();

	}

	/* 初始化显示 */
	private void initDate() {
		// Copies the first getRecipientCount entries of recipientsArray into the list's backing
		// data; recipientsArray must be filled just before, as the down-button listener does.
		for (int i = 0; i < mRecipientsEditor.getRecipientCount(); i++) {
			namesAndNums.add(recipientsArray[i]);
		}
	}

	/**
	 * 获取或者初始化popupWindow
	 */
	private void getPopupWindow() {
		// Builds the popup only once; later calls dismiss the open instance so the caller can show
		// it again.
		if (popupWindow != null) {
			popupWindow.dismiss();
		} else {
			initPopuptWindow();
		}

	}

	protected void initPopuptWindow() {
		// The timesms_tool_dialog content must contain tool_scroll and the three tool views; each
		// tool gets its own ToolClick.
		View popupWindow_view = inflate("timesms_tool_dialog");
		mToolScroll = (HorizontalScrollView) popupWindow_view.findViewById(R.id.tool_scroll);
		mToolScroll.scrollTo(0, 0);
		popupWindow = new PopupWindow(getApplicationContext());
		popupWindow.setContentView(popupWindow_view);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(dw);

		mToolWish = popupWindow_view.findViewById(R.id.tool_wish);
		mToolSmiler = popupWindow_view.findViewById(R.id.tool_smiler);
		mToolCommonSms = popupWindow_view.findViewById(R.id.tool_common_sms);

		mToolSmiler.setOnClickListener(new ToolClick());
		mToolCommonSms.setOnClickListener(new ToolClick());
		mToolWish.setOnClickListener(new ToolClick());

	}

	/**
	 * 插入表情
	 */
	private void showSmileyDialog() {
		// Built on first use and cached in mSmileyDialog. Entries whose icon id already appeared
		// at a lower index are skipped, so the first name and text for each icon win. icons and
		// texts must be at least as long as names.
		if (mSmileyDialog == null) {
			int[] icons = SmileyParser.DEFAULT_SMILEY_RES_IDS;
			String[] names = getResources().getStringArray(
					R.array.default_smiley_names);
			final String[] texts = getResources().getStringArray(
					R.array.default_smiley_texts);

			final int N = names.length;

			List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();
			// 过滤重复的表情
			for (int i = 0; i < N; i++) {
				boolean hasThisSmiley = false;
				for (int j = 0; j < i; j++) {
					if (icons[i] == icons[j]) {
						hasThisSmiley = true;
						break;
					}
				}
				if (!hasThisSmiley) {
					HashMap<String, Object> entry = new HashMap<String, Object>();

					entry.put("icon", icons[i]);
					entry.put("name", names[i]);
					entry.put("text", texts[i]);

					entries.add(entry);
				}
			}

			final SimpleAdapter a = new SimpleAdapter(this, entries,
					R.layout.smiley_menu_item, new String[] { "icon", "name",
							"text" }, new int[] { R.id.smiley_icon,
							R.id.smiley_name, R.id.smiley_text });
			SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					// Only the icon column needs custom binding, loading the drawable from its
					// resource id; returning false for the text views lets SimpleAdapter bind them
					// as usual.
					if (view instanceof ImageView) {
						Drawable img = TimeSmsAddActivity.this.getResources()
								.getDrawable(((Integer) data).intValue());
						((ImageView) view).setImageDrawable(img);
						return true;
					}
					return false;
				}
			};
			a.setViewBinder(viewBinder);

			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(getString(R.string.menu_insert_smiley));
			b.setCancelable(true);
			b.setAdapter(a, new DialogInterface.OnClickListener() {
				@SuppressWarnings("unchecked")
				public final void onClick(DialogInterface dialog, int which) {
					HashMap<String, Object> item = (HashMap<String, Object>) a
							.getItem(which);

					String text = (String) item.get("text");

					// Appends the smiley's text form; the body's TextWatcher then turns it into an
					// image span.
					mTextEditor.append(text);
					dialog.dismiss();
				}
			});
			mSmileyDialog = b.create();
		}
		mSmileyDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch reads data only after RESULT_OK, since a cancelled screen may return no
		// intent.
		switch (requestCode) {
		case REQUEST_CODE_SELECT_CONTACT:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					ArrayList<String> arrayList = bundle
							.getStringArrayList("select_contact");
					// Replaces the recipients rather than merging them, because the picker was
					// given the current numbers and returns the full selection. An empty or
					// missing list leaves the editor untouched. The cursor then moves to the end.
					createRecipientsButton(arrayList);
					mRecipientsEditor.setSelection(mRecipientsEditor.getText().length());
				}
			}
			break;
		case INSERT_COMMON_SMS:
			if (resultCode == Activity.RESULT_OK) {
				String selectCommonSms = data
						.getStringExtra("PARAM_COMMON_SMS");
				mTextEditor.getText().append(selectCommonSms);
			}
			break;
		case REQUEST_CODE_ADD_CONTACT_TEXT:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					ArrayList<String> selectContact = bundle.getStringArrayList("select_contact");
					if(selectContact != null && !selectContact.isEmpty()){						
						// Each returned number becomes that contact's calling card on its own
						// line, appended to the body.
						StringBuilder sb = new StringBuilder("");
						for (String contact : selectContact) {
							Contact c = Contact.get(contact, false);
							sb.append(c.getCallingCard()).append("\n");
						}
						mTextEditor.append(sb);
					}
				}
			}
			break;
		case REQUEST_CODE_ADD_WISH_TEXT:
			Log.v(TAG, "祝福短语回调");
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String wishText = bundle
							.getString("wishcontent");
					mTextEditor.append(wishText);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * create recipient buttons from a list of numbers
	 * 
	 * @param arrayList
	 */
	private void createRecipientsButton(ArrayList<String> arrayList) {
		// Resolves each number to a Contact and delegates. A null or empty list returns early, so
		// unlike the ContactList overload it never clears the editor.
		if(arrayList == null || arrayList.isEmpty()){
			return;
		}

		final ContactList contacts = new ContactList();
		for (String number : arrayList) {
			Contact contact = Contact.get(number, false);
			contacts.add(contact);
		}

		createRecipientsButton(contacts);
	}

	/**
	 * create recipient buttons<br>
	 * This method replaces the whole text of the recipients editor
	 * 
	 * @param contacts
	 */
	private void createRecipientsButton(ContactList contacts) {
		// An empty list clears the editor. Each contact becomes its token text drawn as a bitmap
		// of its name, followed by a comma carrying a ClickableSpan, and the built text replaces
		// the editor content.
		if(contacts == null || contacts.isEmpty()){
			mRecipientsEditor.setText("");
			return ;
		}

		SpannableStringBuilder ssb = new SpannableStringBuilder("");
		for(final Contact contact : contacts){
			final String name = contact.getName();
			final String nameAndNumber = contact.getNameAndNumber();
			final String ITEM_SPLIT = ",";
			final Bitmap bitMap = PicTextUtils.createTextBitMap(this,
					R.drawable.recipient_view_bg, name,mRecipientsEditor.getTextSize());
			SpannableString recipient = new SpannableString(formatRecipient(this,bitMap,
					RecipientsEditor.contactToToken(contact)));
			SpannableString item = new SpannableString(ITEM_SPLIT);
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					// The delete is posted to the handler, so it runs on a later pass of the main
					// thread instead of inside the click callback.
					handler.post(new Runnable(){
						@Override
						public void run() {
							// end is the selection end, plus one on API 14 and above, and start
							// steps back over nameAndNumber plus the comma. A 9-character
							// nameAndNumber with end 10 gives start 0, compares characters 0 to 8,
							// and deletes 0 to 10 including the comma. Nothing is removed unless
							// that text matches.
							int end = mRecipientsEditor.getSelectionEnd();
							if(android.os.Build.VERSION.SDK_INT >= 14){
								end += 1;
							}
							// 删除被点击的收件人及其后的分隔符
							final int start = end - (nameAndNumber.length() + 1);
							Log.v("Recip","start:"+start+"...end:"+end);
							if (start > -1 && end > 0 && end>= start	&& nameAndNumber.equals(
									mRecipientsEditor.getText().toString().substring(start, end - 1))) {
								mRecipientsEditor.getText().replace(start, end, "");
							}
						}
					});
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// not show the underline
					ds.setUnderlineText(false);
				}
			};
			// The span covers only the comma, so only that character reacts to taps.
			item.setSpan(clickSpan, item.length() - 1, item.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ssb.append(recipient).append(item);
		}
		mRecipientsEditor.setText(ssb);

	}

	/**
	 * 添加收件人，插入图标
	 * 
	 * @param contect
	 * @param src
	 * @param formatText
	 *            收件人文本
	 * @return 以图标显示的收件人文本
	 */
	public CharSequence formatRecipient(Context contect, Bitmap src,
			CharSequence formatText) {
		// The image span starts at length minus length, that is 0, and covers the whole text. The
		// token is displayed as the bitmap while its characters stay in the editor text that the
		// removal code searches.
		SpannableString spanbleString = new SpannableString(formatText);
		int i = formatText.length();
		ImageSpan imageSpan = new ImageSpan(src, ImageSpan.ALIGN_BOTTOM);
		spanbleString.setSpan(imageSpan, spanbleString.length() - i, spanbleString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanbleString;
	}

	/**
	 * All three send buttons route here, with the slot taken from the Integer tag set in
	 * findViews.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_button:
			sendTimeSms((Integer) v.getTag());
			break;
		case R.id.send_button1:
			sendTimeSms((Integer) v.getTag());
			break;
		case R.id.send_button2:
			sendTimeSms((Integer) v.getTag());
			break;
		}
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			TimeSmsAddActivity.this.onUserInteraction();
			// The counter is recomputed from the full text on every change.
			updateCounter(s, start, before, count);
		}

		public void afterTextChanged(Editable s) {
			// 编辑输入的字符串时，会自动替换表情文本为表情
			SmileyParser.getInstance().addSmileySpans(s);

		}
	};

	private void sendTimeSms(int slot) {

		// Only a valid recipient set proceeds; otherwise an alert is shown whose button returns
		// focus to the recipients editor.
		if (mRecipientsEditor.hasValidRecipient(false)) {
			Date dataTime = new Date();

			// Item id 2 takes the week path: the Calendar moves to the chosen weekday within the
			// current week at the chosen hour and minute, which may be earlier than now. Other
			// modes build the time from the picker fields. Date.setYear counts from 1900, so the
			// year minus 1900 is passed, and mMonth stays zero-based.
			if (mCirclSpinner.getSelectedItemId() == 2) {

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.set(Calendar.DAY_OF_WEEK, mWeekState + 1);
				calendar.set(Calendar.HOUR_OF_DAY, mHour);
				calendar.set(Calendar.MINUTE, mMinute);
				calendar.set(Calendar.SECOND, 0);
				dataTime.setTime(calendar.getTimeInMillis());
				Log.v(TAG, "**** " + dataTime.toLocaleString());
			}

			else {
				dataTime.setYear(mYear - 1900);
				dataTime.setMonth(mMonth);
				dataTime.setDate(mDay);
				dataTime.setHours(mHour);
				dataTime.setMinutes(mMinute);
				dataTime.setSeconds(0);
			}
			// Only item id 0 rejects a time at or before now. Every mode then requires a body that
			// is not blank after trimming. On success the row is saved before the service is
			// bound, and the screen finishes.
			if (mCirclSpinner.getSelectedItemId() == 0) {

				if (dataTime.getTime() <= System.currentTimeMillis()) {
					PromptUtils.showToast(TimeSmsAddActivity.this,
							Toast.LENGTH_LONG,
							getString(R.string.timesms_timewrong));
				} else {
					if (TextUtils.isEmpty(mTextEditor.getText().toString()
							.trim())) {
						PromptUtils.showToast(TimeSmsAddActivity.this,
								Toast.LENGTH_LONG,
								getString(R.string.timesms_content));
					} else {
						saveTimeSms(dataTime,slot);
						doBindService();
						finish();
					}
				}
			} else {
				if (TextUtils.isEmpty(mTextEditor.getText().toString().trim())) {
					PromptUtils.showToast(TimeSmsAddActivity.this,
							Toast.LENGTH_LONG,
							getString(R.string.timesms_content));
				} else {
					saveTimeSms(dataTime,slot);
					doBindService();
					finish();
				}
			}
		} else {
			Log.v(TAG, "not send");
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.cannot_send_message)
					.setMessage(R.string.cannot_send_message_reason)
					.setPositiveButton(R.string.yes,
							new CancelSendingListener()).show();
		}
	}

	/**
	 * Formats the string resource with mediaName as its format argument.
	 */
	private String getResourcesString(int id, String mediaName) {
		Resources r = getResources();
		return r.getString(id, mediaName);
	}

	/**
	 * 保存定时短信
	 */
	private void saveTimeSms(Date date1,int slot) {
		// Logs a MobclickAgent analytics event, then builds one row. It holds each recipient
		// number followed by ';', the action time in milliseconds, the trimmed body, resend as 0
		// or 1, and circle as the spinner position. thread_id and state are written as 0.
		MobclickAgent.onEvent(this, String.valueOf(ProductFuntionConsts.FUNTION_TOOLS_TIME_SMS));
		
		int resend = 0;
		if (mResendcCheckBox.isChecked()) {
			resend = 1;
		}
		// 存数据库 通过ContentValues
		ContentValues values = new ContentValues();
		
		//获取接收人多个以；号隔开
		List<String> numList  = mRecipientsEditor.getNumbers();
		StringBuilder sBuilder = new StringBuilder();

		for(int i=0;i < numList.size();i++){
			sBuilder.append(numList.get(i)).append(";");
			Log.v(TAG, sBuilder.toString());
		}
		
		values.put("action_time", date1.getTime());
		values.put("thread_id", 0);
		values.put("address", sBuilder.toString());
		values.put("body", mTextEditor.getText().toString().trim());
		values.put("state", 0);
		values.put("time_resend", resend);
		values.put("circle", mCirclSpinner.getSelectedItemPosition());
		// The slot and its SIM id are stored only on dual-mode phones, so the -1 single-button tag
		// never reaches the row.
		if (phoneManager.getInstance(mContext).isDualModePhone()) {
			values.put("slot", slot);
			String simId = phoneManager.getInstance(mContext).getSimIdBySlot(slot);
			values.put("sim_id", simId);
		}

		// Edit mode updates the row whose _id equals the bundle's "id"; otherwise a new row is
		// inserted.
		if (mIsUpdate) {
			Log.v(TAG, "Update timesms");
			Log.v(TAG, "Id = " + mbBundle.getLong("id"));
			getContentResolver().update(TimeSmsTable.TimeSms.CONTENT_URI,
					values, "_id=?",
					new String[] { String.valueOf(mbBundle.getLong("id")) });
		} else {
			Log.v(TAG, "Insert new timesms");
			getContentResolver().insert(TimeSmsTable.TimeSms.CONTENT_URI,
					values);
		}

	}

	/**
	 * Dismisses the popup, then opens the common-message picker, the wish picker or the smiley
	 * dialog according to the tapped view's id. The two activities return text through
	 * onActivityResult.
	 */
	private class ToolClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			popupWindow.dismiss();
			switch (view.getId()) {
			case R.id.tool_common_sms:
				Intent intentInsertSms = new Intent(TimeSmsAddActivity.this,
						SmsManageSelectCommonUseSms.class);
				intentInsertSms.putExtra("SELECT_COMMONUSESMS", true);
				startActivityForResult(intentInsertSms,
						INSERT_COMMON_SMS);
				break;

			case R.id.tool_wish:

				Intent intent = new Intent(TimeSmsAddActivity.this,
						TimeSmsToolWishActivity.class);
				startActivityForResult(intent,
						REQUEST_CODE_ADD_WISH_TEXT);

				break;

			case R.id.tool_smiler:
				showSmileyDialog();
				break;

			}
		}

	}

	/**
	 * Each group listener first clears the other two groups with their listeners detached. If they
	 * stayed attached, clearing would run their callbacks, and listener3 sets Sunday
	 * unconditionally, overwriting mWeekState. This group then maps its checked id to DAY_OF_WEEK
	 * minus one.
	 */
	private RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int index) {
			mWeekRadioGroup2.setOnCheckedChangeListener(null);
			mWeekRadioGroup2.clearCheck();
			mWeekRadioGroup2.setOnCheckedChangeListener(listener2);
			mWeekRadioGroup3.setOnCheckedChangeListener(null);
			mWeekRadioGroup3.clearCheck();
			mWeekRadioGroup3.setOnCheckedChangeListener(listener3);
			switch (index) {
			case R.id.rad_week_mon:
				mWeekState = Calendar.MONDAY - 1;
				break;
			case R.id.rad_week_tue:
				mWeekState = Calendar.TUESDAY - 1;
				break;
			case R.id.rad_week_wen:
				mWeekState = Calendar.WEDNESDAY - 1;
				break;

			}

		}
	};

	/**
	 * Same pattern for Thursday to Saturday; Friday, for example, sets 6 - 1 = 5.
	 */
	private RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int index) {
			mWeekRadioGroup1.setOnCheckedChangeListener(null);
			mWeekRadioGroup1.clearCheck();
			mWeekRadioGroup1.setOnCheckedChangeListener(listener1);
			mWeekRadioGroup3.setOnCheckedChangeListener(null);
			mWeekRadioGroup3.clearCheck();
			mWeekRadioGroup3.setOnCheckedChangeListener(listener3);
			switch (index) {
			case R.id.rad_week_thu:
				mWeekState = Calendar.THURSDAY - 1;
				break;
			case R.id.rad_week_fri:
				mWeekState = Calendar.FRIDAY - 1;
				break;
			case R.id.rad_week_sat:
				mWeekState = Calendar.SATURDAY - 1;
				break;

			}

		}
	};

	/**
	 * Sunday's group has a single button, so any change sets mWeekState to 0 without looking at
	 * the id.
	 */
	private RadioGroup.OnCheckedChangeListener listener3 = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int index) {
			mWeekRadioGroup1.setOnCheckedChangeListener(null);
			mWeekRadioGroup1.clearCheck();
			mWeekRadioGroup1.setOnCheckedChangeListener(listener1);
			mWeekRadioGroup2.setOnCheckedChangeListener(null);
			mWeekRadioGroup2.clearCheck();
			mWeekRadioGroup2.setOnCheckedChangeListener(listener2);
			// 周日
			mWeekState = Calendar.SUNDAY - 1;
		}
	};

	/**
	 * A tap anywhere on the resend row toggles the checkbox, so the whole row acts as its label.
	 */
	private View.OnClickListener resendLayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lay_timesms_resend:
				if (mResendcCheckBox.isChecked()) {
					mResendcCheckBox.setChecked(false);
				} else {
					mResendcCheckBox.setChecked(true);
				}

				break;
			}
		}
	};

	/**
	 * True between bindService and unbindService, so onDestroy unbinds only a connection this
	 * screen made.
	 */
	private boolean mIsBind;


	/**
	 * Used by the invalid-recipient alert to move focus back to the recipients editor.
	 */
	private class CancelSendingListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			mRecipientsEditor.requestFocus();
		}
	}

	private class SendIgnoreInvalidRecipientListener implements
			DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int whichButton) {
		}
	}

	/**
	 * Works the opposite way to the list dialog: an unchecked item is marked for removal and
	 * rechecking unmarks it, indexed through recipientsArray.
	 */
	DialogInterface.OnMultiChoiceClickListener multiClick = new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if (!isChecked) {
				removeRecipients.add(recipientsArray[which]);
			} else {
				if (removeRecipients.contains(recipientsArray[which])) {
					removeRecipients.remove(recipientsArray[which]);
				}
			}
		}
	};

	/**
	 * On the positive button, applies removeRecipients with the same first-occurrence delete as
	 * the list dialog, then clears the marks.
	 */
	DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {

			case DialogInterface.BUTTON_POSITIVE:
				if (removeRecipients.size() > 0) {
					for (String recipient : removeRecipients) {
						int indexStart = mRecipientsEditor.getText().toString()
								.indexOf(recipient);
						int indexEnd = mRecipientsEditor.getText().toString()
								.indexOf(",", indexStart) == -1 ? mRecipientsEditor
								.getText().length() : mRecipientsEditor
								.getText().toString().indexOf(",", indexStart) + 1;
						mRecipientsEditor.getText().delete(indexStart, indexEnd);
					}
					removeRecipients.clear();
				}

				break;
			}

		}
	};
	
	/**
	 * On connection the binder is cast to LocalService.TimeSmsBinder and TimeSmsTask is called. By
	 * then the row is already written, because sendTimeSms saves before binding.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v(TAG, "TimeSmsAddActivity onServiceDisconnected");
			mLocalService = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v(TAG, "TimeSmsAddActivity onServiceConnected");
			mLocalService = ((LocalService.TimeSmsBinder) service).getService();
			mLocalService.TimeSmsTask();
		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if needed. The binding is released in onDestroy, which
	 * follows the finish() that sendTimeSms calls right after binding.
	 */
	private void doBindService() {
		android.util.Log.v(TAG, "doBindService");
		bindService(new Intent(TimeSmsAddActivity.this, LocalService.class),
				conn, Context.BIND_AUTO_CREATE);
		mIsBind = true;
	}
	
	private void doUnBindService() {
		if (mIsBind) {
			android.util.Log.v(TAG, "doUnBindService");
			unbindService(conn);
			mIsBind = false;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy unbindService");
		doUnBindService();
	}

	private recipientNameAdapter mAdapter;

	private LocalService mLocalService;

	/**
	 * Created with the activity on the main thread, so the recipient-delete runnables run there.
	 */
	Handler handler = new Handler();
	
	private TextView mTextCounter;
	/**
	 * Built once by showSmileyDialog and reused afterwards.
	 */
	private AlertDialog mSmileyDialog;
	private Button mSendButton;
	private Button mSendButton1;
	private Button mSendButton2;

	private void updateCounter(CharSequence text, int start, int before,
			int count) {
		// SmsMessage.calculateLength gives the message count at index 0 and the code units left in
		// the current part at index 2. The counter appears only once the body runs past two lines.
		// With 40 left in the second of two parts it shows "40 / 2"; a single part shows just the
		// remaining count.
		int[] params = SmsMessage.calculateLength(text, false);

		int msgCount = params[0];
		int remainingInCurrentMessage = params[2];
		int currentTextLines = mTextEditor.getLineCount();
		if (currentTextLines > 2) {
			final CharSequence counterText = msgCount > 1 ? new StringBuilder()
					.append(remainingInCurrentMessage).append(" / ")
					.append(msgCount) : String
					.valueOf(remainingInCurrentMessage);
			mTextCounter.setText(counterText);
			mTextCounter.setVisibility(View.VISIBLE);
		} else {
			mTextCounter.setVisibility(View.GONE);
		}
	}

}
