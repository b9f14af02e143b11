// Stand-in for the Umeng social sample code: the service configuration it builds.
package com.umeng.soexample.socialize;

import android.content.Context;

import com.umeng.socialize.bean.SocializeConfig;

public class SocialDemoConfig {
	public static SocializeConfig getSocialConfig(Context context) {
		return new SocializeConfig();
	}
}
