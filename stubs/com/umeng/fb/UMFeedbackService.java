// Stand-in for the Umeng feedback SDK: it has no feedback screen, so opening it does nothing.
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {
	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
