/*
 * Receives per-backup ServerPhotoInfo entries for a device on success, or a bare failure.
 */
package com.nd.sync.android.listener;

import com.nd.sync.android.model.ServerPhotoInfo;

import java.util.ArrayList;

public interface GetDeviceUploadInfoLister {

	/**
	 * 在备份成功的情况下取得每次备份的图片信息
	 * 
	 * @param serverPhotoInfos
	 */
	public void success(ArrayList<ServerPhotoInfo> serverPhotoInfos);

	/**
	 * 失败回调
	 */
	public void fail();
}
