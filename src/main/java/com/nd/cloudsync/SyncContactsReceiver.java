package com.nd.cloudsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.cloudsync.util.SharedPreferencesUtil;

/**
 * 
 * 同步广播接收器
 * 
 */
public class SyncContactsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only broadcasts carrying the sync action start the service. Each start runs the
		// service's onStart, which begins a new sync check.
		if (intent.getAction().equals(SyncContactsService.ACTION)) {
			// 进行同步操作
			System.out.println("onReceive currenttime:" + System.currentTimeMillis());
			context.startService(new Intent(context, SyncContactsService.class));
		}
	}

	/**
	 * 设置定时器
	 * 
	 * @param context
	 */
	public static void setStartServiceTime(Context context) {
		Intent intent = new Intent(context, SyncContactsReceiver.class);
		intent.setAction(SyncContactsService.ACTION);

		// Same component, action and request code 0 as in stopService, so cancel matches this
		// PendingIntent. Change both together or the alarm can no longer be cancelled. Android 12
		// and later refuse a PendingIntent that does not say whether it is mutable.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// 在设定的间隔之后发送一次广播
		System.out.println("setStartServiceTime currenttime:" + System.currentTimeMillis());
		// The alarm fires once. The next one is armed only when the service finishes
		// (doKillService) or when auto sync is switched on again.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + initTime(context),
				pendingIntent);
	}

	/**
	 * 停止服务
	 * 
	 * @param context
	 */
	public static void stopService(Context context) {
		Intent intent = new Intent(context, SyncContactsReceiver.class);
		intent.setAction(SyncContactsService.ACTION);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// 取消定时任务
		System.out.println("stopService currenttime:" + System.currentTimeMillis());
		am.cancel(pendingIntent);
	}

	private static long initTime(Context context) {
		long time = 2 * 24 * 60 * 60 * 1000;
		// Index 1, two days, is used when nothing is stored. The order must match the entries of
		// sync_auto_setting_items.
		int index = SharedPreferencesUtil.getInstance(context).getInt("key_sync_auto_time_index", 1);
		switch (index) {
			case 0:// 每天
				time = 24 * 60 * 60 * 1000;
				break;
		
			case 1:
				time = 2 * 24 * 60 * 60 * 1000;
				break;
				
			case 2:// 每周
				time = 7 * 24 * 60 * 60 * 1000;
				break;
		
			case 3:// 每14天
				time = 14 * 24 * 60 * 60 * 1000;
				break;
				
			case 4:
				// 30 days is 2,592,000,000 ms, which exceeds the int maximum (2,147,483,647). The
				// L suffix forces long arithmetic. 14 days, 1,209,600,000 ms, still fits in int.
				time = 30L * 24 * 60 * 60 * 1000;
				break;
				
			case 5:
				time = 60L * 24 * 60 * 60 * 1000;
				break;
				
			default:
				time = 7 * 24 * 60 * 60 * 1000;
				break;
		}
		return time;
	}

}
