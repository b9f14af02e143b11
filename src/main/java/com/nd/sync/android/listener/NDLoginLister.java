/*
 * Reports a login outcome as one int code through a single callback.
 */
package com.nd.sync.android.listener;

public interface NDLoginLister {

	/**
	 * 结果回调
	 */

	public void getResult(int result);
}
