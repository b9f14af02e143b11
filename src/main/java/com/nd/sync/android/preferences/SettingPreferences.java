/*
 * Stores app settings through static getters and setters over one SharedPreferences file named
 * "fnblPref". Every accessor first calls load, which reopens the file and puts a fresh editor into
 * the shared static fields. Each setter then writes through that editor and commits synchronously
 * through save. Defaults differ by key: wifi, auto photo sync and first time default to true,
 * photo backup defaults to false, strings default to empty, the start time to 0 and the download
 * path to the camera folder on external storage.
 */
package com.nd.sync.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public class SettingPreferences {


	private static final String BACKUPPHOTOPATH_PROP = "BACKUPPHOTOPATH_PROP";

	/**
	 * Evaluated once when the class loads, so it reflects the external storage directory reported
	 * at that moment.
	 */
	private static final String DOWNPAHTH = Environment
			.getExternalStorageDirectory().toString() + "/DCIM/camera";

	/**
	 * Replaced on every load call; each setter relies on load running right before its put and
	 * save so the editor belongs to the current file.
	 */
	protected static SharedPreferences settings;
	protected static SharedPreferences.Editor editor;
	/** 当前用户 **/
	private static final String CURRUSER_PROP = "curruser_prop";

	/** sim **/
	private static final String SIM_PROP = "sim_prop";
	/** photo **/
	private static final String PHOTO_PROP = "photo_prop";
	/** wifi **/
	private static final String WIFI_PROP = "wifi_prop";
	/**key*/
	private static final String KEY_PROP = "key_prop";
	/**key_secret*/
	private static final String SECRET_PROP = "secret_prop";
	
	/** auto sync photo **/
	private static final String AUTOSYNCPHOTO_PROP = "autosyncphoto_prop";
	/** sync photo start time**/
	private static final String STARTSYNCPHOTO_PROP = "STARTSYNCPHOTO_PROP";
	
	private static final String FISTTIME_PROP = "FISTTIME_PROP";
	/** Photo Down Path **/
	private static final String PHOTO_DOWNPATH_PROP = "photo_downpath_prop";
	
	
	private static final String PHOTO_NOSUPOOTPATH_PROP = "photo_nosuppot_prop";
	
	/**
	 * 加载配置文件
	 */
	public static void load(Context context) {

		// MODE_PRIVATE limits the file to this app's user id.
		settings = context.getSharedPreferences("fnblPref",
				Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	/**
	 * 保存当前配置
	 * 
	 * @return
	 */
	private static boolean save() {
		// commit writes synchronously and returns whether it succeeded; every setter here ignores
		// that result.
		return editor.commit();
	}

	/**是否开启sim同步*/
	public static void setSimBackup(Context context, Boolean auto) {
		load(context);
		editor.putBoolean(SIM_PROP, auto);
		save();
		load(context);
		settings.getBoolean(SIM_PROP, true);
	}
	/** 是否开启sim同步 */
	public static boolean getSimBackup(Context context) {
		
		return true;
	}
	
	/**是否开启照片同步*/
	public static void setPhotoBackup(Context context, Boolean auto) {
		load(context);
		editor.putBoolean(PHOTO_PROP, auto);
		save();
		load(context);
		settings.getBoolean(PHOTO_PROP, false);
	}
	
	/** 是否开启照片同步 */
	public static boolean getPhotoBackup(Context context) {
		load(context);
		return settings.getBoolean(PHOTO_PROP, false);
	}
	
	public static void setWifi(Context context, Boolean auto) {
		load(context);
		editor.putBoolean(WIFI_PROP, auto);
		save();
		load(context);
		settings.getBoolean(WIFI_PROP, true);
	}
	
	public static boolean getWifi(Context context) {
		load(context);
		return settings.getBoolean(WIFI_PROP, true);
	}
	
	
	/** 得到当前用户名 */
	public static String getUser(Context context) {
		load(context);
		
		return settings.getString(CURRUSER_PROP, "");
	}
	/** 设置当前用户名 */
	public static void setUser(Context context, String currUser) {
		load(context);
		editor.putString(CURRUSER_PROP, currUser);
		save();

	}
	
	public static void setAutoSyncPhoto(Context context, boolean can) {
		load(context);
		editor.putBoolean(AUTOSYNCPHOTO_PROP, can);
		save();
	}
	
	/**
	 * Returns a boxed Boolean that is true when the key was never written.
	 */
	public static Boolean getAutoSyncPhoto(Context context) {
		load(context);
		return settings.getBoolean(AUTOSYNCPHOTO_PROP, true);
	}
	
	
	/** 设置照片备份开始时间*/
	public static void setPhotoSyncStartTime(Context context, long time) {
		load(context);
		editor.putLong(STARTSYNCPHOTO_PROP, time);
		save();
	}
	
	/** 得到照片备份开始时间*/
	public static long getPhotoSyncStartTime(Context context) {
		load(context);
		// Returns 0 when no start time has been stored; PhotoManager passes this value to its
		// photo scan.
		return settings.getLong(STARTSYNCPHOTO_PROP, 0);
	}
	
	public static void setFirstTime(Context context, boolean can) {
		load(context);
		editor.putBoolean(FISTTIME_PROP, can);
		save();
	}
	
	/**
	 * Returns true until setFirstTime has stored a value.
	 */
	public static Boolean getFirstTime(Context context) {
		load(context);
		return settings.getBoolean(FISTTIME_PROP, true);
	}
	
	
	/** 得到文件DownPath*/
	public static String getPhotoDownPath(Context context) {
		load(context);
		// Falls back to DOWNPAHTH when no custom path has been saved.
		return settings.getString(PHOTO_DOWNPATH_PROP, DOWNPAHTH);
	}
	
	public static void setPhotoDownPath(Context context,String path)
	{
		load(context);
		editor.putString(PHOTO_DOWNPATH_PROP, path);
		save();
	}
	
	
	/** 得到API Key */
	public static String getKey(Context context) {
		load(context);
		
		return settings.getString(KEY_PROP, "");
	}
	/** 设置API Key */
	public static void setKey(Context context,String key){
		
		load(context);
		editor.putString(KEY_PROP, key);
		save();
	}
	
	public static String getSecret(Context context) {
		load(context);
		
		return settings.getString(SECRET_PROP, "");
	}
	/** 设置API secret */
	public static void setSecret(Context context,String secret){
		
		load(context);
		editor.putString(SECRET_PROP, secret);
		save();
	}
	
	/**
	 * 获取照片备份的文件夹
	 * @param mContext
	 * @return
	 */
	public static String getBackupPhotoPath(Context mContext){
		load(mContext);
		// An empty string means no backup folder has been stored.
		return settings.getString(BACKUPPHOTOPATH_PROP, "");
	}
	/**
	 * 设置本地照片文件夹的文件路径
	 * @param mContext
	 * @param path
	 */
	public static void setBackupPhotoPath(Context mContext,String path){
		load(mContext);
		editor.putString(BACKUPPHOTOPATH_PROP, path);
		save();
	}
	
	

	
	
	/**
	 * 获取不支持的照片文件夹路径下的文件路径
	 * @param mContext
	 * @return
	 */
	public static String getNoSupportPhotoPath(Context mContext){
		// Returns the list built by setNoSupportPhotoPath, which begins with a comma once anything
		// is stored.
		load(mContext);
		return settings.getString(PHOTO_NOSUPOOTPATH_PROP, "");
	}
	/**
	 * 设置不支持的照片的文件路径
	 * @param mContext
	 * @param path
	 */
	public static void setNoSupportPhotoPath(Context mContext,String path){
		load(mContext);
		// Appends rather than replaces, so the value grows as a comma-joined list with a leading
		// comma; for example, storing "a" then "b" on an empty value gives ",a" and then ",a,b".
		// Repeated paths are appended again.
		editor.putString(PHOTO_NOSUPOOTPATH_PROP, settings.getString(PHOTO_NOSUPOOTPATH_PROP, "")+","+path);
		save();
	}


}
