/*
 * Abstract contract for a contact store that syncs with a backup server: subclasses report all,
 * new, updated and deleted contacts as SyncItem arrays, apply incoming add, update and delete
 * content, keep item hashes, and move contacts between the local store and the backup database.
 * The protected lists and maps are working state shared by the subclass methods between calls,
 * holding the server ids to insert, update or delete and every stored contact keyed by string.
 * MomoHash carries one contact's local id, server id, modification value, hash and photo data
 * between those steps.
 */
package com.nd.sync.android.model;

import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.spds.SyncItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public abstract class ContactManager {

	/**
	 * Read back through getSlowDeleteNulldata; the fast-backup counterpart is left to subclasses
	 * as getFastDeleteNulldata.
	 */
	protected int deleteNulldata = 0;
	// 需要更新本地联系人的小MomoId
	protected List<MomoHash> mNeedUpdateList = new ArrayList<MomoHash>();
	// 需要添加到本地的联系人的小MomoId
	protected List<MomoHash> mNeedInsertList = new ArrayList<MomoHash>();
	protected HashMap<Integer, Integer> mNeedUpdateMomoList = new HashMap<Integer, Integer>();
	protected ArrayList<Integer> mNeedUpdateHasPhoto = new ArrayList<Integer>();
	// 需要删除的联系人
	protected List<Integer> mNeedDeleteMomoList = new ArrayList<Integer>();
	// 存在数据库中的所有联系人
	protected HashMap<String, ContactInfor> mAllPersonMap = new HashMap<String, ContactInfor>();

	protected ArrayList<Integer> contactBeforeTimeMachineList = new ArrayList<Integer>();

	public int allBackupCount;

	public int getSlowDeleteNulldata() {
		return deleteNulldata;
	}

	/**
	 * The id text is parsed with Integer.valueOf, which throws NumberFormatException on
	 * non-numeric input; the same id can be added more than once.
	 */
	public void addDeleContactList(String backupId) {
		mNeedDeleteMomoList.add(Integer.valueOf(backupId));
	}

	public abstract SyncItem[] getAllContactsList();
	
	public abstract SyncItem[] getNewContactsList();

	public abstract SyncItem[] getUpdContactsList();

	public abstract SyncItem[] getDelContactsList();

	public abstract void prepareSync();

	public abstract String getContentFromKey(String key);

	public abstract void addContact(String content);

	public abstract void updateContact(String content);

	public abstract int deleteContact(String key);

	public abstract void deleteContacts(int[] keys);

	public abstract JSONObject getContact(String key);

	public abstract void commitSync();

	public abstract void updateItemsHash();
	
	public abstract int getFastDeleteNulldata(); // 快速备份
	
	public abstract HashMap<Integer, Integer> getLocalAllContact();
	
	public abstract void getNeedContact(
			HashMap<Integer, ContactInfor> mServerAllContactList,
			List<Integer> momoidList, HashMap<Integer, Integer> localContactMap,
			List<Integer> mBackupDeleteContactList,
			NdAddressBookSynchronizerListener mOnNdAddressBookListener);
	
	public abstract void deleteBeforeTimeMachine();
	public abstract void getBeforeTimeMachine();
	
	public abstract boolean existMoMoId(int momoId);	// 获取备份数据库中是否存在MomoId
	public abstract int getAllBackupCount();
	public abstract void close(); 						// 清理相关资源
	public abstract void cannel();
	public abstract void clearHashDatabase(); 				// 清理Hash
	public abstract void clear(); 						// 清理相关资源
	public abstract void deleteDb(List<Integer> mBackupDeleteContactList);
	public abstract void insertDb(List<Integer> addedList, List<MomoInfo> childList);
	public abstract void updateDb(List<Integer> listAddController, List<MomoInfo> childList);
	public abstract void insertBackup(List<Integer> addedList, List<MomoInfo> childList);
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing ContactManager, written as
	 * manager.new MomoHash(...) outside subclass code.
	 */
	public class MomoHash {
		public long id;
		public int momoid;
		public int lastMotified;
		public long hash;
		public boolean isSimuim;
		public boolean hasPhoto;
		public String photoUri;
		public MomoHash(long id, int momoid, int lastMotified, long hash,
				boolean isSimuim,boolean hasPhoto,String photoUri) {
			this.id = id;
			this.momoid = momoid;
			this.lastMotified = lastMotified;
			this.hash = hash;
			this.isSimuim = isSimuim;
			this.hasPhoto = hasPhoto;
			this.photoUri = photoUri;
		}
	}
}
