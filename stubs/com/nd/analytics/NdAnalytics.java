// Stand-in for the ND analytics SDK: records nothing.
package com.nd.analytics;

import android.content.Context;

public class NdAnalytics {
	public static void setContinuousSessionMillis(long millis) {
	}

	public static void initialize(Context context, NdAnalyticsSettings settings) {
	}

	public static void onStartSession(Context context) {
	}

	public static void onStopSession(Context context) {
	}
}
