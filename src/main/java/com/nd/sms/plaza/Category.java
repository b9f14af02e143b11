/*
 * Builds categories from web-service JSON. A category keeps an id, a name and an icon URL. The
 * single-object factory reads one category, and the array factory calls it for each element.
 * Equality and hashing use only the id and the name.
 */
package com.nd.sms.plaza;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

	private int id;
	private String name;
	private String iconUrl;
	
	/**
	 * Reads the three keys in order. If one key is missing or has the wrong type, the fields after
	 * it keep their defaults (0 or null), and the partly filled object is still returned instead
	 * of null.
	 */
	public static Category from(JSONObject o){
		Category c = new Category();
		try {
			c.id = o.getInt("CategoryId");
			c.name = o.getString("CategoryName");
			c.iconUrl = o.getString("IconUrl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return c;
	}
	
	/**
	 * An element that is not a JSON object is skipped, so the list can be shorter than the array.
	 * An empty array gives an empty list.
	 */
	public static List<Category> from(JSONArray array){
		List<Category> list = new ArrayList<Category>();
		for(int i = 0;i < array.length();i++){
			try {
				JSONObject o = array.getJSONObject(i);
				Category c = Category.from(o);
				list.add(c);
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
	
	@Override
	public boolean equals(Object o){
		if(o instanceof Category){
			Category c = (Category) o;
			return c.getId() == getId()
					&& (c.getName() == null ? getName() == null : c.getName().equals(getName()));
		}
		
		return false;
	}
	
	@Override
	public int hashCode(){
		// Ignores iconUrl to stay consistent with equals. Example: id 3 with a null name gives 31
		// * 3 + 0 = 93.
		return 31 * id + (name == null ? 0 : name.hashCode());
	}
}
