/*
 * Holds the signed-in account as process-wide static state: cached profile fields, login and sync
 * flags, and the application context, with profile and OAuth values mirrored to ConfigHelper
 * storage. Server endpoints are built once at class load from configType, which selects one of
 * three host sets. Callers must run setAppContext before any getter that reads storage or the
 * telephony service. setOAuthToken writes credentials and profile after login, and the OAuth and
 * consumer getters read them back with fallbacks to older keys. logout and forceLogout clear both
 * the fields and the stored keys.
 */
package com.nd.sync.android.util.oauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.util.ConfigHelper;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.StringUtil;

/**
 * Every member is static and there is no instance state, so all callers in the process share one
 * copy of the account data.
 */
public class GlobalUserInfo {
    private static final String TAG = "GlobalUserInfo";
    public static final int MOMO_ANDROID_SOURCE_ID = 1; // 注册momo来源（android）
    public static final String DEFAULT_ZONE_CODE = "86";
    
    /**流程为进入,模拟状态,打出**/
    public static final int CONFIG_TYPE_IN = 1;
    public static final int CONFIG_TYPE_SIMULATE = 2;
	public static final int CONFIG_TYPE_OUT = 3;
	
	/**
	 * Filled lazily by getDeviceIMEI and kept for the life of the process; neither logout path
	 * clears it.
	 */
	private static String IMEI;
    
    /**
     * Read while the class initializes, because getApi and get3GApi run from the M_API and
     * CONTACT_API initializers. A later assignment changes what getApi, get3GApi, getFeedUID and
     * getFeedGID return, but not the endpoint strings already built.
     */
    public static int configType = CONFIG_TYPE_OUT;

    /**
     * Set through setAppContext. The getters that load from ConfigHelper or call TelephonyManager
     * go through this context.
     */
    public static Context mAppContext = null;
    
    public static long MY_CONTACT_ID = 0;
    
    /**
     * Kept in memory only and never persisted; both logout paths reset it to null.
     */
    private static Bitmap mMyAvatar = null;

    // 这个member会在被logout()时重置
    private static String mPhoneNumber = "";
    /**
     * The ticket and UID getters return these fields directly and never reload them from storage.
     * setOAuthToken does save uid under the "uid" key, but getUID does not read that key back.
     */
    private static String mTicket = "";
    private static String mUID = "";
    private static String mNAME = "";
    private static String mAvatar = "";
    private static String mSessionID = "";
    /**
     * Starts at the default code and returns to it on logout, forceLogout or initDefaultZoneCode.
     */
    private static String mZoneCode = DEFAULT_ZONE_CODE;
    
    /**
     * setOAuthToken writes these and logout clears them. getOAuthKey and getOAuthSecret read from
     * storage, not from these fields.
     */
    private static String mOAuthKey = "";
    private static String mOAuthSecret = "";
    
    /**
     * An empty value makes getQName build a name from the UID instead.
     */
    private static String mQName = "";
    
    //实名认证的状态是  3(1:未激活，2:未提供姓名身份证号码，3:供姓名身份证号吗)
    public static int STATUS_UNACTIVE = 1;
    public static int STATUS_NORMAL_USER = 2;
    public static int STATUS_VERIFY_USER = 3;
    /**
     * Stored as text so that an unset status can be the empty string, which getUserStatus maps to
     * -1.
     */
    private static String mStatus = "";

    
    public final static int LOGIN_STATUS_UNLOGIN = 0;
    public final static int LOGIN_STATUS_LOGINED = 1;
    /**
     * volatile so that a write from logout, which is not synchronized, is still seen by hasLogined
     * on another thread.
     */
    public volatile static int mLoginStatus = LOGIN_STATUS_UNLOGIN;
    
    
    //联系人本地同步 增加状态
    public final static int LOCAL_SYNC_NOT_START = 0;
    public final static int LOCAAL_SYNC_RUNNING = 1;
    public final static int LOCAL_SYNC_DONE = 2;
    /**
     * A plain static with no locking; hasLocalSyncDone compares it against LOCAL_SYNC_DONE.
     */
    public static int mLocalSyncStatus = LOCAL_SYNC_NOT_START;

