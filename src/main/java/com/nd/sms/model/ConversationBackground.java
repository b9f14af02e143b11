package com.nd.sms.model;

/**
 * The background chosen for a conversation (phone number "0" stands for all conversations): the
 * BackImage row id and the path or drawable name of the picture.
 */
public class ConversationBackground {
	private String phoneNumber;
	private String bgImageId;
	private String path;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getBgImageId() {
		return bgImageId;
	}

	public void setBgImageId(String bgImageId) {
		this.bgImageId = bgImageId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
