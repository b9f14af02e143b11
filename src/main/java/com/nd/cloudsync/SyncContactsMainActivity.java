/*
 * Shows local and cloud contact counts and the last sync time, and runs a contact sync through the
 * SyncContacts singleton, which calls this activity back as its listener for progress, events,
 * success and error. Each resume first makes sure a cloud login exists; doResume then reads the
 * intent's SYNC_TYPE to show a running sync, show a cancelling state, or start a sync. A sync
 * start goes through SyncFirstActivity, and the sync type it returns is mapped by
 * excuteSyncRequest to merge, upload-cover, download-cover or a plain sync. The screen switches
 * between an idle state (changeViewAfterSync) and a syncing state (changeViewDoingSync), with a
 * button animation and a TipRunner that rotates the tip text. Shared preferences hold the
 * first-run flags, the agreement flag and the last sync time for each login uin.
 */
package com.nd.cloudsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.cloudsync.util.Tools;
import com.nd.cloudsync.widget.Panel;
import com.nd.commplatform.NdCommplatform;
import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sync.android.listener.GetServiceContactCountLister;
import com.nd.sync.android.manager.NdAddressBookSynchronizer;
import com.nd.sync.android.sync.NdSynchronizeResult;

import java.text.SimpleDateFormat;

public class SyncContactsMainActivity extends ThemeBaseActivity implements
		View.OnClickListener, SyncContacts.ISyncContactsListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Agreement checkbox. submitSyncRequest will not start a sync while it is unchecked, and its
	 * state is passed to the settings screen.
	 */
	private CheckBox mAgreeChk;
	// 启动同步按钮背景动画
	private Runnable runnable;
	// 同步进行中轮换提示文字的runable
	private TipRunner mChangeTipsRunable;
	private Context context;

	private boolean mIsShowFromNotification = true;
	private TextView mSyncTip, mSyncPercent, mSyncDateTips, mSyncTimeTips;
	private Button mSyncBtn;
	private View mCancelSyncTips;
	/**
	 * Cloud count from the last successful server reply, stored before clamping. It stays 0 until
	 * a reply arrives and is checked with the local count before a sync starts.
	 */
	private int mCloudCount;
	private TextView mPersentTitle, mCloudCountTxt;
	private TextView mSyncing, account;
	private TextView mLocalCountTxt;
	/**
	 * Last known progress percent, where -1 means unknown; changeViewDoingSync shows "0%" for -1.
	 */
	private int mPercent;
	private ProgressBar mProgressBar;
	/**
	 * True while a cloud count request is pending. Both callbacks clear it, and submitSyncRequest
	 * does nothing while it is set.
	 */
	private boolean mloadingCloudCount = false;
	/**
	 * Set when the activity is opened with a nonzero SYNC_TYPE, so a plain sync started afterwards
	 * is marked automatic.
	 */
	private boolean mAutoSyncFlag = false;
	private ImageView mLeftIArrow, mRightArrow;
	private View mPullupLayout;
	private View mProtocalLayout;
	/**
	 * Holds a view id (R.id.merge, upload_cover or download_cover) taken from the intent or an
	 * activity result; it is reset to 0 after each executed request.
	 */
	private int mSyncActionType = 0; // 查看是否覆盖 合并 还是其他，0为无
	private TextView mAgreeTxt;
	/**
	 * Keeps onResume from starting a second login while one is pending. Every login callback
	 * clears it.
	 */
	private boolean isLogining;
	/**
	 * Becomes true only when the posted animation runnable runs; while it is true, startAnim
	 * neither resets the background nor posts again.
	 */
	private boolean animaning = false;
	private boolean isBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_sync_contacts_main_activity);
		context = this;
		init();
		// Binds the singleton to the current login uin before registering this listener. onDestroy
		// unregisters it.
		SyncContacts.getInstance(context).setSyncUser(context,
				ND91Mgr.getInstance().getLoginUin());
		SyncContacts.getInstance(context).registerListener(this);
	}

	/**
	 * 第一次进入该界面的初始化动作
	 */
	public void init() {
		initViews();
		actions();
		// Created here so changeViewDoingSync, the cancel paths and onDestroy always find it
		// non-null.
		mChangeTipsRunable = new TipRunner();
	}

	/**
	 * 初始化界面控件
	 */
	private void initViews() {
		initActionBar();
		initHelpView();
		initSyncBtnView();
		initOtherViews();

	}

	/**
	 * 初始化标题栏及同步设置按钮
	 */
	private void initActionBar() {
		((TextView) findViewById(R.id.top_title))
				.setText(R.string.sync_contacts_title);
		findViewById(R.id.common_back).setOnClickListener(this);
		Button btn = (Button) findViewById(R.id.right_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.sync_contacts_setting);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						SyncContactsSettingActivity.class);
				// Lets the settings screen know whether the user has ticked the agreement.
				intent.putExtra("SYNCCONTACTSSETTINGACTIVITY_AGREEMENT_CHECK",
						mAgreeChk.isChecked());
				startActivity(intent);
			}
		});
	}

	// 处理向下滑动同步的事件处理
	private void initHelpView() {
		Panel helpPanel = (Panel) findViewById(R.id.pulldown);
		helpPanel.setOnPanelListener(new Panel.OnPanelListener() {
			@Override
			public void onPanelOpened(Panel panel) {
				// Opening the panel once hides the hint and stores the flag, so actions() keeps
				// the hint hidden on later visits.
				hidePullDownHelpLayout();
				SharedPreferencesUtil.getInstance(context).putBoolean(
						"key_sync_first_pull_up", false);
			}

			@Override
			public void onPanelClosed(Panel panel) {
			}
		});
	}

	/**
	 * 同步按钮相关的控件
	 */
	private void initSyncBtnView() {
		mSyncBtn = (Button) findViewById(R.id.sync_btn);
		mCancelSyncTips = findViewById(R.id.cancel_tip);
		mSyncBtn.setOnClickListener(this);
	}

	private void initOtherViews() {
		mSyncTip = (TextView) findViewById(R.id.sync_tip);
		mLocalCountTxt = (TextView) findViewById(R.id.local_num);
		mCloudCountTxt = (TextView) findViewById(R.id.cloud_num);
		// Both fields point to the same TextView, so the percent and the last-sync date share one
		// view, sized 60 and 45 respectively. The next line pairs the syncing and time labels the
		// same way.
		mSyncPercent = mSyncDateTips = (TextView) findViewById(R.id.sync_percent);
		mSyncing = mSyncTimeTips = (TextView) findViewById(R.id.sync_ing);
		mProtocalLayout = findViewById(R.id.protocol);
		mAgreeChk = (CheckBox) findViewById(R.id.cb_agree);
		mAgreeTxt = (TextView) findViewById(R.id.agree_text);
		mPersentTitle = (TextView) findViewById(R.id.sync_percent_title);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mLeftIArrow = (ImageView) findViewById(R.id.arrow_left);
		mRightArrow = (ImageView) findViewById(R.id.arrow_right);
		// Both direction arrows start hidden; onProgressChanged shows at most one of them,
		// depending on the phase.
		mRightArrow.setVisibility(View.GONE);
		mLeftIArrow.setVisibility(View.GONE);
		mPullupLayout = findViewById(R.id.arrow_tip);
		mAgreeChk.setOnCheckedChangeListener(this);
		account = (TextView) findViewById(R.id.account);
		account.setText(NdCommplatform.getInstance().getLoginNickName());
		// The agreement text is parsed as HTML; tapping it opens AgreementActivity.
		mAgreeTxt.setText(Html.fromHtml(getResources().getString(
				R.string.agree_photos_sync_protocol)));
		mAgreeTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAgreementDialog();
			}
		});
	}

	private void actions() {
		boolean firstEnter = SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_first_enter", true);
		// The after-sync tip is shown only on the first entry, and the flag is cleared at once, so
		// later entries show an empty tip.
		if (firstEnter) {
			mSyncTip.setText(R.string.sync_contacts_after_tips);
			SharedPreferencesUtil.getInstance(context).putBoolean(
					"key_sync_first_enter", false);
		} else {
			mSyncTip.setText("");
		}
		boolean firstPulldown = SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_first_pull_up", true);
		if (firstPulldown) {
			mPullupLayout.setVisibility(View.VISIBLE);
		} else {
			mPullupLayout.setVisibility(View.INVISIBLE);
		}
		// The last sync time is stored per login uin; 0 means this user has never synced.
		long time = SharedPreferencesUtil.getInstance(context)
				.getLong("key_sync_last_time" + NdCommplatform.getInstance().getLoginUin(), 0);
		if (time == 0) { // 从来没有备份过的
			setTipsWithoutSynced();
		} else {
			setSyncTime();
		}
		// Passing true blanks the cloud label until the asynchronous count arrives.
		initContactNum(true);
	}

	/**
	 * Shows the "not yet synced" titles only when no sync is running. During a sync it just clears
	 * the title, so the progress text stays.
	 */
	public void setTipsWithoutSynced() {
		if (!SyncContacts.getInstance(context).onSynchro()) {
			mPersentTitle.setText(R.string.sync_pre_doing);
			mSyncPercent.setText(R.string.sync_contacts_title_1);
			mSyncing.setText("");
		} else {
			mPersentTitle.setText("");
		}
	}

	/**
	 * 
	 * @param init
	 *            是否要从界面开始初始化
	 */
	private void initContactNum(boolean init) {
		// 获取本机联系人的个数
		int local = SyncContacts.getInstance(context)
				.getLocalContactCount(context);
		// A zero or negative local count is shown as "0".
		mLocalCountTxt.setText(local > 0 ? String.valueOf(local) : "0");
		if (init) {
			mCloudCountTxt.setText("");
		}
		// Set before the request so a sync tap is ignored until one of the callbacks clears it.
		mloadingCloudCount = true;
		SyncContacts.getInstance(context).getServerCount();
		SyncContacts.getInstance(context).getCloudContactCount(context,
				new GetServiceContactCountLister() {
					@Override
					public void success(int count) {
						mloadingCloudCount = false;
						// The raw value is kept in mCloudCount before clamping. For example, a
						// reply of -1 leaves mCloudCount at -1 while the label shows "0".
						mCloudCount = count;
						count = count > 0 ? count : 0;
						mCloudCountTxt.setText(count > 0 ? String
								.valueOf(count) : "0");
					}

					@Override
					public void fail() {
						mloadingCloudCount = false;
						// On failure the label is blanked and mCloudCount keeps its earlier value.
						mCloudCountTxt.setText("");
						Toast.makeText(context, R.string.sync_get_cloud_failed,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * 初始化上次同步时间
	 */
	private void setSyncTime() {

		// Re-enables the button that changeViewOnCancel made unclickable.
		mSyncBtn.setClickable(true);
		long time = SharedPreferencesUtil.getInstance(context)
				.getLong("key_sync_last_time" + NdCommplatform.getInstance().getLoginUin(), 0);
		if (time == 0) { // 从来没有备份过的
			setTipsWithoutSynced();
		} else {
			// Formats the stored millis, then asks Tools for the interval from the current time in
			// the same pattern. A null or blank result falls back to "1分钟前".
			String formatStr = "yyyy.MM.dd HH:mm";
			// 当前时间
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			String date = sdf.format(time);
			date = Tools.getInstance().getTimeInterval(formatStr,
					Tools.getInstance().getCurrentTime(formatStr), date);
			if (date == null || date.trim().length() == 0) {
				date = "1分钟前";
			}
			// Size 45 is the date style; the progress views switch the same view to 60.
			mSyncDateTips.setTextSize(45);
			mSyncDateTips.setText(date);
			mSyncTimeTips.setText("");
			mPersentTitle.setText(R.string.sync_last_time);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so doResume reads SYNC_TYPE and SYNC_FROM_NOTIFICATION from
		// the newest launch, not the one that created the activity.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the login screen fires onResume again; the flag stops that from starting
		// a second login.
		if (!isLogining) {
			loginIfNeeded();
		}
	}
	public void loginIfNeeded(){
		// When not logged in, starts the cloud login and reaches doResume only on success. Failure
		// or error finishes the activity, and a cancel shows a dialog offering to quit or retry.
		if (!NDCloudMgr.getInstance().isLogin()) {
			isLogining = true;
			if (ND91Mgr.getInstance().isAutoLogin(this)) {
				Tools.getInstance().showTip(this, "正在重新登录，请稍后...");
			}
			NDCloudMgr.getInstance().NdCloudLogin(this, new NDCloudMgr.LoginLister() {

				@Override
				public void onSuccess() {
					// Stores the uin that is now logged in as the sync user before the screen
					// refreshes.
					SharedPreferencesUtil
							.getInstance(context)
							.putString(
									"key_sync_user",
									ND91Mgr.getInstance()
											.getLoginUin());
					doResume();
					isLogining = false;
				}

				@Override
				public void onFail() {
					finish();
					isLogining = false;
					Tools.getInstance().showTip(context, "云同步登录失败");
				}

				@Override
				public void onCanle() {
					showCancelDialog();
					isLogining = false;
				}

				@Override
				public void onError(int eCode) {
					Tools.getInstance().showTip(context, "云同步登录失败");
					finish();
					isLogining = false;
				}
			});
		} else {
			doResume();
		}
	}
	public void showCancelDialog(){
		new AlertDialog.Builder(context)
		.setTitle("温馨提醒")
		.setMessage("您已取消91平台登录，无法进行云同步操作")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
			
		})
		.setNegativeButton("重新登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A retry re-enters loginIfNeeded, which logs in again only if the login state is
				// still missing.
				loginIfNeeded();
			}
		})
		.show();
	}
	/**
	 * 第二次或者多次切回进入这里处理
	 */
	private void doResume() {
		account.setText(NdCommplatform.getInstance().getLoginNickName());
		mIsShowFromNotification = getIntent().getBooleanExtra(
				"SYNC_FROM_NOTIFICATION", true);
		// 是否要进入冲突位置
		mSyncActionType = getIntent().getIntExtra("SYNC_TYPE", 0);
		initContactNum();

		// The sync-state branches run only when a sync type was requested or the agreement was
		// already stored; otherwise the protocol layout keeps its layout visibility.
		if (mSyncActionType != 0
				|| SharedPreferencesUtil
						.getInstance(context)
						.getBoolean("key_agree_cloud", false)) {
			mProtocalLayout.setVisibility(View.GONE);
			// Clears SYNC_TYPE in the intent so a later resume does not repeat the action. The
			// field still holds the value for the branches below.
			getIntent().putExtra("SYNC_TYPE", 0);
			// 如果正在同步，返回到同步页面
			if (SyncContacts.getInstance(context).onSynchro()) {
				// Restores the helper's progress so the syncing view shows the current percent
				// instead of 0%.
				mPercent = SyncContactsHelper.getSyncProgress();
				changeViewDoingSync();
			} else if (SyncContacts.getInstance(context).onCancel()) {
				changeViewOnCancel();
			} else {
				// 进入页面或者界面恢复后的自动同步动作
				if (mSyncActionType != 0) {
					mAutoSyncFlag = true;
					long time = SharedPreferencesUtil.getInstance(context)
							.getLong("key_sync_last_time" + NdCommplatform.getInstance().getLoginUin(), 0);
					// With a requested type, a sync is submitted automatically only for a user who
					// has never synced, and it still has to pass the checks in submitSyncRequest.
					if (time == 0) { // 从来没有同步过的
						// 即将开始同步
						submitSyncRequest();
					}
				} else {
					// 如果需要同步的机制
					if (SyncContacts.getInstance(context).isNeedUpdate()) {
						onNeedSync();
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the cached percent; doResume reads it again from SyncContactsHelper if a sync is
		// still running.
		mPercent = -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes pending tip posts and unregisters the listener, so neither writes to this
		// activity after it is destroyed.
		mChangeTipsRunable.cancel();
		SyncContacts.getInstance(context).unregisterListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from request codes 100 and 44 are handled the same way: any nonzero SYNC_TYPE
		// runs a sync, while null data or 0 does nothing.
		if (data != null) {
			mSyncActionType = data.getIntExtra("SYNC_TYPE", 0);
			if (mSyncActionType != 0) {
				excuteSyncRequest();
			}
		}
	}

	/**
	 * In the cancelling state the progress is hidden and the button stays unclickable until
	 * setSyncTime enables it again. The animation keeps running.
	 */
	private void changeViewOnCancel() {
		mSyncing.setText(R.string.sync_contacts_cancel_ing);
		mPersentTitle.setText("");
		mProgressBar.setVisibility(View.INVISIBLE);
		mSyncPercent.setText("");
		mSyncBtn.setClickable(false);
		startAnim();
	}

	/**
	 * 我已阅读泡泡用户协议才可以进行云同步
	 */
	private void initActionUI() {
		// With a stored agreement, hides the protocol and asks SyncContacts to check for a sync;
		// otherwise shows the protocol with the disabled button background.
		if (SharedPreferencesUtil.getInstance(context).getBoolean(
				"key_agree_cloud", false)) {
			mProtocalLayout.setVisibility(View.GONE);
			SyncContacts.getInstance(context).checkSync(context);
		} else {
			mProtocalLayout.setVisibility(View.VISIBLE);
			mSyncBtn.setBackgroundResource(R.drawable.btn_bakup_cancel_disable);
		}
	}

	protected void showAgreementDialog() {
		startActivity(new Intent(this, AgreementActivity.class));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.sync_btn:
			initActionUI();
			break;
		case R.id.cb_agree:
			// Only the look of the button changes here; submitSyncRequest checks the box itself.
			if (isChecked) {
				mSyncBtn.setBackgroundResource(R.drawable.btn_start_sync_selector);
			} else {
				mSyncBtn.setBackgroundResource(R.drawable.btn_bakup_cancel_disable);
			}
			break;
		}
	}

	private void initContactNum() {
		initContactNum(false);
	}

	protected void hidePullDownHelpLayout() {
		mPullupLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sync_btn:
			// The same button starts a sync when idle and asks to cancel when a sync is running.
			if (SyncContacts.getInstance(context).onSynchro()) {
				submitCancelSyncRequest();
			} else {
				submitSyncRequest();
			}
			break;
		case R.id.common_back:
			finish();
			break;
		}
	}

	/**
	 * Hides the arrows and the progress bar, then returns the screen to its idle state.
	 */
	public void changeView() {
		// 将进度箭头消失
		mRightArrow.setVisibility(View.GONE);
		mLeftIArrow.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.INVISIBLE);
		changeViewAfterSync();
	}

	@Override
	public void onError(int code, String error) {
		changeView();
		// Shows an error tip chosen by the error code, using the application context.
		SyncContactsHelper.showErrorTip(getApplicationContext(), code);
		mPercent = -1;
	}

	@Override
	public void onSuccess(NdSynchronizeResult result) {
		changeView();
		initContactNum();
		mPercent = -1;
		String str = getString(R.string.sync_contacts_compeleted);
		Tools.getInstance().showTip(context, str);
	}

	@Override
	public void onSyncContactsEvent(int eventCode) {
		mRightArrow.setVisibility(View.GONE);
		mLeftIArrow.setVisibility(View.GONE);
		switch (eventCode) {
		case 5:
			onNeedSync();
			break;
		case 6:
			onCancelSync();
			break;
		case 8:
			changeViewDoingSync();
			break;
		}
	}

	@Override
	public void onProgressChanged(int progressType, int current, int total) {
		// Each progress type maps to one band: 34 fills 0–20 with weight 0.2, 31 fills 20–60 and
		// 33 fills 60–100, both with weight 0.4. For example, if getPercent returns 20 for type
		// 33, the screen shows 80%. An unknown type leaves the value at 0 and shows "0%".
		int percent = 0;
		switch (progressType) {
		case 31:
			// 进度区间 20%~60%
			percent =20 + SyncContactsHelper.getPercent(0.4f, current, total);
			mRightArrow.setVisibility(View.VISIBLE);
			mLeftIArrow.setVisibility(View.GONE);
			break;
		case 33:
			// 进度区间 60%~100%
			percent =60+ SyncContactsHelper.getPercent(0.4f, current, total);
			mRightArrow.setVisibility(View.GONE);
			mLeftIArrow.setVisibility(View.VISIBLE);
			break;
		case 34:
			// 进度区间 0%~20%
			percent =SyncContactsHelper.getPercent(0.2f, current, total);
			mRightArrow.setVisibility(View.GONE);
			mLeftIArrow.setVisibility(View.GONE);
			break;

		}
		mSyncPercent.setTextSize(60);
		mSyncPercent.setText(percent + "%");
		mProgressBar.setProgress(percent);
	}

	private void onCancelSync() {
		changeViewAfterSync();
	}

	private void onNeedSync() {
		mSyncTip.setText(R.string.sync_after_tips);
	}

	/**
	 * 提交同步请求
	 */
	private void submitSyncRequest() {
		// 同意协议的校验
		if (!mAgreeChk.isChecked()) {
			Toast.makeText(context, R.string.sync_not_agree_tip,
					Toast.LENGTH_LONG).show();
			changeView();
		} else {
			// 联系人变化的校验
			if (!mloadingCloudCount) {
				NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
						.getInstance(context);
				int localCount = synzer.getLocalContactCount();
				// 当云端与本地都为空时，需提示
				if (mCloudCount == 0 && localCount == 0) {
					Toast.makeText(context, R.string.sync_all_is_empty,
							Toast.LENGTH_LONG).show();
					changeView();
					return;
				}
				Intent intent = new Intent(context, SyncFirstActivity.class);
				// Request 100; onActivityResult reads the sync type that SyncFirstActivity
				// returns.
				startActivityForResult(intent, 100);
			}
		}
	}

	private void showLocalContactIsEmptyDialog() {
		Intent intent = new Intent(context, SyncLargeChangedActivity.class);
		// SHOW_TYPE selects the variant of SyncLargeChangedActivity: 2 here, 1 with DELETE_NUM
		// below, 0 further down. Each uses request 44.
		intent.putExtra("SHOW_TYPE", 2);
		startActivityForResult(intent, 44);
	}

	private void showLargeChaned(int number) {
		Intent intent = new Intent(context, SyncLargeChangedActivity.class);
		intent.putExtra("SHOW_TYPE", 1);
		intent.putExtra("DELETE_NUM", number);
		startActivityForResult(intent, 44);
	}

	private void showServerContactIsEmptyDialog() {
		Intent intent = new Intent(context, SyncLargeChangedActivity.class);
		intent.putExtra("SHOW_TYPE", 0);
		startActivityForResult(intent, 44);
	}

	private void excuteSyncRequest() {
		// The type is a view id. The default case runs a plain sync and marks it automatic when
		// mAutoSyncFlag is set.
		switch (mSyncActionType) {
		case R.id.merge:
			// 合并同步
			SyncContacts.getInstance(context).restart(context);
			break;
		case R.id.upload_cover:
			// 备份覆盖
			SyncContacts.getInstance(context).uploadCover(context);

			break;
		case R.id.download_cover:
			// 恢复覆盖
			SyncContacts.getInstance(context).downloadCover(context);
			break;
		default:
			// 正常再可以进行同步
			if (mAutoSyncFlag) {
				SyncContacts.getInstance(context).setAutoSyncFlag();
			}
			SyncContacts.getInstance(context).startSync(context);
			break;
		}
		// Reset so a later result or resume cannot replay the request; -1 makes the syncing view
		// start at 0%.
		mSyncActionType = 0;
		mPercent = -1;
		changeViewDoingSync();
		cancelNotificationIfInneeded();
	}

	private void cancelNotificationIfInneeded() {
		SyncContactsHelper.cancelNotificationIfInneeded(context);
	}

	private void submitCancelSyncRequest() {

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(R.string.sync_cancle_confirm_tips);
		ab.setNeutralButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked again because the sync may have finished while the dialog was
						// open.
						if (SyncContacts.getInstance(context).onSynchro()) {
							changeViewOnCancel();
							// Stopped after changeViewOnCancel so the rotating tips do not
							// overwrite the cancelling text on the same label.
							mChangeTipsRunable.cancel();
							SyncContacts.getInstance(context).cancel();
						}
						dialog.dismiss();
					}
				});
		ab.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ab.create().show();
	}

	private void startAnim() {
		// The background is switched to the animation resource, then the runnable is posted so it
		// runs after that drawable is attached; the cast to AnimationDrawable depends on this.
		// Calling stop before start restarts the animation from its first frame.
		if (runnable == null) {
			runnable = new Runnable() {
				@Override
				public void run() {
					if (mSyncBtn != null) {
						Drawable ob = mSyncBtn.getBackground();
						AnimationDrawable anim = (AnimationDrawable) ob;
						anim.stop();
						anim.start();
						animaning = true;
					}
				}
			};
		}
		if (!animaning) {
			mSyncBtn.setBackgroundResource(R.anim.photo_bakup_btn_anim);
			mSyncBtn.post(runnable);
		}
	}

	/**
	 * Removes any pending start, restores the normal selector and clears the flag, so the next
	 * startAnim posts again.
	 */
	private void stopAnim() {
		mSyncBtn.clearAnimation();
		mSyncBtn.removeCallbacks(runnable);
		mSyncBtn.setBackgroundResource(R.drawable.btn_start_sync_selector);
		animaning = false;
	}

	private void changeViewAfterSync() {
		// 停止动画，并改变按钮颜色
		stopAnim();
		mSyncPercent.setTextSize(45);
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.INVISIBLE);
		mCancelSyncTips.setVisibility(View.INVISIBLE);
		setSyncTime();
		mPercent = -1;
		mChangeTipsRunable.cancel();
		initContactNum();
	}

	private void changeViewDoingSync() {
		mProtocalLayout.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		// 进行中动画效果
		mSyncing.setText(R.string.sync_contacts_ing);
		mSyncTip.setText("");
		mPersentTitle.setText("");
		// This is the same view as mSyncPercent, so it sets the size of the percent text.
		mSyncDateTips.setTextSize(60);
		if (mPercent != -1)
			mSyncPercent.setText(mPercent + "%");
		else
			mSyncPercent.setText("0%");
		// 取消进行中，请等待tips
		mCancelSyncTips.setVisibility(View.VISIBLE);
		// 开始动画
		startAnim();
		// 给出进行中的提示内容
		mChangeTipsRunable.excute();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Rotates through sync_contacts_doing_tips on mSyncing every 8 seconds, using a Handler
	 * created on the thread that builds the activity. For example, with 3 tips and i = 4, pos is
	 * 1.
	 */
	class TipRunner implements Runnable {
		private int i = 0;
		private String[] tipArray;
		private Handler handler = new Handler();

		public TipRunner() {
			tipArray = getResources().getStringArray(
					R.array.sync_contacts_doing_tips);
		}

		@Override
		public void run() {
			int pos = i % tipArray.length;
			String tipString = tipArray[pos];
			mSyncing.setText(tipString);
			// Removing before re-posting keeps at most one copy queued, even if excute was called
			// while a post was pending.
			cancel();
			// 每8秒换一条tips
			handler.postDelayed(this, 8000);
			i++;
		}

		public void excute() {
			i = 0;
			handler.post(this);
		}

		public void cancel() {
			handler.removeCallbacks(this);
		}
	}
}