    //联系人上传 增加状态
    public final static int NET_SYNC_OK = 0;
    public final static int NET_SYNC_DOING = 1;
    public static int mNetSyncStatus = NET_SYNC_OK;
    
    public static int mOpenMQAfterExit = 0;
    
    /**
     * Picks the base host from configType on every call. SIMULATE and any value other than IN or
     * OUT take the default branch.
     */
    public static final String getApi() {
		switch(configType) {
		case GlobalUserInfo.CONFIG_TYPE_IN:
			return "http://api.internal.example";
		case GlobalUserInfo.CONFIG_TYPE_OUT:
			return "http://v3.api.service.example";
		default:
			return "http://api.simulate.service.example";
		}
	}

    /**
     * Makes the same choice as getApi for the mobile host. IN shares getApi's internal host, while
     * OUT and the default branch each have their own host.
     */
    public static final String get3GApi() {
        switch (configType) {
        case GlobalUserInfo.CONFIG_TYPE_IN:
            return "http://api.internal.example";
        case GlobalUserInfo.CONFIG_TYPE_OUT:
            return "http://m.service.example";
        default:
            return "http://m.simulate.service.example";
        }
    }

    /**
     * Evaluated once during static initialization, after configType's initializer has run, so it
     * reflects configType only as it was at class load.
     */
    public static String M_API = get3GApi();

    /**
     * Every contact, SMS and call endpoint below is concatenated from this value at class load.
     * Later changes to configType or to this field do not update them. For example, with the
     * default OUT type, CONTACT_GETCURR is getApi's OUT host followed by /contact/count.json.
     */
    public static String CONTACT_API = getApi();

    public final static String CONTACT_CHECK_91_LOGIN = CONTACT_API + "/user/check_91_sid.json";
    public final static String PHOTO_CHECK_91_LOGIN = CONTACT_API + "/user/check_91_sid.json";
    public final static String APPLY_CONTACT = CONTACT_API + "/app/apply_91.json";
    public final static String ADD_CONTACAT = CONTACT_API + "/contact/create_batch.json";
    /**
     * Ends in a slash, so the caller has to append the rest of the path. The same holds for the
     * other constants here that end in a slash.
     */
    public final static String UPDATE_CONTACAT = CONTACT_API + "/contact/update/";
    public final static String DELETE_CONTACAT = CONTACT_API + "/contact/destroy_batch.json";
    public final static String GET_CONTACAT = CONTACT_API + "/contact.json?info=avatar";
    public final static String GET_SOME_CONTACAT = CONTACT_API + "/contact/show_batch.json";
    public final static String GET_SINGLE_CONTACAT = CONTACT_API + "/contact/show/";
    
    public final static String CONTACT_PHOTO = CONTACT_API + "/photo/upload.json?category=2";
    public final static String CONTACT_HISTORY = CONTACT_API + "/contact/get_history.json";
    public final static String CONTACT_LASTSYNC = CONTACT_API + "/contact/get_history.json?page=1&page_size=10";
    public final static String CONTACT_RESTROE_TODO = CONTACT_API + "/contact/recover_to_do/";
    public final static String CONTACT_RESTROE_HISTORY = CONTACT_API + "/contact/recover_history.json";
    public final static String CONTACT_GETCURR = CONTACT_API + "/contact/count.json";
    public final static String TIMEMACHINE_URL = CONTACT_API + "/platform/url.json";
    
    public final static String CONTACT_RECYCLED = CONTACT_API + "/contact/recycled.json";
    public final static String CONTACT_RECOVERBATCH = CONTACT_API + "/contact/recover_batch";
    public final static String CONTACT_CHECKIMSI = CONTACT_API + "/user/check_imsi.json";
    public final static String CONTACT_CHECKIMEI = CONTACT_API + "/user/check_imei.json";
    public final static String CONTACT_GETLASTMIEI = CONTACT_API + "/user/get_last_imei.json";
    
    public final static String CONTACT_GETAPPUSAGE = CONTACT_API + "/user/get_91_app_usage.json";
    public final static String CONTACT_SETAPPLOGINLOG = CONTACT_API + "/user/set_91_app_login_log.json";
    public final static String CONTACT_SNAPSHOWBATCH = CONTACT_API + "/contact/snapshot_show_batch.json";
    public final static String CONTACT_SNAPSHOT = CONTACT_API + "/contact/snapshot/";
    
