/*
 * Keeps a per-user SQLite table of photos already seen by sync. It compares that table with the
 * photos on the device to sort them into new, updated and deleted items. The constructor opens the
 * database and then loads every id and path into two parallel in-memory lists, which insert and
 * delete keep aligned with the table. The three list getters run the comparison once and
 * afterwards return the cached arrays. getHasExistList uses the in-memory lists to tell which
 * server ids are already downloaded locally.
 */
package com.nd.sync.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.sync.android.listener.NdPhotoSynchronizerListener;
import com.nd.sync.android.model.PhotoInfor;
import com.nd.sync.android.photo.PhotoItem;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.spds.SyncItem;
import com.nd.sync.android.util.HashItem;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.PhotoDbHelper;
import com.nd.sync.android.util.PhotoHelper;
import com.nd.sync.android.util.StringUtil;
import com.nd.sync.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Funambol 客户端照片服务
*/
public class PhotoHashManager{
	/**
	 * Set once fillModifiedItemsLists finishes, and the getters skip the comparison while it is
	 * true. Nothing in this class sets it back to false.
	 */
	private boolean modIsCollected;
	public SQLiteDatabase fnblDatabase;
	private Context context;
	public final String ID_COLUMN_NAME = "id";
	private final String PATH_COLUMN_NAME = "path";
	private final String LASTMOFIED_COLUMN_NAME = "lastmofied";
	private final String UPLOADOVER_COLUMN_NAME = "uploadover";
	private final String UPLOADLENG_COLUMN_NAME = "uploadleng";
	private final String TITILE_COLUMN_NAME = "title";
	private int allcount;
	private String itemsType;
	private SyncItem[] newItemsList;
	private SyncItem[] updItemsList;
	private SyncItem[] delItemsList;
	private Cursor pItems;
	public String FUNAMBOL_DATABASE_NAME;
	private NdPhotoSynchronizerListener mSyncLister; 

	/**
	 * idPhotoList and pathPhotoList are parallel: the path at index i belongs to the id at index
	 * i, so every add or remove must hit both lists at the same index.
	 */
	private ArrayList<Long> idPhotoList;
	private ArrayList<String> pathPhotoList;
	private HashMap<String, PhotoInfor> photoList;
	public String hashTableName;
	public PhotoHashManager(Context context, NdPhotoSynchronizerListener listener) {
		modIsCollected = false;
		FUNAMBOL_DATABASE_NAME = "syncphoto"+SettingPreferences.getUser(context)+".db";
		this.context = context;
		this.mSyncLister = listener;
		hashTableName = "PhotoSyncItems";

		// Open the Funambol database.
		Log.d("Open the Funambol database.");
		// createDb must run before loadPhoto, because loadPhoto queries fnblDatabase.
		createDb();
		loadPhoto();
	}
	/**
	 * 加载数据库中的id和path到集合中
	 */
	private void loadPhoto() {
		pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName, null);
		idPhotoList = new ArrayList<Long>();
		pathPhotoList = new ArrayList<String>();
		
		int pIdColumn = pItems.getColumnIndex(ID_COLUMN_NAME);
		int pPathColumn = pItems.getColumnIndex(PATH_COLUMN_NAME);
		
