// Stand-in for the Umeng social sample code: what an authorising/sharing screen offers (MainActivity implements it).
package com.umeng.soexample.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

public interface authorizeInterface {
	void authorize(SHARE_MEDIA type);

	void share(List<SHARE_MEDIA> list, String content, String who);
}
