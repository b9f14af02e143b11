/*
 * Carries the data for one background image, filled in one of three ways: from a network listing
 * entry (remote id, name, icon URLs, total record and cache id), from a local file (number and
 * path), or from explicit name, URLs and paths. The static from methods turn org.json objects and
 * arrays into instances using the network-listing constructor. Each constructor sets only its own
 * group of fields and leaves the rest null, and id is set only through setId.
 */
package com.nd.sms.model;

import com.nd.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackImage {
	private int id;
	private String name;
	private String iconUrl;
	private String iconSmallUrl;
	private String localNumber;
	private String totalRecord;
	private String thumbnail;
	private String backgroundPath;
	private String netBgId;
	private String cacheId;
	
	public BackImage(){}
	
	
	public BackImage(String name, String iconUrl, String iconSmallUrl, String thumbnail, String backgroundPath) {
		this.name = name;
		this.iconUrl = iconUrl;
		this.iconSmallUrl = iconSmallUrl;
		this.thumbnail = thumbnail;
		this.backgroundPath = backgroundPath;
	}

	public BackImage(String netBgId, String name, String iconUrl, String iconSmallUrl, String totalRecord, String cacheId) {
		this.netBgId = netBgId;
		this.name = name;
		this.iconUrl = iconUrl;
		this.iconSmallUrl = iconSmallUrl;
		this.totalRecord = totalRecord;
		this.cacheId = cacheId;
	}
	
	/**
	 * Local-image form: name and localNumber both take the number, both icon URLs get the fixed
	 * marker "local_pic_url" instead of a real address, and the one path serves as both thumbnail
	 * and background.
	 */
	public BackImage(String number, String path) {
		this.name = number;
		this.iconUrl = "local_pic_url";
		this.iconSmallUrl = "local_pic_url";
		this.thumbnail = path;
		this.backgroundPath = path;
		this.localNumber = number;
	}


	public String getNetBgId() {
		return netBgId;
	}



	public void setNetBgId(String netBgId) {
		this.netBgId = netBgId;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getIconSmallUrl() {
		return iconSmallUrl;
	}
	public void setIconSmallUrl(String iconSmallUrl) {
		this.iconSmallUrl = iconSmallUrl;
	}
	

	public String getTotalRecord() {
		return totalRecord;
	}


	public void setTotalRecord(String totalRecord) {
		this.totalRecord = totalRecord;
	}


	public String getThumbnail() {
		return thumbnail;
	}


	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}


	public String getBackgroundPath() {
		return backgroundPath;
	}


	public void setBackgroundPath(String backgroundPath) {
		this.backgroundPath = backgroundPath;
	}
	
	public String getCacheId() {
		return cacheId;
	}


	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}


	public String getLocalNumber() {
		return localNumber;
	}


	public void setLocalNumber(String localNumber) {
		this.localNumber = localNumber;
	}


	/**
	 * Reads BackgroundId, BackgroundName, IconUrl, IconSmallUrl, TotalRecord and CacheId. A
	 * missing BackgroundId or IconUrl fails in the log call before any object is made, so null is
	 * returned. A later missing key leaves the empty object built just before it, with all fields
	 * null.
	 */
	public static BackImage from(JSONObject object){

		BackImage entity = null;
		try
		{
			Log.v("123321", "******************BackgroundId:"+object.getString("BackgroundId") +",IconUrl"+ object.getString("IconUrl"));
			entity = new BackImage();
			String netId = object.getString("BackgroundId");
			String name = object.getString("BackgroundName");
			String iconUrl = object.getString("IconUrl");
			String iconSmallUrl = object.getString("IconSmallUrl");
			String totalRecord = object.getString("TotalRecord");
			String cacheId = object.getString("CacheId");
			entity = new BackImage(netId,name,iconUrl, iconSmallUrl,totalRecord,cacheId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	
	/**
	 * Converts each element in order. An element that is not a JSON object is skipped. One that
	 * from(JSONObject) could not fully read is still added, as null or as an empty instance.
	 */
	public static List<BackImage> from(JSONArray array){

		List<BackImage> entities = new ArrayList<BackImage>();
		for (int i = 0; i < array.length(); i++) {
			try {
				entities.add(BackImage.from( array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entities;
	}






}
