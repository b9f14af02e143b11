// Stand-in for the 91 platform sign-in SDK (NdCommplatform): its login and background listeners.
package com.nd.commplatform;

public class NdMiscCallbackListener {
	public interface OnLoginProcessListener {
		void finishLoginProcess(int code);
	}

	public interface OnPlatformBackground {
		void onPlatformBackground();
	}
}
