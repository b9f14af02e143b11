/*
 * Runs the general settings screen. Stored preferences are turned into the selected and enabled
 * states of checkbox-style image views, and each row click flips that state, writes the new value
 * back through SharedPreferencesUtil and usually logs an analytics event. Two popup windows choose
 * the font size, which is applied through SkinManager before MainActivity is brought back, and the
 * display mode, which is stored as an int. The update row checks the version on a worker thread
 * and reports back through mHandler on the main thread. The social-account rows show the Umeng
 * OAuth state, load the user name and avatar asynchronously, and are refreshed by a broadcast
 * receiver registered for the whole life of the activity.
 */
package com.nd.sms.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.skin.SkinManager;
import com.nd.sms.skin.SkinManager.FontSize;
import com.nd.sms.util.AsyncImageLoader;
import com.nd.sms.util.AsyncImageLoader.ImageCallback;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.sms.util.UpdateVersion;
import com.nd.tms.phoneManager;
import com.nd.util.PromptUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMInfoAgent;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.soexample.socialize.authorizeInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Most fields below are looked up once in findViews and then read by the click listeners, so those
 * listeners depend on onCreate having finished.
 */
public class PreferenceGeneralSetting extends ThemeBaseActivity {

	private Context ctx;
	/**
	 * Maps a settings row's view id to a preference key. While that key is absent from
	 * preferences, showNewFunctionHint makes the row's child tagged new_function_hint visible. The
	 * first click on the row stores true under the key and hides the hint, so it stays hidden on
	 * later launches. Because the map is static, every instance of the activity shares it.
	 */
	public static final HashMap<Integer, String> NEW_FUNCTION_HINT_PREF_KEYS = new HashMap<Integer, String>();
	
	/**
	 * Content views of the font popup and the display-mode popup. findViews looks up the option
	 * text views inside them, so they must be set before findViews runs.
	 */
	private View mFontView, mDisplayModelView;

	/**
	 * Set only on dual-mode phones. On other phones it stays null and gets no listener.
	 */
	private LinearLayout dualSimCardLayout;
	private View dualSimCardView;

	private LinearLayout displayFontLayout;
	private LinearLayout displayModelLayout;

	private LinearLayout popWindowNotifyLayout;
	private LinearLayout statusNotifyLayout;
	private LinearLayout statusSmsLayout;
	private LinearLayout statusVibrateLayout;
	private LinearLayout statusRingtoneLayout;
	private LinearLayout autoUnlockLayout;
	private LinearLayout statusBrightScreenLayout;
	private LinearLayout shakeChangeSkinLayout;

	private LinearLayout helpLayout;
	private LinearLayout aboutLayout;
	private LinearLayout checkLayout;
	private LinearLayout feedbakeLayout;
	private LinearLayout randomSkipPopLayout;
	private ImageView cbxPopwindow;
	private ImageView cbxVibrate;
	private ImageView cbxRingtone;
	private ImageView cbxStatus;
	private ImageView cbxStatusSms;
	private ImageView cbxAutoUnlock;
	private ImageView cbxBrightScreen;
	private ImageView cbxShakeChangeSkin;
	private ImageView cbxRandomSkipPop;
	private TextView txtVibrate;
	private TextView txtRingtone;
	private TextView txtAutoUnlock;
	private TextView txtAutoBright;
	private TextView txtStatusSms;
	private TextView txtRandomSkipPop;

	private ScrollView mScrollView;

	private LinearLayout authorize_sinaLayout;
	private LinearLayout authorize_qzoneLayout;
	private LinearLayout authorize_tencentLayout;
	/**
	 * Values of the AUCHORIZE_INTENT_OPERATE extra. auchorize_change treats ADD as a new
	 * authorization and any other value as a removal.
	 */
	public static final int AUCHORIZE_STATUS_ADD = 1;
	public static final int AUCHORIZE_STATUS_DELETE = 2;
	/**
	 * Broadcast action the receiver listens for. The extras below give the platform code and the
	 * operation.
	 */
	public static final String AUCHORIZE_STATUS_BROADCASE = "auchorize_status_change";
	public static final String AUCHORIZE_INTENT_OBJECT = "auchorize_intent_object";
	public static final String AUCHORIZE_INTENT_OPERATE = "auchorize_intent_operate";

	/**
	 * Static and set through setAuthorize. prefClickListener calls it directly for the three
	 * authorize rows, so it has to be set before one of those rows is clicked.
	 */
	public static authorizeInterface authointerface;
	private ImageButton sina_imageleftbtn;
	private ImageButton sina_imagerightbtn;
	private ImageButton qzone_imageleftbtn;
	private ImageButton qzone_imagerightbtn;
	private ImageButton tencent_imageleftbtn;
	private ImageButton tencent_imagerightbtn;

	private TextView sina_text;
	private TextView qzone_text;
	private TextView tencent_text;

	private TextView txtFontDisplay;
	private TextView txtModelDispay;

	private TextView largeTextView;
	private TextView middleTextView;
	private TextView smallTextView;

	private TextView bubbleTextView;
	private TextView tradModelTextView;
	private MyBroadCastReceiver myBroadCase;

	private PopupWindow mFontPopupWindow;
	private PopupWindow mDisPlayModelWindow;

	private SharedPreferencesUtil prefUtil;
	private SkinManager skinManager;
	/**
	 * Labels indexed as in formatEnum: 0 for MIDDLE, 1 for SMALL, 2 for LARGE.
	 */
	private String fontSize[];
	/**
	 * Labels indexed by the stored display_model value: 0 for the bubble option and 1 for the
	 * traditional option, as written by displayClickListener.
	 */
	private String displayModel[];
	private int mFontSize;
	/**
	 * Read from preferences in onCreate and used once in findViews to index displayModel. It is
	 * not updated when the user picks a new mode.
	 */
	private int mDisplayModel;
	/**
	 * Message codes that the update-check thread sends to mHandler.
	 */
	public static final int NOUPDATE = 110;
	public static final int CANUPDATE = 111;
	public static final int TOUPDATE = 112;
	public static final int GET_VERSION_FAILED = 113;
	
