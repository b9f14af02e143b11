/*
 * Shows how many SMS messages are on the phone and in the cloud and when the last backup was made,
 * and lets the user back up or restore them through the SMSBusiness singleton. On each resume it
 * logs into the cloud if needed, and only then does initData read SMSBusiness state and enable the
 * buttons. SMSBusiness reports progress through onStart, onNotify, onFinish, onError and onCancel,
 * each carrying a type code that picks backup, restore or cloud info. The backup_running and
 * restore_running flags decide whether a button tap starts or cancels an operation, and reset()
 * clears them when an operation ends. Restoring when several devices have backups opens a device
 * picker backed by DeviceListAdapter.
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
import com.nd.util.NetUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.EventListener;
import java.util.List;

/**
 * 云同步短信备份
 * 
 */
public class SMSActivity extends ThemeBaseActivity implements SMSBusiness.ISmsCallbackListener, EventListener {

	private static final String TAG = "SMSActivity";
	/**
	 * Applied from character index 3 to the end of the local and cloud count strings, so the
	 * number part stands out.
	 */
	public static final int SMS_NUMBER_COLOR = 0xffe76700;
	/**
	 * Text colours chosen by setBackupEnabled and setRestoreEnabled, so a disabled button also
	 * looks greyed out.
	 */
	public static final int SMS_BUTTON_ENABLED_COLOR = 0xff000000;
	public static final int SMS_BUTTON_DISABLED_COLOR = 0xffa6a6a6;

	// 本地 和 云端 短信数目
	private TextView sms_local;
	private TextView sms_cloud;

	// 上传和下载状态
	private ImageView sms_process_arrow;

	// 上一次备份时间
	private TextView sms_last_backup;

	// 描述
	private TextView sms_progress;
	private TextView sms_progress_tip;

	// 备份和还原 按钮
	private ProButton sms_backup;
	private ProButton sms_restore;

	// 同意同步
	private LinearLayout sms_agree_layout;
	private ImageView sms_agree_image;
	private TextView sms_agree_text;

	// 当前登录用户
	private TextView account;

	// 上下文
	private Context mContext;

	// 是否正在登录
	private boolean isLogining = false;
	private boolean isBack = false;

	// 备份/还原是否正在进行
	private boolean backup_running;
	/**
	 * Set by initBackupSMS and initRestoreSMS and cleared only by reset(). They choose the confirm
	 * dialog text and action, and they gate progress updates in onNotify.
	 */
	private boolean restore_running;

	/**
	 * Shared by the back arrow and both action buttons. The two action buttons never act directly;
	 * each opens a confirm dialog first.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.common_back:
				finish();
				break;
			case R.id.sms_backup:
				showBackupConfirmDialog();
				break;
			case R.id.sms_restore:
				showRestoreConfirmDialog();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_sms_backup);
		mContext = this;
		initView();
		// Both buttons start disabled because no cloud data is known before login. initData
		// enables them once login succeeds.
		initBackupAndRestoreButton(false);
		// Paired with the unregister in onDestroy, so the singleton stops calling back into an
		// activity that has been destroyed.
		SMSBusiness.getInstance().registerListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SMSBusiness.getInstance().unregisterListener(this);
	}

	@Override
	protected void onResume() {
		// Skips a second login request while one is still pending, for example when the login
		// screen returns and onResume runs again.
		if(!isLogining){
			loginIfNeeded();
		}
		super.onResume();
	}
	
	/**
	 * When not logged in, marks a login in progress and starts it. Success saves the login uin and
	 * runs initData, failure or error closes the screen, and cancel offers a retry. When already
	 * logged in it goes straight to initData.
	 */
	public void loginIfNeeded() {
		if (!NDCloudMgr.getInstance().isLogin()) {
			isLogining = true;
			if(ND91Mgr.getInstance().isAutoLogin(this) ){
				Tools.getInstance().showTip(this, "正在重新登录，请稍后...");
			}
			NDCloudMgr.getInstance().NdCloudLogin(mContext, new NDCloudMgr.LoginLister() {

				@Override
				public void onSuccess() {
					SharedPreferencesUtil.getInstance(mContext).putString("key_sync_user", ND91Mgr.getInstance().getLoginUin());
					initData();
					isLogining = false;
				}

				@Override
				public void onFail() {
					isLogining = false;
					// The tip still shows after finish() because it uses the stored context.
					finish();
					Tools.getInstance().showTip(mContext, "云同步登录失败");
				}
				
				@Override
				public void onCanle(){
					isLogining = false;
					showCancelDialog();
				}

				@Override
				public void onError(int statusCode) {
					isLogining = false;
					Tools.getInstance().showTip(mContext, "云同步登录失败");
					finish();
				}
			});
		} else {
			initData();
		}
	}
	
