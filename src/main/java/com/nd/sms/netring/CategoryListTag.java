/*
 * Parses a JSON array of {tagName, url} objects into list tags of a ring category, kept in array
 * order.
 */
package com.nd.sms.netring;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 铃声分类下的一个列表(精品, 最新, 排行): its name and the URL of its pages.
 */
public class CategoryListTag {
    private String tagName;
    private String url;

    public String getTagName() {
        return tagName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * getString throws on a missing key, so one incomplete entry fails the whole list.
     */
    public static List<CategoryListTag> fromJSONArray(JSONArray array) throws JSONException {
        List<CategoryListTag> tags = new ArrayList<CategoryListTag>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CategoryListTag tag = new CategoryListTag();
            tag.tagName = object.getString("tagName");
            tag.url = object.getString("url");
            tags.add(tag);
        }
        return tags;
    }
}
