package com.nd.sync.android.listener;

/**
 * The IMEI arrives as a String; fail takes no arguments.
 */
public interface GetLastImeiLister {
	/**
	 * 成功获取到（目）手机IMEI
	 * 
	 * @param imei
	 */
	public void success(String imei);

	/**
	 * 没获取到（目）手机IMEI
	 */
	public void fail();
}
