/*
 * Holds one banner ad's id, link, image address and text, built from the JSON the banner service
 * returns. from(JSONArray) walks the array and converts each element through from(JSONObject),
 * which reads the keys Id, Url, ImageUrl and Content.
 */
package com.nd.sms.ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsEntity {

	private int id;
	private String adsUri;
	private String imgUri;
	private String contentString;

	public AdsEntity(int id, String uri, String imgUri, String contentStr) {
		this.id = id;
		this.adsUri = uri;
		this.imgUri = imgUri;
		this.contentString = contentStr;
	}

	public int getId() {
		return id;
	}

	public String getAdsUri() {
		return adsUri;
	}

	public String getImgUri() {
		return imgUri;
	}

	public String getContent() {
		return contentString;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("");
		buf.append("id=").append(id);
		buf.append(", AdsUri=").append(adsUri);
		buf.append(", ImgUri=").append(imgUri);
		buf.append(", content=").append(contentString);
		return buf.toString();
	}

	/**
	 * Returns null instead of throwing when a key is missing or has the wrong type, because the
	 * JSONException is caught and only printed.
	 */
	public static AdsEntity from(JSONObject object) {
		AdsEntity entity = null;
		try {
			entity = new AdsEntity(object.getInt("Id"), object.getString("Url")
					.toString(), object.getString("ImageUrl"), object.getString("Content"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return entity;
	}

	public static List<AdsEntity> from(JSONArray array) {
		List<AdsEntity> entities = new ArrayList<AdsEntity>();

		// An element that is not a JSON object is skipped after its exception is printed; the
		// other elements keep their order in the list.
		for (int i = 0; i < array.length(); i++) {
			try {
				entities.add(from(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return entities;
	}
}
