/*
 * Holds one SMS item parsed from service JSON (id, text, category, forward count, recommend flag)
 * and builds single items or lists from JSON objects and arrays.
 */
package com.nd.sms.plaza;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsEntity {
	
	private int id;
	private String content;
	private Category category;
	private int forwardTimes;
	private boolean isRecommend;
	
	/**
	 * Fields are read in order and any exception stops parsing, so a missing "SendNumber" leaves
	 * forwardTimes 0, the flag false and category null while id and content stay set.
	 */
	public static SmsEntity from(JSONObject json){
		SmsEntity sms = new SmsEntity();
		try {
			sms.setId(json.getInt("SmsId"));
			sms.setContent(json.getString("SmsContent"));
			sms.setForwardTimes(json.getInt("SendNumber"));
			// Only the value 1 counts as recommended.
			sms.setRecommend(json.getInt("IsRecommend") == 1 ? true : false);
			// The category is parsed from the same JSON object.
			sms.setCategory(Category.from(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sms;
	}
	
	/**
	 * Array entries that are not objects are skipped, so the list can be shorter than the array.
	 */
	public static List<SmsEntity> from(JSONArray array){
		List<SmsEntity> list = new ArrayList<SmsEntity>();
		for(int i = 0; i < array.length(); i++){
			try {
				list.add(from(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public int getForwardTimes() {
		return forwardTimes;
	}

	public void setForwardTimes(int forwardTimes) {
		this.forwardTimes = forwardTimes;
	}

	public boolean isRecommend() {
		return isRecommend;
	}

	public void setRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}
	
	
	

}
