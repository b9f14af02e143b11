package com.nd.sync.android.listener;

/**
 * Both sizes are passed as long; fail reports no reason.
 */
public interface GetServerSpaceSizeLister {
	/**
	 * 获取 已用空间和总空间成功
	 * 
	 * @param usedSize
	 * @param totalSize
	 */
	public void success(long usedSize, long totalSize);

	public void fail();

}
