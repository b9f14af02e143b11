/*
 * Holds integer alert codes that separate a fast sync from a slow one.
 */
package com.nd.sync.android.protocol;

public class SyncML {
	// XML
	public static final int ALERT_CODE_FAST = 200;

	public static final int ALERT_CODE_SLOW = 201;
}
