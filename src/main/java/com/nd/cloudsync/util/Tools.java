/*
 * Offers helpers used by the sync screens: device id lookup, soft-keyboard focus, date offsets, a
 * posted toast and date-string formatting. getTimeInterval builds on timeInterval to turn two
 * formatted timestamps into a short relative label. Instance methods are reached through a lazily
 * created singleton; the rest are static.
 */
package com.nd.cloudsync.util;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Tools {

	private static Tools instance;

	/**
	 * Creates the single instance on first call; there is no locking, so concurrent first calls
	 * can each create one.
	 */
	public static Tools getInstance() {
		if (instance == null) {
			instance = new Tools();
		}
		return instance;
	}

	/**
	 * 获取Device ID
	 */
	public String getDeviceId(Context context) {
		TelephonyManager mTm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns whatever TelephonyManager reports; callers such as SyncTipBO treat an empty
		// value as having no id.
		return mTm.getDeviceId();
	}

	public static void setEditTextFocus(Context context, EditText editText) {
		editText.setFocusable(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * @param addMonth
	 *            需要增加的月份
	 */
	public static Date getAddMonthDate(int addMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, addMonth);
		return calendar.getTime();
	}

	/**
	 * @param addDay
	 *            需要增加的日
	 */
	public static Date getAddDayDate(int addDay) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, addDay);
		return calendar.getTime();
	}

	public void showTip(final Context context, final String text) {
		// new Handler() binds to the calling thread's Looper, so the toast is posted back to that
		// thread and must be called from one that has a Looper.
		new Handler().post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
     * 
     * @param category
     *            yyyy-MM-dd HH:mm:ss时间日期的格式
     * @param a
     *            2012-12-19 10:03:00
     * @param b
     *            2012-12-20 10:04:00
     */
    public String timeInterval(String category, String a, String b) {
        String result = "";
        DateFormat df = new SimpleDateFormat(category);
        try {
            Date d1 = df.parse(a);// 获的时间
            Date d2 = df.parse(b);// 现在的时间
            // Positive only when a is later than b; a negative or zero difference leaves every
            // unit at or below 0, so no unit is chosen.
            long diff = d1.getTime() - d2.getTime();// 这样得到的差值是毫秒级别

            // Example: a difference of 90061000 ms gives 1 day, then 1 hour from the remaining
            // 3661000, then 1 minute from the remaining 61000.
            long days = diff / (1000 * 60 * 60 * 24);

            long hours = (diff - days * (1000 * 60 * 60 * 24))
                    / (1000 * 60 * 60);

            long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours
                    * (1000 * 60 * 60))
                    / (1000 * 60);

            // Only the largest nonzero unit is reported, so the example above yields the day label
            // alone. Differences under a minute, and parse failures, return an empty string.
            if (days > 0) {
                result = days + "天";
            } else if (hours > 0) {
                result = hours + "小时";
            } else if (minutes > 0) {
                result = minutes + "分钟";
            }

        } catch (Exception e) {

        }
     return result;
    }

    /**
     * 
     * 
     * 获取 X天前 或者几小时前
     * 
     * 天就显示 月/日
     * 小时就显示 x小时前
     * 分钟就显示 x分钟前
     */
    public String getTimeInterval(String category, String a, String b) {
        String timeInterval = timeInterval(category, a, b);
        if (timeInterval == null || timeInterval.trim().length() == 0)
            return "";
        else if (timeInterval.contains("天")) {
            // For a pattern starting with a four-digit year and a dash, substring(5) drops the
            // year and keeps month, day and time.
            return b.substring(5);
        } else {
            // Hours or minutes get the "ago" suffix appended.
            return timeInterval + "前";
        }
    }
	
	/**
	 * 获取当前日期时间
	 */
	public String getCurrentTime(String category){
		SimpleDateFormat sdf = new SimpleDateFormat(category);
        return sdf.format(System.currentTimeMillis());
    }
}
