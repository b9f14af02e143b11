/*
 * Static helpers for the secret box: typed getters and setters over SharedPreferencesUtil keys for
 * the password, its question and answer, the lock flags and the auto-lock delay, plus checks, a
 * confirm dialog and navigation to password setup. Each accessor builds a fresh
 * SharedPreferencesUtil from the given context, so values are shared only through preferences. One
 * static Timer and its current task schedule the auto-lock, and StartLockTimer replaces any
 * pending task each time it runs.
 */
package com.nd.sms.secretbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.nd.sms.R;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.secretbox.lockpattern.ChooseLockPattern;
import com.nd.sms.secretbox.lockpattern.LockPatternUtils;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Md5;

import java.util.Timer;

public class SecretBoxUtil {
	public static final String IS_IN_SOFT_LOCK = "IS_IN_SOFT_LOCK";
	public static final String IS_FIRST_SETING = "IS_FIRST_SETING";
	public static final Uri ND_SMS_URI = Uri.parse("content://nd-sms");
	public static final Uri ND_MMS_URI = Uri.parse("content://nd-mms");
	public static final int LOCK_SCOPE_ALL = 1;
	public static final int LOCK_SCOPE_ONLY_SECRET = 2;
	public final static String SECRET_PWD = "SECRET_PWD";
	public final static String SECRET_PWD_QUESTION = "SECRET_PWD_QUESTION";
	public final static String SECRET_PWD_ANSWER= "SECRET_PWD_ANSWER";
	public final static String SECRET_LOCK_TIME = "SECRET_LOCK_TIME";
	public final static String HAS_SECRET_LOCK = "HAS_SECRET_LOCK";
	public final static String IS_LOCK_POP = "IS_LOCK_POP";
	public final static String SECRET_CONTACT_PHONE_KEY = "secret_contact_phone_key";
	
	
    /**
     * Kept static across calls so a later StartLockTimer can cancel the pending task; the timer
     * itself is created on first use.
     */
    private static Timer mTimer;
    private static LockTimerTask mTimerTask;

	/**
	 * 是否转发到密信箱
	 * @return
	 */
	public static boolean forwardToSecretBox()
	{
		return false;
	}
	
