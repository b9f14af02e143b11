/*
 * Answers contact questions through the ContactsContract raw-contact and group tables, matching
 * ContactUtils15 method for method. Most queries skip rows whose DELETED flag is set, while
 * hasSimuim scans every raw contact. Whether getContactCursor keeps SIM or UIM accounts depends on
 * SettingPreferences.getSimBackup, but the count and emptiness checks ignore that setting, so
 * getContactCount can exceed the cursor's row count when SIM backup is off.
 */
package com.nd.sync.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.nd.sync.android.preferences.SettingPreferences;

public class ContactUtils20 {
	public static ContactUtils20 mContactUtils20 = null;

	public static ContactUtils20 getInstance() {
		if (mContactUtils20 == null) {
			mContactUtils20 = new ContactUtils20();
		}
		return mContactUtils20;
	}

	public String getContactIdName() {
		return RawContacts._ID;
	}

	/**
	 * Returns id, account name and version for each live raw contact; the caller owns and must
	 * close the cursor, which may be null.
	 */
	public Cursor getContactCursor(Context mContext) {
		Uri uri = RawContacts.CONTENT_URI;
		String[] cols = {RawContacts._ID, RawContacts.ACCOUNT_NAME,
				RawContacts.VERSION };
		String selection = null;
		String selectionArgs[] = null;
		StringBuffer selectionBuffer = new StringBuffer();
		selectionBuffer.append(RawContacts.DELETED).append("=").append("0");
		// When false, the selection becomes DELETED=0 AND ((ACCOUNT_NAME is null) OR (ACCOUNT_NAME
		// not like ? AND ACCOUNT_NAME not like ?)); the null test keeps contacts with no account,
		// which the NOT LIKE tests alone would drop because comparisons with null are never true.
		boolean isBackupSimuim = SettingPreferences.getSimBackup(mContext);
		if (isBackupSimuim) {
			// These nulls are overwritten below: selection always becomes the buffer text, so
			// deleted rows stay filtered even when SIM contacts are kept.
			selection = null;
			selectionArgs = null;
		} else {
			// 不备份SIM/UIM卡联系人时排除其账户
			selectionBuffer.append(" AND ( ( ");
			selectionBuffer.append(RawContacts.ACCOUNT_NAME).append(
					" is null )");
			selectionBuffer.append(" OR ( ");
			selectionBuffer.append(RawContacts.ACCOUNT_NAME).append(
					" not like ?");
			selectionBuffer.append(" AND ");
			selectionBuffer.append(RawContacts.ACCOUNT_NAME).append(
					" not like ?  ))");
			// Bound in order to the two placeholders; SQLite LIKE ignores ASCII case, so an
			// account named "Phone sim" is excluded as well as "Phone SIM".
			selectionArgs = new String[] { "%UIM", "%SIM" };
		}
		selection = selectionBuffer.toString();
		String sortOrder = null;

		Cursor peopleCur = mContext.getContentResolver().query(uri, cols,
				selection, selectionArgs, sortOrder);

		return peopleCur;
	}

	public boolean hasSimuim(Context mContext) {
		boolean isHasSimuim = false;
		Uri uri = RawContacts.CONTENT_URI;
		String[] cols = { RawContacts.ACCOUNT_NAME };

		String selection = null;
		String selectionArgs[] = null;
		String sortOrder = null;
		Cursor peopleCur = null;
		try{
		peopleCur = mContext.getContentResolver().query(uri, cols, selection,
				selectionArgs, sortOrder);

		// Stops at the first account name ending in "sim" or "uim" in any letter case, e.g. "Card1
		// UIM" lowercases to "card1 uim" and matches; null names are skipped.
		if (peopleCur != null && peopleCur.moveToFirst()) {
			do {
				String accountName = peopleCur.getString(0);
				if (accountName != null && (accountName.toLowerCase().endsWith("uim") || accountName.toLowerCase().endsWith("sim"))) {
					isHasSimuim = true;
					break;
				}
			} while (peopleCur.moveToNext());
		}
		
		}finally{
			// Runs even when the query or a read throws, so the cursor is always released.
			if(peopleCur!=null){
				peopleCur.close();
			}
		}
		return isHasSimuim;
	}

	public boolean isNullContact(Context mContext) {
		boolean isNullContact = false;
		Uri uri = RawContacts.CONTENT_URI;
		String[] cols = { RawContacts._ID, RawContacts.ACCOUNT_NAME };
		String selection = null;
		String selectionArgs[] = null;
		StringBuffer selectionBuffer = new StringBuffer();
		selectionBuffer.append(RawContacts.DELETED).append("=").append("0");

		selection = selectionBuffer.toString();
		String sortOrder = null;
		Cursor peopleCur = mContext.getContentResolver().query(uri, cols,
				selection, selectionArgs, sortOrder);

		// As in ContactUtils15, a null cursor reports not empty; this check covers all live raw
		// contacts, SIM ones included.
		if (peopleCur == null) {
			isNullContact = false;
		} else if (peopleCur != null && peopleCur.getCount() <= 0) {
			isNullContact = true;
			
			peopleCur.close();
		} else {
			isNullContact = false;
			
			peopleCur.close();
		}

		return isNullContact;
	}

	public int getContactCount(Context mContext) {
		int count = 0;
		Uri uri = RawContacts.CONTENT_URI;
		String[] cols = { RawContacts._ID, RawContacts.ACCOUNT_NAME, };
		String selection = null;
		String selectionArgs[] = null;
		StringBuffer selectionBuffer = new StringBuffer();
		selectionBuffer.append(RawContacts.DELETED).append("=").append("0");

		selection = selectionBuffer.toString();
		String sortOrder = null;
		Cursor peopleCur = mContext.getContentResolver().query(uri, cols,
				selection, selectionArgs, sortOrder);

		if (peopleCur == null) {
			count = 0;
		} else {
			count = peopleCur.getCount();
			peopleCur.close();
		}
		return count;
	}

	public int getGroupCount(Context mContext) {
		int count = 0;
		Uri uri = ContactsContract.Groups.CONTENT_URI;
		String[] cols = { ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE };

		String selection = ContactsContract.Groups.DELETED + " = 0 ";
		String selectionArgs[] = null;

		String sortOrder = null;

		Cursor peopleCur = mContext.getContentResolver().query(uri, cols,
				selection, selectionArgs, sortOrder);

		if (peopleCur == null) {
			count = 0;
		} else {
			count = peopleCur.getCount();
			peopleCur.close();
		}

		return count;
	}

}
