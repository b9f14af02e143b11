/*
 * Responds to a broadcast by checking whether the mobile or Wi-Fi network is currently connected
 * and, if either is, starting LocalService with a connection-changed action. The received intent's
 * contents are not read; only the current connectivity decides.
 */
package com.nd.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.sms.service.LocalService;

import java.util.ArrayList;
import java.util.List;

public class ConnectChangeReceiver extends BroadcastReceiver {

	private final static String TAG = "ConnectChangeReceiver";
	@SuppressWarnings("unused")
	private Context mContext;

	private List<Integer> receiveIds = new ArrayList<Integer>(); 
	
	@Override
	public void onReceive(Context context, android.content.Intent intent) {
		mContext = context;
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null for a network type the device lacks, so each is
		// null-checked before isConnected; with both down nothing is started.
		if((mobNetworkInfo != null && mobNetworkInfo.isConnected())
			|| (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()))
		{			
		    Intent intentSevice = new Intent(context,LocalService.class);
            intentSevice.setAction("com.nd.sms.action.CONNECTION_CHANGED");
            context.startService(intentSevice);					
		}
	}
}
