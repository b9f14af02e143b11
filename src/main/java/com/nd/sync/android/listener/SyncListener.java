/*
 * Progress callbacks give success-versus-total counts for local and server sides and a per-type
 * local traversal total; synchronizeDidFinish delivers error and result.
 */
package com.nd.sync.android.listener;

import com.nd.sync.android.sync.NdSynchronizeResult;
import com.nd.sync.android.sync.NdSynchronizerError;

public interface SyncListener {
	public void synchronizeDidSyncLocal(int succCount, int totalCount);

	public void synchronizeDidSyncServer(int succCount, int totalCount);

	public void synchronizeDidTraverseLocal(int type, int totalCount);

	public void synchronizeDidFinish(NdSynchronizerError error, NdSynchronizeResult result);
}
