/*
 * Holds the device's non-deleted contact groups as two parallel lists, the ID at index i and the
 * name at index i describing one group. Callers take the shared instance, call init with a Context
 * to reload both lists from the contacts provider, then read them through the getters.
 */
package com.nd.sync.android.contact20;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.nd.sync.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class GroupManager20 {
	private  List<String> mGroupID = new ArrayList<String>();;
	private  List<String> mGroupName = new ArrayList<String>();;
	
	public static GroupManager20 sGroupManager;
	
	private GroupManager20(){
		
	}

	
	/**
	 * Built on the first call; later calls return that same object, so callers share the lists the
	 * last init filled.
	 */
	public static GroupManager20 getInstants() {
		if (sGroupManager == null)
			sGroupManager = new GroupManager20();
		return sGroupManager;
	}
	
	public void init(Context context) {
		
		
		Uri url = android.provider.ContactsContract.Groups.CONTENT_URI; // 获取分组URI
        
		String[] projection = new String[] {
				ContactsContract.Groups._ID,
		        ContactsContract.Groups.TITLE,
		        
		    };
		Cursor groupCursor = null;
		// Emptied first so a reload replaces old rows; on an error the lists keep just the rows
		// added before it.
		mGroupID.clear();
		mGroupName.clear();
		try {
			groupCursor = context.getContentResolver().query(url,
					projection, ContactsContract.Groups.DELETED + " = 0 ", null, null);
			
			if (groupCursor.moveToFirst()) {
		        do {
		        	String groupName = groupCursor.getString(groupCursor.getColumnIndexOrThrow(ContactsContract.Groups.TITLE));
		        	groupName = Utils.replaceSystemGroup(groupName);
		        	
		        	// The id is added with its name, so a row that fails leaves the two lists paired.
		        	mGroupID.add(groupCursor.getString(groupCursor.getColumnIndexOrThrow(ContactsContract.Groups._ID))); // 取得组ID
		        	mGroupName.add(groupName); // 取得组名字
		        	
		        } while (groupCursor.moveToNext());
			}

		} catch (Exception e) {
			Log.e("GroupManager20", "Failed to read contact groups", e);
		} finally {
			if (groupCursor != null) {
				groupCursor.close();
			}
		}
		
		
		
	}

	public List<String> getmGroupID() {
		return mGroupID;
	}

	/**
	 * A list set here is the one that init later clears and refills.
	 */
	public void setmGroupID(List<String> mGroupID) {
		this.mGroupID = mGroupID;
	}

	public  List<String> getmGroupName() {
		return mGroupName;
	}

	public  void setmGroupName(List<String> mGroupName) {
		this.mGroupName = mGroupName;
	}
}
