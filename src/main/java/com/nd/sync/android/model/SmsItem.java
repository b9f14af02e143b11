/*
 * Record of one SMS message whose equality and hash allow a "+86" prefix on the address, so the
 * same message read with and without that prefix compares equal. Address, body, thread and id text
 * default to "" rather than null.
 */
package com.nd.sync.android.model;

public class SmsItem {
	
	public int date;
	public String address = "";
	public String threadID = "";
	public String person = "";
	public String body = "";
	public String id = "";
	public int tpye;
	public int read;
	public int status;
	public int isDraft = 0; // 是否为草稿箱短信

	/**
	 * Date, body and type must match before the address is checked; body and address are
	 * dereferenced on both objects, so neither may be null.
	 */
	@Override
	public boolean equals(Object v) {
		SmsItem oter = (SmsItem)v;
		
		if (this.date != oter.date) {
			return false;
		}
		
		if (!this.body.equals(oter.body)) {
			return false;
		}
		
		if (this.tpye != oter.tpye ) {
			return false;
		} 

		if (this.address.equals(oter.address)) {
			return true;
		} else {
			// 如果手机号不同，判断是否+86兼容，如果都以+86或者都不以+86开头，则认为不相等
			String smsAddress1 = null;
			String smsAddress2 = null;
			
			// Only one side loses the prefix: "+86123" against "123" compares "123" with "123" and
			// is equal, but "+86123" against "+86456" compares "123" with "+86456" and is not.
			if (this.address.startsWith("+86")) {
				smsAddress1 = this.address.substring(3);
				smsAddress2 = oter.address;
			} else if (oter.address.startsWith("+86")) {
				smsAddress1 = this.address;
				smsAddress2 = oter.address.substring(3);
			} else {
				return false;
			}
			
			if (smsAddress1.equals(smsAddress2)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Strips a leading "+86" before hashing the address, so "+86123" and "123" hash alike, as
	 * equals needs for messages it treats as equal.
	 */
	@Override
	public int hashCode() {
		int hash = 17;
		hash = 37 * hash + date;
		hash = 37 * hash + tpye;
		hash = 37 * hash + body.hashCode();
		
		String smsAddress = null;
		if (this.address.startsWith("+86")) {
			smsAddress = this.address.substring(3);
		} else {
			smsAddress = this.address;
		}
		
		hash = 37 * hash + smsAddress.hashCode();
		return hash;
	}
}