    public final static String SMS_BACKUP_HISTORY = CONTACT_API + "/sms/backup_history.json";
    public final static String SMS_APPLY_BATCH_NUMBER = CONTACT_API + "/sms/apply_batch_number.json";
    
    public final static String BACKUP_SMS = CONTACT_API + "/sms/backup.json";    
    public final static String SMS_BACKUP_DONE = CONTACT_API + "/sms/backup_done.json";
    public final static String SMS_BACKUP_CANCEL = CONTACT_API + "/sms/cancel_backup.json";
    public final static String SMS_RESORE = CONTACT_API + "/sms/restore.json"; 
    public final static String SMS_LATEST = CONTACT_API + "/sms/latest_history.json";
    
    public final static String CALL_BACKUP_HISTORY = CONTACT_API + "/call_records/backup_history.json";
    public final static String CALL_APPLY_BATCH_NUMBER = CONTACT_API + "/call_records/apply_batch_number.json";
    
    public final static String BACKUP_CALL = CONTACT_API + "/call_records/backup.json";  
    public final static String CALL_BACKUP_DONE = CONTACT_API + "/call_records/backup_done.json";
    public final static String CALL_BACKUP_CANCEL = CONTACT_API + "/call_records/cancel_backup.json";
    public final static String CALL_RESORE = CONTACT_API + "/call_records/restore.json"; 
    public final static String CALL_LATEST = CONTACT_API + "/call_records/latest_history.json";
    
    /**
     * The photo endpoints use this fixed host and ignore configType.
     */
    public final static String PHOTO_API = "http://v1.api.cloud.service.example";
	public final static String PHOTO_DEVICE_STATS = PHOTO_API + "/mocloud/stats_device.json";
	
	/**
	 * Ends with device_id= and no value, so callers append the device identifier. The page size is
	 * fixed at 100000.
	 */
	public final static String SERVERPHOTOINPRE_PHOTO = PHOTO_API + "/mocloud/file_list.json?type=1&desc=orig_time&pagesize=100000&device_id=";
    public final static String SERVERPHOTOINPRE_PHOTO_ONLYONE = PHOTO_API + "/mocloud/file_list.json?type=1&pagesize=1&device_id=";
	public final static String SERVERPHOTOINFO_PHOTO = PHOTO_API + "/mocloud/stats.json";

	public final static String UPLOAD_AGAIN_PHOTO = PHOTO_API + "/mocloud/file_upload/";
	
	public final static String UPLOAD_PHOTO = PHOTO_API + "/mocloud/file_upload.json";
	
	public final static String DELETE_PHOTO = PHOTO_API + "/mocloud/file_delete.json";
	public final static String DONWLOAD_PHOTO = PHOTO_API + "/mocloud/file_download/";
	
	/**
	 * Ends with dateline= and no value, which the caller supplies.
	 */
	public final static String GET_ALLINFO_PHOTO = PHOTO_API + "/mocloud/file_upload_info.json?dateline=";
	
	public final static String APPLY_PHOTO = PHOTO_API + "/app/apply_91.json";
	
	public static final String BIND_DEVICE_PHOTO = PHOTO_API + "/mocloud/bind_device.json";
	public static final String DELETEBIND_PHOTO = PHOTO_API + "/mocloud/delete_device/";

	public static final String HASBIND_PHOTO = PHOTO_API + "/mocloud/check_device/";
    
    /**
     * These three repeat the hosts that getApi returns for SIMULATE, OUT and IN.
     */
    public static final String OUT_API_SIMULATE = "http://api.simulate.service.example";
    public static final String OUT_API_V3 = "http://v3.api.service.example";
    public static final String IN_API = "http://api.internal.example";

    private static Thread mSyncThread = null;
    private static boolean mStopSync = false;
    public static final long MOMO_XIAOMI_USER_ID = 353;
    
    /**
     * IN gets its own id. OUT, SIMULATE and any other value return MOMO_XIAOMI_USER_ID narrowed to
     * int, which is 353.
     */
    public static final int getFeedUID() {
        switch (configType) {
        case CONFIG_TYPE_IN:
            return 10650764;
        default:
            return (int) (MOMO_XIAOMI_USER_ID);
        }
    }
    
