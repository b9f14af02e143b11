package com.nd.sync.android.sync;

/**
 * The server's answer on this device (check_imei / check_imsi): whether it may sync, whether the
 * account's device changed, and whether the account has a sync history.
 */
public class ContactCheckResult {
	private boolean status;
	private boolean changeImei;
	private boolean hashistory;

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setChangeImei(boolean changeImei) {
		this.changeImei = changeImei;
	}

	public boolean hashistory() {
		return hashistory;
	}

	public void setHashistory(boolean hashistory) {
		this.hashistory = hashistory;
	}
}
