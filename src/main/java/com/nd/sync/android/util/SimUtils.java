/*
 * Uses ContactUtils20 on API level 5 or above and ContactUtils15 below it, returning that helper's
 * hasSimuim result.
 */
package com.nd.sync.android.util;

import android.content.Context;

public class SimUtils {
	
	public static boolean isAdapter(Context c){
		if(android.os.Build.VERSION.SDK_INT>=5){
			return ContactUtils20.getInstance().hasSimuim(c);
		}else {
			return ContactUtils15.getInstance().hasSimuim(c);
		}
	}
	

}
