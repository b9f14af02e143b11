/*
 * Represents one favorited SMS row with its id, message id, comma-separated address, content, send
 * time and type, built from a Cursor by fromCursor. Equality and hashing depend only on id. The
 * static helpers split an address string on commas and resolve the parts through
 * ContactList.getByNumbers. getAllAddress, getLocation, getOnlyNumber and
 * hasContactExistsInDatabase therefore all share getRecipients' splitting rules.
 */
package com.nd.sms.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;

import java.util.ArrayList;
import java.util.List;

public class SmsFavoriteEntity {
	private long id;
	private long msgid;				/** 消息的id */
	private String address;
	private String smsContent;
	private String sendtime;
	private int type;
	
	public SmsFavoriteEntity() {}
	
	public SmsFavoriteEntity(int id, int msgId,String address, String content,String sendtime,int type){
		this.id = id;
		this.msgid = msgId;
		this.address = address;
		this.smsContent = content;
		this.sendtime = sendtime;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSmsContent() {
		return smsContent;
	}

	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent;
	}

	public String getSendtime() {
		return sendtime;
	}

	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getMsgid() {
		return msgid;
	}

	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}

	/**
	 * Requires a non-null address. Splitting a string such as "a,b" gives one Contact per part.
	 * Only an address made entirely of commas splits to an empty array, and that yields null
	 * rather than an empty list.
	 */
	public ContactList getContacts(){
		String[] recipients = address.split(",");
		ContactList cl = null;
		if(recipients == null || recipients.length<=0){
			return cl;
		}
		cl = new ContactList();
		for(int i =0;i <recipients.length;i++){
			 Contact c = Contact.get(recipients[i],false);
			cl.add(c);
		}

		return cl;

	}
	
	/**
	 * Columns are found by name, so the cursor must include _id, msgid, address, smscontent, type
	 * and sendtime. Both ids are read as int and widened to long.
	 */
	public static SmsFavoriteEntity fromCursor(Cursor cursor){
		SmsFavoriteEntity item = new SmsFavoriteEntity();
		
		item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		item.setMsgid(cursor.getInt(cursor.getColumnIndex("msgid")));
		item.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		item.setSmsContent(cursor.getString(cursor.getColumnIndex("smscontent")));
		item.setType(cursor.getInt(cursor.getColumnIndex("type")));
		item.setSendtime(cursor.getString(cursor.getColumnIndex("sendtime")));
		return item;

	}
	
	
	@Override
	public boolean equals(Object o){
		if(o instanceof SmsFavoriteEntity){
			SmsFavoriteEntity entity = (SmsFavoriteEntity)o;
			long itemId = entity.getId();
			if(itemId == this.id){
				return true;
			}
			
		}
		return false;
		
	}
	
	@Override
	public int hashCode(){
		// Folds the 64-bit id into 32 bits so equal ids hash alike. For id 0x100000002, id >>> 32
		// is 1, the XOR gives 0x100000003, and the int cast keeps 3.
		return (int)(id ^ (id >>> 32));
	}
	
	/**
	 * String.split drops trailing empty parts, so "a,b" counts as multiple but "a," does not.
	 */
	public boolean isMultiAddress(){
		boolean result = false;
		if(!TextUtils.isEmpty(address)){
			String[] mutltiAddress = address.split(",");
			if(mutltiAddress.length>1){
				result = true;
			}
		}
		return result;
		
	}
	
	/**
	 * Joins contact names with commas and cuts at the last comma, which is the one appended after
	 * the final name. Names A and B give "A,B,", which is returned as "A,B". No contacts give an
	 * empty string.
	 */
	public static String getAllAddress(String address){
		ContactList contactList = ContactList.getByNumbers(getRecipients(address), false);
		StringBuilder sb = new StringBuilder("");
		for(Contact c :  contactList){
			sb.append(c.getName());
			sb.append(",");
		}
		String result = "";
		if(sb.length()>0){
			result = sb.substring(0, sb.lastIndexOf(","));
		}
		return result;
		
	}
	
	/**
	 * Keeps interior empty parts but not trailing ones: "a,,b" gives [a, , b] and "a,b," gives [a,
	 * b].
	 */
	public static List<String> getRecipients(String address){
		String[] recipients = address.split(",");
		List<String> recipientsList = new ArrayList<String>();
		for (int i = 0; i < recipients.length; i++) {
			recipientsList.add(recipients[i]);
		}
		return recipientsList;
		
	}
	
	public static String getLocation(String address){
		ContactList contactList = ContactList.getByNumbers(getRecipients(address), false);
		return contactList.getLocation();
	}
	
	/**
	 * Looks only at the first recipient, so the list must be non-empty.
	 */
	public static String getOnlyNumber(String address){
		ContactList contactList = ContactList.getByNumbers(getRecipients(address), false);
		contactList.get(0).getName();
		return contactList.get(0).getNumber();
	}
	
	
	public static boolean hasContactExistsInDatabase(String address){
		ContactList contactList = ContactList.getByNumbers(getRecipients(address), false);
		Contact c = contactList.get(0);
		return c.existsInDatabase();
		
	}
	
}
