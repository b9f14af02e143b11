/*
 * Extends SyncListener with typed server and local photo batch events and per-photo posting
 * progress.
 */
package com.nd.sync.android.listener;

public interface NdPhotoSynchronizerListener extends SyncListener {

	public void synchronizeDidSyncPhotoServer(int type, int batchCount,
			String info);

	public void synchronizeDidSyncPhotoLocal(int type, int batchCount,
			String info);

	void postOnePhoto( 
			int index,int all);
	
}
