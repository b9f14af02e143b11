package com.nd.sync.android.spds;

import com.nd.sync.android.model.ContactPhotoInfo;
import com.nd.sync.android.util.HashItem;

import org.json.JSONObject;

/**
 * One item a sync source hands to the sync: its local key (the contact or photo id), the cloud id
 * it is stored under (momo key), its JSON content keyed by the local key, and the local record it
 * was read from.
 */
public class SyncItem {
	private String key;
	private String momoKey;
	private String type;
	private String title;
	private JSONObject content;
	private HashItem hashItem;
	private ContactPhotoInfo photoInfo;
	private int lastMotified;
	/**
	 * Set for a local contact without any data: it is deleted instead of sent.
	 */
	private boolean nulldata = false;

	public SyncItem(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getMomoKey() {
		return momoKey;
	}

	public void setMomoKey(String momoKey) {
		this.momoKey = momoKey;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public JSONObject getContent() {
		return content;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public HashItem getHashItem() {
		return hashItem;
	}

	public void setHashItem(HashItem hashItem) {
		this.hashItem = hashItem;
	}

	public void setPhotoInfo(ContactPhotoInfo photoInfo) {
		this.photoInfo = photoInfo;
	}

	public int getLastMotified() {
		return lastMotified;
	}

	public void setLastMotified(int lastMotified) {
		this.lastMotified = lastMotified;
	}

	public boolean isNulldata() {
		return nulldata;
	}

	public void setNulldata(boolean nulldata) {
		this.nulldata = nulldata;
	}
}
