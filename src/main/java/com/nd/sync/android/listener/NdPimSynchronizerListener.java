/*
 * Callbacks keyed by an int type for begin, backup and restore counts, plus a finish carrying an
 * NdSynchronizerError and NdSynchronizeResult.
 */
package com.nd.sync.android.listener;

import com.nd.sync.android.sync.NdSynchronizeResult;
import com.nd.sync.android.sync.NdSynchronizerError;

public interface NdPimSynchronizerListener {
	public void synchronizeBegin(int type);

	public void synchronizeBackup(int type, int count);

	public void synchronizeRestore(int type, int count);

	public void synchronizeDidFinish(NdSynchronizerError error, NdSynchronizeResult result);
}
