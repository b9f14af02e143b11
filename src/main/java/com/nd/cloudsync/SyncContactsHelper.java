/*
 * Provides static helpers for the contact-sync UI: error toasts, opening the sync screen, a
 * combined progress percentage, a styled count string and cancelling the sync notification. The
 * percentage is process-wide state written by SyncContacts.ThreadHelper on its handler thread. The
 * traversal, server and local phases fill 0–20, 20–60 and 60–100 of it.
 */
package com.nd.cloudsync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.nd.sms.R;

public class SyncContactsHelper {

	
	/**
	 * Shows a long toast for known codes; 404 and 600 share the no-network text, and any other
	 * code, 302 included, shows nothing.
	 */
	public static void showErrorTip(Context ctx,int error) {
		
		switch (error) {
		case SyncContacts.ERROR_WITHOUT_WIFI:
			// 没有wifi连接
			Toast.makeText(ctx, R.string.sync_error_without_wifi, Toast.LENGTH_LONG).show();
			break;
		case SyncContacts.ERROR_SERVER_BUSINESS:
			// 服务器其他异常
			Toast.makeText(ctx, R.string.sync_error_other, Toast.LENGTH_LONG).show();
			break;
		case SyncContacts.ERROR_WITHOUT_NETWORK:
		case 600:
			// 无网络
			Toast.makeText(ctx, R.string.sync_error_without_network, Toast.LENGTH_LONG).show();
			break;
		case SyncContacts.ERROR_TIME_INVAID:
			Toast.makeText(ctx, R.string.sync_invaid_time, Toast.LENGTH_LONG).show();
			break;

		default:

			break;
		}
	}
	
	public static void enterSyncContactsActivity(Context ctx){
		startSyncContactsMainActivity(ctx);
	}

	/**
	 * 开启同步更新页面
	 * @param ctx
	 */
	private static void startSyncContactsMainActivity(Context ctx) {
		Intent i = new Intent(ctx, SyncContactsMainActivity.class);
		i.putExtra("SYNC_FROM_NOTIFICATION", false);
		// CLEAR_TOP reuses an existing sync screen in the task and closes the activities above it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(i);
	}

	/**
	 * -1 means no progress has been computed.
	 */
	static int mPrecent = -1;
	
	/**
	 * Scales count/max by the phase weight: take 0.4, count 50 and max 100 give 20. With max 0 the
	 * float division gives NaN or Infinity, which the cast turns into 0 or Integer.MAX_VALUE.
	 */
	public static int getPercent(float take,int count,int max){
		return (int)(((float)count*take/(float)max)*100);
	}

	public static void resetPregress() {

		mPrecent = -1;

	}

	/**
	 * For example, the server phase at 50 of 100 gives 20+20=40, and the local phase at 100 of 100
	 * gives 40+60=100.
	 */
	public static void computeProgress(int progressId, int count, int max) {

		switch (progressId) {
		case SyncContacts.ISyncContactsListener.EVENT_SYNC_SERVER:
			// server take 40%
			mPrecent = getPercent(0.4f, count, max) + 20;
			break;
		case SyncContacts.ISyncContactsListener.EVENT_SYNC_LOCAL:
			// local take 40%
			mPrecent = getPercent(0.4f, count, max) + 60;
			break;
		case SyncContacts.ISyncContactsListener.EVENT_TRAVERSE_LOCAL:
			// traverse take 20%
			mPrecent = getPercent(0.2f, count, max);
			break;

		default:
			break;
		}
	}

	/**
	 * 取得同步进度
	 * @return
	 */
	public static int getSyncProgress() {
		return mPrecent;
	}

	
	public static Spannable getNumberColorSpannable(Context ctx, int resourceId, int number) {
		
		// Expects the number to end the formatted text, because the spans cover the last length
		// characters; with 120 the final three characters become 30px and black.
		int length = String.valueOf(number).length();
		CharSequence content = String.format(ctx.getString(resourceId), number);
		SpannableString spanableInfo = new SpannableString(content);

		int black = ctx.getResources().getColor(R.color.black);
		ForegroundColorSpan foregroundSpan2 = new ForegroundColorSpan(black);
		
		int start = content.length() - length;
		int end = content.length() ;

		spanableInfo.setSpan(new AbsoluteSizeSpan(30), start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanableInfo.setSpan(foregroundSpan2, start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spanableInfo;
	}

	public static void cancelNotificationIfInneeded(Context ctx) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title string's resource id serves as the notification id, so only a notification
		// posted with that same id is cancelled.
		nm.cancel(R.string.sync_contacts_title);
	}
}
