/*
 * Enumerates the four kinds of data that can be synchronized.
 */
package com.nd.sync.android.protocol;

public enum SyncType {
	Contact, Photo, Sms, Call
}
