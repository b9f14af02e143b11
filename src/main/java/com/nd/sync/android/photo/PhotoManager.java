/*
 * Feeds local photos to the sync engine one at a time and passes record bookkeeping on to
 * PhotoHashManager. The first getAllPhotosList call scans photo files using the saved sync start
 * time and the paths added through addNoUploadPath. It keeps the resulting map and an iterator
 * over its keys. Each later call wraps the next entry in a one-element SyncItem array and returns
 * null once count reaches the map size. insert, delete, deletePhoto and the new, updated and
 * deleted list getters go straight to the hash manager, and close releases it.
 */
package com.nd.sync.android.photo;

import android.content.ContentResolver;
import android.content.Context;

import com.nd.sync.android.listener.NdPhotoSynchronizerListener;
import com.nd.sync.android.model.PhotoInfor;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.spds.SyncItem;
import com.nd.sync.android.sync.PhotoHashManager;
import com.nd.sync.android.util.PhotoHelper;
import com.nd.sync.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PhotoManager {
	
	private HashMap<String,PhotoInfor> allPiture;
		
	/**ContentResolver **/
	private ContentResolver cResolver;
	
	/**
	 * PhotoHashManager对象
	 */
	private PhotoHashManager photoHashManager;
	
	private int allBackupCount;
	
	private Context mContext;
	
	/**照片同步器监听事件**/
	private NdPhotoSynchronizerListener mSyncLister;
	
	/**
	 * Passed to the scan, which runs only on the first getAllPhotosList call, so paths must be
	 * added before that call to take effect.
	 */
	private ArrayList<String> noNeedUploadList = new ArrayList<String>();
	
	
	public PhotoManager(Context ctx,NdPhotoSynchronizerListener syncListener)
	{
		mContext = ctx;
		
		// The download directory is created here, so it exists before any sync step that uses it.
		File downPaht = new File(PhotoHelper.getInstance().getDownPath(mContext));
		if (!downPaht.exists())
		{
			downPaht.mkdirs();
		}
		
		this.mSyncLister = syncListener;
		this.cResolver = ctx.getContentResolver();
		this.photoHashManager = new PhotoHashManager(ctx,syncListener);
	}
	
	private Set keySet;
	
	private Iterator iterator;
	
	/** 每次调用只取出一张照片，全部取完后返回null */
	public SyncItem[] getAllPhotosList() {
	
		if (allPiture == null)
		{
			allPiture = Utils.getAllPhotoFile(noNeedUploadList,SettingPreferences.getPhotoSyncStartTime(mContext),mContext);

			keySet = allPiture.keySet();
			iterator = keySet.iterator();
		}
			 
		// count is the number of entries already returned; for example, with 3 photos the fourth
		// call sees count 3 and returns null.
		if (count == allPiture.size())
		{
			return null;
		}
		
		
		List<SyncItem> list = new ArrayList<SyncItem>();
		// Hands out at most one item per call, taken from the iterator created during the first
		// scan.
		if ((count != 0 || (allPiture != null && allPiture.size() != 0)) && !allPiture.isEmpty() && iterator.hasNext())
		{
			PhotoInfor pohtoInfor = allPiture.get(iterator.next());
			
			if (pohtoInfor != null)
			{
				PhotoItem photoItem = new PhotoItem(pohtoInfor);
				
				SyncItem item = new SyncItem(Long.toString(photoItem.getId()));
				item.setContent(photoItem.getContent());
				item.setHashItem(photoItem);
				item.setTitle(photoItem.getPath());
				// The long time is cast to int, keeping only its low 32 bits.
				item.setLastMotified((int)photoItem.getLastModified());
			
				list.add(item);
				
				
				count++;
			}
			
			return list.toArray(new SyncItem[list.size()]);
		}
		
		return null;
	}
	
	public void insert(String id,String path,int lastMotified,boolean uploadOver,long uploadLength,String title)
	{
		// Long.parseLong throws NumberFormatException if id is not a decimal number.
		photoHashManager.insert(Long.parseLong(id),path,lastMotified,uploadOver,uploadLength,title);
		
	}
	
	public int getAllBackupCount() {
		// Throws NullPointerException before the first getAllPhotosList call, because allPiture is
		// only created there.
		return allPiture.size();
	}

	
	/**
	 * 删除照片
	 * @param key 删除的照片的ID
	 */
	public void delete(String key,String path) {
		photoHashManager.delete(Long.parseLong(key),path);
		
	}
	
	public void close()
	{
		if(photoHashManager != null)
		{
			photoHashManager.close();
		}
	}
	

	
	
	public SyncItem[] getNewContactsList() {
			
		return photoHashManager.getNewItemsList();
	}

	
	public SyncItem[] getUpdContactsList() {
		return photoHashManager.getUpdItemsList();
	}

	public SyncItem[] getDelContactsList() {
		return photoHashManager.getDelItemsList();
	}
	
	
	int count = 0;
	
	public int deletePhoto(int id,String path)
	{
		int type = 0;
		// The result is 200 when the hash manager knows the id and the item was deleted, otherwise
		// 0.
		if (photoHashManager.exitID(id)) {
			photoHashManager.deleteItem(id,path);
			type = 200;
			
		}
		return type;
	}
	
	public void addNoUploadPath(String path)
	{
		// Duplicates are kept; each call appends another entry.
		noNeedUploadList.add(path);
	}
	
}
