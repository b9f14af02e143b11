/*
 * Packs usage reports and posts them. getGzipJson turns a UserOption header and a list of
 * UserOptionItem records into a JSON object, and compress gzips its text. post sends those bytes
 * and, through getResultByJson, returns the integer Code field of the JSON reply. getConnNet
 * separately classifies the active network as "0", "1" or "2" for a caller to use.
 */
package com.nd.ws.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.nd.ws.entity.UserOption;
import com.nd.ws.entity.UserOptionItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserOptionUtil {

	public static Integer post(String url, byte[] buffer) throws Exception {
		HttpPost httpPost = new HttpPost(url);

		// The body is sent exactly as passed in, for example the gzip bytes from getGzipJson.
		// These headers announce JSON and accept a gzip reply, and no request Content-Encoding is
		// set.
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");
		httpPost.setHeader("Accept-Encoding", "gzip");
		ByteArrayEntity bae = new ByteArrayEntity(buffer);

		httpPost.setEntity(bae);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);

			InputStream instream = httpResponse.getEntity().getContent();
			try {
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				// Only a gzip Content-Encoding is unwrapped; any other reply body is parsed as raw
				// bytes.
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				return getResultByJson(instream);
			} finally {
				// When instream is a GZIPInputStream, closing it also closes the wrapped entity
				// stream.
				instream.close();
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 获取json数据
	 * 
	 * @param inputStream
	 * @throws Exception
	 */
	public static Integer getResultByJson(InputStream inputStream)
			throws Exception {

			

		// Returns 1 for a null stream or an empty body. A non-JSON body, or one without an integer
		// Code, throws from the JSON calls instead.
		if (inputStream != null) {
			byte[] buffer = new byte[512];
			int iBytesRd = 0;
			String resultJson = "";
			JSONObject json = null;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while (true) {
				iBytesRd = inputStream.read(buffer, 0, buffer.length);
				if (iBytesRd == -1 || buffer.length <= 0) {
					break;
				}
				bos.write(buffer, 0, iBytesRd);

			}
			if (bos.size() > 0) {
				// The platform default charset decodes the collected bytes.
				resultJson = bos.toString();
				json = new JSONObject(resultJson);
			}

			if (json != null) {
				return json.getInt("Code");

			}

		}

		return 1;
	}

	public static byte[] getGzipJson(UserOption userOption,
			List<UserOptionItem> userOptionItems) throws Exception {

		JSONObject json = new JSONObject();

		json.put("IMEI", userOption.getImei());
		json.put("OS", userOption.getOs());
		json.put("Version", userOption.getVersion());
		json.put("ProductID", userOption.getProductID());
		json.put("ProductVersion", userOption.getProductVersion());
		json.put("SendTime", userOption.getSendTime());
		json.put("WebWay", userOption.getWebWay());
		json.put("Model", userOption.getModel());

		JSONObject jsonObject;
		JSONArray jsonArray = new JSONArray();

		// Each list item becomes one object in jsonArray, in list order. An empty list gives an
		// empty array; a null list throws here.
		for (UserOptionItem userOptionItem : userOptionItems) {
			jsonObject = new JSONObject();
			jsonObject.put("FunctionID", userOptionItem.getFuntionID());
			jsonObject.put("Label", userOptionItem.getLabel());
			jsonObject.put("OptionTime", userOptionItem.getOptionTime());
			jsonObject.put("OptionTimes", userOptionItem.getOptionTimes());
			jsonArray.put(jsonObject);
		}

		json.accumulate("Records", jsonArray);

		return compress(json.toString());
	}

	public static byte[] compress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		// getBytes uses the platform default charset. gzip must be closed before toByteArray,
		// because closing writes the remaining compressed data and the trailer.
		gzip.write(str.getBytes());
		gzip.close();

		return out.toByteArray();
	}

	public static String getConnNet(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Stays "0" when there is no active network or it is unavailable. A type name other than
		// WIFI or MOBILE also leaves "0".
		String web_way = "0";

		// 先判断网络是否可用
		if (cm.getActiveNetworkInfo() != null) {
			if (cm.getActiveNetworkInfo().isAvailable()) {
				// 然后判断是什么网络连接方式
				String web_way_str = cm.getActiveNetworkInfo().getTypeName();

				// The upper-casing makes the match case-insensitive, so "wifi" and "WIFI" both
				// give "1".
				if (web_way_str.toUpperCase().equals("WIFI"))
					web_way = "1"; // WIFI
				else if (web_way_str.toUpperCase().equals("MOBILE"))
					web_way = "2";
			}
		}

		return web_way;

	}

}
