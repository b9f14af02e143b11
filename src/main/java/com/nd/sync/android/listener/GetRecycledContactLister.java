/*
 * Receives recycled contacts as a RecycledContact list on success; fail carries no reason, so
 * implementations cannot tell causes apart.
 */
package com.nd.sync.android.listener;

import com.nd.sync.android.model.RecycledContact;

import java.util.ArrayList;

public interface GetRecycledContactLister {
	/**
	 * 结果回调
	 * 
	 * @param recycledContactList
	 */
	public void success(ArrayList<RecycledContact> recycledContactList);

	
	/**
	 * 结果回调
	 * 
	 * 
	 */
	public void fail();
	
}
