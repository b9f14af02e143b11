/*
 * Supports the feedback form: it checks input against a pattern, builds the GET url from a
 * FeedBackModel, opens the request and turns the JSON reply into a map of strings. A caller builds
 * the url with getUrlForReq, passes it to getInputStreamFromUrl, and hands a non-null stream to
 * getResultByJson, which closes it.
 */
package com.nd.sms.util;

import com.nd.sms.net.HttpDownloader;
import com.nd.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈的工具: 输入校验、请求地址的拼装、请求与结果解析
 */
public class FeedBackUtils {
	private static final String TAG = "FeedBackUtils";

	/**
	 * 整个字符串是否符合正则
	 */
	public static boolean regexStr(String str, String regex) {
		// matches requires the whole string to match, so "12a" fails "\\d+"; the pattern is
		// compiled anew on each call.
		return str != null && Pattern.compile(regex).matcher(str).matches();
	}

	/**
	 * 把反馈参数拼到反馈地址后面; 为空的参数不带, 服务端按 "null" 参与签名
	 */
	public static String getUrlForReq(String hostUrl, FeedBackModel model) {
		StringBuilder sb = new StringBuilder(hostUrl);
		// A host url that already has a query string gets the parameters after '&'.
		sb.append(hostUrl.indexOf('?') == -1 ? '?' : '&');
		// pt is appended as it is, without URL encoding or a null check.
		sb.append("pt=").append(model.getPt());
		append(sb, "format", model.getFormat());
		append(sb, "itemcode", model.getItemcode());
		append(sb, "account", model.getAccount());
		append(sb, "usercontact", model.getUsercontact());
		append(sb, "bugcontent", model.getBugcontent());
		append(sb, "phoneversion", model.getPhoneversion());
		append(sb, "softversion", model.getSoftversion());
		append(sb, "imsi", model.getImsi());
		append(sb, "imei", model.getImei());
		append(sb, "sign", model.getSign());
		return sb.toString();
	}

	private static void append(StringBuilder sb, String key, String value) {
		if (value == null) {
			return;
		}
		try {
			// Values are URL-encoded as UTF-8, so a space becomes '+' and '&' becomes %26.
			sb.append('&').append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * GET 请求, 成功时返回应答内容, 失败返回 null
	 */
	public static InputStream getInputStreamFromUrl(String url) {
		try {
			HttpURLConnection conn = HttpDownloader.getURLConnection(url);
			// Only a 200 reply returns a stream, which the caller then owns; any other reply is
			// logged and disconnected.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
			Log.e(TAG, "feedback http " + conn.getResponseCode());
			conn.disconnect();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * 读完并关闭输入流, 把 JSON 对象的各字段按字符串取出
	 */
	public static Map<String, String> getResultByJson(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		Map<String, String> result = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// optString turns numbers and booleans into their text and nested objects into JSON
			// text.
			result.put(key, json.optString(key));
		}
		return result;
	}
}
