/*
 * Posts a notification for a scheduled SMS, titled with its address and showing its body. It
 * cancels itself when tapped and opens TimeSmsAddActivity in a new task.
 */
package com.nd.sms.timesms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nd.sms.R;

public class TimeSmsNotification {

	public static NotificationManager notificationManager;

	public static void sendNotification(Context context, TimeSmsEntity entity) {
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(
				R.drawable.stat_notify_sms, context
						.getString(R.string.timesms_notify_send), System
						.currentTimeMillis());
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent i = new Intent(context, TimeSmsAddActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// R.string.app_name serves as the request code; FLAG_UPDATE_CURRENT replaces the extras of
		// an existing matching PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context,
				R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mNotification.setLatestEventInfo(context, entity.getAddress(),
				entity.getBody(), pi);
		// The notification id is fixed at 0, so each new notification replaces the previous one.
		notificationManager.notify(0, mNotification);
	}
}
