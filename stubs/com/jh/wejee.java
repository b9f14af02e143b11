// Stand-in for the com.jh ad SDK (wejee): shows no ad; Back just finishes the activity.
package com.jh;

import android.app.Activity;

public class wejee {
	public static void onBackPressed(Activity activity) {
		activity.finish();
	}
}