	/**
	 * The positive button closes the screen. The negative button retries loginIfNeeded, which can
	 * bring this dialog back if the user cancels again.
	 */
	public void showCancelDialog(){
		new AlertDialog.Builder(mContext).setTitle("温馨提醒").setMessage("您已取消91平台登录，无法进行云同步操作").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton("重新登录", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				loginIfNeeded();
			}
		}).show();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		initTitleBar();
		initContentView();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(R.string.user_center_backup_sms);
		View back = findViewById(R.id.common_back);
		back.setOnClickListener(mOnClickListener);
	}

	/**
	 * 初始化内容view
	 */
	private void initContentView() {
		sms_local = (TextView) findViewById(R.id.sms_local);
		sms_cloud = (TextView) findViewById(R.id.sms_cloud);

		sms_process_arrow = (ImageView) findViewById(R.id.process_arrow);
		sms_last_backup = (TextView) findViewById(R.id.last_backup);

		sms_progress = (TextView) findViewById(R.id.progress);
		sms_progress_tip = (TextView) findViewById(R.id.progress_tip);

		sms_backup = (ProButton) findViewById(R.id.sms_backup);
		sms_restore = (ProButton) findViewById(R.id.sms_restore);

		sms_agree_layout = (LinearLayout) findViewById(R.id.agree_layout);
		sms_agree_image = (ImageView) findViewById(R.id.agree_image);
		sms_agree_text = (TextView) findViewById(R.id.agree_text);

		account = (TextView) findViewById(R.id.account);

		// The direction arrow stays hidden until a backup or restore starts.
		sms_process_arrow.setVisibility(View.INVISIBLE);
		sms_progress_tip.setText("");
		sms_backup.setOnClickListener(mOnClickListener);
		sms_restore.setOnClickListener(mOnClickListener);
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		account.setText(NdCommplatform.getInstance().getLoginNickName());
		// SMSBusiness is initialised before any of its data is read below. The counts and last
		// backup shown here come from what it holds now, and onNotify with the cloud-info type
		// refreshes them later.
		SMSBusiness.getInstance().init(mContext);
		SMSBusiness.getInstance().requestLastSMSBackup();
		setSmsNumber();
		setLastBackup();
		setAgreeProtocol();
		// 重新初始化备份按钮和还原按钮
		initBackupAndRestoreButton(true);
		// 20: 备份中, 21: 还原中
		if (SMSBusiness.getInstance().getState() == 20) {
			initBackupSMS();
		} else if (SMSBusiness.getInstance().getState() == 21) {
			initRestoreSMS();
		}
	}

	/**
	 * 设置云短信数目
	 */

	private void setSmsNumber() {
		// The percentage label is hidden because no progress is shown while idle. The cloud total
		// adds up the backup totals of every device entry; for example, entries of 120 and 30 show
		// 150.
		sms_progress.setVisibility(View.INVISIBLE);
		setLocalSmsNumber();

		int total = 0;
		// With no backup at all the total stays 0 and the backup list is not read.
		if (SMSBusiness.getInstance().isNerverBackup()) {
			total = 0;
		} else {
			List<BackupHistoryItem> list = SMSBusiness.getInstance().getSmsBackupList();
			for (BackupHistoryItem item : list) {
				total += item.getBackupTotal();
			}
		}
		String text = getString(R.string.sms_cloud_num, String.valueOf(total));
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		int length = text.length();
		// The colour span starts at index 3, so the string resource is expected to have a
		// three-character prefix before the number.
		style.setSpan(new ForegroundColorSpan(SMS_NUMBER_COLOR), 3, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		sms_cloud.setText(style);
	}

	/**
	 * 设置上次备份信息
	 */
	private void setLastBackup() {
		List<BackupHistoryItem> list = SMSBusiness.getInstance().getSmsBackupList();
		// Looks up the backup entry for this phone's imei. When it is null, a tip replaces the
		// time text.
		BackupHistoryItem item = SMSBusiness.getInstance().getCurNsSmsBackupInfo(NDCloudMgr.imei);

		if (item == null) {
			sms_last_backup.setVisibility(View.VISIBLE);
			sms_last_backup.setText(getString(R.string.sms_lastest_info_tip));
		} else {
			sms_last_backup.setVisibility(View.VISIBLE);

			long lastTime = item.getDateline();
			String formatStr = "yyyy.MM.dd HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			// getDateline is formatted as epoch milliseconds using the pattern yyyy.MM.dd HH:mm.
			String time = sdf.format(lastTime);
			String text = getString(R.string.sms_lastest_info_time, time);

			// The device name is added only when backups exist for more than one device. The alias
			// is preferred, and the phone model is used when the alias is null or empty.
			if (list.size() > 1) {
				String model = item.getDeviceAlias();
				if (TextUtils.isEmpty(model)) {
					model = item.getPhoneModel();
				}
				text = text + "\n" + getString(R.string.sms_lastest_info_device, model);
			}
			sms_last_backup.setText(text);
		}
	}

	/**
	 * 设置备份或者还原进度
	 * 
	 * @param percent
	 *            : 进度
	 * @param type
	 *            : 备份或者还原
	 */
	private void setSmsProgress(int percent, int type) {
		// Values outside 0..100 are ignored. 0 shows the start tip instead of a percentage, while
		// 1..100 shows text such as "45%". The button progress is set in both cases.
		if (percent >= 0 && percent <= 100) {
			if (percent == 0) {
				sms_progress_tip.setVisibility(View.VISIBLE);
				sms_progress.setVisibility(View.INVISIBLE);
				if (type == 20) {
					sms_progress_tip.setText(R.string.sms_lastest_backup_start);
				} else {
					sms_progress_tip.setText(R.string.sms_lastest_restore_start);
				}
			} else {
				sms_progress_tip.setVisibility(View.INVISIBLE);
				sms_progress.setVisibility(View.VISIBLE);
				sms_progress.setText(percent + "%");
			}
			// Only type 20 drives the backup button. Every other type, not just 21, updates the
			// restore button.
			if (type == 20) {
				sms_backup.setProgress(percent);
			} else {
				sms_restore.setProgress(percent);
			}
		}
	}

	/**
	 * 设置本地短信数目
	 */
	private void setLocalSmsNumber() {
		int localCount = SMSBusiness.getInstance().getLocalSmsCount();
		String text = getString(R.string.sms_local_num, String.valueOf(localCount));
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		int length = text.length();
		style.setSpan(new ForegroundColorSpan(SMS_NUMBER_COLOR), 3, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		sms_local.setText(style);
	}

	/**
	 * 同意协议设置
	 */
	private void setAgreeProtocol() {
		// Once key_agree_cloud is stored, the agreement row is hidden. Otherwise it appears with
		// the box already checked, and unchecking it disables both buttons.
		if (SharedPreferencesUtil.getInstance(this).getBoolean("key_agree_cloud", false)) {
			sms_agree_layout.setVisibility(View.INVISIBLE);
		} else {
			sms_agree_layout.setVisibility(View.VISIBLE);
			sms_agree_image.setSelected(true);
			sms_agree_image.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					sms_agree_image.setSelected(!sms_agree_image.isSelected());
					initBackupAndRestoreButton(sms_agree_image.isSelected());
				}
			});
		}

		// The agreement text is rendered from an HTML string resource. Tapping it opens
		// AgreementActivity whether or not the row is visible.
		sms_agree_text.setText(Html.fromHtml(getResources().getString(R.string.agree_photos_sync_protocol)));
		sms_agree_text.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showAgreementDialog();
			}
		});
	}

	private void showAgreementDialog() {
		Intent intent = new Intent(this, AgreementActivity.class);
		startActivity(intent);
	}

	/**
	 * With false both buttons are disabled. With true, backup needs a positive local count and
	 * restore needs a cloud backup.
	 */
	private void initBackupAndRestoreButton(boolean bn) {
		if (bn) {
			int num = SMSBusiness.getInstance().getLocalSmsCount();
			setBackupEnabled(num > 0);
			setRestoreEnabled(!SMSBusiness.getInstance().isNerverBackup());
		} else {
			setBackupEnabled(false);
			setRestoreEnabled(false);
		}
	}

	private void setBackupEnabled(boolean enable) {
		sms_backup.setEnabled(enable);
		if (enable) {
			sms_backup.setTextColor(SMS_BUTTON_ENABLED_COLOR);
		} else {
			sms_backup.setTextColor(SMS_BUTTON_DISABLED_COLOR);
		}
	}

	private void setRestoreEnabled(boolean enable) {
		sms_restore.setEnabled(enable);
		if (enable) {
			sms_restore.setTextColor(SMS_BUTTON_ENABLED_COLOR);
		} else {
			sms_restore.setTextColor(SMS_BUTTON_DISABLED_COLOR);
		}
	}

	/**
	 * 更新备份界面
	 */
	private void initBackupSMS() {
		// Starting a backup counts as accepting the agreement, so later visits hide the agreement
		// row.
		SharedPreferencesUtil.getInstance(this).putBoolean("key_agree_cloud", true);
		sms_agree_layout.setVisibility(View.INVISIBLE);
		// Restore is locked during a backup. The backup button stays enabled because it now reads
		// as cancel.
		setRestoreEnabled(false);

		sms_agree_layout.setVisibility(View.INVISIBLE);
		sms_process_arrow.setVisibility(View.VISIBLE);
		sms_process_arrow.setImageResource(R.drawable.sms_arrow_right);

		String str = getString(R.string.sms_backup_cancel);
		sms_backup.setText(str);
		backup_running = true;
		sms_progress_tip.setVisibility(View.VISIBLE);
		sms_progress.setVisibility(View.INVISIBLE);
		sms_progress_tip.setText(R.string.sms_lastest_backup_start);
	}

	/**
	 * 更新恢复界面
	 */
	private void initRestoreSMS() {
		sms_agree_layout.setVisibility(View.INVISIBLE);
		// Backup is locked during a restore, and the restore button switches to its cancel label.
		setBackupEnabled(false);

		sms_process_arrow.setVisibility(View.VISIBLE);
		sms_process_arrow.setImageResource(R.drawable.sms_arrow_left);
		String str = getString(R.string.sms_restore_cancel);
		sms_restore.setText(str);
		restore_running = true;
		sms_progress_tip.setVisibility(View.VISIBLE);
		sms_progress.setVisibility(View.INVISIBLE);
		sms_progress_tip.setText(R.string.sms_lastest_restore_start);
	}

	/**
	 * 取消进度条，更新备份和还原按钮状态，
	 */
	private void reset() {
		// Clears both flags before rebuilding the buttons, so the next tap starts a new operation.
		// The button states are then derived from fresh counts.
		backup_running = false;
		restore_running = false;
		initBackupAndRestoreButton(true);
		sms_process_arrow.setVisibility(View.INVISIBLE);
		sms_backup.setText(R.string.sms_backup);
		sms_restore.setText(R.string.sms_restore);
		sms_progress_tip.setText("");
		initBackupAndRestoreButton(true);
		setSmsNumber();
	}

	/**
	 * 备份短信
	 */
	private void backupSms() {

		if (!NetUtils.isNetworkAvailable(SMSActivity.this)) {
			Tools.getInstance().showTip(SMSActivity.this, "请先检查网络");
		} else {
			// The analytics event is sent before the UI switches and the backup starts. Without a
			// network nothing changes.
			MobclickAgent.onEvent(SMSActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_91CLOUD_SMS_BACKUP));
			initBackupSMS();
			SMSBusiness.getInstance().backupSms();
		}
	}

	/**
	 * 取消备份
	 */
	private void cancelBackupSms() {
		if (!NetUtils.isNetworkAvailable(SMSActivity.this)) {
			Tools.getInstance().showTip(SMSActivity.this, "请先检查网络");
		} else {
			MobclickAgent.onEvent(SMSActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_91CLOUD_SMS_BACKUP_CANCEL));
			// The button stays disabled with the canceling label until SMSBusiness calls onCancel
			// or onFinish, which run reset().
			SMSBusiness.getInstance().cancelBackupSms();
			sms_backup.setText(getString(R.string.sms_backup_canceling));
			setBackupEnabled(false);
		}
	}

	/**
	 * 还原短信
	 */
	private void restoreSms(String imei) {
		if (!NetUtils.isNetworkAvailable(SMSActivity.this)) {
			Tools.getInstance().showTip(SMSActivity.this, "请先检查网络");
		} else {
			MobclickAgent.onEvent(SMSActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_91CLOUD_SMS_RESTORE));
			initRestoreSMS();
			// imei selects which device's backup is restored into this phone.
			SMSBusiness.getInstance().restoreSms(imei);
		}
	}

	/**
	 * 取消还原
	 */
	private void cancelRestoreSms() {
		if (!NetUtils.isNetworkAvailable(SMSActivity.this)) {
			Tools.getInstance().showTip(SMSActivity.this, "请先检查网络");
		} else {
			MobclickAgent.onEvent(SMSActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_91CLOUD_SMS_RESTORE_CANCEL));
			setRestoreEnabled(false);
			SMSBusiness.getInstance().cancelRestoreSms();
			sms_restore.setText(getString(R.string.sms_restore_canceling));
		}
	}

	/**
	 * 备份提示框
	 */
	public void showBackupConfirmDialog() {
		String message = "您的信息将备份到云端";
		// The same button starts or cancels depending on backup_running, and the message changes
		// to match.
		if (backup_running) {
			message = "您确定取消备份操作吗";
		}
		new AlertDialog.Builder(mContext).setTitle("提示").setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (!backup_running) {
					backupSms();
				} else {
					cancelBackupSms();
				}
			}
		}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * 恢复提示框
	 */
	public void showRestoreConfirmDialog() {
		String message = "您的信息将还原到本地";
		if (restore_running) {
			message = "您将取消还原操作";
		}
		new AlertDialog.Builder(mContext).setTitle("提示").setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (!restore_running) {
					// Restoring first chooses a source backup instead of starting right away.
					showDialogList();
				} else {
					cancelRestoreSms();
				}
			}
		}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * 对话框列表
	 */
	private void showDialogList() {
		// Nothing happens when no backup exists. With exactly one backup it is restored at once;
		// otherwise the user picks a device from a list.
		if (!SMSBusiness.getInstance().isNerverBackup()) {
			if (SMSBusiness.getInstance().getSmsBackupList().size() != 1) {
				ListView mlistView = new ListView(this);
				List<BackupHistoryItem> list = SMSBusiness.getInstance().getSmsBackupList();

				// 当前设备移至列表第一条
				for (BackupHistoryItem item : list) {
					if (NDCloudMgr.imei.equals(item.getDeviceId())) {
						list.remove(item);
						list.add(0, item);
						break;
					}
				}

				final DeviceListAdapter adapter = new DeviceListAdapter(this, list);
				mlistView.setAdapter(adapter);
				Dialog mDialog = new AlertDialog.Builder(this).setTitle(R.string.sms_lastest_title).setView(mlistView).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Returns the row the adapter last marked: row 0 when it was first drawn,
						// or the radio the user tapped.
						BackupHistoryItem id = adapter.getCurrentItem();
						String imei = id.getDeviceId();
						restoreSms(imei);
					}

				}).setNegativeButton(R.string.common_cancel, null).create();
				mDialog.show();
			} else {
				BackupHistoryItem id = SMSBusiness.getInstance().getSmsBackupList().get(0);
				String imei = id.getDeviceId();
				restoreSms(imei);
			}
		}
	}

	/**
	 * Switches the UI into running mode for backup (20) or restore (21). Other types are ignored.
	 */
	public void onStart(int type, int value) {
		if (type == 20) {
			initBackupSMS();
		} else if (type == 21) {
			initRestoreSMS();
		}
	}

	public void onNotify(int type, int current, int total) {
		// 22: 云端备份信息已获取
		if (type == 22) {
			setSmsNumber();
			setLastBackup();
			if (!backup_running && !restore_running) {
				// Buttons are re-enabled when the agreement row is hidden (already accepted) or
				// its box is checked.
				initBackupAndRestoreButton(sms_agree_layout.getVisibility() != View.VISIBLE || sms_agree_image.isSelected());
			}
		} else {
			// Backup progress is applied only while backup_running and restore progress only while
			// restore_running, while any other type always passes. total must be positive; for
			// example, 37 of 150 gives 24 by integer division.
			if ((type == 20 ? backup_running : (type != 21 || restore_running))) {
				setSmsProgress(current * 100 / total, type);
			}
		}
	}

	/**
	 * A finished backup shows the uploaded count. A finished restore also refreshes the local
	 * count and last backup, because messages were added.
	 */
	public void onFinish(int type, int count, int extra) {
		if (type == 20) {
			String str = getString(R.string.sms_backup_num, count);
			Tools.getInstance().showTip(mContext, str);
			reset();
		} else if (type == 21) {
			String str = getString(R.string.sms_restore_success);
			Tools.getInstance().showTip(mContext, str);
			reset();
			setLocalSmsNumber();
			setLastBackup();
		}
		// The button bar is filled to 100 and then cleared to 0. The 0 call makes the start tip
		// visible again, which is why it is hidden right after.
		setSmsProgress(100, type);
		setSmsProgress(0, type);
		sms_progress_tip.setVisibility(View.INVISIBLE);
	}

	/**
	 * Any error, whatever its type, shows the message and returns the screen to its idle state.
	 */
	public void onError(int type, int code, String message) {
		Tools.getInstance().showTip(mContext, message);
		reset();
		setLastBackup();
	}

	public void onCancel(int type, int code, Integer extra) {
		// A cancelled restore may already have written some messages, so the local count is read
		// again.
		if (type == 21) {
			setLocalSmsNumber();
		}

		reset();
		setLastBackup();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Single-choice list of backup devices. Until the user taps a radio, row 0 is checked and
	 * becomes mItem when drawn. After a tap, the row whose item equals mItem is checked and every
	 * other row is cleared.
	 */
	class DeviceListAdapter extends BaseAdapter {
		private List<BackupHistoryItem> mList;
		private Context mContext;
		private boolean isFirst = true;
		private BackupHistoryItem mItem;

		public DeviceListAdapter(Context ctx, List<BackupHistoryItem> list) {
			this.mContext = ctx;
			this.mList = list;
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

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder mHolder;
			// Rows are inflated once and then reused through the ViewHolder kept in the tag.
			// Because a reused row keeps its old checked state, each bind below sets it again.
			if (convertView == null) {
				convertView = (LinearLayout) View.inflate(mContext, R.layout.cloud_sms_restore_device_item, null);
				mHolder = new ViewHolder();
				mHolder.timeView = (TextView) convertView.findViewById(R.id.sms_lastest_time);
				mHolder.machineView = (TextView) convertView.findViewById(R.id.sms_lastest_machine);
				mHolder.cloudView = (TextView) convertView.findViewById(R.id.sms_lastest_cloud);

				mHolder.radioView = (RadioButton) convertView.findViewById(R.id.check);
				mHolder.radioView.setChecked(false);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			final BackupHistoryItem info = mList.get(position);

			String formatStr = "yyyy.MM.dd HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			String date = sdf.format(info.getDateline());
			// The label and the value are joined directly, so any separator has to be part of the
			// sms_lastest_time string.
			mHolder.timeView.setText(getString(R.string.sms_lastest_time) + date);

			String model = info.getDeviceAlias();
			if (TextUtils.isEmpty(model)) {
				model = info.getPhoneModel();
			}
			mHolder.machineView.setText(getString(R.string.sms_lastest_machine) + model);

			mHolder.cloudView.setText(getString(R.string.sms_lastest_cloud) + getString(R.string.sms_lastest_cloud_num, info.getBackupTotal()));

			// mItem stays null until row 0 has been drawn, so confirming before any row is shown
			// has no item to restore.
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

			// Captured as final so the click listener can check the same radio that was clicked.
			final RadioButton tempRadio = mHolder.radioView;

			mHolder.radioView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					isFirst = false;
					// A RadioButton is already checked by the time its click arrives. Redrawing
					// the list then unchecks every other row.
					if (tempRadio.isChecked()) {
						mItem = info;
						notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}

		public BackupHistoryItem getCurrentItem() {
			return mItem;
		}

	}

	/**
	 * Caches the four row views so getView avoids looking them up again on reused rows.
	 */
	class ViewHolder {
		TextView timeView;
		TextView machineView;
		TextView cloudView;
		RadioButton radioView;
	}
}
