package com.nd.sync.android.spds;

import com.nd.sync.android.listener.SyncListener;
import com.nd.sync.android.protocol.SyncML;
import com.nd.sync.android.util.Log;

/**
 * Common part of the sync sources: the item lists of one sync and the walk through them.
 * beginSync(ALERT_CODE_SLOW) reads the next page of all items (the sync calls it once per page
 * until a page brings none), beginSync(ALERT_CODE_FAST) reads what was added, changed and deleted
 * since the last sync. The getNext* methods hand the items out one by one and give null at the
 * end, or when the list was not read. Subclasses fill the lists and the content of an item.
 */
public abstract class BaseSyncSource implements SyncSource {

	protected SyncItem[] allItems;
	protected SyncItem[] newItems;
	protected SyncItem[] updItems;
	protected SyncItem[] delItems;

	/**
	 * Index of the next item of each list. Each is moved past the item handed out, so
	 * updItems[updIndex - 1] is the updated item handed out last.
	 */
	protected int allIndex;
	protected int newIndex;
	protected int updIndex;
	protected int delIndex;

	private SyncListener listener;
	private int syncMode;
	private long lastAnchor;
	private long nextAnchor;
	private int serverItemsNumber;
	private int status = STATUS_SUCCESS;

	/** Fills allItems with the next page of all local items (null or empty when none is left). */
	protected abstract void initAllItems();

	/** Fills newItems with the items added since the last sync. */
	protected abstract void initNewItems();

	/** Fills updItems with the items changed since the last sync. */
	protected abstract void initUpdItems();

	/** Fills delItems with the items deleted since the last sync. */
	protected abstract void initDelItems();

	/** Returns the item with its content, ready to be sent. */
	protected abstract SyncItem getItemContent(SyncItem item);

	public void setListener(SyncListener listener) {
		this.listener = listener;
	}

	public SyncListener getListener() {
		return listener;
	}

	/**
	 * The content sent is JSON.
	 */
	public String getType() {
		return "application/json";
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public String getSourceUri() {
		return getName();
	}

	public String getEncoding() {
		return ENCODING_NONE;
	}

	/**
	 * Starts a pass: forgets the lists of the previous one and reads the lists the mode needs.
	 */
	public void beginSync(int mode) {
		syncMode = mode;
		status = STATUS_SUCCESS;
		allItems = null;
		newItems = null;
		updItems = null;
		delItems = null;
		allIndex = 0;
		newIndex = 0;
		updIndex = 0;
		delIndex = 0;
		switch (mode) {
		case SyncML.ALERT_CODE_SLOW:
			initAllItems();
			break;
		case SyncML.ALERT_CODE_FAST:
			initNewItems();
			initUpdItems();
			initDelItems();
			break;
		default:
			break;
		}
	}

	public int getSyncMode() {
		return syncMode;
	}

	public SyncItem getNextItem() {
		if (allItems == null || allIndex >= allItems.length) {
			return null;
		}
		return getItemContent(allItems[allIndex++]);
	}

	public SyncItem getNextNewItem() {
		if (newItems == null || newIndex >= newItems.length) {
			return null;
		}
		return getItemContent(newItems[newIndex++]);
	}

	public SyncItem getNextUpdatedItem() {
		if (updItems == null || updIndex >= updItems.length) {
			return null;
		}
		return getItemContent(updItems[updIndex++]);
	}

	/**
	 * A deleted item carries only its keys, no content.
	 */
	public SyncItem getNextDeletedItem() {
		if (delItems == null || delIndex >= delItems.length) {
			return null;
		}
		return delItems[delIndex++];
	}

	public int getClientItemsNumber() {
		return allItems == null ? 0 : allItems.length;
	}

	public int getClientAddNumber() {
		return newItems == null ? 0 : newItems.length;
	}

	public int getClientReplaceNumber() {
		return updItems == null ? 0 : updItems.length;
	}

	public int getClientDeleteNumber() {
		return delItems == null ? 0 : delItems.length;
	}

	public void setItemStatus(String key, int info) {
		Log.i("Status " + info + " for item " + key + " from server.");
	}

	public void dataReceived(String syncID, int state) {
		Log.i("Data received for " + syncID + ", state " + state);
	}

	/**
	 * Ends the sync: the lists are let go.
	 */
	public void endSync() {
		allItems = null;
		newItems = null;
		updItems = null;
		delItems = null;
	}

	public void setLastAnchor(long longValue) {
		lastAnchor = longValue;
	}

	public long getLastAnchor() {
		return lastAnchor;
	}

	public void setNextAnchor(long longValue) {
		nextAnchor = longValue;
	}

	public long getNextAnchor() {
		return nextAnchor;
	}

	public void setServerItemsNumber(int item) {
		serverItemsNumber = item;
	}

	public int getServerItemsNumber() {
		return serverItemsNumber;
	}

	public int getStatus() {
		return status;
	}
}
