/*
 * Receives local image path strings on success, or a failure without detail.
 */
package com.nd.sync.android.listener;

import java.util.ArrayList;

public interface GetLocalImageLister {
	/**
	 * 获取本地手机的所有的图片地址
	 * 
	 * @param paths
	 */
	public void success(ArrayList<String> paths);

	/**
	 * 获取本地图片地址失败
	 */
	public void fail();
}
