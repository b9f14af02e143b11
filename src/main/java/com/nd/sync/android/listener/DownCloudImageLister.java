/*
 * Reports download progress as downloaded versus total size, then a boolean result.
 */
package com.nd.sync.android.listener;

public interface DownCloudImageLister {

	public void downOnePhoto(long downSize, long totalSize);

	/**
	 * 结果回调
	 * 
	 * @param result
	 */
	public void getResult(boolean result);
}
