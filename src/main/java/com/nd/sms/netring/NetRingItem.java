/*
 * Turns the ring server's JSON objects into immutable ring items, one object at a time or a whole
 * array in order.
 */
package com.nd.sms.netring;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络铃声: one entry of the ring server's "items" list.
 */
public class NetRingItem {
    private int id;
    private String name; // "作者 铃声名"
    private long size;
    private String previewUrl;
    private String downloadUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Only id and name are required, and getInt/getString throw when either is missing; a missing
     * size becomes 0 and a missing URL becomes "".
     */
    public static NetRingItem from(JSONObject object) throws JSONException {
        NetRingItem item = new NetRingItem();
        item.id = object.getInt("id");
        item.name = object.getString("name");
        item.size = object.optLong("size");
        item.previewUrl = object.optString("previewUrl");
        item.downloadUrl = object.optString("downloadUrl");
        return item;
    }

    /**
     * Any failing entry aborts the whole list with a JSONException.
     */
    public static List<NetRingItem> from(JSONArray array) throws JSONException {
        List<NetRingItem> list = new ArrayList<NetRingItem>();
        for (int i = 0; i < array.length(); i++) {
            list.add(from(array.getJSONObject(i)));
        }
        return list;
    }
}
