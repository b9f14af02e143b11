// Stand-in for the Umeng social SDK: the result code of each platform of a multi-platform share,
// keyed by platform name ("sina", "qzone", "tencent").
package com.umeng.socialize.bean;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MultiStatus {
	private final Map<String, Integer> children = new HashMap<String, Integer>();

	public MultiStatus(SHARE_MEDIA[] platforms, int code) {
		for (SHARE_MEDIA platform : platforms) {
			children.put(platform.name().toLowerCase(Locale.US), code);
		}
	}

	public Map<String, Integer> getAllChildren() {
		return children;
	}
}
