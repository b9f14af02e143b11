/*
 * Reports the install channel with one HTTP GET. requestGet builds the query from the device ID, a
 * signed hash, the product ID, the package version and the channel number that getChannel reads
 * from a bundled XML asset, then parses the XML reply. Both methods scan with a pull parser and
 * stop at the first matching element. Every error is logged and becomes false or an empty channel
 * rather than an exception.
 */
package com.nd.ws.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.nd.sms.R;
import com.nd.util.Log;
import com.nd.util.Md5;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

/**
 * 渠道信息
 * 
 */
public class ChanelUtil {

	public final static String TAG = "ChanelUtil";

	/** 渠道信息加载路径 **/
	public final static String CHANNELID_FILE_PATH_CH = "NdChannelId.xml";

	/**
	 * 渠道信息上报
	 * 
	 * @param context
	 * @return 上报结果: true 成功; false 失败
	 */
	public static boolean requestGet(Context context) {

		// This variable stays false. The only true result comes from the early return when the
		// reply's first code element reads "0".
		boolean retBln = false;
		HttpClient httpclient = null;
		InputStream inputStream = null;

		try {

			// 获取手机串号，用作id
			String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

			String mt = "4";
			String qt = "601";

			String mobilekey = deviceId;
			// sign is the MD5 of the device ID followed by a fixed suffix, so the request carries
			// mobilekey together with a value derived from it.
			String sign = Md5.getMD5Str32(deviceId + "SIGN_SALT_PLACEHOLDER");

			// 产品ID
			String pid = context.getResources().getString(R.string.chanel_product_id);

			// 产品版本
			String ver = context.getPackageManager().getPackageInfo("com.nd.sms", 0).versionName;

			// 获取渠道号
			String chl = getChannel(context);

			StringBuffer url = new StringBuffer();

			String uploadUrl = context.getResources().getString(R.string.chanel_url);

			Log.v(TAG, "chanel_url=" + uploadUrl);

			url.append(uploadUrl);
			// Each value is URL-encoded in turn. If getChannel returned "", the URL ends with an
			// empty "chl=" parameter.
			url.append("?mt=").append(URLEncoder.encode(mt)).append("&");
			url.append("qt=").append(URLEncoder.encode(qt)).append("&");
			url.append("mobilekey=").append(URLEncoder.encode(mobilekey)).append("&");
			url.append("sign=").append(URLEncoder.encode(sign)).append("&");
			url.append("pid=").append(URLEncoder.encode(pid)).append("&");
			url.append("ver=").append(URLEncoder.encode(ver)).append("&");
			url.append("chl=").append(URLEncoder.encode(chl));

			httpclient = new DefaultHttpClient();

			// 地址请求方式，Get
			HttpGet httpGetResponse = new HttpGet(url.toString());
			HttpResponse response = httpclient.execute(httpGetResponse);

			// Any status other than 200 skips parsing and falls through to false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 200
				String resultString = "";

				inputStream = response.getEntity().getContent();
				if (inputStream != null) {
					XmlPullParser xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(inputStream, "UTF-8");

					int eventCode = xmlPullParser.getEventType();

					while (eventCode != XmlPullParser.END_DOCUMENT) {
						switch (eventCode) {
						case XmlPullParser.START_TAG:
							// Only the first code element counts: text "0" gives true, and any
							// other text gives false. A reply with no code element runs the loop
							// to END_DOCUMENT and yields false.
							if ("code".equals(xmlPullParser.getName())) {
								// 以第一个code节点的值为准
								resultString = xmlPullParser.nextText();
								return "0".equals(resultString);
							}
							break;
						}

						eventCode = xmlPullParser.next();
					}
				}
			}
		} catch (Exception e) {
			Log.e("error", e.toString());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
			if (httpclient != null) {
				// The finally block also runs on the early return, so the stream is closed and the
				// client's connections are released on every path.
				httpclient.getConnectionManager().shutdown();
			}
		}

		return retBln;
	}

	/**
	 * 从xml文件中读取渠道号
	 * 
	 * @param context
	 * @return
	 */
	private static String getChannel(Context context) {
		// Stays "" when the asset can't be opened or parsed, or holds no chl element.
		String chl = "";
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(CHANNELID_FILE_PATH_CH);
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(is, "UTF-8");

			int eventCode = xmlPullParser.getEventType();

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_TAG:
					// Returns the first chl element's text at once. The finally block below still
					// closes the asset stream.
					if ("chl".equals(xmlPullParser.getName())) {
						chl = xmlPullParser.nextText();
						return chl;
					}

					break;
				}
				eventCode = xmlPullParser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return chl;
	}
	

}
