package com.nd.sync.android.listener;

import com.nd.sync.android.model.Photo;

import java.util.ArrayList;

/**
 * @Description: 某台设备的所有照片的接口
 * 
 * 
 */
public interface UploadPhotosInfoPerDeviceLister {

	/**
	 * 成功获取到某台设备的所有照片
	 * 
	 * @param photoList
	 */
	public void success(ArrayList<Photo> photoList);

	/**
	 * 失败回调
	 */
	public void fail();
}
