/*
 * Static helpers for soft-keyboard focus, date offsets, regex escaping, image caching and cursor
 * cleanup. Images are cached in the app cache directory under a name that getImagePath derives
 * from the URL. loadImageFromUrl downloads to that path and then decodes, while getCachedDrawable
 * decodes only if the file is already present, so both work on the same file.
 */
package com.nd.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nd.sms.R;
import com.nd.sms.net.HttpDownloader;
import com.nd.sms.net.http.HttpUtils;
import com.nd.util.Md5;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {
	/**
	 * @Title: setEditTextFocus
	 * @Description: 使输入框有焦点并弹起软件键盘
	 * @param context
	 * @param editText
	 */
	public static void setEditTextFocus(Context context, final EditText editText) {
		editText.setFocusable(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(editText,
				InputMethodManager.SHOW_IMPLICIT);
	}

	public static Date getAddMonthDate(int month) {
		Calendar calendar = Calendar.getInstance();
		// Negative values move back; e.g. -1 gives the same moment one month earlier.
		calendar.add(Calendar.MONTH, month);
		return calendar.getTime();
	}

	public static Date getAddDayDate(int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, day);
		return calendar.getTime();
	}

	public static String escapePatternStr(String patternStr) {
		if (patternStr != null) {
			// Matches each regex metacharacter so it can be prefixed with a backslash.
			String regEx = "\\$|\\^|\\*|\\(|\\)|\\+|\\-|\\||\\{|\\}|\\[|\\]|\\^|\\\\|\\.";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(patternStr);
			StringBuffer sb = new StringBuffer();
			String temp = "";
			while (m.find()) {
				// The replacement holds two backslashes and the match, which appendReplacement
				// reads as one literal backslash before the match, so "a.b" becomes "a\.b".
				temp = "\\\\" + m.group();
				if (m.group().equals("$") || m.group().equals("\\")) {
					// A dollar or backslash is also special inside the replacement and needs its
					// own escape, giving "\$" and "\\" in the result.
					temp = "\\\\\\" + m.group();
				}
				m.appendReplacement(sb, temp);
			}
			m.appendTail(sb);
			return sb.toString();
		} else {
			return null;
		}
	}



	public static Drawable loadImageFromUrl (Context context, String url) {
		Drawable d = null;

		String imagePath  = getImagePath(context, url);
		// Decodes only after a successful download to the cache path; otherwise returns null.
		if (HttpUtils.download(url, imagePath)){
			d = Drawable.createFromPath(imagePath);
		}

		return d;

	}
	public static Drawable getCachedDrawable (Context context, String url) {
		Drawable d = null;
		String imagePath = getImagePath(context, url);
		File cache = new File(imagePath);
		// Returns null without downloading when nothing is cached.
		if (!cache.exists())
			return null;
		d  = Drawable.createFromPath(cache.toString());
		return d;
	}
	public static String getImagePath (Context context, String url) {
		if (url == null)
			return null;
		String filename = "";
		if (url != null && url.length() != 0){
			//取出url中的文件名
			filename = url.substring(url.lastIndexOf("/") + 1);
		}
		// A URL ending in "/" gives an empty name, so the getMD5Str16 value of the URL is used
		// instead.
		if (TextUtils.isEmpty(filename)){
			filename = Md5.getMD5Str16(url);
		}

		return context.getCacheDir() + "/" + filename;
	}
	public static String checkSplashBg (Context context) {
		String result = null;
		HttpDownloader httpDownloader = new HttpDownloader();

		result = httpDownloader.download(context.getString(R.string.splash_bg_version_url));
		// An empty response is turned into null, so callers check only one case.
		if (result == null  || result.equals(""))
			result = null;

		return result;
	}
	public static void closeCursor(Cursor c){
		if(c != null){
			try {
				// Exceptions from close are ignored, and a null cursor is skipped.
				c.close();
			} catch (Exception e) {}
		}

	}

	public static void setInputType(EditText etNumber) {
		etNumber.setInputType(InputType.TYPE_NULL);
		// On API 10 and lower the extra input type and the reflective call are applied; on newer
		// versions only TYPE_NULL is set.
		if (Build.VERSION.SDK_INT <= 10) {

			etNumber.setInputType(2465);

			try {
				final Method setShowSoftInputOnFocus = EditText.class.getMethod(
						"setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(false);
				// Asks the field not to open the soft keyboard on focus. Reflection failures are
				// printed and otherwise ignored.
				setShowSoftInputOnFocus.invoke(etNumber, false);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
