/*
 * Runs the screen that backs up call records to the cloud and restores them to the phone, acting
 * as the listener that CallBusiness reports progress to. onCreate registers the listener and
 * disables both buttons; onResume checks the login, and only after it succeeds does initData fill
 * in counts, the last-backup line and the agreement box. Clicks open confirm dialogs that start or
 * cancel an operation through CallBusiness. Its callbacks then update the progress views, keyed by
 * state code: 20 goes to the backup views, 21 to the restore views. The backup_running and
 * restore_running flags record which operation the screen is showing and are cleared by reset().
 */
package com.nd.cloudsync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.cloudsync.util.Tools;
import com.nd.cloudsync.widget.ProButton;
import com.nd.commplatform.NdCommplatform;
import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sync.android.model.BackupHistoryItem;

import java.text.SimpleDateFormat;
import java.util.EventListener;
import java.util.List;

/**
 * 通话记录备份
 *
 * <pre>
 * 功能1.完成通话记录备份功能.
 * 功能2.完成通话记录恢复功能.
 * 功能3.完成通话记录备份进度显示功能与备份直接取消功能.
 * 功能4.完成通话记录恢复进度显示功能与恢复直接取消功能.
 * 功能5.完成用户同意条款功能.
 * </pre>
 *
 */
public class CallActivity extends ThemeBaseActivity implements CallBusiness.ICallRecordCallbackListener, EventListener {
	private static final String TAG = CallActivity.class.getSimpleName();
	/**
	 * Text color for backup and restore buttons while disabled; setBackupEnabled and
	 * setRestoreEnabled switch between this and the enabled color.
	 */
	public static final int CallRecord_BUTTON_DISABLED_COLOR = 0xffa6a6a6;
	public static final int CallRecord_BUTTON_ENABLED_COLOR = 0xff000000;
	public static final int CallRecord_NUMBER_COLOR = 0xffe76700;

	/**
	 * Set when the restore views are switched to their running state, cleared by reset(); while
	 * true, the restore button offers to cancel instead of start, and state-21 progress is shown.
	 */
	private boolean restore_running;
	private ImageView callrecord_process_arrow;
	private TextView callrecord_local;
	private TextView callrecord_cloud;
	private ProButton callrecord_backup;
	private ProButton callrecord_restore;
	private TextView callrecord_last_backup;
	private TextView callrecord_progress_tip;
	private TextView callrecord_progress;
	private LinearLayout callrecord_agree_layout;
	private ImageView callrecord_agree_image;

	private Context mContext;
	private boolean isFirst = true;
	private boolean backup_running;

