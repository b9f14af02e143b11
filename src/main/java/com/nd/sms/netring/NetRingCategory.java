/*
 * Holds one ring category (id, icon, name, count, summary and its tag list) as parsed from server
 * JSON. fromJSONArray runs from on each array element and keeps only the entries that parse. from
 * returns null whenever a required key is missing or has the wrong type. One malformed category
 * therefore drops out of the list instead of failing the whole parse. Tag parsing is left to
 * CategoryListTag.fromJSONArray.
 */
package com.nd.sms.netring;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetRingCategory {
    private int categoryId;
    private String icon;
    private String name; //这个类别的名称
    private int count; //数量
    private String summary; //摘要
    
    /**
     * Stays null for objects made with the no-argument constructor until setTags is called.
     */
    private List<CategoryListTag> tags;

    public NetRingCategory() {

    }

    public NetRingCategory(int categoryId, String icon, String name, int count, String summary,
            List<CategoryListTag> tags) {

        super();
        this.categoryId = categoryId;
        this.icon = icon;
        this.name = name;
        this.count = count;
        this.summary = summary;
        this.tags = tags;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<CategoryListTag> getTags() {
        return tags;
    }

    public void setTags(List<CategoryListTag> tags) {
        this.tags = tags;
    }

    public static List<NetRingCategory> fromJSONArray(JSONArray array) {
        List<NetRingCategory> categorys = new ArrayList<NetRingCategory>();
        for (int i = 0; i < array.length(); i++) {
            try {
                NetRingCategory category = NetRingCategory.from(array.getJSONObject(i));
                if (category != null) {
                    categorys.add(category);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        return categorys;
    }

    /**
     * Every key read below is required, and the names must match exactly, including the lower-case
     * "categoryid" and the mixed-case "listTags".
     */
    public static NetRingCategory from(JSONObject object) {
        NetRingCategory category = new NetRingCategory();
        try {
            // org.json's getInt also accepts numbers sent as numeric strings, such as "12".
            category.setCategoryId(object.getInt("categoryid"));
            category.setCount(object.getInt("count"));
            category.setIcon(object.getString("icon"));
            category.setName(object.getString("name"));
            category.setSummary(object.getString("summary"));
            List<CategoryListTag> tags = new ArrayList<CategoryListTag>();
            JSONArray tagArrays = object.getJSONArray("listTags");
            tags = CategoryListTag.fromJSONArray(tagArrays);
            category.setTags(tags);
        } catch (JSONException e) {

            e.printStackTrace();
            // Returning null on any missing field makes fromJSONArray leave this category out.
            return null;
        }

        return category;
    }

}
