/*
 * Reports whether posting the app login log worked, with no data either way.
 */
package com.nd.sync.android.listener;

public interface PostAppLoginLogLister {

	public void success();
	
	public void fail();
}
