/*
 * Checks for and announces new app versions. check downloads the remote version string and
 * compares it with the installed versionName by numeric segments. update and startUpdateActivity
 * then open UpdateActivity, through a notification or directly, passing the version with a "v"
 * prefix and the version history text. checkIntelligent asks the update library for
 * incremental-update info and starts the activity when its callback fires.
 */
package com.nd.sms.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nd.android.smartupdate.CallbackListener;
import com.nd.android.smartupdate.Response;
import com.nd.android.smartupdate.UpdateManager;
import com.nd.sms.R;
import com.nd.sms.activity.UpdateActivity;
import com.nd.sms.net.HttpDownloader;
import com.nd.sms.net.http.HttpUtils;
import com.nd.util.Log;

import java.io.IOException;

public class UpdateVersion {
	private static final String TAG = "UpdateVersion";
	public static String check(Context context) {
		// Stays "" when the remote version is not newer or the package lookup fails, while an
		// empty or failed download gives null, so callers can tell the cases apart.
		String result = "";
		HttpDownloader httpDownloader = new HttpDownloader();
		String version_url = context.getString(R.string.version_url);
		String ver = httpDownloader.download(version_url);
		if (ver == null || ver.equals("")) {
			result = null;
		} else {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						context.getApplicationInfo().packageName, 0);
				if (info != null) {
					String packageVer = info.versionName;
					// only report a version newer than the installed one
					if (compare(ver, packageVer) > 0) {
						result = ver;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return result;
	}

	public static void update(Context context, String ver) {
		String ver_historyUrl = context.getString(R.string.ver_history_url);
		HttpDownloader httpDownloader = new HttpDownloader();
		String ver_history = httpDownloader.download(ver_historyUrl);

		Intent updateIntent = new Intent(context, UpdateActivity.class);
		updateIntent.putExtra("version", "v" + ver);
		updateIntent.putExtra("ver_history", ver_history);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so the
		// latest version and history are delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				updateIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		String tickerText = context.getString(R.string.update_ticker_text, ver);
		Notification notif = new Notification(R.drawable.icon, tickerText,
				System.currentTimeMillis());

		notif.setLatestEventInfo(context, tickerText, ver_history,
				contentIntent);
		notif.defaults = Notification.DEFAULT_LIGHTS;
		// The string resource id doubles as the notification id, so repeated calls replace the
		// same notification.
		nm.notify(R.string.update_ticker_text, notif);
	}

	private static int compare(String one, String another) {
		// Equal strings return 0 without parsing.
		if (!one.equals(another)) {
			String[] ones = one.split("\\.");
			String[] anothers = another.split("\\.");

			// Missing segments count as 0, so "1.2" equals "1.2.0". Segments compare as numbers,
			// so "1.10" is newer than "1.9".
			int length = Math.max(ones.length, anothers.length);
			for (int i = 0; i < length; i++) {
				// A non-numeric segment makes Integer.parseInt throw NumberFormatException.
				int o = (i < ones.length) ? Integer.parseInt(ones[i]) : 0;
				int a = (i < anothers.length) ? Integer
						.parseInt(anothers[i]) : 0;
				if (o != a) {
					return (o < a) ? -1 : 1;
				}
			}
		}
		return 0;
	}
	public static String getVerHistoryInfo(Context context){
		String ver_history = null ;
		String ver_historyUrl = context.getString(R.string.ver_history_url);
		try {
			// ver_history stays null when the request throws IOException.
			ver_history = HttpUtils.get(ver_historyUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ver_history;
	}
	public static void startUpdateActivity(Context context, String ver, String ver_history, boolean hasIncUpdate, boolean isManual){

		Intent updateIntent = new Intent(context, UpdateActivity.class);
		// NEW_TASK allows starting the activity from a context that is not an Activity.
		updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		updateIntent.putExtra("version", "v" + ver);
		updateIntent.putExtra("ver_history", ver_history);
		updateIntent.putExtra("manual", isManual);
		updateIntent.putExtra("show_intelligent", hasIncUpdate);
		context.startActivity(updateIntent);
	}
	public static void checkIntelligent(final Context context, final Intent intent){

		UpdateManager um = UpdateManager.getInstance();
		// The library is initialised before each request.
		um.init(context, null);
		um.requestUpdateInfo(context, new CallbackListener() {

			@Override
			public void callback(Response res) {
				// The version and history are read from the caller's intent extras when the
				// callback fires. show_intelligent is true only when the response reports a
				// positive incremental size.
				String version = intent.getStringExtra("version");
				String history = intent.getStringExtra("history");

				startUpdateActivity(context, version, history, res.incSize > 0 , false);
			}
		});
	}
}
