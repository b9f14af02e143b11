// Stand-in for the 91 platform sign-in SDK (NdCommplatform). It has no login screen and no account server:
// ndLogin signs in one fixed local account at once (uin LOCAL_UIN, session LOCAL_SESSION_ID) and reports 0,
// ndLogout signs it out. The account has no portrait, and no newer app version is ever offered.
package com.nd.commplatform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdIcon;

public class NdCommplatform {
	public static final String LOCAL_UIN = "10000001";
	public static final String LOCAL_SESSION_ID = "local-session-10000001";
	public static final String LOCAL_NICKNAME = "本机用户";

	private static NdCommplatform instance;
	private boolean logined;

	public static synchronized NdCommplatform getInstance() {
		if (instance == null) {
			instance = new NdCommplatform();
		}
		return instance;
	}

	public void initial(int flag, NdAppInfo appInfo) {
	}

	public void ndSetDebugMode(int mode) {
	}

	/** The local account signs in without asking: there is no login screen. */
	public boolean isAutoLogin(Context context) {
		return true;
	}

	public void ndLogin(Context context, NdMiscCallbackListener.OnLoginProcessListener listener) {
		logined = true;
		listener.finishLoginProcess(0);
	}

	public void ndLogout(int flag, Context context) {
		logined = false;
	}

	public boolean isLogined() {
		return logined;
	}

	public String getLoginUin() {
		return logined ? LOCAL_UIN : null;
	}

	public String getSessionId() {
		return logined ? LOCAL_SESSION_ID : null;
	}

	public String getLoginNickName() {
		return logined ? LOCAL_NICKNAME : null;
	}

	/** The platform never goes to the background: it shows no screen of its own. */
	public void setOnPlatformBackground(NdMiscCallbackListener.OnPlatformBackground listener) {
	}

	/** Code 0 with result 0: no newer version. */
	public void ndAppVersionUpdate(Context context, NdCallbackListener<Integer> listener) {
		listener.callback(0, 0);
	}

	/** The local account has no portrait: code 0 with an icon without image. */
	public void ndGetPortraitEx(String uin, int type, String checkSum, Context context, NdCallbackListener<NdIcon> listener) {
		listener.callback(0, new NdIcon(null));
	}

	/** A plain grey square. */
	public Bitmap ndGetDefaultPhoto(int type, Context context) {
		Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.LTGRAY);
		return photo;
	}
}
