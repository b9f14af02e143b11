/*
 * Receives a device list request's outcome: BackupHistoryItem entries on success, nothing on
 * failure.
 */
package com.nd.sync.android.listener;

import com.nd.sync.android.model.BackupHistoryItem;

import java.util.List;

public interface GetAllUploadDeviceLister {
	/**
	 * 成功获取到(源)手机列表
	 * 
	 * @param historyList
	 */
	public void success(List<BackupHistoryItem> historyList);

	/**
	 * 没获取到(源)手机列表
	 */
	public void fail();
}
