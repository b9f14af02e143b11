package com.nd.sms.secretbox.lockpattern;

import android.content.Context;

import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Md5;

import java.util.List;

/**
 * The secret box's lock: its type (0 numeric password, 1 pattern) and the MD5 of the saved
 * pattern, both in the app's preferences.
 */
public class LockPatternUtils {
	public static final String SECRET_LOCK_TYPE = "SECRET_LOCK_TYPE";
	public static final String SECRET_LOCK_PATTERN = "SECRET_LOCK_PATTERN";

	public static long getSecretLockType(Context context, long defType) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.getInt(SECRET_LOCK_TYPE, (int) defType);
	}

	public static boolean setSecretLockType(Context context, long type) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.putInt(SECRET_LOCK_TYPE, (int) type);
	}

	/**
	 * 是否已保存图案
	 */
	public static boolean isLockPatternEnabled(Context context) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.getString(SECRET_LOCK_PATTERN, null) != null;
	}

	public static boolean saveLockPattern(Context context, List<LockPatternView.Cell> pattern) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return sharedPreUtil.putString(SECRET_LOCK_PATTERN, Md5.getMD5Str32(patternToString(pattern)));
	}

	/**
	 * 检查图案是否与保存的一致
	 */
	public static boolean checkPattern(Context context, List<LockPatternView.Cell> pattern) {
		SharedPreferencesUtil sharedPreUtil = new SharedPreferencesUtil(context);
		return Md5.getMD5Str32(patternToString(pattern)).equals(
				sharedPreUtil.getString(SECRET_LOCK_PATTERN, null));
	}

	/**
	 * The cells in drawing order as digits 1-9, row by row: the top row left to right is "123".
	 */
	private static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			sb.append(cell.row * 3 + cell.column + 1);
		}
		return sb.toString();
	}
}
