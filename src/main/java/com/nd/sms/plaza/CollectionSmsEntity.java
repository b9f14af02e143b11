/*
 * Holds one saved SMS for the favorites screen: its database id, the name of the category it is
 * filed under, and its text.
 */
package com.nd.sms.plaza;

public class CollectionSmsEntity {

	private int smsid;
	private String typeName;
    private String text;


	public void setSmsId(int smsid) {
		this.smsid = smsid;
	}
	public int getSmsId() {
		return smsid;
	}
	
	public void setTypeName(String typename) {
		this.typeName = typename;
	}
	public String getTypeName() {
		return typeName;
	}
    
	public void setSmsText(String text) {
		this.text = text;
	}
	public String getSmsText() {
		return text;
	}

}
