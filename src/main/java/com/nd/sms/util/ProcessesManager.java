package com.nd.sms.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.nd.util.Log;

import java.util.List;

/**
 * Stops the background processes of the other apps that take in new SMS, so that this app's
 * receiver gets each message first.
 */
public class ProcessesManager {
	private static final String TAG = "ProcessesManager";
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	public static void killCompetingProcesses(Context context) {
		PackageManager pm = context.getPackageManager();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(SMS_RECEIVED), 0);
		if (receivers == null || am == null) {
			return;
		}
		for (ResolveInfo info : receivers) {
			String pkg = info.activityInfo == null ? null : info.activityInfo.packageName;
			if (pkg == null || pkg.equals(context.getPackageName())) {
				continue;
			}
			try {
				am.killBackgroundProcesses(pkg);
				Log.v(TAG, "killBackgroundProcesses " + pkg);
			} catch (SecurityException e) {
				Log.e(TAG, "killBackgroundProcesses " + pkg, e);
			}
		}
	}
}
