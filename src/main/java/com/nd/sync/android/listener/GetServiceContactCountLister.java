/*
 * Receives the service's contact count as an int, or a bare failure.
 */
package com.nd.sync.android.listener;

public interface GetServiceContactCountLister {

	public void success(int contactCount);

	public void fail();
}