	/**
	 * Created during activity construction on the main thread, so the no-argument Handler binds to
	 * the main looper. Results posted from the worker thread therefore touch views safely here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOUPDATE:
				PromptUtils.showToast(ctx, Toast.LENGTH_SHORT, getResources()
						.getString(R.string.toast_update));
				// Re-enables the update row that prefClickListener disabled when the check
				// started.
				checkLayout.setClickable(true);
				break;

			case CANUPDATE:
				// Shows a toast only. Unlike the other cases, it does not make checkLayout
				// clickable again.
				PromptUtils.showToast(ctx, Toast.LENGTH_SHORT, getResources()
						.getString(R.string.toast_updating));
				break;

			case TOUPDATE:
				// obj carries the Intent built by the worker thread, with the version and history
				// extras.
				if (msg.obj != null && msg.obj instanceof Intent) {
					Intent intent = (Intent) msg.obj;
					UpdateVersion.checkIntelligent(ctx, intent);
				}
				checkLayout.setClickable(true);
				break;
			case GET_VERSION_FAILED:
				PromptUtils.showToast(ctx, Toast.LENGTH_SHORT, getResources()
						.getString(R.string.toast_checknet));
				checkLayout.setClickable(true);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViews and showNewFunctionHint look up views by id.
		setContentView("tab_preference_general");
		// Registered first and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		RegisterReceiver();
		ctx = this;
		prefUtil = new SharedPreferencesUtil(ctx);
		skinManager = SkinManager.getInstance();

		fontSize = getResources().getStringArray(R.array.font_size);
		displayModel = getResources().getStringArray(R.array.display_model);

		// The popup is focusable when created. After each show the click handler sets it
		// non-focusable, and the dismiss listener restores focusable.
		mFontPopupWindow = new PopupWindow(inflate("popwindow_display"),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mFontPopupWindow.setFocusable(true);

		mFontPopupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Clears the row highlight that the click handler set while the popup was open, so
				// the row does not stay highlighted after an outside dismissal.
				displayFontLayout.setSelected(false);
				mFontPopupWindow.setFocusable(true);
			}
		});

		mDisPlayModelWindow = new PopupWindow(
				inflate("popwindow_display_model"), LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mDisPlayModelWindow.setFocusable(true);

		mDisPlayModelWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				displayModelLayout.setSelected(false);
				mDisPlayModelWindow.setFocusable(true);
			}
		});
		// Taken here because findViews needs both content views to find the option text views.
		mFontView = mFontPopupWindow.getContentView();
		mDisplayModelView = mDisPlayModelWindow.getContentView();
		// Must be read before findViews, which uses it as an index into displayModel. A stored
		// value outside 0 to 1 would not match the two-item mapping used here.
		mDisplayModel = prefUtil.getInt("display_model", 0);
		findViews();
		// Runs after findViews and prefUtil exist, because it looks up rows by id and tests
		// preference keys.
		showNewFunctionHint();
	}
	
	/**
	 * For each registered row, shows its tagged hint child only when the row exists on this
	 * screen, has the tag, and its preference key has never been written. Rows missing from the
	 * layout are skipped.
	 */
	private void showNewFunctionHint()
	{
		for(Entry<Integer,String> entry :  NEW_FUNCTION_HINT_PREF_KEYS.entrySet())
		{
			View v = findViewById(entry.getKey());
			if(v != null)
			{
				View tempView = v.findViewWithTag("new_function_hint");
				if(tempView != null)
				{
					if(!prefUtil.contains(entry.getValue()))
					{
						tempView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	 
	/**
	 * Looks up every row, attaches the shared prefClickListener, then copies stored preferences
	 * into selected, enabled and text-color states. It also wires the option views inside both
	 * popups.
	 */
	private void findViews() {
		mScrollView = (ScrollView) findViewById(R.id.setting_scroll);

		// The dual-SIM row is shown and made clickable only when phoneManager reports a dual-mode
		// phone.
		if (phoneManager.getInstance(ctx).isDualModePhone()) {
			dualSimCardView = findViewById(R.id.ll_dual);
			dualSimCardView.setVisibility(View.VISIBLE);
			dualSimCardLayout = (LinearLayout) findViewById(R.id.ll_dual_sim);
			dualSimCardLayout.setOnClickListener(prefClickListener);
		}

		authorize_sinaLayout = (LinearLayout) findViewById(R.id.authorize_sina);
		authorize_qzoneLayout = (LinearLayout) findViewById(R.id.authorize_qzone);
		authorize_tencentLayout = (LinearLayout) findViewById(R.id.authorize_tencent);
		// Fills the social rows from the OAuth state before their click listeners are attached.
		initAnthorizeUser();

		displayFontLayout = (LinearLayout) findViewById(R.id.setting_display_font);
		displayModelLayout = (LinearLayout) findViewById(R.id.setting_display_model);
		popWindowNotifyLayout = ((LinearLayout) findViewById(R.id.setting_notify_popwindow));
		cbxPopwindow = (ImageView) popWindowNotifyLayout
				.findViewById(R.id.cbx_popwindow);
		statusNotifyLayout = ((LinearLayout) findViewById(R.id.setting_notify_status));
		cbxStatus = (ImageView) statusNotifyLayout.findViewById(R.id.cbx_status);
		statusSmsLayout = ((LinearLayout) findViewById(R.id.setting_status_sms));
		cbxStatusSms = (ImageView) statusSmsLayout
				.findViewById(R.id.cbx_status_sms);
		statusVibrateLayout = ((LinearLayout) findViewById(R.id.setting_vibrate_status));
		cbxVibrate = (ImageView) statusVibrateLayout.findViewById(R.id.cbx_vibrate);
		statusRingtoneLayout = ((LinearLayout) findViewById(R.id.setting_ringtone_status));
		cbxRingtone = (ImageView) statusRingtoneLayout.findViewById(R.id.cbx_ringtone);

		autoUnlockLayout = ((LinearLayout) findViewById(R.id.setting_auto_unlock));
		cbxAutoUnlock = (ImageView) autoUnlockLayout
				.findViewById(R.id.cbx_autounlock);
		statusBrightScreenLayout = ((LinearLayout) findViewById(R.id.setting_auto_bright));
		cbxBrightScreen = (ImageView) findViewById(R.id.cbx_autobright);
		shakeChangeSkinLayout = (LinearLayout) findViewById(R.id.ll_shake_change_skin);
		cbxShakeChangeSkin = (ImageView) shakeChangeSkinLayout
				.findViewById(R.id.cbx_shake_change_skin);

		aboutLayout = (LinearLayout) findViewById(R.id.setting_about);
		helpLayout = (LinearLayout) findViewById(R.id.setting_help);
		checkLayout = (LinearLayout) findViewById(R.id.setting_update);
		feedbakeLayout = (LinearLayout) findViewById(R.id.setting_feedback);

		authorize_sinaLayout.setOnClickListener(prefClickListener);
		authorize_qzoneLayout.setOnClickListener(prefClickListener);
		authorize_tencentLayout.setOnClickListener(prefClickListener);
		displayFontLayout.setOnClickListener(prefClickListener);
		displayModelLayout.setOnClickListener(prefClickListener);
		popWindowNotifyLayout.setOnClickListener(prefClickListener);
		statusNotifyLayout.setOnClickListener(prefClickListener);
		statusSmsLayout.setOnClickListener(prefClickListener);
		statusVibrateLayout.setOnClickListener(prefClickListener);
		statusRingtoneLayout.setOnClickListener(prefClickListener);
		autoUnlockLayout.setOnClickListener(prefClickListener);
		statusBrightScreenLayout.setOnClickListener(prefClickListener);

		aboutLayout.setOnClickListener(prefClickListener);
		helpLayout.setOnClickListener(prefClickListener);
		checkLayout.setOnClickListener(prefClickListener);
		feedbakeLayout.setOnClickListener(prefClickListener);

		shakeChangeSkinLayout.setOnClickListener(prefClickListener);

		txtVibrate = (TextView) findViewById(R.id.tv_vibrate);
		txtRingtone = (TextView) findViewById(R.id.tv_ringtone);
		txtAutoUnlock = (TextView) findViewById(R.id.tv_autounlock);
		txtAutoBright = (TextView) findViewById(R.id.tv_autobright);
		txtStatusSms = (TextView) findViewById(R.id.tv_status_sms);

		randomSkipPopLayout = (LinearLayout) findViewById(R.id.ll_random_skip_pop);
		txtRandomSkipPop = (TextView) findViewById(R.id.tv_random_skip_pop);
		cbxRandomSkipPop = (ImageView) randomSkipPopLayout
				.findViewById(R.id.cbx_random_skip_pop);
		randomSkipPopLayout.setOnClickListener(prefClickListener);

		// popwindow (default true) controls the auto-unlock, auto-bright and random-skip rows.
		// When it is off, all three show their stored values but are disabled and grayed out.
		if (prefUtil.getBoolean("popwindow", true)) {
			cbxPopwindow.setSelected(true);
			if (prefUtil.getBoolean("autounlock", true)) {
				cbxAutoUnlock.setSelected(true);
				// While auto-unlock is on, the brightness row is disabled but still shows its
				// stored autobright value. For example, with autounlock true and autobright false,
				// the box is unselected and grayed out.
				statusBrightScreenLayout.setEnabled(false);
				cbxBrightScreen.setSelected(prefUtil.getBoolean("autobright", true));
				cbxBrightScreen.setEnabled(false);
				txtAutoBright.setTextColor(Color.GRAY);
			} else {
				cbxAutoUnlock.setSelected(false);
				statusBrightScreenLayout.setEnabled(true);
				if (prefUtil.getBoolean("autobright", true)) {
					cbxBrightScreen.setSelected(true);
				} else {
					cbxBrightScreen.setSelected(false);
				}
				cbxBrightScreen.setEnabled(true);
				txtAutoBright.setTextColor(Color.BLACK);
			}
			cbxAutoUnlock.setEnabled(true);
			txtAutoUnlock.setTextColor(Color.BLACK);

			// 跳过窗口设置
			if (prefUtil.getBoolean("random_skip_pop", false)) {
				cbxRandomSkipPop.setSelected(true);
			} else {
				cbxRandomSkipPop.setSelected(false);
			}
			cbxRandomSkipPop.setEnabled(true);
			txtRandomSkipPop.setTextColor(Color.BLACK);

		} else {
			cbxPopwindow.setSelected(false);
			if (prefUtil.getBoolean("autounlock", true)) {
				cbxAutoUnlock.setSelected(true);
			} else {
				cbxAutoUnlock.setSelected(false);
			}
			cbxAutoUnlock.setEnabled(false);
			autoUnlockLayout.setEnabled(false);
			txtAutoUnlock.setTextColor(Color.GRAY);

			if (prefUtil.getBoolean("autobright", true)) {
				cbxBrightScreen.setSelected(true);
			} else {
				cbxBrightScreen.setSelected(false);
			}
			cbxBrightScreen.setEnabled(false);
			statusBrightScreenLayout.setEnabled(false);
			txtAutoBright.setTextColor(Color.GRAY);

			// 跳过窗口设置
			if (prefUtil.getBoolean("random_skip_pop", false)) {
				cbxRandomSkipPop.setSelected(true);
			} else {
				cbxRandomSkipPop.setSelected(false);
			}
			cbxRandomSkipPop.setEnabled(false);
			randomSkipPopLayout.setEnabled(false);
			txtRandomSkipPop.setTextColor(Color.GRAY);
		}

		/*
		 * ================ for notification switch ===================
		 */
		if (prefUtil.getBoolean("status", true)) {
			cbxStatus.setSelected(true);
			if (prefUtil.getBoolean("vibrate", true)) {
				cbxVibrate.setSelected(true);
				cbxVibrate.setEnabled(true);
			} else {
				cbxVibrate.setSelected(false);
				cbxVibrate.setEnabled(true);
			}
			if (prefUtil.getBoolean("ringtone", true)) {
				cbxRingtone.setSelected(true);
				cbxRingtone.setEnabled(true);
			} else {
				cbxRingtone.setSelected(false);
				cbxRingtone.setEnabled(true);
			}
			if (prefUtil.getBoolean("status_sms", true)) {
				cbxStatusSms.setSelected(true);
				cbxStatusSms.setEnabled(true);
			} else {
				cbxStatusSms.setSelected(false);
				cbxStatusSms.setEnabled(true);
			}
			statusVibrateLayout.setEnabled(true);
			statusRingtoneLayout.setEnabled(true);
			statusSmsLayout.setEnabled(true);
			txtVibrate.setTextColor(Color.BLACK);
			txtRingtone.setTextColor(Color.BLACK);
			txtStatusSms.setTextColor(Color.BLACK);

		} else {
			cbxStatus.setSelected(false);
			if (prefUtil.getBoolean("vibrate", true)) {
				cbxVibrate.setSelected(true);
				cbxVibrate.setEnabled(false);
			} else {
				cbxVibrate.setSelected(false);
				cbxVibrate.setEnabled(false);
			}
			if (prefUtil.getBoolean("ringtone", true)) {
				cbxRingtone.setSelected(true);
				cbxRingtone.setEnabled(false);
			} else {
				cbxRingtone.setSelected(false);
				cbxRingtone.setEnabled(false);
			}
			if (prefUtil.getBoolean("status_sms", true)) {
				cbxStatusSms.setSelected(true);
				cbxStatusSms.setEnabled(false);
			} else {
				cbxStatusSms.setSelected(false);
				cbxStatusSms.setEnabled(false);
			}
			statusVibrateLayout.setEnabled(false);
			statusRingtoneLayout.setEnabled(false);
			statusSmsLayout.setEnabled(false);
			txtVibrate.setTextColor(Color.GRAY);
			txtRingtone.setTextColor(Color.GRAY);
			txtStatusSms.setTextColor(Color.GRAY);
		}

		// Shake-to-change-skin defaults to false and does not depend on any other switch.
		if (prefUtil.getBoolean("shake_change_skin",
				false)) {
			cbxShakeChangeSkin.setSelected(true);
		} else {
			cbxShakeChangeSkin.setSelected(false);
		}
		txtFontDisplay = (TextView) findViewById(R.id.txt_font_display);
		// Shows the current SkinManager font size through formatEnum, for example SMALL displays
		// fontSize[1].
		txtFontDisplay.setText(formatEnum(skinManager.getFontSize()));

		txtModelDispay = (TextView) findViewById(R.id.txt_model_display);
		// Indexes the labels with the value read in onCreate, so 0 shows displayModel[0].
		txtModelDispay.setText(displayModel[mDisplayModel]);
		smallTextView = (TextView) mFontView.findViewById(R.id.small_font);

		middleTextView = (TextView) mFontView.findViewById(R.id.middle_font);

		largeTextView = (TextView) mFontView.findViewById(R.id.large_font);

		// All three options share one listener, which tells them apart by view id.
		smallTextView.setOnClickListener(fontSizeClickListener);
		middleTextView.setOnClickListener(fontSizeClickListener);
		largeTextView.setOnClickListener(fontSizeClickListener);

		bubbleTextView = (TextView) mDisplayModelView
				.findViewById(R.id.bubbel_display);
		tradModelTextView = (TextView) mDisplayModelView
				.findViewById(R.id.trad_display);

		bubbleTextView.setOnClickListener(displayClickListener);
		tradModelTextView.setOnClickListener(displayClickListener);
	}

	/**
	 * Finds the icon buttons and labels of the SINA, TENCENT and QZONE rows. For each platform
	 * that is already authorized, it puts the highlighted logo on the right, clears the left image
	 * and requests the user's info to fill the label and avatar. Unauthorized rows keep their
	 * layout defaults.
	 */
	private void initAnthorizeUser() {
		sina_imageleftbtn = (ImageButton) findViewById(R.id.authorize_sina_imageleftbtn);
		sina_imagerightbtn = (ImageButton) findViewById(R.id.authorize_sina_imagerightbtn);
		qzone_imageleftbtn = (ImageButton) findViewById(R.id.authorize_qzone_imageleftbtn);
		qzone_imagerightbtn = (ImageButton) findViewById(R.id.authorize_qzone_imagerightbtn);
		tencent_imageleftbtn = (ImageButton) findViewById(R.id.authorize_tencent_imageleftbtn);
		tencent_imagerightbtn = (ImageButton) findViewById(R.id.authorize_tencent_imagerightbtn);

		sina_text = (TextView) findViewById(R.id.authorize_sina_text);
		qzone_text = (TextView) findViewById(R.id.authorize_qzone_text);
		tencent_text = (TextView) findViewById(R.id.authorize_tencent_text);

		if (isAuthorize(SHARE_MEDIA.SINA)) {
			sina_imagerightbtn.setImageDrawable(getResources().getDrawable(
					R.drawable.logo_sina_highlighted));
			sina_imageleftbtn.setImageDrawable(null);
			getAhthorizeUserinfo(SHARE_MEDIA.SINA, sina_text, "sina");
		}
		if (isAuthorize(SHARE_MEDIA.TENCENT)) {
			tencent_imagerightbtn.setImageDrawable(getResources().getDrawable(
					R.drawable.logo_tencent_highlighted));
			tencent_imageleftbtn.setImageDrawable(null);
			getAhthorizeUserinfo(SHARE_MEDIA.TENCENT, tencent_text, "tencent");
		}

		if (isAuthorize(SHARE_MEDIA.QZONE)) {
			qzone_imagerightbtn.setImageDrawable(getResources().getDrawable(
					R.drawable.logo_qzone_highlighted));
			qzone_imageleftbtn.setImageDrawable(null);
			getAhthorizeUserinfo(SHARE_MEDIA.QZONE, qzone_text, "qzone");
		}

	}

	/**
	 * Maps a FontSize to its label: MIDDLE gives index 0, SMALL gives 1 and LARGE gives 2. Any
	 * other value, including null, returns null.
	 */
	private String formatEnum(FontSize fontS) {
		return (fontS == FontSize.MIDDLE) ? fontSize[0]
				: ((fontS == FontSize.SMALL) ? fontSize[1] : (fontS == FontSize.LARGE ? fontSize[2]
						: null));
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any popup still showing, so no popup window stays attached to the finishing
		// activity.
		if (mFontPopupWindow.isShowing()) {
			mFontPopupWindow.dismiss();
			displayFontLayout.setSelected(false);
		}
		if (mDisPlayModelWindow.isShowing()) {
			mDisPlayModelWindow.dismiss();
		}
		// Undoes the registration made in onCreate.
		if (myBroadCase != null) {
			unregisterReceiver(myBroadCase);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Only the font popup is closed on pause. The display-mode popup is left until onDestroy.
		if (mFontPopupWindow.isShowing()) {
			mFontPopupWindow.dismiss();
			displayFontLayout.setSelected(false);
		}
		super.onPause();
	}

	/**
	 * Marks the chosen size in the popup, updates the summary label, closes the popup and stores
	 * the size through SkinManager. It then starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP,
	 * which finishes the activities above an existing MainActivity in the task, including this
	 * screen if it sits above one.
	 */
	public View.OnClickListener fontSizeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String fontString = formatEnum(skinManager.getFontSize());
			switch (v.getId()) {
			case R.id.large_font:
				largeTextView.setSelected(true);
				smallTextView.setSelected(false);
				middleTextView.setSelected(false);
				txtFontDisplay.setText(formatEnum(FontSize.LARGE));
				mFontPopupWindow.dismiss();
				SkinManager.getInstance().setFontSize(FontSize.LARGE);
				startActivity(new Intent(PreferenceGeneralSetting.this,
						MainActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.middle_font:
				middleTextView.setSelected(true);
				smallTextView.setSelected(false);
				largeTextView.setSelected(false);
				txtFontDisplay.setText(formatEnum(FontSize.MIDDLE));
				mFontPopupWindow.dismiss();
				SkinManager.getInstance().setFontSize(FontSize.MIDDLE);
				startActivity(new Intent(PreferenceGeneralSetting.this,
						MainActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.small_font:
				smallTextView.setSelected(true);
				middleTextView.setSelected(false);
				largeTextView.setSelected(false);
				txtFontDisplay.setText(formatEnum(FontSize.SMALL));
				mFontPopupWindow.dismiss();
				SkinManager.getInstance().setFontSize(FontSize.SMALL);
				startActivity(new Intent(PreferenceGeneralSetting.this,
						MainActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Writes 0 for the bubble option or 1 for the traditional option under display_model, and
	 * updates the summary label with the matching displayModel entry. These are the only values
	 * the listeners here write.
	 */
	public View.OnClickListener displayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bubbel_display:
				bubbleTextView.setSelected(true);
				tradModelTextView.setSelected(false);
				prefUtil.putInt("display_model", 0);
				txtModelDispay.setText(displayModel[0]);
				mDisPlayModelWindow.dismiss();
				break;
			case R.id.trad_display:
				bubbleTextView.setSelected(false);
				tradModelTextView.setSelected(true);
				prefUtil.putInt("display_model", 1);
				txtModelDispay.setText(displayModel[1]);
				mDisPlayModelWindow.dismiss();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Handles every settings row. Each case updates the views and preferences and sets functionId
	 * for analytics. After the switch, any row in NEW_FUNCTION_HINT_PREF_KEYS has its hint
	 * cleared.
	 */
	public View.OnClickListener prefClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays -1 for rows that send no analytics event: the three authorize rows, the
			// auto-bright row and unknown ids.
			int functionId = -1;
			switch (v.getId()) {
			case R.id.setting_update:
				// Blocks repeated checks until mHandler gets NOUPDATE, TOUPDATE or
				// GET_VERSION_FAILED and re-enables the row.
				checkLayout.setClickable(false);
				PromptUtils.showToast(ctx, Toast.LENGTH_SHORT, getResources()
						.getString(R.string.toast_updating));
				// UpdateVersion.check runs off the main thread, and its outcome reaches the UI
				// only through mHandler messages.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String version = UpdateVersion.check(ctx);
						// A null result means the version could not be fetched, an empty string
						// sends NOUPDATE, and any other string sends TOUPDATE with the version and
						// its history in an Intent.
						if (version == null) {
							mHandler.sendEmptyMessage(GET_VERSION_FAILED);
						} else if ("".equals(version)) {
							mHandler.sendEmptyMessage(NOUPDATE);
						} else {
							String ver_history = UpdateVersion.getVerHistoryInfo(ctx);
							Intent intent = new Intent();
							intent.putExtra("version", version);
							intent.putExtra("history", ver_history);
							Message msg = new Message();
							msg.what = TOUPDATE;
							msg.obj = intent;
							mHandler.sendMessage(msg);
						}
					}
				}).start();
				functionId = ProductFuntionConsts.FUNTION_SETTING_AUTOUPDATE;
				break;

			case R.id.setting_feedback:
				startActivity(new Intent(ctx, FeedBackActivity.class));
				functionId = ProductFuntionConsts.FUNTION_SETTING_FEEDBACK;
				break;

			case R.id.authorize_sina:
				// Authorization is delegated to the static interface. The row visuals change
				// later, when auchorize_change runs from the broadcast receiver.
				authointerface.authorize(SHARE_MEDIA.SINA);
				break;
			case R.id.authorize_qzone:
				authointerface.authorize(SHARE_MEDIA.QZONE);
				break;
			case R.id.authorize_tencent:
				authointerface.authorize(SHARE_MEDIA.TENCENT);
				break;
			case R.id.ll_dual_sim:
				Intent dualSimCardIntent = new Intent(ctx,
						DualSimCardsManagerActivity.class);
				startActivity(dualSimCardIntent);
				functionId = ProductFuntionConsts.FUNTION_SETTING_DUAL_SIMCARD;
				break;
			case R.id.setting_display_font:
				// Horizontal offset from the row's left edge. For example, if the summary text
				// ends at 300 px, the popup drops below the row shifted 300 px to the right.
				int startX = txtFontDisplay.getRight();
				int startY = 0;

				// Selects the option matching the current SkinManager size, so the popup opens
				// with the active choice marked.
				if (FontSize.SMALL == skinManager.getFontSize()) {
					smallTextView.setSelected(true);
					middleTextView.setSelected(false);
					largeTextView.setSelected(false);
				}

				if (FontSize.MIDDLE == skinManager.getFontSize()) {
					middleTextView.setSelected(true);
					smallTextView.setSelected(false);
					largeTextView.setSelected(false);
				}
				if (FontSize.LARGE == skinManager.getFontSize()) {
					largeTextView.setSelected(true);
					smallTextView.setSelected(false);
					middleTextView.setSelected(false);
				}

				// Toggles the row highlight. When it turns on, the other toggle rows are
				// deselected so only one row looks active.
				if (displayFontLayout.isSelected()) {
					displayFontLayout.setSelected(false);
				} else {
					displayFontLayout.setSelected(true);
					// cancel the status of other setting popup window
					popWindowNotifyLayout.setSelected(false);
					statusNotifyLayout.setSelected(false);
					autoUnlockLayout.setSelected(false);
					randomSkipPopLayout.setSelected(false);
				}
				// The popup is shown only when it is not already showing. It becomes non-focusable
				// after showing, and its dismiss listener makes it focusable again.
				if (!mFontPopupWindow.isShowing()) {
					mFontPopupWindow.setBackgroundDrawable(new BitmapDrawable());
					mFontPopupWindow.showAsDropDown(displayFontLayout, startX,
							startY);
					mFontPopupWindow.setFocusable(false);

				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_FONTSIZE;
				break;
			case R.id.setting_display_model:
				// Re-read from preferences rather than taken from the field, because
				// displayClickListener updates only the preference.
				int mDisplayModel = prefUtil.getInt(
						"display_model", 0);
				int dx = txtModelDispay.getRight();
				int dy = 0;
				if (mDisplayModel == 0) {
					bubbleTextView.setSelected(true);
					tradModelTextView.setSelected(false);
				}

				if (mDisplayModel == 1) {
					bubbleTextView.setSelected(false);
					tradModelTextView.setSelected(true);
				}

				if (displayModelLayout.isSelected()) {
					displayModelLayout.setSelected(false);
				} else {
					displayModelLayout.setSelected(true);
					popWindowNotifyLayout.setSelected(false);
					statusNotifyLayout.setSelected(false);
					autoUnlockLayout.setSelected(false);
					randomSkipPopLayout.setSelected(false);
				}

				if (!mDisPlayModelWindow.isShowing()) {
					mDisPlayModelWindow
							.setBackgroundDrawable(new BitmapDrawable());
					mDisPlayModelWindow.showAsDropDown(displayModelLayout, dx,
							dy);
					mDisPlayModelWindow.setFocusable(false);
				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_SMSSTYLE;
				break;
			// Turning the popup switch off disables and grays the auto-unlock, brightness and
			// random-skip rows without changing their stored values. Turning it on re-enables
			// them.
			case R.id.setting_notify_popwindow:
				if (cbxPopwindow.isSelected()) {
					cbxPopwindow.setSelected(false);
					prefUtil.putBoolean("popwindow", false);
					autoUnlockLayout.setEnabled(false);
					txtAutoUnlock.setTextColor(Color.GRAY);
					cbxAutoUnlock.setEnabled(false);
					txtAutoBright.setTextColor(Color.GRAY);
					cbxBrightScreen.setEnabled(false);
					statusBrightScreenLayout.setEnabled(false);

					// 跳过窗口设置
					randomSkipPopLayout.setEnabled(false);
					txtRandomSkipPop.setTextColor(Color.GRAY);
					cbxRandomSkipPop.setEnabled(false);

				} else {
					cbxPopwindow.setSelected(true);
					prefUtil.putBoolean("popwindow", true);
					autoUnlockLayout.setEnabled(true);
					txtAutoUnlock.setTextColor(Color.BLACK);
					cbxAutoUnlock.setEnabled(true);

					cbxBrightScreen.setEnabled(true);
					// The brightness row becomes clickable only if auto-unlock is currently off,
					// which keeps the rule applied in findViews.
					statusBrightScreenLayout.setEnabled(!cbxAutoUnlock.isSelected());

					// 跳过窗口设置
					randomSkipPopLayout.setEnabled(true);
					txtRandomSkipPop.setTextColor(Color.BLACK);
					cbxRandomSkipPop.setEnabled(true);
				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_POPUP;
				break;
			case R.id.setting_help:
				Intent helpIntent = new Intent(ctx, HelpActivity.class);
				startActivity(helpIntent);
				functionId = ProductFuntionConsts.FUNTION_SETTING_HELP;
				break;
			case R.id.setting_about:
				Intent aboutIntent = new Intent(ctx, AboutActivity.class);
				startActivity(aboutIntent);
				functionId = ProductFuntionConsts.FUNTION_SETTING_ABOUT;
				break;
			// Flips status and enables or disables the vibrate, ringtone and SMS rows to match.
			// Their own selected values are left as they are.
			case R.id.setting_notify_status:
				if (cbxStatus.isSelected()) {
					cbxStatus.setSelected(false);
					prefUtil.putBoolean("status", false);
					statusVibrateLayout.setEnabled(false);
					statusRingtoneLayout.setEnabled(false);
					statusSmsLayout.setEnabled(false);
					txtVibrate.setTextColor(Color.GRAY);
					txtRingtone.setTextColor(Color.GRAY);
					txtStatusSms.setTextColor(Color.GRAY);
					cbxVibrate.setEnabled(false);
					cbxRingtone.setEnabled(false);
					cbxStatusSms.setEnabled(false);
				} else {
					cbxStatus.setSelected(true);
					prefUtil.putBoolean("status", true);
					statusVibrateLayout.setEnabled(true);
					statusRingtoneLayout.setEnabled(true);
					statusSmsLayout.setEnabled(true);
					txtVibrate.setTextColor(Color.BLACK);
					txtRingtone.setTextColor(Color.BLACK);
					txtStatusSms.setTextColor(Color.BLACK);

					cbxVibrate.setEnabled(true);
					cbxRingtone.setEnabled(true);
					cbxStatusSms.setEnabled(true);
				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_NOTIFY;
				break;
			case R.id.setting_vibrate_status:
				if (cbxVibrate.isSelected()) {
					cbxVibrate.setSelected(false);
					prefUtil.putBoolean("vibrate", false);
				} else {
					cbxVibrate.setSelected(true);
					prefUtil.putBoolean("vibrate", true);
				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_VIBRATE;
				break;
			case R.id.setting_auto_unlock:
				// Auto-unlock and the brightness row are exclusive in the UI. Turning auto-unlock
				// off enables brightness, and turning it on disables and grays brightness.
				if (cbxAutoUnlock.isSelected()) {
					cbxAutoUnlock.setSelected(false);
					prefUtil.putBoolean("autounlock", false);
					statusBrightScreenLayout.setEnabled(true);
					cbxBrightScreen.setEnabled(true);
					txtAutoBright.setTextColor(Color.BLACK);
				} else {
					cbxAutoUnlock.setSelected(true);
					statusBrightScreenLayout.setEnabled(false);
					prefUtil.putBoolean("autounlock", true);
					statusBrightScreenLayout.setEnabled(false);
					cbxBrightScreen.setEnabled(false);
					txtAutoBright.setTextColor(Color.GRAY);
				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_AUTO_UNLOCK;
				break;
			case R.id.setting_auto_bright:
				// Flips autobright. functionId is not set, so this row logs no event.
				if (cbxBrightScreen.isSelected()) {
					cbxBrightScreen.setSelected(false);
					prefUtil.putBoolean("autobright", false);
				} else {
					cbxBrightScreen.setSelected(true);
					prefUtil.putBoolean("autobright", true);
				}
				break;
			case R.id.setting_ringtone_status:
				if (cbxRingtone.isSelected()) {
					cbxRingtone.setSelected(false);
					prefUtil.putBoolean("ringtone", false);
				} else {
					cbxRingtone.setSelected(true);
					prefUtil.putBoolean("ringtone", true);
				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_RINGTONE;
				break;
			case R.id.setting_status_sms:
				if (cbxStatusSms.isSelected()) {
					cbxStatusSms.setSelected(false);
					prefUtil.putBoolean("status_sms", false);
				} else {
					cbxStatusSms.setSelected(true);
					prefUtil.putBoolean("status_sms", true);

				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_STATUS_SMS;
				break;

			case R.id.ll_random_skip_pop:
				if (cbxRandomSkipPop.isSelected()) {
					cbxRandomSkipPop.setSelected(false);
					prefUtil.putBoolean("random_skip_pop",
							false);
				} else {
					cbxRandomSkipPop.setSelected(true);
					prefUtil.putBoolean("random_skip_pop",
							true);
				}

				functionId = ProductFuntionConsts.FUNTION_SETTING_RANDOM_SKIP_POP;
				break;

			case R.id.ll_shake_change_skin:
				if (cbxShakeChangeSkin.isSelected()) {
					cbxShakeChangeSkin.setSelected(false);
					prefUtil.putBoolean(
							"shake_change_skin", false);
				} else {
					cbxShakeChangeSkin.setSelected(true);
					prefUtil.putBoolean(
							"shake_change_skin", true);
				}
				functionId = ProductFuntionConsts.FUNTION_SETTING_SHAKE_CHANGE_SKIN;
				break;
			default:
				break;
			}
			// Sends the function id, as a decimal string, as the event name to MobclickAgent.
			if (functionId >= 0) {
				MobclickAgent.onEvent(PreferenceGeneralSetting.this, String.valueOf(functionId));
			}
			// The first click on a row with a pending hint records its key and hides the tagged
			// child. Later launches see the key and keep the hint hidden.
			if(NEW_FUNCTION_HINT_PREF_KEYS.containsKey(v.getId()))
			{
				prefUtil.putBoolean(NEW_FUNCTION_HINT_PREF_KEYS.get(v.getId()), true);
				View view = v.findViewWithTag("new_function_hint");
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Stores the handler used by the authorize rows. Because the field is static, it serves every
	 * instance of this activity.
	 */
	public static void setAuthorize(authorizeInterface autho) {
		authointerface = autho;
	}

	/**
	 * 判断是否授权
	 * 
	 * @param TYPE
	 */
	private boolean isAuthorize(SHARE_MEDIA TYPE) {
		// Asks the Umeng SDK whether an OAuth grant is stored for the platform. The avatar
		// callbacks check this again before showing an image.
		return UMInfoAgent.isOauthed(this, TYPE);
	}

	/**
	 * Requests the platform profile through the static MainActivity.umSocialService. On status 200
	 * with non-null info, it puts screen_name into tv and loads profile_image_url asynchronously
	 * into the left button of the row chosen by the type string: sina, tencent or qzone.
	 */
	private void getAhthorizeUserinfo(SHARE_MEDIA TYPE, final TextView tv,
			final String type) {
		MainActivity.umSocialService.getPlatformInfo(this, TYPE,
				new UMDataListener() {

					@Override
					public void onStart() {
						// Prints the platform being fetched to standard output and changes nothing
						// else.
						if (type.equals("sina"))
							System.out.println("sina start ");
						else if (type.equals("tencent"))
							System.out.println("tencent start ");
						else if (type.equals("qzone"))
							System.out.println("qzone start ");
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						if (type.equals("sina"))
							System.out.println("sina onComplete ");
						else if (type.equals("tencent"))
							System.out.println("tencent onComplete ");
						else if (type.equals("qzone"))
							System.out.println("qzone onComplete ");
						// Only a 200 status with a non-null map updates the row. Other results
						// leave the label and icons unchanged.
						if (status == 200 && info != null) {
							String url = info.get("profile_image_url")
									.toString();
							System.out.println("profile_image_url " + url);
							tv.setText(info.get("screen_name").toString());
							if (type.equals("sina")) {
								AsyncImageLoader.getInstance().loadDrawable(
										PreferenceGeneralSetting.this, url,
										new ImageCallback() {

											@Override
											public void imageLoaded(
													Drawable imageDrawable,
													String imageUrl) {
												// Authorization is checked again when the image
												// arrives. If it was revoked while loading, the
												// avatar is not applied over the reset row. The
												// image goes in as the background after the
												// foreground image is cleared.
												if (imageDrawable != null
														&& isAuthorize(SHARE_MEDIA.SINA)) {
													sina_imageleftbtn
															.setImageDrawable(null);
													sina_imageleftbtn
															.setBackgroundDrawable(imageDrawable);
												}
											}
										});
							} else if (type.equals("tencent")) {
								AsyncImageLoader.getInstance().loadDrawable(
										PreferenceGeneralSetting.this, url,
										new ImageCallback() {

											@Override
											public void imageLoaded(
													Drawable imageDrawable,
													String imageUrl) {
												// Same rule as the sina callback, applied to the
												// tencent row's left button.
												if (imageDrawable != null
														&& isAuthorize(SHARE_MEDIA.TENCENT)) {
													tencent_imageleftbtn
															.setImageDrawable(null);
													tencent_imageleftbtn
															.setBackgroundDrawable(imageDrawable);
												}
											}
										});
							} else if (type.equals("qzone")) {
								AsyncImageLoader.getInstance().loadDrawable(
										PreferenceGeneralSetting.this, url,
										new ImageCallback() {

											@Override
											public void imageLoaded(
													Drawable imageDrawable,
													String imageUrl) {
												// Same rule as the sina callback, applied to the
												// qzone row's left button.
												if (imageDrawable != null
														&& isAuthorize(SHARE_MEDIA.QZONE)) {
													qzone_imageleftbtn
															.setImageDrawable(null);
													qzone_imageleftbtn
															.setBackgroundDrawable(imageDrawable);
												}
											}
										});
							}
						}
					}
				});
	}

	private void RegisterReceiver() {
		myBroadCase = new MyBroadCastReceiver();
		IntentFilter setFilter = new IntentFilter();
		setFilter.addAction(AUCHORIZE_STATUS_BROADCASE);
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
		registerReceiver(myBroadCase, setFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Turns an authorization-change broadcast into a call to auchorize_change on the main thread.
	 */
	private class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AUCHORIZE_STATUS_BROADCASE)) {
				// Missing extras default to -1. In auchorize_change that matches no platform and
				// is not ADD, so nothing changes.
				int object = intent.getIntExtra(AUCHORIZE_INTENT_OBJECT, -1);
				int status = intent.getIntExtra(AUCHORIZE_INTENT_OPERATE, -1);
				auchorize_change(object, status);
			}
		}
	}

	// object: 1 = sina, 2 = qzone, 3 = tencent
	private void auchorize_change(int object, int opearte) {
		// ADD highlights the platform logo on the right, clears the left image and fetches the
		// user info again. Platform codes other than 1, 2 or 3 are ignored.
		if (opearte == AUCHORIZE_STATUS_ADD) {
			if (object == 1) {
				sina_imagerightbtn.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_sina_highlighted));
				sina_imageleftbtn.setImageDrawable(null);
				getAhthorizeUserinfo(SHARE_MEDIA.SINA, sina_text, "sina");
			} else if (object == 3) {
				tencent_imagerightbtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.logo_tencent_highlighted));
				tencent_imageleftbtn.setImageDrawable(null);
				getAhthorizeUserinfo(SHARE_MEDIA.TENCENT, tencent_text,
						"tencent");
			} else if (object == 2) {
				qzone_imagerightbtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.logo_qzone_highlighted));
				qzone_imageleftbtn.setImageDrawable(null);
				getAhthorizeUserinfo(SHARE_MEDIA.QZONE, qzone_text, "qzone");
			}
		} else {
			// Any operation other than ADD resets the row: the label gets a fixed text, the avatar
			// background is cleared, the normal logo goes on the left and the collapsed-group
			// drawable on the right.
			if (object == 1) {
				sina_text
						.setText("\u6388\u6743\u65b0\u6d6a\u5fae\u535a");
				sina_imageleftbtn.setBackgroundDrawable(null);
				sina_imageleftbtn.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_sina_normal));
				sina_imagerightbtn.setImageDrawable(getResources().getDrawable(
						R.drawable.bg_contact_group_collapsed));
			} else if (object == 3) {
				tencent_text.setText("\u6388\u6743\u817e\u8baf\u5fae\u535a");
				tencent_imageleftbtn.setBackgroundDrawable(null);
				tencent_imageleftbtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.logo_tencent_normal));
				tencent_imagerightbtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.bg_contact_group_collapsed));
			} else if (object == 2) {
				qzone_text.setText("\u6388\u6743Qzone");
				qzone_imageleftbtn.setBackgroundDrawable(null);
				qzone_imageleftbtn.setImageDrawable(getResources().getDrawable(
						R.drawable.logo_qzone_normal));
				qzone_imagerightbtn.setImageDrawable(getResources()
						.getDrawable(R.drawable.bg_contact_group_collapsed));
			}
		}
	}

}