    /**
     * The split differs from getFeedUID: here OUT is the special case, and IN, SIMULATE and
     * anything else return 101.
     */
    public static final int getFeedGID() {
        switch (configType) {
        case CONFIG_TYPE_OUT:
            return 136;
        default:
            return 101;
        }
    }
    
    /**
     * Reads through to storage whenever the cache is null or empty. An account with no stored
     * number therefore queries ConfigHelper on every call.
     */
    public static String getPhoneNumber() {
        if (mPhoneNumber == null || mPhoneNumber.length() < 1) {
            mPhoneNumber = ConfigHelper.getInstance(mAppContext).loadKey("phone_num");
        }
        return mPhoneNumber;
    }

    /**
     * Updates the cache and commits phone_num at once. setOAuthToken writes this same key and
     * logout removes it.
     */
    public static void setPhoneNumber(String phoneNumber) {
        // Save it to persist storage
        mPhoneNumber = phoneNumber;
        ConfigHelper configHelper = ConfigHelper.getInstance(mAppContext);
        configHelper.saveKey("phone_num", mPhoneNumber);
        configHelper.commit();
    }

    public static String getTicket() {
        return mTicket;
    }

    public static void setTicket(String Ticket) {
        mTicket = Ticket;
    }

    public static String getUID() {
        return mUID;
    }

    public static void setUID(String uid) {
        mUID = uid;
    }

    /**
     * Reloads only when the cache is exactly the empty string. After logout this makes the next
     * call read realname from storage, which logout has already removed.
     */
    public static String getName() {
        if ("".equals(mNAME)) {
            mNAME = ConfigHelper.getInstance(mAppContext).loadKey("realname");
        }
        return mNAME;
    }

    public static void setName(String name) {
        mNAME = name;
        ConfigHelper configHelper = ConfigHelper.getInstance(mAppContext);
        configHelper.saveKey("realname", mNAME);
        configHelper.commit();
    }

    /**
     * Unlike getName, this never reloads from the avatar key. After the process starts it returns
     * the empty string until setAvatar or setOAuthToken runs.
     */
    public static String getAvatar() {
        return mAvatar;
    }
    
    public static void setAvatar(String url) {
        mAvatar = url;
        ConfigHelper configHelper = ConfigHelper.getInstance(mAppContext);
        configHelper.saveKey("avatar", mAvatar);
        configHelper.commit();
    }

    /**
     * Returns true only when both the contact OAuth key and the secret resolve to non-empty
     * values, counting the older-key fallbacks inside those getters. The type argument does not
     * change the result.
     */
    public static boolean hasOauthInfo(SyncType type) {
        // every sync type uses the contact credentials
        if(StringUtil.isNullOrEmpty(getOAuthKey(SyncType.Contact)) ||
                StringUtil.isNullOrEmpty(getOAuthSecret(SyncType.Contact))){
            return false;
        }
        return true;
    }

    /**
     * Whatever type is passed, the result comes from the contact_oauth_key lookup and its fallback
     * below.
     */
    public static String getOAuthKey(SyncType type) {
        String key;
        String strKey;
        // every sync type uses the contact credentials
        type = SyncType.Contact;
        ConfigHelper configHelper = ConfigHelper.getInstance(mAppContext);
        if (type == SyncType.Contact){
            strKey = "contact_oauth_key";
            key = configHelper.loadKey(strKey);
            // Falls back to the older oauth_key when contact_oauth_key is null or empty, and logs
            // at error level each time. Example: if only oauth_key is stored, the first load is
            // empty and the second one supplies the value.
            if(StringUtil.isNullOrEmpty(key)){
                strKey = "oauth_key";
                key = configHelper.loadKey(strKey);
                Log.e("old");
            }
        }
        else {
            String subID;
            if(type == SyncType.Photo)
                subID = "photo";
            else if(type == SyncType.Sms)
                subID = "sms";
            else if(type == SyncType.Call)
                subID = "call";
            else
                subID = "contact";
            strKey = subID + "_oauth_key";
            key = configHelper.loadKey(strKey);
        }

        return key;
    }

