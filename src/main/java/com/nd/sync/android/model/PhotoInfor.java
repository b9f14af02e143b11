/*
 * Public-field record describing one photo file and its upload id.
 */
package com.nd.sync.android.model;

public class PhotoInfor {
	public int id;
	public String name;
	public long size;
	public String path;
	public String md5;
	public long time;
	public String uploadId;
}
