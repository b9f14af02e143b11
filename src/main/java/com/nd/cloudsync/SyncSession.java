/*
 * Process-wide login state for the contact sync service, kept in one static field. login takes the
 * uin and session id of the current platform account, marks the state as logging in, initializes
 * the synchronizer and asks it to log in. The callback moves the state to logged in on result 200,
 * and back to logged out on any other result. isLogin and getLoginState only read that field.
 */
package com.nd.cloudsync;

import android.content.Context;
import android.text.TextUtils;

import com.nd.commplatform.NdCommplatform;
import com.nd.sms.SmsApp;
import com.nd.sync.android.listener.NDLoginLister;
import com.nd.sync.android.manager.NdSynchronizer;

public class SyncSession {
	private static String tag = "SyncSession";

	// 未登录
	private static final int STATE_LOGOUT = 0;

	private static final int STATE_LOGGING = 1;

	private static final int STATE_LOGIN = 2;

	private static int mState = STATE_LOGOUT;

	public static void login() {
		Context context = SmsApp.getApplication();
		// 91账号
		String uin = NdCommplatform.getInstance().getLoginUin();
		// Without a logged-in platform account the call returns before touching the state, so any
		// previous state is kept.
		if (TextUtils.isEmpty(uin)) {
			return;
		}
		
		String sesssionId = NdCommplatform.getInstance().getSessionId();

		// 平台应用ID
		int appId = 0;
		
		// The state is set before the request, so callers polling getLoginState see 1 until the
		// callback arrives.
		mState = STATE_LOGGING;

		NdSynchronizer.init(context);
		NdSynchronizer.NdSynchronizerLogin(context, uin, sesssionId,
				appId, ND91Mgr.SMS_CONSUMER_KEY, ND91Mgr.SMS_CONSUMER_SECRET,
				new NDLoginLister() {
					@Override
					public void getResult(int result) {
						// Only 200 counts as success. Any other code, e.g. 401, resets the state
						// to 0 so login can be tried again.
						if (result == 200) {
							mState = STATE_LOGIN;
						} else {
							System.out.println("登录云同步错误,错误码："+result);
							mState = STATE_LOGOUT;
						}
					}
				});
	}

	public static void logout() {
	}

	public static boolean isLogin() {
		return mState == STATE_LOGIN;
	}

	public static int getLoginState() {
		return mState;
	}

	public static void initSync() {
		// Turns off the synchronizer's logging.
		NdSynchronizer.NdSynchronizerSetLogOpen(false);
	}
}