    /**
     * Mirrors getOAuthKey, using contact_oauth_secret with a fallback to the older oauth_secret
     * key.
     */
    public static String getOAuthSecret(SyncType type) {
        String secret;
        String strSecret;
        // every sync type uses the contact credentials
        type = SyncType.Contact;
        ConfigHelper configHelper = ConfigHelper.getInstance(mAppContext);
        if (type == SyncType.Contact){
            strSecret = "contact_oauth_secret";
            secret = configHelper.loadKey(strSecret);
            if(StringUtil.isNullOrEmpty(secret)){
                strSecret = "oauth_secret";
                secret = configHelper.loadKey(strSecret);
                Log.e("old");
            }
        }
        else {
            String subID;
            if(type == SyncType.Photo)
                subID = "photo";
            else if(type == SyncType.Sms)
                subID = "sms";
            else if(type == SyncType.Call)
                subID = "call";
            else
                subID = "contact";
            strSecret = subID + "_oauth_secret";
            secret = configHelper.loadKey(strSecret);
        }

        return secret;
    }
    
    /**
     * When contact_consumer_key is null or empty, the fallback is SettingPreferences.getKey rather
     * than another config key. setOAuthToken blanks that preference.
     */
    public static String getConsumerKey(SyncType type) {
        String key;
        String strKey;
        // every sync type uses the contact credentials
        type = SyncType.Contact;
        ConfigHelper configHelper = ConfigHelper.getInstance(mAppContext);
        if (type == SyncType.Contact){
            strKey = "contact_consumer_key";
            key = configHelper.loadKey(strKey);
            if(StringUtil.isNullOrEmpty(key)){
                key = SettingPreferences.getKey(mAppContext);
            }
        }
        else {
            String subID;
            if(type == SyncType.Photo)
                subID = "photo";
            else if(type == SyncType.Sms)
                subID = "sms";
            else if(type == SyncType.Call)
                subID = "call";
            else
                subID = "contact";
            strKey = subID + "_consumer_key";
            key = configHelper.loadKey(strKey);
        }

        return key;
    }
    /**
     * Same lookup as getConsumerKey, using contact_consumer_secret and falling back to
     * SettingPreferences.getSecret.
     */
    public static String getConsumerSecret(SyncType type) {
        String secret;
        String strSecret;
        // every sync type uses the contact credentials
        type = SyncType.Contact;
        ConfigHelper configHelper = ConfigHelper.getInstance(mAppContext);
        if (type == SyncType.Contact){
            strSecret = "contact_consumer_secret";
            secret = configHelper.loadKey(strSecret);
            if(StringUtil.isNullOrEmpty(secret)){
                secret = SettingPreferences.getSecret(mAppContext);
            }
        }
        else {
            String subID;
            if(type == SyncType.Photo)
                subID = "photo";
            else if(type == SyncType.Sms)
                subID = "sms";
            else if(type == SyncType.Call)
                subID = "call";
            else
                subID = "contact";
            strSecret = subID + "_consumer_secret";
            secret = configHelper.loadKey(strSecret);
        }

        return secret;
      }
    
    /**
     * Example: with no stored q name and mUID "42" this returns "momoim_42"; with an empty UID it
     * returns "momoim_" alone.
     */
    public static String getQName() {
        return (mQName == null || "".equals(mQName)) ? ("momoim_" + mUID) : mQName;
    }

    /**
     * Returns -1 for null or empty. Any other text is parsed with Integer.valueOf, so a
     * non-numeric status throws NumberFormatException. Example: after setOAuthToken with status
     * "3", this returns 3.
     */
    public static int getUserStatus() {
        return mStatus == null || "".equals(mStatus) ? -1 : Integer.valueOf(mStatus);
    }

    /**
     * Changes memory only. Unlike setOAuthToken, this does not write user_status to storage.
     */
    public static void setUserStatus(int status) {
        mStatus = String.valueOf(status);
    }

    public static String getZoneCode() {
        return GlobalUserInfo.mZoneCode;
    }

    /**
     * Changes memory only. getCurrentZoneCode reads the stored zone_code, so it will not see this
     * value.
     */
    public static void setZoneCode(String zoneCode) {
        GlobalUserInfo.mZoneCode = zoneCode;
    }

    public static void initDefaultZoneCode() {
        GlobalUserInfo.mZoneCode = DEFAULT_ZONE_CODE;
    }
    
