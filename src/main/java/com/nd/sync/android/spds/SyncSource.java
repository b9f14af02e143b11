/*
 * Declares the contract for an item-based sync source. It covers listener wiring, walking new,
 * updated and deleted items, anchor values around a sync, per-item status reports, and bulk
 * insert, update and delete calls that take lists of integers, some paired with MomoInfo lists.
 */
package com.nd.sync.android.spds;

import com.nd.sync.android.listener.SyncListener;
import com.nd.sync.android.model.MomoInfo;

import java.util.List;

import org.json.JSONObject;

public interface SyncSource {
    String  ENCODING_NONE  = "none";
    String  ENCODING_B64   = "b64";
    /**
     * Status codes; the nonzero values are distinct single bits (1, 2, 4, 8).
     */
    int     STATUS_SUCCESS    = 0;
    int     STATUS_SEND_ERROR = 1;
    int     STATUS_RECV_ERROR = 2;
    int     STATUS_SERVER_ERROR = 4;
    int     STATUS_CONNECTION_ERROR = 8;

    void setListener(SyncListener listener);
    SyncListener getListener();
    String getType();
    String getSourceUri();
    String getName();
    SyncItem getNextItem();
    SyncItem getNextNewItem();
    SyncItem getNextUpdatedItem();
    void dataReceived(String syncID, int state);
    void endSync();
    void beginSync(int mode);
    void commitSync();
    int getSyncMode();
    void setLastAnchor(long longValue);
    long getLastAnchor();
    void setNextAnchor(long longValue);
    long getNextAnchor();
    int getAllBackupCount();
    void setServerItemsNumber(int item);
    int getServerItemsNumber();
    void close();


    SyncItem getNextDeletedItem();
    void setItemStatus(String agendaId, int info);
    SyncItem getUpdateFailneedAddItem();
    void saveUpdateFailneedAddItem();
    
    void prepareSync();
    void clearItems();
    void addItem(String item);
    void updateItem(String item);
    int deleteItem(String item);
    JSONObject getContent(String strId);
    void insert(List<Integer> subList, List<MomoInfo> infoList);
	void update(List<Integer> subList, List<MomoInfo> infoList);
	void delete(List<Integer> subList);
	void insertBackup(List<Integer> subList, List<MomoInfo> infoList);
	void updateItemsHash();
    int getClientItemsNumber();
    int getClientAddNumber();
    int getClientReplaceNumber();
    int getClientDeleteNumber();
	String getEncoding();
	int getStatus();
	


}
