/*
 * Has only a failure callback; success of a batch recovery is not reported here.
 */
package com.nd.sync.android.listener;

public interface RecoverBatchLister {
	/**
	 * 失败回调
	 */
	public void fail();
}
