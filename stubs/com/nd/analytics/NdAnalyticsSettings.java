// Stand-in for the ND analytics SDK's settings: holds the app id and key it is given.
package com.nd.analytics;

public class NdAnalyticsSettings {
	private int appId;
	private String appKey;

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
