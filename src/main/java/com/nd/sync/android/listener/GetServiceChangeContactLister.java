/*
 * Receives a ChangeContact from the service on success, or a bare failure.
 */
package com.nd.sync.android.listener;

import com.nd.sync.android.model.ChangeContact;

public interface GetServiceChangeContactLister {

	public void success(ChangeContact changeContact);

	public void fail();
}
