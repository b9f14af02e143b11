/*
 * Runs a two-stage cloud login: first the ND91Mgr account login, then the NdSynchronizer sync
 * login, which uses that account's uin and session id. NdCloudLogin saves the caller's lister and
 * context in fields. The m91LoginLister callbacks read those fields, and logout reads the saved
 * context. current_state becomes logged-in only when the sync login answers 200.
 */
package com.nd.cloudsync;

import android.content.Context;

import com.nd.cloudsync.util.Tools;
import com.nd.sync.android.listener.NDLoginLister;
import com.nd.sync.android.manager.NdSynchronizer;

public class NDCloudMgr {
	private static final int STATE_LOGOUT = 0;
	private static final int STATE_LOGIN = 2;
	
	public static String imei;
	public static final int CLOUD_COMMON = 0;
	public static final int CLOUD_TYPE_SMS = 1;
	public static final int CLOUD_TYPE_CONTACT = 2;
	public static final int CLOUD_TYPE_CALL = 3;

	private static NDCloudMgr instance;
	public int current_state = STATE_LOGOUT;
	private LoginLister loginLister;

	/**
	 * Lazily creates the shared instance on first call; the public constructor still allows
	 * separate instances.
	 */
	public static NDCloudMgr getInstance() {
		if (null == instance) {
			instance = new NDCloudMgr();
		}
		return instance;
	}

	public NDCloudMgr() {

	}

	public void initND91(Context context) {
		ND91Mgr.getInstance().init(context);
		// login91 reports through m91LoginLister, whose onSuccess continues with the sync login.
		ND91Mgr.getInstance().login91(context, m91LoginLister);
	}

	private Context context;

	public void NdCloudLogin(Context context,final LoginLister lister) {
		// Resets the state so isLogin reports false until a new sync login returns 200.
		current_state = STATE_LOGOUT;
		loginLister = lister;
		this.context = context;
		imei = Tools.getInstance().getDeviceId(context);
		// If the account login is already live, it goes straight to the sync login; otherwise the
		// account login runs first and chains into it.
		if (!ND91Mgr.getInstance().isLogin()) {
			initND91(context);
		}else {
			NdSynchronizerLogin(context, lister);
		}
	}

	public void NdSynchronizerLogin(Context context,final LoginLister lister) {
		NdSynchronizer.init(context);
		// Reads the account's uin and session id, so ND91Mgr must already be logged in when this
		// runs.
		NdSynchronizer.NdSynchronizerLogin(context,
				ND91Mgr.getInstance().getLoginUin(), ND91Mgr.getInstance().getSessionId(), 0 /* app id placeholder */,
				ND91Mgr.SMS_CONSUMER_KEY, ND91Mgr.SMS_CONSUMER_SECRET,
				new NDLoginLister() {

					@Override
					public void getResult(int responseCode) {
						// 200 means the sync login succeeded
						if (responseCode == 200) {
							current_state = STATE_LOGIN;
							lister.onSuccess();
						} else {
							// A failure reaches the caller's lister once, through onError
							// with the response code.
							lister.onError(responseCode);
						}
					}
				});
	}

	public void logout() {
		NdSynchronizer.NdSynchronizerLogout(context);
		// Only the sync session is ended, so the account login stays live and the next
		// NdCloudLogin goes straight to the sync login.
		current_state = STATE_LOGOUT;
	}

	public int getCurrentLoginState() {
		return current_state;
	}

	public boolean isLogin() {
		// Both stages must hold: the sync login succeeded and the account login is still live.
		if (current_state == STATE_LOGIN && ND91Mgr.getInstance().isLogin()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bridges the account login's outcome to the lister saved in loginLister; on success it starts
	 * the sync login instead of notifying the caller.
	 */
	private ND91Mgr.LoginLister m91LoginLister = new ND91Mgr.LoginLister() {

		@Override
		public void onSuccess() {
			NdSynchronizerLogin(context,loginLister);
		}

		@Override
		public void onFail() {
			Tools.getInstance().showTip(context, "登录失败");
			loginLister.onFail();
		}

		@Override
		public void onCanle() {
			loginLister.onCanle();
		}

		@Override
		public void onError(int error) {
			// -2 signals that the network is unavailable
			if (error == -2) {
				Tools.getInstance().showTip(context, "请检查当前网络");
			}else {
				Tools.getInstance().showTip(context, "登录出错");
			}
			// The same code is forwarded after the tip, so the caller still sees -2 for a network
			// problem.
			loginLister.onError(error);
		}
	};

	public interface LoginLister {
		public void onSuccess();

		public void onFail();

		public void onCanle();

		public void onError(int error);
	}
}
