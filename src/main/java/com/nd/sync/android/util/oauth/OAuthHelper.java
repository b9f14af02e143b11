/*
 * Logs a user into the sync server by posting the uid, session id, app id, consumer key and device
 * details, then keeps the returned OAuth token and secret on the instance and saves them through
 * GlobalUserInfo. A failed post turns the HTTP status and response body into a message that
 * getLastError returns. The getAuthHeader methods build OAuth Authorization headers from the
 * credentials GlobalUserInfo holds for a SyncType, using a random five-character nonce and a
 * timestamp in seconds.
 */
package com.nd.sync.android.util.oauth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.Log;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHelper {
	private final String TAG = "OAuthHelper";
	private String mFinalKey = null;
	private String mFinalSecret = null;
	private String mErrMsg = "";

	public OAuthHelper() {
	}

	public String getFinalKey() {
		return mFinalKey;
	}

	public String getFinalSecret() {
		return mFinalSecret;
	}

	public String getLastError() {
		return mErrMsg;
	}

	/**
	 * Returns 0 when the request JSON cannot be built or a success body lacks a field, and
	 * SERVER_SUCCESS after a full login. Other failures return the HTTP status, except that a 400
	 * whose error mentions SessionId becomes 40012.
	 */
	public int OAuthLogin(Context context, String uid, String sid, int appid,String key,String secret,String contactCheck91Login,SyncType synctype) {
		int nRet = 0;
		String strUserName = "";
		String strAvatar = "";
		String strQName = "";
		String strStatus = "";
		HttpToolkit http = new HttpToolkit(contactCheck91Login,synctype,context);
		JSONObject param = new JSONObject();
		try {
			param.put("uid", uid);
			param.put("91_appid", appid);
			param.put("consumer_key", key);
			param.put("client_id", 1);
			param.put("sid", sid);
			JSONObject device = new JSONObject();
			String model = Build.MODEL;
			model = " " + Build.MANUFACTURER + " " + model;
			if (TextUtils.isEmpty(model)) {
				model = "android";
			}
			device.put("phone_model", model);
			device.put("os", Build.VERSION.RELEASE);
			device.put("device_id", GlobalUserInfo.getDeviceIMEI());
			device.put("imsi", GlobalUserInfo.getDeviceIMSI());
			param.put("device", device);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return 0;
		}

		// The request carries the session id, so only non-secret fields are logged
		Log.e(TAG, "uid: " + uid + ", appid: " + appid);
		nRet = http.DoPost(param, null);
		if (nRet != HttpToolkit.SERVER_SUCCESS) {
			Log.e(TAG, "return: " + nRet + " " + http.GetResponse());
			mErrMsg = "";
			try {
				String result = http.GetResponse();
				if (nRet == 400) {
					JSONObject j = new JSONObject(result);
					mErrMsg = j.optString("error");
					// The 40012 code lets callers tell a session id rejection apart from other 400
					// responses.
					if (mErrMsg.contains("SessionId")) {
						nRet = 40012;
					}
				} else if (nRet == 600) {					
					// Status 600 gets a fixed network-failure message instead of the body.
					mErrMsg = "无法连接到云端，请检查您的网络";					
				} else if (nRet == 480) {
					// A 480 body is used as the message without parsing.
					mErrMsg = result;
				} else {
					// For other codes, the JSON "error" field is used, and optString gives an
					// empty message if that field is absent.
					if (result != null && result.length() > 0) {
						JSONObject j = new JSONObject(result);
						mErrMsg = j.optString("error");
					} else {
						mErrMsg = "unknown error";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not JSON is passed on as the error message as it is.
				String raw = http.GetResponse();
				mErrMsg = TextUtils.isEmpty(raw) ? "unknown error" : raw;
				// The SessionId check is repeated on the raw text, so a non-JSON 400 body is still
				// remapped.
				if (nRet == 400 && mErrMsg.contains("SessionId")) {
					nRet = 40012;
				}
			}
		} else {
			String strResponse = http.GetResponse();

			// The response holds the OAuth token and secret, so it is not logged
			Log.d("login response received");
			try {
				JSONObject j = new JSONObject(strResponse);
				// getString throws on a missing key and the method returns 0. A field assigned
				// before the missing one keeps its new value.
				String strUID = j.getString("uid");	
				mFinalKey = j.getString("oauth_token");
				mFinalSecret = j.getString("oauth_token_secret");			

				// The name, avatar, qname and status stay empty strings because nothing here fills
				// them.
				GlobalUserInfo.setOAuthToken(strUID, mFinalKey, mFinalSecret,
						strUserName, strAvatar, strQName, strStatus,
						GlobalUserInfo.getZoneCode(), uid,synctype, key,secret);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				return 0;
			}

			nRet = HttpToolkit.SERVER_SUCCESS;
		}
		return nRet;
	}

	public String getAuthHeader(String url, String httpMethod,SyncType syncType) {

		OAuthToken t = new OAuthToken(GlobalUserInfo.getOAuthKey(syncType),
				GlobalUserInfo.getOAuthSecret(syncType));
		OAuth a = new OAuth(GlobalUserInfo.getConsumerKey(syncType), GlobalUserInfo.getConsumerSecret(syncType));
		// The timestamp is whole seconds, so 1234567890123 ms becomes "1234567890".
		String strToken = a.generateAuthorizationHeader(httpMethod, url, null,
				RndString(5),
				String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000),
				null, t);
		return strToken;
	}

	// Same as above, with a start/end range passed to the header generator
	public String getAuthHeader(String url, String httpMethod,SyncType syncType, long start, long end) {

		OAuthToken t = new OAuthToken(GlobalUserInfo.getOAuthKey(syncType),
				GlobalUserInfo.getOAuthSecret(syncType));
		OAuth a = new OAuth(GlobalUserInfo.getConsumerKey(syncType), GlobalUserInfo.getConsumerSecret(syncType));
		String strToken = a.generateAuthorizationHeader(httpMethod, url, null,
				RndString(5),
				String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000),
				null, t, start, end);
		return strToken;
	}
	public static String RndString(int strLength) {
		// The 54 symbols are 2 to 9, lowercase without i, l and o, and uppercase without I, O and
		// V. Five characters give 54^5 = 459165024 possible nonces.
		String strSrc = "2,3,4,5,6,7,8,9,a,b,c,d,e,f,g,h,j,k,m,n,p,q,r,s,t,u,v,w,x,y,z,A,B,C,D,E,F,G,H,J,K,L,M,N,P,Q,R,S,T,U,W,X,Y,Z";
		String strRandom = "";
		String[] aryChar = strSrc.split(",");
		Random Rnd = new SecureRandom();
		for (int i = 0; i < strLength; i++) {
			// nextInt picks an index from 0 to 53. A length of 0 returns an empty string.
			strRandom += aryChar[Rnd.nextInt(aryChar.length)];
		}
		return strRandom;
	}

}
