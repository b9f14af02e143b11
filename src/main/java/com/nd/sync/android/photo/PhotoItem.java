/*
 * Wraps one scanned photo record as a sync hash item. The constructor copies the path, size and
 * time from a PhotoInfor. getContent, getMd5 and getPhotoInfo each compute their value from those
 * fields or the file on first call and then cache it, and clear frees the cached image bytes.
 */
package com.nd.sync.android.photo;

import android.content.Context;

import com.nd.sync.android.model.PhotoInfor;
import com.nd.sync.android.util.HashItem;
import com.nd.sync.android.util.StringUtil;
import com.nd.sync.android.util.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItem implements HashItem {

	
	private long id;

	private String path;
	

	private long size;

	private long lastModified;

	private byte[] photoInfo;
	
	private JSONObject photoJson;
	private boolean hasData;
 
	private Context context;
	
	private String md5;
	
	private boolean needReName = false;

	public PhotoItem(PhotoInfor photoInfor){
		
		loadPhotoInfo(photoInfor);
	}
	
	
	private void loadPhotoInfo(PhotoInfor photoInfor){

		path = photoInfor.path;
		size =  photoInfor.size;
		lastModified = photoInfor.time;
		
	}



	@Override
	public long getId() {
		return id;
	}


	/**
	 * Uses lastModified as the hash, so an unchanged file gives the same hash on every scan
	 * without reading its bytes.
	 */
	@Override
	public long getHash() {
		return lastModified;
	}


	@Override
	public JSONObject getContent() {
		// Built once; later setSize or setLastModified calls do not change the cached JSON.
		if (photoJson == null) {
			try {
				photoJson = new JSONObject();
				photoJson.put("name", path);
				photoJson.put("size", size);
				photoJson.put("datetime", lastModified);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return photoJson;
	}


	@Override
	public boolean isSimuim() {
		return false;
	}
	
	
	public void setId(long id)
	{
		this.id = id;
	}
	

			
	
	public String getMd5()
	{
		// Computed only when no digest is cached and a path exists; on IOException or
		// OutOfMemoryError an empty string is returned and md5 stays unset, so the next call tries
		// again.
		if (StringUtil.isNullOrEmpty(md5) && !StringUtil.isNullOrEmpty(path))
		{
			try {
				md5 = Utils.getBigImageMD5(path);
			} catch (OutOfMemoryError e1) {
				return "";
			} catch (IOException e) {
				return "";
			}
		}
		return md5;
	}
	
	
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}


	public byte[] getPhotoInfo() {
		// Read only when nothing is cached; a null read leaves hasData false and the next call
		// reads again.
		if (photoInfo == null && !StringUtil.isNullOrEmpty(path))
		{
			photoInfo = Utils.readImage(path);
			if (photoInfo != null)
			{
				hasData = true;
			}
		}
		return photoInfo;
	}


	public String getPath() {
		return path;
	}

	public void clear()
	{
		// Only the image bytes are dropped; the cached JSON and digest remain, and the next
		// getPhotoInfo rereads the file.
		photoInfo = null;
	}

	public void setNeedReName(boolean needReName) {
		this.needReName = needReName;
	}
	
}
