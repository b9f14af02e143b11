/*
 * Answers contact questions through the legacy Contacts.People and Contacts.Groups providers, with
 * the same method names as ContactUtils20. One lazily created shared instance comes from
 * getInstance, and every query passes null projection, selection and ordering, so all rows and
 * columns come back.
 */
package com.nd.sync.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;

public class ContactUtils15 {
	public static ContactUtils15 mContactUtils15 = null;
	/**
	 * Creates the instance on first call and returns that same object afterwards; mContactUtils15
	 * is public, so other code can also replace or clear it.
	 */
	public static ContactUtils15 getInstance(){
		if(mContactUtils15 == null){
			mContactUtils15 = new ContactUtils15();
		}
		return mContactUtils15;
	}
	
	public String getContactIdName(){
		return BaseColumns._ID;
	}
	
	/**
	 * The returned cursor, possibly null, is owned by the caller, who must close it.
	 */
	public Cursor getContactCursor(Context mContext){
		Uri uri = Contacts.People.CONTENT_URI;
		String[] cols = null;
		
		String selection = null;
		String selectionArgs[] =null;
		String sortOrder = null;
		
		return mContext.getContentResolver().query(uri,cols, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Always returns false here, so no contact is treated as belonging to a SIM or UIM account
	 * through this class.
	 */
	public boolean hasSimuim(Context mContext){
		return false;
	}
	
	public boolean isNullContact(Context mContext){
		boolean isNullContact = false;
		Uri uri = Contacts.People.CONTENT_URI;
		String[] cols = null;
		
		String selection = null;
		String selectionArgs[] =null;
		String sortOrder = null;
		
		Cursor peopleCur = mContext.getContentResolver().query(uri,cols, selection, selectionArgs, sortOrder);
		
		// A null cursor means the query gave nothing back, which is reported as not empty; only a
		// real cursor with zero rows yields true.
		if(peopleCur == null){
			isNullContact = false;
		}else if(peopleCur!=null && peopleCur.getCount()<=0){
			isNullContact = true;
			peopleCur.close();
		}else{
			isNullContact = false;
			peopleCur.close();
		}
		return isNullContact;
	}
	
	public int getContactCount(Context mContext){
		int count = 0;
		Uri uri = Contacts.People.CONTENT_URI;
		String[] cols = null;
		
		String selection = null;
		String selectionArgs[] =null;
		String sortOrder = null;
		
		Cursor peopleCur = mContext.getContentResolver().query(uri,cols, selection, selectionArgs, sortOrder);
		
		if(peopleCur == null){
			count = 0;
		}else{
			count = peopleCur.getCount();
			peopleCur.close();
		}
		
		return count;
	}
	
	public int getGroupCount(Context mContext){
		int count = 0;
		Uri uri = Contacts.Groups.CONTENT_URI;
		String[] cols = null;
		
		String selection = null;
		String selectionArgs[] =null;
		String sortOrder = null;
		
		Cursor peopleCur = mContext.getContentResolver().query(uri,cols, selection, selectionArgs, sortOrder);
		
		if(peopleCur == null){
			count = 0;
		}else{
			count = peopleCur.getCount();
			peopleCur.close();
		}
		
		return count;
	}
}
