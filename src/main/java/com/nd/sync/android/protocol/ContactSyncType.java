/*
 * Enumerates the contact sync modes that callers can pick between.
 */
package com.nd.sync.android.protocol;

public enum ContactSyncType {
	Normal,
	History,
	BackupOnly,
	RestoreOnly,
	SyncByLocal,
	SyncByServer,
	HistoryEx;
}
