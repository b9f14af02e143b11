/*
 * Describes one local photo folder for display, as public fields.
 */
package com.nd.sync.android.model;

import android.graphics.Bitmap;

public class LocalPhotoDirectory {
	// 文件夹名 
	public String name;
	// 文件夹图标
	public Bitmap icon;
	// 文件夹路径
	public String path;
	// 文件夹内子项个数
	public int childNum;
}
