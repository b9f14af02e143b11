/*
 * Handles the broadcast for one scheduled SMS, reading its fields from the intent extras. It sends
 * only when TimeSmsUtil.isNeedToSendTimeSms agrees. On a dual-SIM phone, the SIM now in the stored
 * slot must have the stored simId; otherwise the record is marked 2 and nothing is sent. A
 * successful send marks the record 1, posts a notification and vibrates for one second. A failed
 * send returns with the state unchanged.
 */
package com.nd.sms.timesms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.nd.tms.phoneManager;
import com.nd.util.Log;

/**
 * @Description: 定时信广播接收者
 */
public class TimeSmsBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "TimeSmsBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "receive broadcast ,and send time sms");
		Bundle bundle = intent.getExtras();
		String addr = bundle.getString("address");
		String body = bundle.getString("body");
		String id = bundle.getString("id");
		int state = bundle.getInt("state");
		boolean isDualSimSend = false;
		Log.v(TAG, addr + " " + body + " " + id + " " + state);
		// 判断该定时信是否需要发送
		if (TimeSmsUtil.isNeedToSendTimeSms(context, id)) {
			Log.v(TAG, "isNeedToSendTimeSms");
			// 如果在发送之前，用户切换SIM卡，定时信将不会发送
			if (phoneManager.getInstance(context).isDualModePhone()) {
				/** 查找sim卡对应的slot */
				int slot = -1;
				if (phoneManager.getInstance(context).isDualModePhone()) {
					slot = bundle.getInt("slot");
					String simId = bundle.getString("simId");
					String currendSimId = phoneManager.getInstance(context)
							.getSimIdBySlot(slot);
					// A null current SIM id, or one that differs from the stored id, means the
					// card in that slot changed since scheduling.
					if (null != currendSimId && simId.equals(currendSimId)) {
						isDualSimSend = true;
					} else {
						isDualSimSend = false;
					}
				}
				if (isDualSimSend) {
					if (!TimeSmsUtil.sendTimeSms(context, id, addr, body, slot)) return;
					TimeSmsUtil.updateTimeSmsState(context, id, 1);
					TimeSmsUtil.sendNotification(context, addr, body);
					Vibrator vibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrate.vibrate(1000);
				} else {
					TimeSmsUtil.updateTimeSmsState(context, id, 2);
				}
			} else {
				// On single-SIM phones -1 is passed as the slot.
				if (!TimeSmsUtil.sendTimeSms(context, id, addr, body, -1)) return;
				TimeSmsUtil.updateTimeSmsState(context, id, 1);
				TimeSmsUtil.sendNotification(context, addr, body);
				Vibrator vibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrate.vibrate(1000);
			}
		}
	}
}
