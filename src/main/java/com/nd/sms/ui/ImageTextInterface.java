package com.nd.sms.ui;

import android.graphics.Bitmap;

/**
 * View contract for setting text and images by string key.
 */
public interface ImageTextInterface extends ViewInterface {

	/**
	 * 文本设置
	 * @param key
	 * @param text
	 */
	void setText(String key , String text);
	
	/**
	 * 图像设置
	 * @param key
	 * @param image
	 */
	void setImage(String key , Bitmap image);
	
}
