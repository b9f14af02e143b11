package com.nd.sms.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen for a new message: "bright" turns the screen on, "unlock" also lifts the
 * keyguard. One hold at a time; release() drops it.
 */
public class PowerUtils {
	private static final String TAG = "PowerUtils";
	private static PowerUtils sInstance;

	private final Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;

	private PowerUtils(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized PowerUtils getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PowerUtils(context);
		}
		return sInstance;
	}

	/**
	 * Drops the hold of the current instance, if any.
	 */
	public static synchronized void release() {
		if (sInstance != null) {
			sInstance.releaseUnlock();
			sInstance = null;
		}
	}

	/**
	 * Turns the screen on and lifts the keyguard.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void getUnlock() {
		getBright();
		if (mKeyguardLock == null) {
			KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = km.newKeyguardLock(TAG);
			mKeyguardLock.disableKeyguard();
		}
	}

	/**
	 * Turns the screen on, bright, until released.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void getBright() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
			mWakeLock.acquire();
		}
	}

	/**
	 * Puts the keyguard back and lets the screen go off.
	 */
	public synchronized void releaseUnlock() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}
}
