/*
 * Enumerates the two record kinds, messages and calls, this enum distinguishes.
 */
package com.nd.sync.android.protocol;

public enum PimType {
	Sms, Call;
}
