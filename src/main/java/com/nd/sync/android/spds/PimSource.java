/*
 * Base class for backup and restore sources. It declares the per-index backup and insert calls
 * that a caller loops over, and it holds counters that subclasses update: request characters in
 * flow, restored rows in successRestore and a speed figure in utilNum.
 */
package com.nd.sync.android.spds;

import com.nd.sync.android.listener.NdPimSynchronizerListener;
import com.nd.sync.android.model.BackupHistoryItem;

import java.util.ArrayList;

public abstract class PimSource {
	public static final int BACKUP_COUNT = 50;
	public static final int RESTORE_COUNT = 50;
	protected int flow = 0;
	protected BackupHistoryItem mDevice;
	protected int successRestore;
	/**
	 * Needs setBackupHistoryItem first, because mDevice is null until then.
	 */
	public int restoreSize(){
		return mDevice.getBackupTotal();
	}
	public void setBackupHistoryItem(BackupHistoryItem device) {
		mDevice = device;
	}

	public abstract void getAllList(ArrayList<String> servers,
			NdPimSynchronizerListener lister);

	public abstract void getServerList();

	public abstract void clear();

	public abstract void deletePrevious();

	public abstract int backup(int i);

	public abstract int backupSize();

	public abstract int insert(int i, boolean replace);
	
	public abstract int sendCannel();
	
	public abstract int sendSuccess();
	
	public int getSuccessRestore() {
		return successRestore;
	}
	public long getFlow(){
		return flow;
	}


   protected int utilNum=2;

	public int getUtilNum(){
		return utilNum;
	}
}
