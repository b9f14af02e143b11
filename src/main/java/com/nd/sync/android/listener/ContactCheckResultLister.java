/*
 * Reports a contact check outcome: a ContactCheckResult on success, or failure.
 */
package com.nd.sync.android.listener;

import com.nd.sync.android.sync.ContactCheckResult;

public interface ContactCheckResultLister {
	
	public void success(ContactCheckResult checkResult);
	
	public void fail();
	
}
