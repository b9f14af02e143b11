package com.nd.sync.android.model;

/**
 * A photo kept in the cloud gallery, as listed for one device.
 */
public class Photo {
	private String deviceID;
	private String id;
	private String name;
	private String url;
	private String md5;
	/** Original time of the photo, in milliseconds. */
	private long datetime;
	private long size;
	private int height;
	private int width;

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
