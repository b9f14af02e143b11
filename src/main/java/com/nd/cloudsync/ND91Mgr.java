/*
 * Wraps NdCommplatform for the rest of the app. init registers the app info and keeps the passed
 * Activity, login91 turns platform result codes into LoginLister calls, and logout ends both the
 * platform and NDCloudMgr sessions. The other methods forward status queries. checkVersionUpdate
 * finishes the Activity stored by init, so init must run first, and destory clears it.
 */
package com.nd.cloudsync;

import android.app.Activity;
import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdAppInfo;

public class ND91Mgr {
	private static ND91Mgr instance;
	/**
	 * Set by init and cleared by destory; only the checkVersionUpdate callback uses it.
	 */
	private static Activity activity;

	public static String SMS_CONSUMER_KEY = "YOUR_SMS_CONSUMER_KEY";
	public static String SMS_CONSUMER_SECRET = "YOUR_SMS_CONSUMER_SECRET";

	private static final int sInAppId = 0;
	private static final String sInAppKey = "YOUR_IN_APP_KEY";
	public static final int sOutAppId = 0;
	public static final String sOutAppKey = "YOUR_OUT_APP_KEY";

	public static ND91Mgr getInstance() {
		if (instance == null) {
			instance = new ND91Mgr();
		}
		return instance;
	}

	public final void init(Context context) {
		// Throws ClassCastException unless an Activity is passed.
		activity = (Activity) context;
		NdAppInfo appInfo = new NdAppInfo();

		appInfo.setCtx(context);
		appInfo.setAppId(sOutAppId);
		appInfo.setAppKey(sOutAppKey);

		NdCommplatform.getInstance().initial(0, appInfo);

		NdCommplatform.getInstance().ndSetDebugMode(0);
	}

	public boolean isAutoLogin(Context context) {
		return NdCommplatform.getInstance().isAutoLogin(context);
	}

	/**
	 * 登陆
	 * 
	 * @param context
	 * @param lister
	 */
	public void login91(Context context, final LoginLister lister) {
		NdCommplatform.getInstance().ndLogin(context,
				new NdMiscCallbackListener.OnLoginProcessListener() {
					@Override
					public void finishLoginProcess(int code) {
						// Only 0 means success. -12 maps to cancel and -102 to failure; every
						// other code, including -7 and -2, goes to onError with the code passed
						// through.
						switch (code) {
						case 0:
							lister.onSuccess();
							break;

						case -12:
							lister.onCanle();
							break;

						case -7:
						case -2:
							lister.onError(code);
							break;

						case -102:
							lister.onFail();
							break;

						default:
							lister.onError(code);
							break;
						}
					}
				});

	}

	public void OnPlatformBackground(
			final OnPlatformBackgroundLister lister) {
		NdCommplatform.getInstance().setOnPlatformBackground(
				new NdMiscCallbackListener.OnPlatformBackground() {

					@Override
					public void onPlatformBackground() {
						lister.onPlatformBackground();
					}
				});

	}

	public static interface OnPlatformBackgroundLister {
		void onPlatformBackground();
	}

	public static interface LoginLister {
		public void onSuccess();// 登录成功回调

		public void onError(int error);// 登录错误回调

		public void onFail();// 登录失败回调

		public void onCanle();// 取消登录回调
	}

	/**
	 * 注销
	 * 
	 * @param context
	 */
	public final void logout(Context context) {
		// Logs out of the platform first and then clears the cloud session, so one call ends both.
		NdCommplatform.getInstance().ndLogout(1, context);
		NDCloudMgr.getInstance().logout();
	}

	/**
	 * 判断用户状态
	 * 
	 * @return
	 */
	public boolean isLogin() {
		return NdCommplatform.getInstance().isLogined();
	}

	/**
	 * 获取用户ID
	 * 
	 * @return
	 */
	public String getLoginUin() {
		return NdCommplatform.getInstance().getLoginUin();
	}

	/**
	 * 获取用户sessionId
	 * 
	 * @return
	 */
	public String getSessionId() {
		return NdCommplatform.getInstance().getSessionId();
	}

	/**
	 * 释放持有的Activity
	 */
	public final void destory() {
		// Drops the reference so the Activity can be collected. The checkVersionUpdate callback
		// must not arrive after this, since it finishes that Activity.
		if (activity != null)
			activity = null;
	}

	/**
	 * 更新
	 * 
	 * @param mContext
	 */
	public final void checkVersionUpdate(Context mContext) {
		NdCommplatform.getInstance().ndAppVersionUpdate(mContext,
				new NdCallbackListener<Integer>() {

					@Override
					public void callback(int responseCode, Integer result) {
						// result is an Integer that the switch unboxes, and it is read only when
						// responseCode is 0.
						if (responseCode == 0) {
							// 结果为2或5时关闭当前Activity
							switch (result) {
							case 2:
								activity.finish();
								break;
							case 5:
								activity.finish();
								break;
							default:
								break;
							}
						}
					}
				});
	}
}