    /**
     * Queries TelephonyManager only while the cache is null or empty, and substitutes a fixed
     * string when the device reports none. After the first call the result therefore stays the
     * same for the process. If mAppContext is still null, getSystemService throws
     * NullPointerException.
     */
    public static String getDeviceIMEI() {
		if (StringUtil.isNullOrEmpty(IMEI)) {
			TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = tm.getDeviceId();
			if (StringUtil.isNullOrEmpty(IMEI))
				IMEI = "357710046251024";
		}
		return IMEI;
	}
    
    /**
     * Any argument that is null or empty is skipped and the earlier stored value is kept, so
     * callers can update only some fields. Each accepted value goes both to its static field and
     * to ConfigHelper, and one commit below writes them together.
     */
    public static void setOAuthToken(String uid, String _12580OAuthKey, String _12580OAuthSecret, String name,
            String avatar, String qName, String status, String zoneCode, String mobile, SyncType type,
            String consumerKey, String consumerSecret) {
        ConfigHelper configHelper = ConfigHelper.getInstance(mAppContext);
        // every sync type uses the contact credentials
        type = SyncType.Contact;
        String subID = "contact";
        
        if (uid != null && !"".equals(uid)) {
            mUID = uid;
            configHelper.saveKey("uid", uid);
        }
        if (type == SyncType.Contact)
        subID = "contact";
        else if(type == SyncType.Photo)
        subID = "photo";
        else if(type == SyncType.Sms)
        subID = "sms";
        else if(type == SyncType.Call)
        subID = "call";
        // These are the key names the getters read, for example contact_oauth_key and
        // contact_consumer_secret.
        String OAuthKey = subID + "_oauth_key";
        String OAuthSecret = subID + "_oauth_secret";
        String ConsumerKey = subID + "_consumer_key";
        String ConsumerSecret = subID + "_consumer_secret";

        if (_12580OAuthKey != null && !"".equals(_12580OAuthKey)) {
            mOAuthKey = _12580OAuthKey;
            configHelper.saveKey(OAuthKey, _12580OAuthKey);
            Log.d(TAG, "OAuthKey saved");
        }

        if (_12580OAuthSecret != null && !"".equals(_12580OAuthSecret)) {
            mOAuthSecret = _12580OAuthSecret;
            configHelper.saveKey(OAuthSecret, _12580OAuthSecret);
            Log.d(TAG, "OAuthSecret saved");
        }
        
        if (consumerKey != null && !"".equals(consumerKey)) {
            configHelper.saveKey(ConsumerKey, consumerKey);
            Log.d(TAG, "custmoerKey saved");
        }

        if (consumerSecret != null && !"".equals(consumerSecret)) {
            configHelper.saveKey(ConsumerSecret, consumerSecret);
            Log.d(TAG, "custmoerSecret saved");
        }

        if (name != null && !"".equals(name)) {
            mNAME = name;
            configHelper.saveKey("realname", name);
        }
        // setAvatar commits on its own, ahead of the shared commit below.
        if (avatar != null && avatar.length() > 0) {
            setAvatar(avatar);
        }
        if (qName != null && !"".equals(qName)) {
            mQName = qName;
            configHelper.saveKey("q_name", qName);
        }
        if (status != null && !"".equals(status)) {
            mStatus = status;
            configHelper.saveKey("user_status", status);
        }
        if (zoneCode != null && !"".equals(zoneCode)) {
            mZoneCode = zoneCode;
            configHelper.saveKey("zone_code", zoneCode);
        }
        if (mobile != null && !"".equals(mobile)) {
            mPhoneNumber = mobile;
            configHelper.saveKey("phone_num", mobile);
        }
        // After the new values are stored, the older oauth_key and oauth_secret and the
        // SettingPreferences key and secret are set to empty. This way the getters' fallbacks no
        // longer return earlier credentials.
        configHelper.commit();
        SettingPreferences.setKey(mAppContext, "");
        SettingPreferences.setSecret(mAppContext, "");
        configHelper.saveKey("oauth_secret", "");
        configHelper.saveKey("oauth_key", "");
    }

    /**
     * Turns null into the empty string so callers can concatenate or compare without a null check.
     */
    public static String getSessionID() {
        if (mSessionID == null) {
            mSessionID = "";
        }
        return mSessionID;
    }

