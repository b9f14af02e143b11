package com.nd.sync.android.listener;

/**
 * Callback that receives a single boolean result through getResult.
 */
public interface CloudImageLister {
	/**
	 * 结果回调
	 * 
	 * @param result
	 */
	public void getResult(boolean result);
}
