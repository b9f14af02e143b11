/*
 * Adapts a contact manager to the BaseSyncSource contract, choosing the manager at construction
 * from the SDK level and an OMS check. The init*Items hooks fill the inherited allItems, newItems,
 * updItems and delItems arrays from the manager, and most other methods forward straight to it.
 * Items whose server update fails are queued here, their local records are deleted, and the queue
 * is later drained one item at a time so they can be sent as additions instead.
 */
package com.nd.sync.android.spds;

import android.content.Context;
import android.os.Handler;

import com.nd.sync.android.contact15.ContactManager15;
import com.nd.sync.android.contact20.ContactManager20;
import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.listener.SyncListener;
import com.nd.sync.android.model.ContactInfor;
import com.nd.sync.android.model.ContactManager;
import com.nd.sync.android.model.MomoInfo;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ContactSyncSource extends BaseSyncSource {
	private ContactManager cm;

	private Handler mHandler;

	public ContactSyncSource(Context context,
			NdAddressBookSynchronizerListener syncLister, Handler handler) {
		this.mHandler = handler;
		// SDK level 5 or higher on a non-OMS build picks ContactManager20; for example SDK 4, or
		// any OMS build, falls back to ContactManager15.
		if (android.os.Build.VERSION.SDK_INT >= 5 && !Utils.isOMS()) {
			cm = new ContactManager20(context, syncLister, this.mHandler);
		} else {
			cm = new ContactManager15(context, syncLister, this.mHandler);
		}
	}

	@Override
	public int deleteItem(String key) {
		Log.i("Delete from server for item " + key);
		// The return value is whatever the manager's deleteContact yields for this key.
		return this.cm.deleteContact(key);
	}

	@Override
	public void setItemStatus(String key, int status) {
		// Status is only logged; nothing is stored or acted on.
		Log.i("Status " + status + " for item " + key + " from server.");
	}

	@Override
	public void beginSync(int mode) {
		super.beginSync(mode);
	}

	@Override
	protected void initAllItems() {
		allItems = cm.getAllContactsList();
	}

	@Override
	protected void initNewItems() {
		newItems = cm.getNewContactsList();
	}

	@Override
	protected void initUpdItems() {
		updItems = cm.getUpdContactsList();
	}

	@Override
	protected void initDelItems() {
		delItems = cm.getDelContactsList();
	}

	@Override
	protected SyncItem getItemContent(SyncItem item) {
		// Returns the item as given, with no further lookup.
		return item;
	}

	@Override
	public void clearItems() {
		cm.clear();
	}

	@Override
	public void updateItemsHash() {
		cm.updateItemsHash();
	}

	@Override
	public void close() {
		cm.close();
	}

	public void prepareSync() {
		cm.prepareSync();
	}

	@Override
	public int getAllBackupCount() {
		return cm.getAllBackupCount();
	}

	@Override
	public void commitSync() {
		cm.commitSync();
	}

	@Override
	public void insertBackup(List<Integer> backupList,
			List<MomoInfo> backupMomoList) {
		cm.insertBackup(backupList, backupMomoList);
	}

	@Override
	public JSONObject getContent(String contactid) {
		return cm.getContact(contactid);
	}

	@Override
	public void insert(List<Integer> backupList, List<MomoInfo> backupMomoList) {
		cm.insertDb(backupList, backupMomoList);
	}

	@Override
	public void update(List<Integer> backupContactList,
			List<MomoInfo> backupMomoList) {
		cm.updateDb(backupContactList, backupMomoList);
	}

	@Override
	public void delete(List<Integer> backupItemList) {
		cm.deleteDb(backupItemList);
	}

	public void getNeedContact(HashMap<Integer, ContactInfor> contactsSyncList,
			List<Integer> slowSyncType1,
			HashMap<Integer, Integer> slowSyncType2List,
			List<Integer> serverDeleteId,
			SyncListener syncListener) {
		// The listener is cast to NdAddressBookSynchronizerListener, so passing any other
		// SyncListener implementation throws ClassCastException.
		cm.getNeedContact(contactsSyncList, slowSyncType1, slowSyncType2List,
				serverDeleteId, (NdAddressBookSynchronizerListener) syncListener);
	}

	@Override
	public void addItem(String reponse) {
		cm.addContact(reponse);
	}

	@Override
	public void updateItem(String reponse) {
		cm.updateContact(reponse);
	}

	// 更新失败转增加联系人
	List<SyncItem> updateFailNeddAddList = new ArrayList<SyncItem>();

	/**
	 * Read cursor into updateFailNeddAddList; getUpdateFailneedAddItem advances it.
	 */
	int count = 0;

	@Override
	public void saveUpdateFailneedAddItem() {
		// Takes the update item at updIndex - 1, so this must be called only after updIndex has
		// moved past at least one item; at 0 the array access throws.
		updateFailNeddAddList.add(updItems[updIndex - 1]);
		ArrayList<Integer> delete = new ArrayList<Integer>();
		// The key is parsed as an integer, so a non-numeric key throws NumberFormatException
		// before the local record is removed.
		delete.add(Integer.valueOf(updItems[updIndex - 1].getKey()));
		cm.deleteDb(delete);
	}

	@Override
	public SyncItem getUpdateFailneedAddItem() {
		// Hands out queued items in insertion order, then null once every one has been served;
		// with two queued items the third call returns null.
		if (count < updateFailNeddAddList.size()) {
			return updateFailNeddAddList.get(count++);
		} else {
			return null;
		}
	}

	@Override
	public SyncListener getListener() {
		// Reports no listener; setListener below ignores its argument.
		return null;
	}

	public void cannel() {
		cm.cannel();
	}

	@Override
	public void setListener(SyncListener listener) {
	}

	public int getSlowDeleteNulldata() {
		return this.cm.getSlowDeleteNulldata();
	}

	public int getFastDeleteNulldata() {
		return this.cm.getFastDeleteNulldata();
	}

	public void deleteContacts(int[] contacts) {
		cm.deleteContacts(contacts);
	}

	public HashMap<Integer, Integer> getLocalAllContact() {
		return cm.getLocalAllContact();
	}

	public void deleteBeforeTimeMachine() {
		cm.deleteBeforeTimeMachine();
	}

	public void clearHashDatabase() {
		cm.clearHashDatabase();
	}

	public void getBeforeTimeMachine() {
		cm.getBeforeTimeMachine();
	}

	public boolean existMoMoId(int momoid) {
		return cm.existMoMoId(momoid);
	}

	public void addDeleContactList(String key) {
		cm.addDeleContactList(key);
	}
}
