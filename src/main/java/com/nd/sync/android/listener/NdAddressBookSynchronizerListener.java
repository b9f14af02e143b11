/*
 * Adds no methods; implementers supply exactly SyncListener's four callbacks.
 */
package com.nd.sync.android.listener;

public interface NdAddressBookSynchronizerListener extends SyncListener {

}