	private TextView account;
	/**
	 * Stays true while a login request is pending, so onResume does not start a second login on
	 * top of it.
	 */
	private boolean isLogining;
	private TextView callrecord_agree_text;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_callrecord_backup);
		mContext = this;
		initView();
		initBackupAndRestoreButton(false);
		// Matched by unregisterListener in onDestroy, so CallBusiness stops calling this activity
		// once it is destroyed.
		CallBusiness.getInstance().registerListener(this);
	}

	@Override
	protected void onResume() {
		// onResume runs each time the screen returns to the foreground; if the user is already
		// logged in, loginIfNeeded just calls initData again, which refreshes every displayed
		// value.
		if (isLogining == false) {
			loginIfNeeded();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// 检测是否登录
	public void loginIfNeeded() {
		// When logged in, initData runs at once; otherwise the data is loaded only from the
		// onSuccess callback, and all failure paths clear isLogining.
		if (!NDCloudMgr.getInstance().isLogin()) {
			isLogining = true;
			if (ND91Mgr.getInstance().isAutoLogin(this)) {
				Tools.getInstance().showTip(this, "正在重新登录，请稍后...");
			}
			NDCloudMgr.getInstance().NdCloudLogin(mContext,
					new NDCloudMgr.LoginLister() {

						@Override
						public void onSuccess() {
							// Stores the logged-in uin under "key_sync_user" before loading data.
							SharedPreferencesUtil.getInstance(mContext).putString("key_sync_user", ND91Mgr.getInstance().getLoginUin());
							initData();
							isLogining = false;
						}

						@Override
						public void onFail() {
							finish();
							isLogining = false;
							Tools.getInstance().showTip(mContext, "云同步登录失败");
						}

						@Override
						public void onCanle() {
							isLogining = false;
							showCancelDialog();
						}

						@Override
						public void onError(int error) {
							isLogining = false;
							Tools.getInstance().showTip(mContext, "云同步登录失败");
							finish();
						}
					});

		} else {
			initData();
		}
	}

	// 取消登录提示
	public void showCancelDialog() {
		// The positive button closes the activity and the negative button calls loginIfNeeded
		// again, which starts a new login if still not logged in.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("温馨提醒");
		builder.setMessage("您已取消91平台登录，无法进行云同步操作");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton("重新登录", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginIfNeeded();
			}
		});
		builder.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CallBusiness.getInstance().unregisterListener(this);
	}

	/**
	 * Shared by the back view and both ProButtons; each click only opens a confirm dialog, and the
	 * dialog decides between starting and cancelling.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.common_back:
				finish();
				break;

			case R.id.callrecord_backup:
				showBackupConfirmDialog();
				break;

			case R.id.callrecord_restore:
				showRestoreConfirmDialog();
				break;


			default:
				break;
			}
		}
	};

	private void initView() {
	    TextView titleTxt = (TextView) findViewById(R.id.top_title);
	    titleTxt.setText(R.string.user_center_backup_callrecord);
		findViewById(R.id.common_back).setOnClickListener(mOnClickListener);
		callrecord_local = (TextView) findViewById(R.id.callrecord_local);
		callrecord_cloud = (TextView) findViewById(R.id.callrecord_cloud);
		callrecord_process_arrow = (ImageView) findViewById(R.id.process_arrow);
		callrecord_last_backup = (TextView) findViewById(R.id.last_backup);
		callrecord_progress = (TextView) findViewById(R.id.progress);
		callrecord_progress_tip = (TextView) findViewById(R.id.progress_tip);
		callrecord_backup = (ProButton) findViewById(R.id.callrecord_backup);
		callrecord_restore = (ProButton) findViewById(R.id.callrecord_restore);
		callrecord_agree_layout = (LinearLayout) findViewById(R.id.agree_layout);
		callrecord_agree_image = (ImageView) findViewById(R.id.agree_image);
		callrecord_agree_text = (TextView) findViewById(R.id.agree_text);
		callrecord_backup.setOnClickListener(mOnClickListener);
		callrecord_restore.setOnClickListener(mOnClickListener);
		account = (TextView) findViewById(R.id.account);
		// The arrow and the progress tip start hidden or empty; initBackupCallRecord and
		// initRestoreCallRecord show them, and reset() hides them again.
		callrecord_process_arrow.setVisibility(View.INVISIBLE);
		callrecord_progress_tip.setText("");
	}


	/**
	 * Requests the latest backup record first, then reads counts and history from CallBusiness. If
	 * CallBusiness is already in state 20 or 21, the matching running views are restored, so a
	 * screen reopened during an operation shows its cancel button.
	 */
	public void initData() {
		account.setText(NdCommplatform.getInstance().getLoginNickName());
		// 获取备份历史在列表数据
		CallBusiness.getInstance().requestLastCallRecordBackup();
		// 显示号码数
		setCallRecordNumber();
		// 设置最新备份信息
		setLastBackup();
		// 设置协议
		setAgreeProtocol();
		// 初始化恢复与备份按钮状态
		initBackupAndRestoreButton(true);
		// 恢复正在进行的备份或恢复的界面状态
		if (CallBusiness.getInstance().getState() == 20) {
			initBackupCallRecord();
		} else if (CallBusiness.getInstance().getState() == 21) {
			initRestoreCallRecord();
		}
	}

	/**
	 * 记录显示与设置
	 */
	private void setCallRecordNumber() {
		// The cloud total is the sum of getBackupTotal over every backup in the list. For example,
		// entries of 120 and 30 give 150, and the count is 0 when isNerverBackup() is true.
		callrecord_progress.setVisibility(View.INVISIBLE);
		// ---本地通话记录数---
		setLocalCallRecordNumber();
		// ---云同步通话记录数---
		int sum = 0;
		if (CallBusiness.getInstance().isNerverBackup()) {
			sum = 0;
		} else {
			List<BackupHistoryItem> list = CallBusiness.getInstance().getCallRecordBackupList();
			for (BackupHistoryItem item : list) {
				sum += item.getBackupTotal();
			}
		}
		String callrecord_cloud_num = getString(R.string.callrecord_cloud_num,String.valueOf(sum));
		SpannableStringBuilder style = new SpannableStringBuilder(callrecord_cloud_num);
		int len = callrecord_cloud_num.length();
		// Colors every character from index 3 to the end of the formatted string, so the count
		// must come after the first three characters to be highlighted.
		style.setSpan(new ForegroundColorSpan(CallRecord_NUMBER_COLOR), 3, len, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		callrecord_cloud.setText(style);

	}

	/**
	 * 最新的备份信息
	 */
	private void setLastBackup() {
		List<BackupHistoryItem> list = CallBusiness.getInstance().getCallRecordBackupList();
		// The last-backup line uses only the backup entry that matches this device's id; with no
		// match, a tip string is shown instead.
		BackupHistoryItem item = CallBusiness.getInstance().getCurNsCallRecordBackupInfo(
				Tools.getInstance().getDeviceId(this));
		if (item == null) {
			callrecord_last_backup.setVisibility(View.VISIBLE);
			callrecord_last_backup.setText(getString(R.string.callrecord_lastest_info_tip));
		} else {
			callrecord_last_backup.setVisibility(View.VISIBLE);
			// 最新备份时间
			long lastTime = item.getDateline();
			String formatStr = "yyyy.MM.dd HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			String time = sdf.format(lastTime);
			String last_backup_time_info = getString(R.string.callrecord_lastest_info_time, time);
			// 备份的机器信息
			StringBuilder info = new StringBuilder();
			// The device name line is added only when more than one backup exists. The alias is
			// used, and the phone model is the fallback when the alias is empty.
			if (list.size() > 1) {
				String phoneModel = item.getDeviceAlias();
				if (TextUtils.isEmpty(phoneModel)) {
					phoneModel = item.getPhoneModel();
				}
				String device_name = getString(R.string.callrecord_lastest_info_device, phoneModel);
				info.append(last_backup_time_info + "\n" + device_name);
			} else {
				info.append(last_backup_time_info);
			}
			callrecord_last_backup.setText(info.toString());
		}

	}

	/**
	 * 设置备份与恢复进度
	 *
	 * @param percent
	 * @param state
	 */
	private void setCallRecordProgress(int percent, int state) {
		// Values outside 0–100 are ignored. Zero shows the start tip and hides the percent; any
		// other value hides the tip and shows "N%". The button progress is set in both cases.
		if (percent < 0 || percent > 100) {
			return;
		}
		if (percent == 0) {
			callrecord_progress_tip.setVisibility(View.VISIBLE);
			callrecord_progress.setVisibility(View.INVISIBLE);
			if (state == 20) {
				callrecord_progress_tip.setText(R.string.callrecord_lastest_backup_start);
			} else {
				callrecord_progress_tip.setText(R.string.callrecord_lastest_restore_start);
			}
		} else {
			callrecord_progress_tip.setVisibility(View.INVISIBLE);
			callrecord_progress.setVisibility(View.VISIBLE);
			callrecord_progress.setText(percent + "%");
		}
		// Any state other than 20 drives the restore button.
		if (state == 20) {
			callrecord_backup.setProgress(percent);
		} else {
			callrecord_restore.setProgress(percent);
		}

	}

	/**
	 * 本地记录数
	 */
	private void setLocalCallRecordNumber() {
		// init() is called before the count is read, so each call re-reads the local total.
		CallBusiness.getInstance().init();
		int localCount = CallBusiness.getInstance().getLocalCallRecordCount();
		String count = getString(R.string.callrecord_local_num,String.valueOf(localCount));
		SpannableStringBuilder style = new SpannableStringBuilder(count);
		int len = count.length();
		style.setSpan(new ForegroundColorSpan(CallRecord_NUMBER_COLOR), 3, len, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		callrecord_local.setText(style);
	}

	/**
	 * 设置协议内容
	 */
	private void setAgreeProtocol() {
		// Once "key_agree_cloud" is stored, the checkbox is hidden. Otherwise it starts checked,
		// and each toggle enables or disables both buttons through initBackupAndRestoreButton.
		if (SharedPreferencesUtil.getInstance(this).getBoolean("key_agree_cloud", false)) {
			callrecord_agree_layout.setVisibility(View.INVISIBLE);
		} else {
			callrecord_agree_layout.setVisibility(View.VISIBLE);
			callrecord_agree_image.setSelected(true);
			callrecord_agree_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					callrecord_agree_image.setSelected(!callrecord_agree_image.isSelected());
					initBackupAndRestoreButton(callrecord_agree_image.isSelected());

				}
			});
		}
		callrecord_agree_text.setText(Html.fromHtml(getResources().getString(R.string.agree_photos_sync_protocol)));
		callrecord_agree_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAgreementDialog();
			}
		});
	}

	/**
	 * 显示条约
	 */
	private void showAgreementDialog() {
		Intent intent = new Intent(this, AgreementActivity.class);
		startActivity(intent);
	}

	/**
	 * 初始化备份与恢复按钮状态
	 */
	private void initBackupAndRestoreButton(boolean agree_state) {
		// With agreement, backup is enabled only when at least one local record exists, and
		// restore only when a backup exists. Without it, both are disabled, as in onCreate before
		// login.
		if (agree_state) {
			int num = CallBusiness.getInstance().getLocalCallRecordCount();
			boolean hasLocal = false;
			if (num > 0) {
				hasLocal = true;
			}
			setBackupEnabled(hasLocal);
			setRestoreEnabled(!CallBusiness.getInstance().isNerverBackup());
		} else {
			setBackupEnabled(false);
			setRestoreEnabled(false);
		}
	}

	/**
	 * 设置备份按钮状态
	 */
	private void setBackupEnabled(boolean enable) {
		// Sets the enabled state and the matching text color together, so the look always follows
		// the state.
		callrecord_backup.setEnabled(enable);
		if (enable) {
			callrecord_backup.setTextColor(CallRecord_BUTTON_ENABLED_COLOR);
		} else {
			callrecord_backup.setTextColor(CallRecord_BUTTON_DISABLED_COLOR);
		}

	}

	/**
	 * 设置恢复按钮状态
	 */
	private void setRestoreEnabled(boolean enable) {
		callrecord_restore.setEnabled(enable);
		if (enable) {
			callrecord_restore.setTextColor(CallRecord_BUTTON_ENABLED_COLOR);
		} else {
			callrecord_restore.setTextColor(CallRecord_BUTTON_DISABLED_COLOR);
		}
	}

	/**
	 * 备份开始设置
	 */
	private void initBackupCallRecord() {
		// 标记已同意协议
		SharedPreferencesUtil.getInstance(this).putBoolean("key_agree_cloud", true);
		// Starting a backup counts as accepting the agreement, so the checkbox is hidden from then
		// on. Restore is disabled while the backup runs.
		callrecord_agree_layout.setVisibility(View.INVISIBLE);
		setRestoreEnabled(false);
		callrecord_agree_layout.setVisibility(View.INVISIBLE);
		callrecord_process_arrow.setVisibility(View.VISIBLE);
		callrecord_process_arrow.setImageResource(R.drawable.sms_arrow_right);
		String text = getString(R.string.callrecord_backup_cancel);
		callrecord_backup.setText(text);
		// From here on, the backup confirm dialog asks to cancel, and onNotify accepts state-20
		// progress.
		backup_running = true;
		callrecord_progress_tip.setVisibility(View.VISIBLE);
		callrecord_progress.setVisibility(View.INVISIBLE);
		callrecord_progress_tip.setText(R.string.callrecord_lastest_backup_start);
	}

	/**
	 * 恢复开始设置
	 */
	private void initRestoreCallRecord() {
		callrecord_agree_layout.setVisibility(View.INVISIBLE);
		setBackupEnabled(false);
		callrecord_process_arrow.setVisibility(View.VISIBLE);
		// Uses the left arrow for the restore direction, against the right arrow for backup, and
		// disables the backup button for the duration.
		callrecord_process_arrow.setImageResource(R.drawable.sms_arrow_left);
		String text = getString(R.string.callrecord_restore_cancel);
		callrecord_restore.setText(text);
		restore_running = true;
		callrecord_progress_tip.setVisibility(View.VISIBLE);
		callrecord_progress.setVisibility(View.INVISIBLE);
		callrecord_progress_tip.setText(R.string.callrecord_lastest_restore_start);
	}

	/**
	 * 还原到初始状态备份与恢复状态
	 */
	private void reset() {
		// Shared end path for finish, error and cancel: it clears both running flags, restores the
		// button labels, re-enables by data, not by the agreement box, and re-reads both counts.
		backup_running = false;
		restore_running = false;
		initBackupAndRestoreButton(true);
		callrecord_process_arrow.setVisibility(View.INVISIBLE);
		callrecord_backup.setText(R.string.callrecord_backup);
		callrecord_restore.setText(R.string.callrecord_restore);
		callrecord_progress_tip.setText("");
		initBackupAndRestoreButton(true);
		setCallRecordNumber();
	}

	/**
	 * 开始备份
	 */
	private void backupCallRecord() {
		// The views switch to running first, so progress callbacks arriving during the call are
		// not dropped by onNotify's running-flag check.
		initBackupCallRecord();
		CallBusiness.getInstance().backupCallRecord();
	}

	/**
	 * 取消备份
	 */
	private void cancelBackupCallRecord() {
		// The button shows a cancelling label and stays disabled until onCancel or another
		// callback runs reset().
		CallBusiness.getInstance().cancelBackupCallRecord();
		callrecord_backup.setText(getString(R.string.callrecord_backup_canceling));
		setBackupEnabled(false);
	}

	/**
	 * 开始恢复
	 */
	private void restoreCallRecord(String data) {
		initRestoreCallRecord();
		CallBusiness.getInstance().restoreCallRecord(data);
	}

	/**
	 * 取消恢复
	 */
	private void cancelRestoreCallRecord() {
		// Disabled before the request so a second cancel cannot be issued; the flag stays true
		// until a callback resets it.
		setRestoreEnabled(false);
		CallBusiness.getInstance().cancelRestoreCallRecord();
		callrecord_restore.setText(getString(R.string.callrecord_restore_canceling));
	}

	/**
	 * 显示备份确认框
	 */

	public void showBackupConfirmDialog() {
		String message = "您的通话记录将备份到云端";
		// The same dialog serves both actions: "yes" starts a backup when none is running and
		// cancels the current one otherwise.
		if (backup_running) {
			message = "您确定取消备份操作吗";
		}
		new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage(message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (!backup_running) {
									backupCallRecord();
								} else {
									cancelBackupCallRecord();
								}
							}
						}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * 显示恢复确认框
	 */
	public void showRestoreConfirmDialog() {
		String message = "您的通话记录将还原到本地";
		if (restore_running) {
			message = "您将取消还原操作";
		}
		new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage(message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// A restore does not start at once; showDialogList first picks
								// which device's backup to restore.
								if (!restore_running) {
									showDialogList();
								} else {
									cancelRestoreCallRecord();
								}
							}
						}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * 显示设备列表
	 */
	private void showDialogList() {
		// 校验
		if (CallBusiness.getInstance().isNerverBackup()) {
			return;
		}

		// With exactly one backup there is no choice to make, so its device id is restored
		// directly.
		if (CallBusiness.getInstance().getCallRecordBackupList().size() == 1) {
			BackupHistoryItem item = CallBusiness.getInstance().getCallRecordBackupList().get(0);
			String data = item.getDeviceId();
			restoreCallRecord(data);
			return;
		}
		ListView mlistView = new ListView(this);
		// 备份设备信息排序，当前设备置顶显示
		List<BackupHistoryItem> list = CallBusiness.getInstance().getCallRecordBackupList();
		// Moves the entry for this device to index 0. The adapter selects position 0 by default,
		// so this device's backup is preselected. The loop breaks right after the change, before
		// iterating further.
		for (BackupHistoryItem item : list) {
			if (Tools.getInstance().getDeviceId(this).equals(item.getDeviceId())) {
				list.remove(item);
				list.add(0, item);
				break;
			}
		}
		final DeviceListAdapter adapter = new DeviceListAdapter(this, list);
		mlistView.setAdapter(adapter);
		Dialog mDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.callrecord_lastest_title)
				.setView(mlistView)
				.setPositiveButton(R.string.common_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Restores the backup the adapter holds as selected, passing its
								// device id to CallBusiness.
								BackupHistoryItem id = adapter.getCurrentItem();
								String data = id.getDeviceId();
								restoreCallRecord(data);
							}
						}).setNegativeButton(R.string.common_cancel, null)
				.create();
		mDialog.show();
	}

	@Override
	public void onStart(int state, int total) {
		// Lets CallBusiness switch the views to running even when the operation was not started
		// from this screen's buttons.
		if (state == 20) {
			initBackupCallRecord();
		} else if (state == 21) {
			initRestoreCallRecord();
		}
	}

	@Override
	public void onNotify(int state, int process, int total) {
		// State 22 only refreshes the counts and the last backup. It re-enables buttons when
		// nothing is running, treating a stored agreement or a checked box as agreement.
		if (state == 22) {
			setCallRecordNumber();
			setLastBackup();
			if (!backup_running && !restore_running) {
				initBackupAndRestoreButton(SharedPreferencesUtil.getInstance(this).getBoolean("key_agree_cloud", false)
						|| callrecord_agree_image.isSelected());
			}
		} else {
			// Progress for backup or restore is dropped unless that operation's views are in the
			// running state. Other state codes go straight to the percent.
			if (state == 20) {
				if (!backup_running) {
					return;
				}
			} else {
				if (state == 21) {
					if (!restore_running) {
						return;
					}
				}
			}
			// Integer percent, rounded down: process 37 of total 150 gives 3700 / 150 = 24.
			int percent = process * 100 / total;
			setCallRecordProgress(percent, state);
		}
	}

	@Override
	public void onFinish(int state, int total, int param) {
		String count;
		// Backup shows a tip built from the total count; restore shows a success tip and then
		// re-reads the local count and the last-backup line after reset().
		if (state == 20) {
			count = getString(R.string.callrecord_backup_num, total);
			Tools.getInstance().showTip(mContext, count);
			reset();
		} else if (state == 21) {
			count = getString(R.string.callrecord_restore_success);
			Tools.getInstance().showTip(mContext, count);
			reset();
			setLocalCallRecordNumber();
			setLastBackup();
		}
		// The order matters: 100 fills the button, then 0 leaves it empty; the start tip that 0
		// shows is cleared again afterwards.
		setCallRecordProgress(100, state);
		setCallRecordProgress(0, state);
		callrecord_progress_tip.setText("");

	}

	@Override
	public void onError(int state, int errorCode, String error) {
		// Shows the error text from CallBusiness, then returns the screen to idle whatever the
		// state.
		Tools.getInstance().showTip(mContext, error);
		reset();
		setLastBackup();
	}

	@Override
	public void onCancel(int state, int total, Integer process) {
		// After a cancel, the screen returns to idle through reset() and the last-backup line is
		// redrawn.
		if (state == 21) {
			setLocalCallRecordNumber();
		}
		reset();
		setLastBackup();
	}

	/**
	 * 备份与恢复列表适配
	 *
	 *
	 */
	class DeviceListAdapter extends BaseAdapter {
		/**
		 * Holds the same list object passed in by showDialogList, already reordered so this device
		 * is first.
		 */
		private List<BackupHistoryItem> mList;
		/**
		 * The selected backup. It is set to the row at position 0 when that row is first drawn,
		 * then to whichever radio button is clicked.
		 */
		private BackupHistoryItem mItem;
		private Context mContext;
		/**
		 * True until the first radio click; while true, the default selection is position 0
		 * instead of mItem.
		 */
		private boolean isFirst = true;

		public DeviceListAdapter(Context ctx, List<BackupHistoryItem> list) {
			mContext = ctx;
			mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are inflated once and reused through a ViewHolder in the tag. Each row shows its
		 * date in yyyy.MM.dd HH:mm form, its alias or phone model, and its backup total.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = (LinearLayout) View.inflate(mContext,
						R.layout.cloud_callrecord_restore_device_item, null);
				mHolder = new ViewHolder();
				mHolder.timeView = (TextView) convertView
						.findViewById(R.id.callrecord_lastest_time);
				mHolder.machineView = (TextView) convertView
						.findViewById(R.id.callrecord_lastest_machine);
				mHolder.cloudView = (TextView) convertView
						.findViewById(R.id.callrecord_lastest_cloud);
				mHolder.radioView = (RadioButton) convertView
						.findViewById(R.id.check);
				mHolder.radioView.setChecked(false);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final BackupHistoryItem info = mList.get(position);

			String formatStr = "yyyy.MM.dd HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			String date = sdf.format(info.getDateline());
			mHolder.timeView.setText(getString(R.string.callrecord_lastest_time)
					+ date);
			String model = info.getDeviceAlias();
			if (TextUtils.isEmpty(model)) {
				model = info.getPhoneModel();
			}
			mHolder.machineView
					.setText(getString(R.string.callrecord_lastest_machine)
							+ model);
			mHolder.cloudView
					.setText(getString(R.string.callrecord_lastest_cloud)
							+ getString(R.string.callrecord_lastest_cloud_num, info.getBackupTotal()));
			// Every redraw sets the checked state explicitly, because a reused row may still carry
			// another row's check.
			if (isFirst) {
				if (position == 0) {
					mHolder.radioView.setChecked(true);
					mItem = info;
				} else {
					mHolder.radioView.setChecked(false);
				}
			} else {
				if (info.equals(mItem)) {
					mHolder.radioView.setChecked(true);
				} else {
					mHolder.radioView.setChecked(false);
				}
			}

			final RadioButton tempRadio = mHolder.radioView;

			mHolder.radioView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click marks the tapped item as selected and redraws the list, so every
					// other row is unchecked against the new mItem.
					isFirst = false;
					if (tempRadio.isChecked()) {
						mItem = info;
						notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}

		/**
		 * Read by the dialog's confirm button to choose which backup to restore.
		 */
		public BackupHistoryItem getCurrentItem() {
			return mItem;
		}
	}

	/**
	 * Caches the four child views of one device row so getView does not search for them again on
	 * reuse.
	 */
	class ViewHolder {
		TextView timeView;
		TextView machineView;
		TextView cloudView;
		RadioButton radioView;
	}

	@Override
	public void onBackPressed() {
		// Closes the activity directly, even while a backup or restore is running.
		finish();
		super.onBackPressed();
	}
}
