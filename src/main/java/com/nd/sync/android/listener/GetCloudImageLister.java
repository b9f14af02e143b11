/*
 * Receives a fetched image as a Bitmap, or a failure with no detail.
 */
package com.nd.sync.android.listener;

import android.graphics.Bitmap;

public interface GetCloudImageLister {
	/**
	 * 回传的图片
	 * 
	 * @param image
	 */
	public void success(Bitmap image);

	/**
	 * 结果回调
	 */
	public void fail();
}
