/*
 * Holds the application context and the handler that NdSmsSynchronizer.getInstance reuses, and
 * runs the contact-type login so that concurrent callers share a single attempt. Listeners are
 * queued in list under the class lock while isLoginIng is set. The thread that started the login
 * retries, and handlerCode then gives every queued listener the final code and clears the flag.
 */
package com.nd.sync.android.manager;

import android.content.Context;
import android.os.Handler;

import com.nd.sync.android.listener.NDLoginLister;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.sync.SyncManger;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.oauth.GlobalUserInfo;
import com.nd.sync.android.util.oauth.OAuthHelper;

import java.util.ArrayList;

public class NdSynchronizer {

	public static Handler mHandler;

	public static Context sContext;

	private static ArrayList<NDLoginLister> list = new ArrayList<NDLoginLister>();

	private static boolean isLoginIng = false;

	/**
	 * Keeps the application context rather than c, resets the contact and photo sync flags, and
	 * creates mHandler on the calling thread.
	 */
	public static void init(Context c) {

		sContext = c.getApplicationContext();

		GlobalUserInfo.setAppContext(sContext);

		SyncManger.sContactIng = false;
		SyncManger.sContact_Stop = false;
		SyncManger.sPhotoIng = false;
		SyncManger.sPhoto_Stop = false;

		HttpToolkit.sPhotoCanDown = true;

		mHandler = new Handler();

	}

	/**
	 * Runs synchronously on the caller's thread. If contact OAuth info already exists, only this
	 * lister is answered, with SERVER_SUCCESS, and no login starts.
	 */
	public static void NdSynchronizerLogin(Context c, String ndlogUin,
			String sid, int appid, String id, String secrect,
			NDLoginLister lister) {

		if (GlobalUserInfo.getAppContext() == null) {
			GlobalUserInfo.setAppContext(c);
		}
		if (GlobalUserInfo.hasOauthInfo(SyncType.Contact)) {
			if (lister != null)
				lister.getResult(HttpToolkit.SERVER_SUCCESS);
		} else {
			synchronized (NdSynchronizer.class) {
				if (lister != null)
					list.add(lister);

				// A later caller only queues its lister and returns; that lister is answered when
				// the running login calls handlerCode.
				if (isLoginIng) {
					return;
				}
				isLoginIng = true;
			}
			OAuthHelper oAuthHelper = new OAuthHelper();
			int code = 0;
			String checkURl = GlobalUserInfo.CONTACT_CHECK_91_LOGIN;

			for (int i = 0; i < 3; i++) {

				code = oAuthHelper.OAuthLogin(c, ndlogUin, sid, appid, id,
						secrect, checkURl, SyncType.Contact);
				if (code == HttpToolkit.SERVER_SUCCESS) {
					break;
				} else if (code == 400) {
					code = 400;
					handlerCode(code);
					return;
				}

			}
			if (code != HttpToolkit.SERVER_SUCCESS) {
				
				handlerCode(code); 
																			
				return;
			}

			SettingPreferences.setUser(c, ndlogUin);

			handlerCode(code);
		}

	}

	/**
	 * Swaps in a fresh list and clears isLoginIng under the lock, then calls listeners outside it.
	 * A listener that starts a new login from getResult therefore begins a new attempt instead of
	 * being queued forever.
	 */
	private static void handlerCode(int code) {
		ArrayList<NDLoginLister> done;
		synchronized (NdSynchronizer.class) {
			done = list;
			list = new ArrayList<NDLoginLister>();
			isLoginIng = false;
		}
		for (int i = 0; i < done.size(); i++) {

			done.get(i).getResult(code);

		}
	}

	public static void NdSynchronizerLogout(Context c) {
		if (GlobalUserInfo.getAppContext() == null) {
			GlobalUserInfo.setAppContext(c);
		}

		SettingPreferences.setUser(c, "");
		GlobalUserInfo.logout(c, SyncType.Contact);

	}

	public static boolean NdSynchronizerHasLogin() {
		return GlobalUserInfo.hasOauthInfo(SyncType.Contact);
	}

	/**
	 * Sets the global Log.logFlag switch.
	 */
	public static void NdSynchronizerSetLogOpen(boolean open) {
		Log.logFlag = open;
	}

}
