package com.nd.sync.android.model;

/**
 * A contacts account of the phone (account_name, account_type of the contacts settings).
 */
public class Account {
	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