		if(pItems.moveToFirst()){
			do {
				long id = pItems.getLong(pIdColumn);
				String path = pItems.getString(pPathColumn);
				idPhotoList.add(id);
				pathPhotoList.add(path);
			} while (pItems.moveToNext());
		}
		pItems.close(); 
	}
	/**
	 * 根据id判断数据库中是否已经存在
	 */
	public boolean exitID(int id){
		// The int is turned into a Long so that contains compares against the Long elements; a
		// boxed Integer would never equal them.
		return idPhotoList.contains(Long.parseLong(String.valueOf(id)));
	}
	
	/**
	 * Creates a database for photo.
	 */
	public void createDb() {
		PhotoDbHelper dbHelper = new PhotoDbHelper(context, FUNAMBOL_DATABASE_NAME, hashTableName);
		fnblDatabase = dbHelper.getWritableDatabase();
	}

	/**
	 * Closes the database.
	 */
	public void close() {
		fnblDatabase.close();
	}

	/**
	 * Removes all the objects from the database.
	 */
	public void reset() {
		// Only the table rows are removed; idPhotoList and pathPhotoList keep their entries.
		fnblDatabase.delete(hashTableName, null, null);
		Log.d("Delete all the hash records.");
	}

	public void insert(long id, String path, int lastMotified, boolean uploadOver, long uploadLength, String photoTitle) {
		
		// The insert is skipped only when the first stored entry for this id has the same path.
		// The same id with another path adds a second row and a second list entry. If the insert
		// returns -1, the lists are left unchanged.
		if (idPhotoList.contains(id) && pathPhotoList.get(idPhotoList.indexOf(id)).equals(path)) {
			//该数据已经存在 不用处理
		} else { //该数据不存在，添加一条信息
			ContentValues cv = new ContentValues();
			cv.put(ID_COLUMN_NAME, id);
			cv.put(PATH_COLUMN_NAME, path);
			cv.put(LASTMOFIED_COLUMN_NAME, lastMotified);
			cv.put(UPLOADOVER_COLUMN_NAME, uploadOver);
			cv.put(UPLOADLENG_COLUMN_NAME, uploadLength);
			cv.put(TITILE_COLUMN_NAME, photoTitle);
			if (fnblDatabase.insert(hashTableName, null, cv) != -1) {
				Log.d("Insert a new hash record. Id: " + id);
				idPhotoList.add(id);
				pathPhotoList.add(path);
			} else {
				Log.e("Error while insert a new hash record. Id: " + id);
			}
		}
	}
	
	public void delete(long id, String photopath) {
		// Removes only the first list entry for the id, whatever its path, while the SQL below
		// removes every row that matches both the id and the path.
		if(idPhotoList.contains(id)){
			int index = idPhotoList.indexOf(id);
			idPhotoList.remove(index);
			pathPhotoList.remove(index);
		}
		StringBuffer sql = new StringBuffer();
		sql.append(ID_COLUMN_NAME).append("=").append(id).append(" AND ")
		.append(PATH_COLUMN_NAME).append("=?");
		fnblDatabase.delete(hashTableName, sql.toString(), new String[] { photopath });
		Log.d("Delete hash record. Id: " + id);
	}
	
	public void deleteItem(long id, String photopath) {
		// The id must be in idPhotoList; otherwise indexOf returns -1 and get throws. The file
		// removed is the stored path for that id, and photopath is used only for the row delete.
		String path = pathPhotoList.get(idPhotoList.indexOf(id)); //取出原路径 删除原文件
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		delete(id, photopath);
	}
	/**
	 * Gets the new items list.
	 * 
	 * @return the new items list
	 */
	public SyncItem[] getNewItemsList() {
		if (!modIsCollected) {
			fillModifiedItemsLists();
		}

		return newItemsList;
	}

	/**
	 * Gets the updated items list.
	 * 
	 * @return the updated items list
	 */
	public SyncItem[] getUpdItemsList() {
		if (!modIsCollected) {
			fillModifiedItemsLists();
		}

		return updItemsList;
	}

	/**
	 * Gets the deleted items list.
	 * 
	 * @return the deleted items list
	 */
	public SyncItem[] getDelItemsList() {
		if (!modIsCollected) {
			fillModifiedItemsLists();
		}

		return delItemsList;
	}

	/**
	 * Fills the new, updated and deleted items lists
	 */
	public void fillModifiedItemsLists() {
		// Photos on the device since the sync start time, keyed by path. Entries are removed as
		// table rows match them, so whatever is left after the loop has no row.
		photoList = Utils.getAllPhotoFile(null, SettingPreferences.getPhotoSyncStartTime(context), context);
		pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName, null);
		
		ArrayList<SyncItem> newItemsArrayList = new ArrayList<SyncItem>();
    	ArrayList<SyncItem> updItemsArrayList = new ArrayList<SyncItem>();
    	ArrayList<SyncItem> delItemsArrayList = new ArrayList<SyncItem>();
    	
    	SyncItem syncItem = null;
    	HashItem aHashItem;

		long pId;
		String path = null;
		int lastmodiefied;
		
		int pIdColumn = pItems.getColumnIndex(ID_COLUMN_NAME);
		int pPathColumn = pItems.getColumnIndex(PATH_COLUMN_NAME);
		int pLastMotified = pItems.getColumnIndex(LASTMOFIED_COLUMN_NAME);
		
		Log.i("Retrieving modified items...");

    	// Collect updated and deleted items from the hash table in a single pass
    	
		if(pItems.moveToFirst()){
			Log.i("pItems.count"+ pItems.getCount());
			pId = pItems.getInt(pIdColumn);
			path = pItems.getString(pPathColumn);
		} else {
			// Integer.MAX_VALUE marks that the cursor has no more rows and ends the loop below; an
			// empty table skips the loop entirely.
			pId = Integer.MAX_VALUE;
		}
    	int index = 0;
    	int count = photoList.size();
    	
    	while (pId != Integer.MAX_VALUE) {
    		// Progress is the row index against the number of device photos, so with 3 rows and 5
    		// photos the listener sees (0,5), (1,5) and (2,5).
    		if(mSyncLister != null) {
    			mSyncLister.synchronizeDidTraverseLocal(index, count);
    		}
			if (photoList.containsKey(path)) {
				//item exist
				lastmodiefied = pItems.getInt(pLastMotified);
				// Example: a row for /a with time 10 and a device photo /a with time 12 becomes an
				// update item, while equal times produce nothing.
				if (lastmodiefied != photoList.get(path).time) { //已存在且lastmodified不一致表示更改过，已存在且lastmodified一致表示没改动
					aHashItem = new PhotoItem(photoList.get(path));
					Log.d("Updated item found. : " + path);
					syncItem = new SyncItem(Long.toString(pId));
					syncItem.setHashItem(aHashItem);
					syncItem.setTitle(((PhotoItem) aHashItem).getPath());
					syncItem.setContent(aHashItem.getContent());
					syncItem.setLastMotified((int) photoList.get(path).time);
					updItemsArrayList.add(syncItem);
				}
				photoList.remove(path);
			} else { 
				// A row whose path is no longer among the device photos becomes a delete item that
				// carries only its id and path.
				syncItem = new SyncItem(Long.toString(pId));
				syncItem.setTitle(path);
				delItemsArrayList.add(syncItem);
			}
			index ++ ;
			if (pItems.moveToNext()) {
				path = pItems.getString(pPathColumn);
				pId = pItems.getInt(pIdColumn);
			} else {
				pId = Integer.MAX_VALUE;
			}
		}
		pItems.close(); 
		
		// 剩余未在数据库中找到的照片为新增项
		if (!photoList.isEmpty()) {
			Set<String> c = photoList.keySet();
			Iterator<String> it = c.iterator();
			while (it.hasNext()) {
				PhotoInfor photoInfor = photoList.get(it.next());
				if (photoInfor == null) {
					continue;
				}
				PhotoItem hashItem = new PhotoItem(photoInfor);
				Log.d("Updated item found. : " + path);
				// pId is Integer.MAX_VALUE here, because the loop ends only on that value, so
				// every new item gets it as its id string.
				syncItem = new SyncItem(Long.toString(pId));
				syncItem.setHashItem(hashItem);
				syncItem.setTitle(hashItem.getPath());
				syncItem.setContent(hashItem.getContent());
				syncItem.setLastMotified((int) hashItem.getLastModified());
				newItemsArrayList.add(syncItem);
			}
		}
		//分析完毕  返回数组
				Log.e("newItemsArrayList.size" , newItemsArrayList.size()+"");
				newItemsList = newItemsArrayList.toArray(new SyncItem[newItemsArrayList.size()]);
				updItemsList = updItemsArrayList.toArray(new SyncItem[updItemsArrayList.size()]);
				delItemsList = delItemsArrayList.toArray(new SyncItem[delItemsArrayList.size()]);

				Log.i("Modified items collected");
				modIsCollected = true;
	}
	
	public int getAllBackupCount() {
		return allcount;
	}

	public ArrayList<String> getHasExistList(List<String> strList) {
		ArrayList<String> exArrayList = new ArrayList<String>();
		int count = strList.size(); //服务器上的数据大小
		for (int i = 0; i < count; i++) {
			// Each server id must be numeric, or parseLong throws NumberFormatException; the id is
			// added back in its decimal form.
			long id = Long.parseLong(strList.get(i));
			int num = idPhotoList.size();
			for (int j = 0; j < num; j++) { //判断是否在本地数据库存在
				if (idPhotoList.get(j) == id) {
					String path = pathPhotoList.get(j);
					// An id counts as present only if its stored path contains the download path
					// and the file still exists. The break stops at the first such match, so each
					// server id is added at most once.
					if (path.contains(PhotoHelper.getInstance().getDownPath(context))) {
						File file = new File(path);
						if (file.exists()) { //本地是否已经下载 
							exArrayList.add(id+""); //已存在的照片ID
							break;
						}
					}
				}
			}
		}
		return exArrayList;
	}

}
