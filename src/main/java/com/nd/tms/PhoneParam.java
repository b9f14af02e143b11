/*
 * Mutable holder of one phone type, passed to PDU parsing.
 */
package com.nd.tms;

public class PhoneParam {

	public int phoneType;

	public PhoneParam(int phoneType) {
		super();
		this.phoneType = phoneType;
	}

	public void setPhoneType(int phoneType) {
		this.phoneType = phoneType;
	}

}