    /**
     * Persists the status before updating the field. This method and hasLogined both lock on the
     * class.
     */
    public synchronized static void setLoginStatus(int nStatus) {
    	ConfigHelper.getInstance(mAppContext).saveKey("login_status", String.valueOf(nStatus));
		ConfigHelper.getInstance(mAppContext).commit();
        mLoginStatus = nStatus;
    }

    // 用于判断应用此时是否为登录状态
    public synchronized static boolean hasLogined() {
        Log.d(TAG, "haslogined called: " + mLoginStatus);
        return mLoginStatus != LOGIN_STATUS_UNLOGIN;
    }

    /**
     * Uses the application context of the argument rather than mAppContext, so it does not depend
     * on setAppContext.
     */
    public static String getSyncMode(Context context)
    {
    	return ConfigHelper.getInstance(context.getApplicationContext()).loadKey("sync_mode");
    }
    
    /**
     * Falls back to "86", the same value as DEFAULT_ZONE_CODE, when zone_code is stored as the
     * empty string.
     */
    public static String getCurrentZoneCode(Context context){
    	String zoneCode = ConfigHelper.getInstance(context).loadKey("zone_code");
    	if(zoneCode.equals("")){
    		zoneCode = "86";
    	}
    	return zoneCode;
    }
    
    public static String getCutMobile(Context context, String mobile){
        return "";
    }

    public static boolean hasLocalSyncDone() {
        return mLocalSyncStatus == LOCAL_SYNC_DONE;
    }

