// Stand-in for the Umeng social SDK's service. There is no network to the platforms here, so nothing is
// ever authorised: authorisation reports failure (no uid), a share reports -101 (not authorised) for each
// platform, a user-info request reports -101, and removing an authorisation reports done (200).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class UMSocialService {
	private static final int NOT_AUTHORISED = -101;
	private final SocializeEntity entity = new SocializeEntity();

	public void setGlobalConfig(SocializeConfig config) {
	}

	public void doOauthVerify(Activity activity, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		listener.onComplete(new Bundle(), platform);
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener) {
		listener.onStart();
		listener.onComplete(200, entity);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		listener.onComplete(NOT_AUTHORISED, null);
	}

	public void postShare(Context context, SHARE_MEDIA platform, UMShareMsg msg, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		listener.onComplete(platform, NOT_AUTHORISED, entity);
	}

	public void postShareMulti(Context context, UMShareMsg msg, SocializeListeners.MulStatusListener listener,
			SHARE_MEDIA... platforms) {
		listener.onStart();
		listener.onComplete(new MultiStatus(platforms, NOT_AUTHORISED), NOT_AUTHORISED, entity);
	}
}
