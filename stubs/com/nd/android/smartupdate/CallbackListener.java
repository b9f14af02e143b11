// Stand-in for the ND smart (incremental) update SDK: the listener it calls back.
package com.nd.android.smartupdate;

public interface CallbackListener {
	void callback(Response res);
}
