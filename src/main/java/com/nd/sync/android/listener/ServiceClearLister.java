package com.nd.sync.android.listener;

/**
 * Success still carries a boolean, so implementers must check isSuccess too.
 */
public interface ServiceClearLister {
	/**
	 * 清除服务器端备份数据
	 * 
	 * @param isSuccess
	 *            true or false
	 */
	public void success(boolean isSuccess);

	/**
	 * 清除服务器端备份数据
	 */
	public void fail();
}
