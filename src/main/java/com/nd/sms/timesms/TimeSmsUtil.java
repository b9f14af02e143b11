/*
 * Keeps a provider table of scheduled text messages and drives their delivery. getAllTimeSms reads
 * the rows into TimeSmsEntity objects. sendScheduleSms walks each row and, by its circle value,
 * may set an AlarmManager alarm aimed at TimeSmsBroadcastReceiver, send an overdue message at
 * once, or do nothing. A send splits the address list, sends through SmsMessageSender and stamps
 * last_time, which later runs compare with the current time to choose between a normal reschedule
 * and a catch-up send. On dual-mode phones a send goes out only when the stored slot still holds
 * the SIM id saved with the row.
 */
package com.nd.sms.timesms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.nd.google.android.mms.MmsException;
import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.transaction.MessageSender;
import com.nd.sms.transaction.SmsMessageSender;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class TimeSmsUtil {
	private static final String TAG = "TimeSmsUtil";
	public static final int TIMESMS_NOTIFICATION_ID = 240;
	
	/**
	 * Values of the state column. The one-time branch of sendScheduleSms acts only on
	 * STATE_WAIT_TO_SEND, and isNeedToSendTimeSms refuses a one-time row only when it holds
	 * STATE_SENDED.
	 */
	public static final int STATE_WAIT_TO_SEND = 0;
	public static final int STATE_SENDED = 1;
	public static final int STATE_OUT_TIME = 2;
	/**
	 * Order matters: the methods below read these by position, with 0 the row id, 5 the state, 7
	 * the repeat kind (circle), 8 the slot and 9 the SIM id.
	 */
	public static final String[] columns = {
		"_id",
		"action_time",
		"last_time",
		"address",
		"body",
		"state",
		"time_resend",
		"circle",
		"slot",
		"sim_id",
	};
	/**
	 * Reassigned from the context on every sendNotification call.
	 */
	private static NotificationManager notificationManager;

	/**
	 * 获得所有的定时短信，按照时间降序排列
	 */
	public static List<TimeSmsEntity> getAllTimeSms(Context context){
		List<TimeSmsEntity> circlSmsList = new ArrayList<TimeSmsEntity>();
		Cursor cur = NdCursorWrapper.createCursor(context.getContentResolver().query(TimeSmsTable.TimeSms.CONTENT_URI, columns, null, null, "action_time desc"));
		// An empty table leaves moveToFirst false, so the result is an empty list.
		if(cur.moveToFirst()){
			for (int i = 0; i < cur.getCount(); i++) {
				// The fourth constructor argument is always 0 here; slot and SIM id are filled in
				// afterwards through setters.
				TimeSmsEntity item = new TimeSmsEntity(
						cur.getLong(cur.getColumnIndex(columns[0])),
						cur.getLong(cur.getColumnIndex(columns[1])),
						cur.getLong(cur.getColumnIndex(columns[2])),
						0,
						cur.getString(cur.getColumnIndex(columns[3])),
						cur.getString(cur.getColumnIndex(columns[4])),
						cur.getInt(cur.getColumnIndex(columns[5])),
						cur.getInt(cur.getColumnIndex(columns[6])),
						cur.getInt(cur.getColumnIndex(columns[7])));
				item.setSlot(cur.getInt(cur.getColumnIndex(columns[8])));
				item.setSimId(cur.getString(cur.getColumnIndex(columns[9])));
				circlSmsList.add(item);
				cur.moveToNext();
			}
		}
		if(cur != null){
			cur.close();
		}
		return circlSmsList;
	}
	
	/**
	 * 发送定时短信
	 */
	public static boolean sendTimeSms(Context context, String id, String address, String body, int phoneId){
		HashSet<String> recipientsSet = new HashSet<String>();
		// Each ';'-separated part is one recipient. The set drops duplicates for the thread
		// lookup, while the sender still receives the full array, so "a;b;a" gives a set of two
		// but an array of three.
		String[] number =  address.split(";");
		for (int i = 0 ; i < number.length ; i++) {
			recipientsSet.add(number[i]);
		}

		// The thread id ties the sent message to the conversation for exactly this set of
		// recipients.
		long threadId = Telephony.Threads.getOrCreateThreadId(context, recipientsSet);
		MessageSender sender = new SmsMessageSender(context, number, body, threadId, phoneId);
		// A failed send returns false before last_time is updated, so the schedule doesn't treat
		// the message as sent.
		try {
			sender.sendMessage(threadId);
		} catch (MmsException e) {
			e.printStackTrace();
			return false;
		}
		//更新最后一次发送时间
		ContentValues values = new ContentValues();
		// sendScheduleSms compares this timestamp with the current time to get day, week or month
		// gaps; a last_time of 0 is read there as never sent.
		values.put("last_time", System.currentTimeMillis());
		context.getContentResolver().update(TimeSmsTable.TimeSms.CONTENT_URI, 
				values, "_id =?", new String[]{id});
		return true;
	}
	
	public static void updateTimeSmsState(Context context, String id, int state){
		// Writes one of the STATE_ constants to the row whose _id matches.
		ContentValues values = new ContentValues();
		values.put(columns[5], state);
		context.getContentResolver().update(TimeSmsTable.TimeSms.CONTENT_URI, 
				values, columns[0] + "=?", new String[]{id});
	}
	
	/**
	 * 为某一条短信设置一个alarm，在actionTime时触发
	 * @param context
	 * @param entity
	 */
	public static void setTimeTaskToSendSms(Context context, TimeSmsEntity entity){
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent sendTimeSmsIntent = new Intent(context, TimeSmsBroadcastReceiver.class);
		// The extras copy the row's fields into the intent, so the receiver gets the values as
		// they were when the alarm was set.
		Bundle bundleExtras = new Bundle();
		bundleExtras.putString("address", entity.getAddress());
		bundleExtras.putString("body", entity.getBody());
		bundleExtras.putString("id", String.valueOf(entity.getId()));
		bundleExtras.putInt("state", entity.getState());
		bundleExtras.putInt("slot", entity.getSlot());
		bundleExtras.putString("simId", entity.getSimId());
		sendTimeSmsIntent.putExtras(bundleExtras);
		//用于区分intent是否相同
		int requestCode = Integer.valueOf(String.valueOf(entity.getId()));
		// The row id serves as the request code, so each row gets its own PendingIntent, and
		// FLAG_CANCEL_CURRENT replaces an earlier alarm for the same row instead of leaving a
		// second one. An id outside the int range makes Integer.valueOf throw
		// NumberFormatException.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, sendTimeSmsIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// RTC_WAKEUP reads actionTime as wall-clock milliseconds and wakes the device; a time
		// already in the past fires as soon as it is set, which is what happens to catch-up times
		// in sendScheduleSms that fall earlier today.
		alarmManager.set(AlarmManager.RTC_WAKEUP, entity.getActionTime(), pendingIntent);
	}
	
	/**
	 * 删除一条短信
	 * @param id	短信的id
	 */
	public static void deleteTimeSms(Context context, long id){
		context.getContentResolver().delete(TimeSmsTable.TimeSms.CONTENT_URI,
				columns[0] + "=?",
				new String[]{String.valueOf(id)});
	}
	
	/**
	 * 立即发送定时短信
	 */
	public static boolean sendTimeSmsNow(Context context, TimeSmsEntity entity) {
		// On a dual-mode phone the message goes out only if the slot still holds the SIM stored
		// with the entry. Otherwise nothing is sent, last_time is left unchanged and false is
		// returned. Single-SIM phones pass -1 as the phone id.
		if (phoneManager.getInstance(context).isDualModePhone()) {
			if (dualSimCardCanSend(context, entity)) {
				return sendTimeSms(context, String.valueOf(entity.getId()), entity.getAddress(), entity.getBody(), entity.getSlot());
			}
		} else {
			return sendTimeSms(context, String.valueOf(entity.getId()), entity.getAddress(), entity.getBody(), -1);
		}
		return false;
	}
	
	/**
	 * 查询一条循环短信是否需要发送
	 * @param id	短信的id
	 */
	public static boolean isNeedToSendTimeSms(Context context, String id){
		boolean result = false;
		Cursor cursor = NdCursorWrapper.createCursor(context.getContentResolver().query(TimeSmsTable.TimeSms.CONTENT_URI, columns, "_id =?", new String[]{id}, null));
		try{
			if(cursor.moveToFirst()){
				// A repeating row (circle not 0) always needs sending; a one-time row needs it
				// unless it is already marked sent. A missing row or an exception while reading
				// leaves the result false.
				if(cursor.getInt(cursor.getColumnIndex(TimeSmsUtil.columns[7])) != 0){
					result = true;
				}else{
					//判断是否已经发过了
					if(cursor.getInt(cursor.getColumnIndex(TimeSmsUtil.columns[5])) == TimeSmsUtil.STATE_SENDED){
						result = false;
					}else{
						result = true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 发送通知
	 */
	public static void sendNotification(Context context, String address, String body){
		// Every call posts under TIMESMS_NOTIFICATION_ID, so a new notification replaces the
		// previous one instead of stacking.
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = new Notification(R.drawable.stat_notify_sms, "成功为您发送一条定时短信", System.currentTimeMillis());
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	    Intent toSmsComposerIntent = new Intent(context, TimeSmsActivity.class);
	    toSmsComposerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent to
	    // TimeSmsActivity across calls.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name,
	            toSmsComposerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    notification.setLatestEventInfo(context, address, body, contentIntent);
	    notificationManager.notify(TIMESMS_NOTIFICATION_ID, notification);
	}
	
	/**
	 * 检查所有短信，判断是否需要发送，以及下次发送的alarm
	 */
	public static void sendScheduleSms(Context context){
		// Circle values: 0 once, 1 daily, 2 weekly, 3 monthly, 4 yearly; any other value is
		// skipped.
		List<TimeSmsEntity> circlSmsList = getAllTimeSms(context);
		if(circlSmsList.size() > 0){
			Calendar now = Calendar.getInstance();
			Calendar calTemp = Calendar.getInstance();
			// Each row is handled on its own. The break after a failed send leaves only the
			// switch, so the loop moves on to the next row, and the failed row keeps its state and
			// last_time.
			for(TimeSmsEntity item : circlSmsList ){
				switch(item.getCircle()){
				case 0 :
					//只发一次
					Log.v(TAG, "send just one time");
					if(item.getState() == TimeSmsUtil.STATE_WAIT_TO_SEND){
						//判断是否过期
						if(item.getActionTime() < System.currentTimeMillis()){
							if(item.getResend() == 0){//过期且不补发，标记为过期
								updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_OUT_TIME);
							}else{//过期补发短信
								if (phoneManager.getInstance(context).isDualModePhone()) {
									// If the SIM check fails, nothing is sent and the row stays
									// waiting, so a later run tries again.
									if (dualSimCardCanSend(context, item)) {
										if (!sendTimeSms(context, String.valueOf(item.getId()), item.getAddress(), item.getBody(), item.getSlot())) break;
										sendNotification(context, item.getAddress(), item.getBody());
										updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_SENDED);
									}
								} else {
									if (!sendTimeSms(context, String.valueOf(item.getId()), item.getAddress(), item.getBody(), -1)) break;
									sendNotification(context, item.getAddress(), item.getBody());
									updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_SENDED);
								}
							}
						}else{
							setTimeTaskToSendSms(context, item);
						}
					}
					break;
				case 1 :
					Log.v(TAG, "send each day ");
					//每天发
					now.setTimeInMillis(System.currentTimeMillis());
					calTemp.setTimeInMillis(item.getActionTime());
					//首次发送
					if(item.getLastTime() == 0){
						Log.v(TAG, "每天，lasttime = 0");
						// Copying the current year first lets the day-of-year compare work for a
						// row created in an earlier year.
						calTemp.set(Calendar.YEAR, now.get(Calendar.YEAR));
						if(calTemp.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)){//今天，首次
							if(calTemp.getTimeInMillis() >= now.getTimeInMillis()){
								Log.v(TAG, "每天，首次");
								setTimeTaskToSendSms(context, item);
							}
						}else if(calTemp.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)){//以前，首次，补发
							Log.v(TAG, "每天，首次补发");
							calTemp.set(Calendar.MONTH, now.get(Calendar.MONTH));
							calTemp.set(Calendar.DATE, now.get(Calendar.DATE));
							item.setActionTime(calTemp.getTimeInMillis());
							setTimeTaskToSendSms(context, item);
						}
					}else{//非首次发送
						Log.v(TAG, "每天，lasttime != 0");
						calTemp.setTimeInMillis(item.getLastTime());
						// Gap 0 means last sent today and nothing is done; 1 means last sent
						// yesterday, so today's slot is scheduled; more than 1 means days were
						// missed, so one catch-up message is sent now.
						int dayGap = periodsBetween(calTemp, now, false);
						if(dayGap == 1){//正常重发
							Log.v(TAG, "每天，重复发");
							// Keeps the stored time of day and moves only the date to today.
							calTemp.setTimeInMillis(item.getActionTime());
							calTemp.set(Calendar.YEAR, now.get(Calendar.YEAR));
							calTemp.set(Calendar.MONTH, now.get(Calendar.MONTH));
							calTemp.set(Calendar.DATE, now.get(Calendar.DATE));
							item.setActionTime(calTemp.getTimeInMillis());
							Log.v(TAG, calTemp.getTime().toLocaleString());
							setTimeTaskToSendSms(context, item);
						}else if(dayGap > 1){//补发
							Log.v(TAG, "每天，重复补发");
							if (phoneManager.getInstance(context).isDualModePhone()) {
								if (dualSimCardCanSend(context, item)) {
									if (!sendTimeSms(context, String.valueOf(item.getId()), item.getAddress(), item.getBody(), item.getSlot())) break;
									updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_SENDED);
									sendNotification(context, item.getAddress(), item.getBody());
								}
							} else {
								if (!sendTimeSms(context, String.valueOf(item.getId()), item.getAddress(), item.getBody(), -1)) break;
								updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_SENDED);
								sendNotification(context, item.getAddress(), item.getBody());
							}
						}
					}
					break;
				case 2 :
					//每周发
					now.setTimeInMillis(System.currentTimeMillis());
					calTemp.setTimeInMillis(item.getActionTime());
					if(item.getLastTime() == 0){
						Log.v(TAG, "每周，lasttime = 0");
						calTemp.set(Calendar.YEAR, now.get(Calendar.YEAR));
						// Only the current week of a first send is scheduled, and only on the
						// weekday stored with the row; other days of that week do nothing.
						if(calTemp.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)){//本周，首次
							if(calTemp.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)){//今天，首次
								if(calTemp.getTimeInMillis() >= now.getTimeInMillis()){
									Log.v(TAG, "每周，首次");
									setTimeTaskToSendSms(context, item);
								}
							}
						}else if(calTemp.get(Calendar.WEEK_OF_YEAR) < now.get(Calendar.WEEK_OF_YEAR)){//以前，首次，补发
							calTemp.set(Calendar.MONTH, now.get(Calendar.MONTH));
							calTemp.set(Calendar.WEEK_OF_YEAR, now.get(Calendar.WEEK_OF_YEAR));
							if(calTemp.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)){//今天，首次
								Log.v(TAG, "每周，首次补发");
								item.setActionTime(calTemp.getTimeInMillis());
								setTimeTaskToSendSms(context, item);
							}
						}
					}else{
						Log.v(TAG, "每周，lasttime != 0");
						calTemp.setTimeInMillis(item.getLastTime());
						// Counted between week starts, so last sent Friday and now Monday of the
						// next week gives 1.
						int weekGap = periodsBetween(calTemp, now, true);
						if(weekGap == 1){//正常重发
							Log.v(TAG, "每周，重复发");
							calTemp.setTimeInMillis(item.getActionTime());
							calTemp.set(Calendar.YEAR, now.get(Calendar.YEAR));
							calTemp.set(Calendar.MONTH, now.get(Calendar.MONTH));
							calTemp.set(Calendar.WEEK_OF_YEAR, now.get(Calendar.WEEK_OF_YEAR));
							// Within the next week, the alarm is set only on the stored weekday,
							// so runs on other weekdays leave it unscheduled.
							if(calTemp.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)){//今天
								item.setActionTime(calTemp.getTimeInMillis());
								setTimeTaskToSendSms(context, item);
							}
						}else if(weekGap > 1){//补发
							Log.v(TAG, "每周，重复补发");
							if (phoneManager.getInstance(context).isDualModePhone()) {
								if (dualSimCardCanSend(context, item)) {
									if (!sendTimeSms(context, String.valueOf(item.getId()), item.getAddress(), item.getBody(), item.getSlot())) break;
									updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_SENDED);
									sendNotification(context, item.getAddress(), item.getBody());
								}
							} else {
								if (!sendTimeSms(context, String.valueOf(item.getId()), item.getAddress(), item.getBody(), -1)) break;
								updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_SENDED);
								sendNotification(context, item.getAddress(), item.getBody());
							}
						}
					}
					break;
				case 3 :
					//每月发
					now.setTimeInMillis(System.currentTimeMillis());
					calTemp.setTimeInMillis(item.getActionTime());
					if(item.getLastTime() == 0){
						Log.v(TAG, "每月，lasttime = 0");
						calTemp.set(Calendar.YEAR, now.get(Calendar.YEAR));
						if(calTemp.get(Calendar.MONTH) == now.get(Calendar.MONTH)){//本月，首次
							if(calTemp.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){//今天，首次
								if(calTemp.getTimeInMillis() >= now.getTimeInMillis()){
									Log.v(TAG, "每月，首次");
									setTimeTaskToSendSms(context, item);
								}
							}
						}else if(calTemp.get(Calendar.MONTH) < now.get(Calendar.MONTH)){//以前，首次，补发
							calTemp.set(Calendar.MONTH, now.get(Calendar.MONTH));
							if(calTemp.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){//今天，首次
								Log.v(TAG, "每yue，首次补发");
								item.setActionTime(calTemp.getTimeInMillis());
								setTimeTaskToSendSms(context, item);
							}
						}
					}else{
						Log.v(TAG, "每yue，lasttime != 0");
						calTemp.setTimeInMillis(item.getLastTime());
						// Whole calendar months, ignoring days: last sent in December (month 11)
						// and now January of the next year (month 0) gives 1*12 + 0 - 11 = 1.
						int monthGap = (now.get(Calendar.YEAR) - calTemp.get(Calendar.YEAR)) * 12
								+ now.get(Calendar.MONTH) - calTemp.get(Calendar.MONTH);
						if(monthGap == 1){//正常重发
							Log.v(TAG, "每月，重复发");
							calTemp.setTimeInMillis(item.getActionTime());
							calTemp.set(Calendar.YEAR, now.get(Calendar.YEAR));
							calTemp.set(Calendar.MONTH, now.get(Calendar.MONTH));
							// The alarm is set only when today is the stored day of the month;
							// other days in the month do nothing.
							if(calTemp.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)){//今天
								item.setActionTime(calTemp.getTimeInMillis());
								setTimeTaskToSendSms(context, item);
							}
						}else if(monthGap > 1){//补发
							Log.v(TAG, "每月，重复补发");
							if (phoneManager.getInstance(context).isDualModePhone()) {
								if (dualSimCardCanSend(context, item)) {
									if (!sendTimeSms(context, String.valueOf(item.getId()), item.getAddress(), item.getBody(), item.getSlot())) break;
									updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_SENDED);
									sendNotification(context, item.getAddress(), item.getBody());
								}
							} else {
								if (!sendTimeSms(context, String.valueOf(item.getId()), item.getAddress(), item.getBody(), -1)) break;
								updateTimeSmsState(context, String.valueOf(item.getId()), TimeSmsUtil.STATE_SENDED);
								sendNotification(context, item.getAddress(), item.getBody());
							}
						}
					}
					break;
				case 4 :
					//每年发
					now.setTimeInMillis(System.currentTimeMillis());
					calTemp.setTimeInMillis(item.getActionTime());
					// A waiting yearly row in its own year gets an alarm only if its time is still
					// ahead. Otherwise it is moved to this year and scheduled only when today is
					// its day of year.
					if(item.getState() == TimeSmsUtil.STATE_WAIT_TO_SEND){
					if(calTemp.get(Calendar.YEAR) == now.get(Calendar.YEAR)){//本年，首次
						if(calTemp.getTimeInMillis() >= now.getTimeInMillis()){
							Log.v(TAG, "每年，首次");
							setTimeTaskToSendSms(context, item);
						}
					}else{
						calTemp.set(Calendar.YEAR, now.get(Calendar.YEAR));
						// actionTime is updated in memory only; setTimeTaskToSendSms uses it, but
						// nothing writes it back to the table.
						item.setActionTime(calTemp.getTimeInMillis());
						if(calTemp.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)){//今天，首次
							Log.v(TAG, "每年，首次");
							setTimeTaskToSendSms(context, item);
						}
					}
				}else{
						// The else branch covers entries no longer waiting. They are rescheduled
						// only when the stored year is not later than now and the day of year is
						// today.
						if((now.get(Calendar.YEAR) - calTemp.get(Calendar.YEAR)) >= 0){
							calTemp.set(Calendar.YEAR, now.get(Calendar.YEAR));
							item.setActionTime(calTemp.getTimeInMillis());
							if(calTemp.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)){//今天，重复
								Log.v(TAG, "每年，重复");
								setTimeTaskToSendSms(context, item);
							}
						}
					}
					break;
				}
			}
		}
	}
	
	private static int periodsBetween(Calendar from, Calendar to, boolean weeks) {
		// The inputs are cloned because sendScheduleSms keeps reusing its calendars after this
		// call.
		Calendar a = (Calendar) from.clone();
		Calendar b = (Calendar) to.clone();
		for (Calendar c : new Calendar[]{a, b}) {
			// Both ends are cut to midnight, so the hour of the last send doesn't matter: Monday
			// 23:00 to Wednesday 01:00 becomes midnight to midnight, 48 hours, giving 2.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (weeks) {
				// In week mode both ends also move to the first day of their week, so any two days
				// of neighbouring weeks count as 1.
				c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
			}
		}
		long period = (weeks ? 7L : 1L) * 24 * 60 * 60 * 1000;
		// Rounding absorbs days of 23 or 25 hours around a daylight-saving change; 47 hours gives
		// 1.96, which rounds to 2. The result is negative when from is later than to.
		return (int) Math.round((double) (b.getTimeInMillis() - a.getTimeInMillis()) / period);
	}
	
	/**
	 * 检查SIM卡是否可用。
	 */
	public static boolean dualSimCardCanSend(Context context, TimeSmsEntity item) {
		if (phoneManager.getInstance(context).isDualModePhone()) {
			int itemSlot = item.getSlot();
			String itemSimId = item.getSimId();
			// An empty slot reports null and fails the check, as does a different SIM in the slot;
			// non-dual-mode phones always get false.
			String currendSimId = phoneManager.getInstance(context).getSimIdBySlot(itemSlot);
			if (currendSimId == null || (!itemSimId.equals(currendSimId))) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
}