	/**
	 * Returns null when no password has been saved, which callers use to tell whether a numeric
	 * password exists.
	 */
	public static String getSecretPwd(Context context) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		String pwd = sharedPreUtil
				.getString(SECRET_PWD, null);
		return pwd;
	}
	
	public static boolean saveSecretPwd(Context context, String pwd) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		// Stores the Md5.getMD5Str32 value of the password, so getSecretPwd returns that derived
		// string rather than the typed text.
		return sharedPreUtil.putString(SECRET_PWD, Md5.getMD5Str32(pwd));
	}
	
	public static String getSecretPwdQuestion(Context context) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		String pwd = sharedPreUtil
				.getString(SECRET_PWD_QUESTION, null);
		return pwd;
	}
	
	public static boolean saveSecretPwdQuestion(Context context, String question) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.putString(SECRET_PWD_QUESTION, question);
	}
	
	public static String getSecretPwdAnswer(Context context) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		String pwd = sharedPreUtil
				.getString(SECRET_PWD_ANSWER, null);
		return pwd;
	}
	
	public static boolean saveSecretPwdAnswer(Context context, String answer) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.putString(SECRET_PWD_ANSWER, answer);
	}
	
	
	public static boolean getIsInSoftLock(Context context) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		boolean islock = sharedPreUtil
				.getBoolean(IS_IN_SOFT_LOCK, false);
		return islock;
	}
	
	public static boolean saveIsInSoftLock(Context context, boolean isLock) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.putBoolean(IS_IN_SOFT_LOCK, isLock);
	}
	
	public static int getSecretLockTime(Context context) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		// The value is in minutes, with 3 returned when nothing is saved; the settings screen
		// writes only 0, 1, 3, 10 or 30.
		int scope = sharedPreUtil.getInt(SECRET_LOCK_TIME,
				3);
		return scope;
	}
	
	public static boolean saveSecretLockTime(Context context, int time) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.putInt(SECRET_LOCK_TIME, time);
	}
	
	public static boolean getHasLock(Context context) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		// Defaults to true when the key has never been written.
		return sharedPreUtil.getBoolean(HAS_SECRET_LOCK, true);
	}
	
	public static boolean saveHasLock(Context context, boolean isLocak) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.putBoolean(HAS_SECRET_LOCK, isLocak);
	}
	
	/**
	 * 判断是否弹出过
	 * @param context
	 * @return
	 */
	public static boolean isLockPop(Context context)
	{
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		// Defaults to false when the key has never been written.
		return sharedPreUtil.getBoolean(IS_LOCK_POP, false);
	}
	
	/**
	 * 保存已经弹出过
	 * @param context
	 * @return
	 */
	public static boolean saveisLockPop(Context context, boolean isLocak) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.putBoolean(IS_LOCK_POP, isLocak);
	}
	
	/**
	 * The title argument is shown as the message text, while the dialog title is always the prompt
	 * string. The borrowed delete-thread layout has its checkbox hidden, and the negative button
	 * only dismisses.
	 */
	public static void showCustomDialog(Context context, int title, int positive, int negative, DialogInterface.OnClickListener positiveListener) {
		View v = View.inflate(context, R.layout.delete_thread_dialog_view, null);
		
		CheckBox cbLockedDelete = (CheckBox)v.findViewById(R.id.cb_delete_locked);
		cbLockedDelete.setVisibility(View.GONE);
		
		CustomDialog.Builder cb = new CustomDialog.Builder(context);
		CustomDialog cdlg = cb.setContentView(v).setTitle(R.string.prompt)
				.setMessage(title)
				.setPositiveButton(positive, positiveListener)
				.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		cdlg.show();
	}
	
	/**
	 * 判断是否设置了秘密密码
	 * @param context
	 * @return
	 */
	public static boolean isSetSecretPwd(Context context)
	{
		boolean isSet = false;
    	long lockType = LockPatternUtils.getSecretLockType(context, 0L);
    	
    	// Type 1 is pattern and counts as set only when LockPatternUtils reports the pattern
    	// enabled; any other type counts as set once a numeric password is stored.
    	if(lockType == 1L)
    	{	
    		if(LockPatternUtils.isLockPatternEnabled(context))
    		{	
    			isSet = true;
    		}
    	}else
    	{
    		if(getSecretPwd(context) != null)
    		{
    			isSet = true;
    		}
    	}
    	return isSet;
	}
	
	
	/**
	 * 判断是否是手机秘密号码
	 * @param context
	 * @param pNumber
	 * @return
	 */
	public static boolean isExistSecretNumber(Context context, String pNumber)
	{
		boolean isExist = false;
		SecretContactDbUtil util = new SecretContactDbUtil(context);
		// True exactly when SecretContactDbUtil reports the number stored.
		if(util.isExistsPhoneNumber(pNumber)) {
			isExist = true;
		}
		return isExist;
	}
	
	/**
	 * 跳转至密码设置界面
	 */
	public static void toResetPwd(Activity activity, long lockType) {
		Intent intent = null;

		// Pattern type opens pattern selection and any other type opens the numeric password
		// screen; the calling activity is finished after the new one starts.
		if (lockType == 1L) {
			intent = new Intent(activity, ChooseLockPattern.class);
		} else {
			intent = new Intent(activity, SecretPwdSettingActivity.class);
		}

		intent.putExtra("SECRET_VALIDATE_TO", 2);
		activity.startActivity(intent);
		activity.finish();
	}
	
	/**
	 * 开始调用timer
	 */
	public static void StartLockTimer(Context context)
	{
        // A pending task is cancelled and purged from the queue before a new one is made, since a
        // cancelled TimerTask cannot be scheduled again. The timer runs on a daemon thread, which
        // does not keep the process alive.
        if(mTimer != null)
        {
        	if(mTimerTask != null)
        	{
            	mTimerTask.cancel();
            	mTimer.purge();
            }
        }
        else
        {
        	mTimer = new Timer(true);
        }
        mTimerTask = new LockTimerTask(context);
        
		long delay = 0;
		// Minutes become milliseconds: 1→60000, 3→180000, 10→600000, 30→1800000. Both 0 and any
		// unlisted value leave the delay at 0, so the task runs at once.
		switch (SecretBoxUtil.getSecretLockTime(context)) {
		case 0:
			delay = 0L;
			break;
		case 1:
			delay = 60000L;
			break;
		case 3:
			delay = 180000L;
			break;
		case 10:
			delay = 600000L;
			break;
		case 30:
			delay = 1800000L;
			break;
		default:
			break;
		}
        
        mTimer.schedule(mTimerTask, delay);
	}
	
}
