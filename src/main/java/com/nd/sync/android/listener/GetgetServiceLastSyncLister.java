/*
 * Receives a long from the service, passed as contactCount, or a bare failure.
 */
package com.nd.sync.android.listener;

public interface GetgetServiceLastSyncLister {

	public void success(long contactCount);

	public void fail();
}
