/*
 * Keeps a single shared copy of the contact groups from the legacy Contacts.Groups table as two
 * parallel lists, where index i of the id list and index i of the name list describe the same
 * group. init must be called to load or reload them; until then both lists are empty.
 */
package com.nd.sync.android.contact15;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

public class GroupManager15 {

	public static GroupManager15 sGroupManager;
	private List<String> mGroupID = new ArrayList<String>();
	private List<String> mGroupName = new ArrayList<String>();

	private GroupManager15() {
	}

	/**
	 * Creates the instance on first call and returns the same instance afterwards.
	 */
	public static GroupManager15 getInstants() {
		if (null == sGroupManager) {
			sGroupManager = new GroupManager15();
		}
		return sGroupManager;
	}

	/**
	 * Both lists are cleared first, so each call replaces the previous load instead of adding to
	 * it.
	 */
	public void init(Context context) {
		mGroupID.clear();
		mGroupName.clear();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Contacts.Groups.CONTENT_URI, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					mGroupID.add(cursor.getString(cursor.getColumnIndexOrThrow(Contacts.Groups._ID)));
					mGroupName.add(cursor.getString(cursor.getColumnIndexOrThrow(Contacts.Groups.NAME)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<String> getmGroupID() {
		return mGroupID;
	}

	/**
	 * Replaces the list outright; it must stay the same length as the name list for the pairing to
	 * hold.
	 */
	public void setmGroupID(List<String> mGroupID) {
		this.mGroupID = mGroupID;
	}

	public List<String> getmGroupName() {
		return mGroupName;
	}

	public void setmGroupName(List<String> mGroupName) {
		this.mGroupName = mGroupName;
	}

}
