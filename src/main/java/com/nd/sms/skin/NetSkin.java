/*
 * Holds the catalog data for one downloadable skin and builds instances from server JSON. The two
 * static from methods form the parsing path: the array version walks the elements and hands each
 * to the object version, which reads fixed keys into the constructor. The rest is getters, setters
 * and a toString that prints every field.
 */
package com.nd.sms.skin;

import com.nd.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明： 网络皮肤对象。<br>
 */
public class NetSkin {

    private int id;
    private String title;
    private String description;
    private String smallImageFile;
    private String prevImageFile;
    private String styleFile;
    private int downloads;
    private Date uploadTime;
    private String author;
    private double price;

    /**
     * from(JSONObject) fills this with a fixed value; the setter lets callers replace it.
     */
    private int fileSize;

    /**
     * Stores every argument as given, with no checks; from(JSONObject) passes null for uploadTime.
     */
    public NetSkin(int id, String title, String description,
            String smallImageFile, String prevImageFile, String styleFile,
            int downloads, Date uploadTime, String author, double price, int fileSize) {

        this.id = id;
        this.title = title;
        this.description = description;
        this.smallImageFile = smallImageFile;
        this.prevImageFile = prevImageFile;
        this.styleFile = styleFile;
        this.downloads = downloads;
        this.uploadTime = uploadTime;
        this.author = author;
        this.price = price;
        this.fileSize = fileSize;
    }

    /**
     * Output is comma-separated key=value pairs, e.g. "id=3, title=..., fileSize=5242880", and
     * null fields print as "null".
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("");
        buf.append("id=").append(id);
        buf.append(", title=").append(title);
        buf.append(", description=").append(description);
        buf.append(", smallImageFile=").append(smallImageFile);
        buf.append(", prevImageFile=").append(prevImageFile);
        buf.append(", styleFile=").append(styleFile);
        buf.append(", downloads=").append(downloads);
        buf.append(", uploadTime=").append(uploadTime);
        buf.append(", authorId=").append(author);
        buf.append(", price=").append(price);
        buf.append(", fileSize=").append(fileSize);
        return buf.toString();
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the smallImageFile
     */
    public String getSmallImageFile() {
        return smallImageFile;
    }

    /**
     * @param smallImageFile the smallImageFile to set
     */
    public void setSmallImageFile(String smallImageFile) {
        this.smallImageFile = smallImageFile;
    }

    /**
     * @return the prevImageFile
     */
    public String getPrevImageFile() {
        return prevImageFile;
    }

    /**
     * @param prevImageFile the prevImageFile to set
     */
    public void setPrevImageFile(String prevImageFile) {
        this.prevImageFile = prevImageFile;
    }

    /**
     * @return the styleFile
     */
    public String getStyleFile() {
        return styleFile;
    }

    /**
     * @param styleFile the styleFile to set
     */
    public void setStyleFile(String styleFile) {
        this.styleFile = styleFile;
    }

    /**
     * @return the downloads
     */
    public int getDownloads() {
        return downloads;
    }

    /**
     * @param downloads the downloads to set
     */
    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    /**
     * @return the uploadTime
     */
    public Date getUploadTime() {
        return uploadTime;
    }

    /**
     * @param uploadTime the uploadTime to set
     */
    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @param authorId the authorId to set
     */
    public void setAuthor(String authorId) {
        this.author = authorId;
    }

    /**
     * @return the price
     */
    public double getPrice() {
        return price;
    }

    /**
     * @param price the price to set
     */
    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Maps keys SkinId, EnTitle, Title, IconUrl, ViewImage, FileUrl, DownNumber, Author and Price,
     * in that order, onto id, title, description, small image, preview image, style file,
     * downloads, author and price. uploadTime is always null and fileSize is always 5*1024*1024 =
     * 5242880, whatever the JSON holds.
     */
    public static NetSkin from(JSONObject json) {
        NetSkin entity = null;
        // getString, getInt and getDouble throw JSONException on a missing or mistyped key, the
        // log line included. The catch then returns the still-null entity, so callers must handle
        // null.
        try {
            Log.v("123321", "******************ENTitle:" + json.getString("EnTitle") + ",title" + json.getString("Title"));
            entity = new NetSkin(json.getInt("SkinId"), json.getString("EnTitle"), json.getString("Title"),
                    json.getString("IconUrl"), json.getString("ViewImage"), json.getString("FileUrl"),
                    json.getInt("DownNumber"), null, json.getString("Author"), json
                            .getDouble("Price"), 5*1024*1024);
        } catch (JSONException e) {
            e.printStackTrace();
            return entity;
        }

        return entity;
    }

    /**
     * Always returns a list, never null, and an empty array gives an empty list. A null that
     * from(JSONObject) returns for bad keys is still added, so the list keeps one entry per object
     * element.
     */
    public static List<NetSkin> from(JSONArray array) {
        List<NetSkin> entities = new ArrayList<NetSkin>();

        for (int i = 0; i < array.length(); ++i) {
            try {
                // getJSONObject throws when element i is not an object; that element is left out
                // and the loop goes on with the next index.
                entities.add(NetSkin.from(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return entities;
    }
}
