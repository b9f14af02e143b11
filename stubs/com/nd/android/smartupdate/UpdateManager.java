// Stand-in for the ND smart (incremental) update SDK: no incremental package is ever offered,
// so requestUpdateInfo calls its listener back at once with incSize 0 (the full update goes on).
package com.nd.android.smartupdate;

import android.content.Context;

public class UpdateManager {
	private static UpdateManager instance;

	public static synchronized UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}

	public void init(Context context, String appKey) {
	}

	public void requestUpdateInfo(Context context, CallbackListener listener) {
		listener.callback(new Response());
	}
}
