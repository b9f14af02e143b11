/*
 * Reports, once synchronizing ends, whether it succeeded and whether an update is needed.
 */
package com.nd.sync.android.listener;

public interface NdAddressBookContactNeedUpdateListener {
	public void synchronizeFinish(boolean success, boolean needUpdate);
}
