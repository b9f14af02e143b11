package com.nd.sync.android.model;

/**
 * What the cloud gallery holds from one device: the device, its photo count and quota, and when
 * it last backed up or uploaded (milliseconds).
 */
public class ServerPhotoInfo {
	private String device_id;
	private String name;
	private String model;
	private String alias;
	private long time;
	private int num;
	private long quotaUsed;
	private long lastUploadTime;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setQuotaUsed(long quotaUsed) {
		this.quotaUsed = quotaUsed;
	}

	public void setLastUploadTime(long lastUploadTime) {
		this.lastUploadTime = lastUploadTime;
	}
}
