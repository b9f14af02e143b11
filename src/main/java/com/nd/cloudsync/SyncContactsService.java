/*
 * Runs one contact sync check each time the alarm broadcast starts it, then stops itself and
 * re-arms or cancels the alarm. startSync registers a listener on the SyncContacts singleton,
 * fetches the cloud contact count for the stored user and passes it to doSync, which weighs it
 * against the local count and the last saved local count before starting a sync or posting a
 * notification. Each ending path goes through doKillService, which reads key_sync_auto to decide
 * the next alarm. The key_sync_notification_flag preference is set by showNotifycation and cleared
 * by doKillService.
 */
package com.nd.cloudsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.sms.R;
import com.nd.sms.SmsApp;
import com.nd.sync.android.listener.GetServiceContactCountLister;
import com.nd.sync.android.manager.NdAddressBookSynchronizer;
import com.nd.sync.android.model.ChangeContact;
import com.nd.sync.android.sync.NdSynchronizeResult;

public class SyncContactsService extends Service {

	/**
	 * SyncContactsReceiver.onReceive matches this action, and it is also set on the alarm's
	 * intent, so changing it affects both scheduling and cancelling.
	 */
	public static final String ACTION = "COM.DRAGON.ANDROID.PANDASPACE.SYNC_SERVICE";

	private static final String tag = "SyncContactsService";

	private String mUin;

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("SyncContactsServiceonBind");
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("SyncContactsServiceonCreate");
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("SyncContactsServiceonStart");
		super.onStart(intent, startId);

		// Runs on every start command, so each alarm broadcast that reaches the receiver triggers
		// one full check.
		startSync();

	}

	@Override
	public void onDestroy() {
		System.out.println("SyncContactsServiceonDestroy");
		super.onDestroy();
		// 释放同步资源
		SyncContacts.destroy();
	}

	private void startSync() {
		final Context context = getApplicationContext();
		// A true flag means a notification was already posted; the run ends at once without
		// contacting the cloud, and doKillService clears the flag so the next run goes ahead.
		boolean bflag = SharedPreferencesUtil.getInstance(context).getBoolean("key_sync_notification_flag", false);
		if (bflag) {
			// 已提醒
			doKillService();
		} else {
			SyncContacts.getInstance(context).registerListener(new SyncContacts.ISyncContactsListener() {

				@Override
				public void onSyncContactsEvent(int eventCode) {
				}

				@Override
				public void onSuccess(NdSynchronizeResult result) {
					showNotifycation(R.string.sync_contacts_compeleted);
					doKillService();
				}

				@Override
				public void onProgressChanged(int progressType, int count, int max) {
				}

				@Override
				public void onError(int error_code, String msg) {
					doKillService();
				}

			});

			// 进行同步操作
			if (!SyncContacts.getInstance(context).onSynchro()) {
				// When onSynchro() is true nothing more is started here, and the service stays
				// alive until the listener registered above reports success or error.
				mUin = SharedPreferencesUtil.getInstance(context).getString("key_sync_user", "");
				// An empty stored user leaves no account to query, so the run ends and the alarm
				// is re-armed or cancelled.
				if (!TextUtils.isEmpty(mUin)) {
					SyncContacts.getInstance(context).getCloudContactCount(context, new GetServiceContactCountLister() {

						@Override
						public void success(int count) {
							doSync(count);
						}

						@Override
						public void fail() {
							doKillService();
						}

					});
				} else {
					doKillService();
				}
			}

		}
	}

	protected void doSync(int clound) {
		Context context = getApplicationContext();
		NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer.getInstance(context);
		int local = synzer.getLocalContactCount();
	
		if (clound == 0 && local == 0) {// 本地和云端联系人全都为空，则不做任何操作
			showNotifycation(R.string.sync_all_is_empty);
			doKillService();
		} else {// 曾经同步过才会做以下判断，不考虑第一次同步的情况
			String key = "key_sync_last_time" + mUin;
			long oldTime = SharedPreferencesUtil.getInstance(context).getLong(key, 0);
			// Zero means no recorded sync for this user, and no sync is started. The key is per user,
			// so it must match the key built in the settings screen.
			if (oldTime != 0) {
				if (clound == 0) {// 云端联系人为空
					showNotifycation(R.string.sync_auto_clound_empty);
					doKillService();
				} else if (local == 0) {// 本地联系人为空
					showNotifycation(R.string.sync_auto_local_empty);
					doKillService();
				} else {
					// The default of -1 falls below 20 and starts the sync directly. For a saved
					// count of 100, 11 deletions exceed 100 * 0.1 = 10.0 and block the automatic
					// sync with a notification, while 10 deletions let it run.
					int oldLocalCount = SharedPreferencesUtil.getInstance(context).getInt("key_sync_lastest_local_count", -1);
					if (oldLocalCount < 20) {// 原来较少时直接为自动同步
						SyncContacts.getInstance(context).startSync(context);
					} else {// 如果删除量大于总量的10%，不作任何操作
						// 获取联系人变化信息
						ChangeContact change = synzer.getLocalChangeContact();
						if (change.delete > oldLocalCount * 0.1) {// 如果删除超过
																	// 10%
																	// 不做自动同步
							showNotifycation(R.string.sync_auto_large_changed);
							doKillService();
						} else {// 不超过10%自动同步
							SyncContacts.getInstance(context).startSync(context);
						}
					}
				}
			} else {
				doKillService();
			}
		}
	}

	/**
	 * The notification is posted under the fixed id R.string.sync_contacts_title, so each new one
	 * replaces the previous one instead of stacking.
	 */
	private void showNotifycation(int id) {// 发送通知，提示同步结果
		Context context = getApplicationContext();
		String tickerText = context.getString(id);
		NotificationManager _notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification();
		mNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		mNotification.icon = R.drawable.icon_notify;
		mNotification.tickerText = tickerText;

		// 点击notify的跳转处理
		Intent pintent = new Intent(context, SyncContactsMainActivity.class);
		pintent.putExtra("SYNC_FROM_NOTIFICATION", true);
		pintent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// A tap opens the main sync screen with SYNC_FROM_NOTIFICATION set; FLAG_ONE_SHOT lets
		// this pending intent be sent only once.
		PendingIntent appIntent = PendingIntent.getActivity(context, 0, pintent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		mNotification.setLatestEventInfo(SyncContactsService.this, getString(R.string.sync_contacts_tips_title), tickerText, appIntent);
		_notificationManager.notify(R.string.sync_contacts_title, mNotification); // id标示用同默认同步通知
		SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_notification_flag", true);
	}

	/**
	 * Ends every run: stops the service, clears the notification flag and, depending on
	 * key_sync_auto, arms the next alarm through setStartServiceTime or cancels it through
	 * stopService.
	 */
	protected void doKillService() {
		stopSelf();
		Context context = getApplicationContext();
		SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_notification_flag", false);
		if(SharedPreferencesUtil.getInstance(context).getBoolean("key_sync_auto")){
			SyncContactsReceiver.setStartServiceTime(SmsApp.getApplication().getApplicationContext());
		}else{
			SyncContactsReceiver.stopService(SmsApp.getApplication().getApplicationContext());
		}
	}

}
