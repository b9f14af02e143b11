/*
 * Keeps sync anchors and last-backup markers in a SharedPreferences file named after the current
 * user from SettingPreferences, so each user gets separate values. As in SettingPreferences, every
 * accessor reloads that file into static fields before it reads or writes, and setters commit
 * synchronously. The contact anchor and the two photo anchors are longs that default to 0. The SMS
 * and call backup markers and batch numbers are strings that default to empty.
 */
package com.nd.sync.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SyncPreferences {

	private static final String LAST_ANCHOR_PROP = "contact_last";
	
	private static final String CLENTPHOTOLAST_ANCHOR_PROP ="clent_photo_contact_last";
	
	private static final String SERVICEPHOTOLAST_ANCHOR_PROP = "service_photo_contact_last";
	
	private static final String LAST_SMS_BACKUP_PROP = "last_sms_backup";
	private static final String LAST_SMS_BATCHNUM_PROP = "last_sms_bacthnum";
	/**
	 * Returned by all three anchor getters until a value is stored for that key.
	 */
	private static final long DEFAULT_LAST_ANCHOR = 0;
	private static final String LAST_CALL_BACKUP_PROP = "last_call_backup";
	private static final String LAST_CALL_BATCHNUM_PROP = "last_call_bacthnum";
	/**
	 * Replaced by each load; the file they point to can change between calls if the current user
	 * changes.
	 */
	protected static SharedPreferences settings;
	protected static SharedPreferences.Editor editor;
	/**
	 * 加载配置文件
	 */
	public static void load(Context context) {
		
	    // The user name is read again on every call, so changing the user in SettingPreferences
	    // sends all later reads and writes here to a different file.
	    settings = context.getSharedPreferences(SettingPreferences.getUser(context), Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	/**
	 * 保存当前配置
	 * 
	 * @return
	 */
	private static boolean save() {
		// commit blocks until the write finishes; every setter ignores its result.
		return editor.commit();
	}

	/** 获取contact last anchor */
	public static long getContactLastAnchor(Context context) {
		load(context);
		return settings.getLong(LAST_ANCHOR_PROP, DEFAULT_LAST_ANCHOR);
	}
	
	/** 设置contact last anchor */
	public static void setContactLastAnchor(Context context,long lastAnchor) {
		load(context);
			editor.putLong(LAST_ANCHOR_PROP, lastAnchor);
		save();
	}
	
	/**照片app的last anchor*/
	public static long getClientPhotoLastAnchor(Context context) {
		load(context);
		// The client and service photo anchors use separate keys, so updating one never changes
		// the other.
		return settings.getLong(CLENTPHOTOLAST_ANCHOR_PROP, DEFAULT_LAST_ANCHOR);
	}
	
	/**照片app的last anchor*/
	public static void setClientPhotoLastAnchor(Context context,long lastAnchor) {
		load(context);
			editor.putLong(CLENTPHOTOLAST_ANCHOR_PROP, lastAnchor);
		save();
	}
	
	/**照片web的last anchor*/
	public static long getServicePhotoLastAnchor(Context context) {
		load(context);
		return settings.getLong(SERVICEPHOTOLAST_ANCHOR_PROP, DEFAULT_LAST_ANCHOR);
	}
	/**照片web的last anchor*/
	public static void setServicePhotoLastAnchor(Context context,long lastAnchor) {
		load(context);
			editor.putLong(SERVICEPHOTOLAST_ANCHOR_PROP, lastAnchor);
		save();
	}

	public static String getLastSmsBackup(Context context) {
		load(context);
		// Stored as a string and returned unchanged; an empty string means nothing has been saved
		// under this key.
		return settings.getString(LAST_SMS_BACKUP_PROP, "");
	}

	public static void setLastSmsBackup(Context context,String lastSmsBackup) {
		load(context);
		editor.putString(LAST_SMS_BACKUP_PROP, lastSmsBackup);
		save();
	}
	
	public static String getLastSmsBacthNumber(Context context) {
		load(context);
		// Batch numbers are kept as strings, so callers must parse them if they need a number.
		return settings.getString(LAST_SMS_BATCHNUM_PROP, "");
	}
	
	public static void SetLastSmsBacthNumber(Context context,String bacthnum) {
		load(context);
		editor.putString(LAST_SMS_BATCHNUM_PROP, bacthnum);
		save();
	}

	public static String getLastCallBackup(Context context) {
		load(context);
		return settings.getString(LAST_CALL_BACKUP_PROP, "");
	}

	public static void setLastCallBackup(Context context,String lastCallBackup) {
		load(context);
		editor.putString(LAST_CALL_BACKUP_PROP, lastCallBackup);
		save();
	}
	
	public static String getLastCallBacthNumber(Context context) {
		load(context);
		return settings.getString(LAST_CALL_BATCHNUM_PROP, "");
	}
	
	/**
	 * Writes under a different key from the SMS batch number, so call and SMS batches are tracked
	 * independently.
	 */
	public static void SetLastCallBacthNumber(Context context,String bacthnum) {
		load(context);
		editor.putString(LAST_CALL_BATCHNUM_PROP, bacthnum);
		save();
	}
}