    /**
     * Resets every cached field and removes the listed credential, profile, notification and
     * setting keys, then commits once. Keys not in the list survive, unlike forceLogout, which
     * clears everything. Always returns true.
     */
    public static boolean logout(Context ctx) {
        Log.d(TAG, "logout");
        mLoginStatus = LOGIN_STATUS_UNLOGIN;

        // 删除所有member变量
        mTicket = "";
        mUID = "";
        mPhoneNumber = "";
        mZoneCode = DEFAULT_ZONE_CODE;
        mNAME = "";
        mAvatar = "";
        mSessionID = "";
        mStatus = "";
        mMyAvatar = null;
        mOAuthKey = "";
        mOAuthSecret = "";

        mQName = "";
        Log.d(TAG, "logout step1");

        // 清除掉configHelper里面对应的信息
        ConfigHelper configHelper = ConfigHelper.getInstance(ctx);
        configHelper.removeKey("uid");
        configHelper.removeKey("oauth_key");
        configHelper.removeKey("oauth_secret");
        configHelper.removeKey("contact_oauth_key");
        configHelper.removeKey("contact_oauth_secret");
        configHelper.removeKey("contact_consumer_key");
        configHelper.removeKey("contact_consumer_secret");
        
        configHelper.removeKey("photo_oauth_key");
        configHelper.removeKey("photo_oauth_secret");
        configHelper.removeKey("photo_consumer_key");
        configHelper.removeKey("photo_consumer_secret");
        
        configHelper.removeKey("call_oauth_key");
        configHelper.removeKey("call_oauth_secret");
        configHelper.removeKey("call_consumer_key");
        configHelper.removeKey("call_consumer_secret");
        
        configHelper.removeKey("sms_oauth_key");
        configHelper.removeKey("sms_oauth_secret");
        configHelper.removeKey("sms_consumer_key");
        configHelper.removeKey("sms_consumer_secret");
        
        // login_status is rewritten rather than removed, so a later read finds the explicit
        // logged-out value.
        configHelper.saveKey("login_status", String.valueOf(LOGIN_STATUS_UNLOGIN));
        configHelper.removeKey("sync_mode");
        configHelper.removeKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME);
        configHelper.removeKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_TYPE);

        configHelper.removeKey("realname");
        configHelper.removeKey("avatar");
        configHelper.removeKey("zone_code");
        configHelper.removeKey("phone_num");
        configHelper.removeKey("user_status");
        configHelper.removeKey("q_name");

        // Notification setting
        configHelper.removeKey("message_ring");
        configHelper.removeKey("message_system_sound");
        configHelper.removeKey("message_vibrate");

        configHelper.removeKey("gprs_image");

        configHelper.removeKey("contacts");
        configHelper.removeKey("im");
        // guide page
        configHelper.removeKey("guide_isfirst");

        // delete sms count
        configHelper.removeKey("sms_count");

        configHelper.removeKey(ConfigHelper.CONFIG_KEY_SKIP_VERSION);
        
		configHelper.removeKey("im_auto_play");
		configHelper.removeKey("update_user_id_time");
		configHelper.removeKey("import_accounts");
        configHelper.commit();
        Log.d(TAG, "logout step2");

        Log.d(TAG, "logout step4");
        stopSyncThread();
        Log.d(TAG, "logout step5");
        return true;
    }
    
    /**
     * Sets the four contact credential keys to empty strings instead of removing them. The cached
     * fields and mLoginStatus are left unchanged.
     */
    public static void logout(Context ctx, SyncType type) {

        // every sync type uses the contact credentials
    	type = SyncType.Contact;
        String subID = "contact";
    	
        ConfigHelper configHelper = ConfigHelper.getInstance(ctx);
        if (type == SyncType.Contact)
            subID = "contact";
        else if(type == SyncType.Photo)
            subID = "photo";
        else if(type == SyncType.Sms)
            subID = "sms";
        else if(type == SyncType.Call)
            subID = "call";
        String oauthKey = subID + "_oauth_key";
        String oauthSecret = subID + "_oauth_secret";
        String consumerKey = subID + "_consumer_key";
        String consumerSecret = subID + "_consumer_secret";
        
        configHelper.saveKey(oauthKey, "");
        configHelper.saveKey(oauthSecret, "");
        configHelper.saveKey(consumerKey, "");
        configHelper.saveKey(consumerSecret, "");
        configHelper.commit();
    }
    
    /**
     * Resets the same fields as logout, but empties storage with clearkeys instead of key by key.
     * Every stored setting goes, including sync_mode and anything else the list in logout does not
     * name. login_status is not rewritten here.
     */
    public static void forceLogout(Context ctx) {
        Log.d(TAG, "logout");
        mLoginStatus = LOGIN_STATUS_UNLOGIN;

        // 删除所有member变量
        mTicket = "";
        mUID = "";
        mPhoneNumber = "";
        mZoneCode = DEFAULT_ZONE_CODE;
        mNAME = "";
        mAvatar = "";
        mSessionID = "";
        mStatus = "";
        mMyAvatar = null;
        mOAuthKey = "";
        mOAuthSecret = "";
        mQName = "";
        Log.d(TAG, "logout step1");

        // 清除掉configHelper里面对应的信息
        ConfigHelper configHelper = ConfigHelper.getInstance(ctx);
        configHelper.clearkeys();
        
        Log.d(TAG, "logout step2");

        Log.d(TAG, "logout step4");
        stopSyncThread();
    }        

    public static boolean isNetSyncDoing() {
        return mNetSyncStatus == NET_SYNC_DOING;
    }

    private static void stopSyncThread() {
    }

    public static boolean needStopSync() {
        return mStopSync;
    }

    /**
     * Clears the stop flag before starting, so needStopSync reads false for the new thread.
     * Passing a thread that was already started makes Thread.start throw
     * IllegalThreadStateException.
     */
    public static void startSyncThread(Thread syncThread) {
        mStopSync = false;
        mSyncThread = syncThread;
        syncThread.start();
    }

    
    /**
     * The argument must be non-null, because getApplicationContext is called on it.
     */
    public static void setAppContext(Context appCtx) {
        // 我们只需要Application级别的Context
        mAppContext = appCtx.getApplicationContext();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static Bitmap getMyAvatarInMemory() {
        return mMyAvatar;
    }

    public static void setMyAvatar(Bitmap image) {
        mMyAvatar = image;
    }

    public static void openMoMoUrl(Context context, String url, boolean autoLogin) {
        Log.i(TAG, "openMoMoUrl: " + url);
    }

	/**
	 * Any exception from the service lookup is caught and leaves the empty string as the result.
	 * Otherwise it returns whatever getSubscriberId gives, and unlike the IMEI this value is not
	 * cached.
	 */
	public static String getDeviceIMSI() {
	    String imsi = "";
		try {
		    TelephonyManager mTelephonyMgr = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
		    imsi = mTelephonyMgr.getSubscriberId();
		} catch (Exception e) {
		}
		return imsi;
	}
}
