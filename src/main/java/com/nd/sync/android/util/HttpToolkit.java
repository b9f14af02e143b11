package com.nd.sync.android.util;

import android.content.Context;

import com.nd.sync.android.listener.DownCloudImageLister;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.util.oauth.OAuthHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * One request to the cloud API, JSON over HTTP. Each call returns the HTTP status and keeps the
 * body of the answer for GetResponse. Requests are signed with the OAuth 1.0 Authorization header
 * of the signed-in account (OAuthHelper.getAuthHeader); only the sign-in itself goes unsigned.
 * 600 means the network failed (no connection, or the server could not be reached).
 */
public class HttpToolkit {
	private static final String TAG = "HttpToolkit";

	public static final int SERVER_SUCCESS = 200;
	/** Status of a request that got no answer. */
	private static final int NETWORK_FAIL = 600;

	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;
	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * Photo downloads run while this is true; clearing it stops a running download.
	 */
	public static volatile boolean sPhotoCanDown = true;

	private final String mUrl;
	private final SyncType mSyncType;
	private final Context mContext;
	private String mResponse = "";

	public HttpToolkit(String url, SyncType syncType, Context context) {
		mUrl = url;
		mSyncType = syncType;
		mContext = context;
	}

	/**
	 * The body of the last answer; "" when there was none.
	 */
	public String GetResponse() {
		return mResponse;
	}

	public int DoGet() {
		return request("GET", null, null, authHeader("GET"));
	}

	/**
	 * Posts json (an empty body when null), signed for the signed-in account.
	 */
	public int DoPost(JSONObject json) {
		return request("POST", body(json), "application/json", authHeader("POST"));
	}

	/**
	 * Posts json with the given Authorization header, or none when it is null (the sign-in).
	 */
	public int DoPost(JSONObject json, String authorization) {
		return request("POST", body(json), "application/json", authorization);
	}

	/**
	 * Posts raw bytes, signed. Returns the status, or 0 when the request failed.
	 */
	public int DoPostByteArray(ByteArrayEntity entity) {
		byte[] bytes;
		try {
			bytes = readAll(entity.getContent());
		} catch (IOException e) {
			return 0;
		}
		int code = request("POST", bytes, "application/octet-stream", authHeader("POST"));
		return code == NETWORK_FAIL ? 0 : code;
	}

	/**
	 * Downloads the url. Returns its bytes, or null when the answer was not 200.
	 */
	public byte[] DownLoadBytes() {
		HttpURLConnection conn = null;
		try {
			conn = open("GET", authHeader("GET"));
			int code = conn.getResponseCode();
			if (code != SERVER_SUCCESS) {
				mResponse = readText(conn.getErrorStream());
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "download " + mUrl + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Downloads the url into the file path, telling the listener how far it got. Returns 1 when
	 * the file is complete, -1 when it does not fit on the disk, 0 on any other failure or when
	 * sPhotoCanDown was cleared meanwhile; an incomplete file is removed.
	 */
	public int DownLoadBytes(Context context, String path, DownCloudImageLister lister) {
		HttpURLConnection conn = null;
		File file = new File(path);
		boolean done = false;
		try {
			if (!Utils.checkNetwork(context)) {
				return 0;
			}
			conn = open("GET", authHeader("GET"));
			int code = conn.getResponseCode();
			if (code != SERVER_SUCCESS) {
				mResponse = readText(conn.getErrorStream());
				return 0;
			}
			long total = conn.getContentLength();
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
				if (total > 0 && dir.getUsableSpace() < total) {
					return -1;
				}
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				long down = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (!sPhotoCanDown) {
						return 0;
					}
					out.write(buffer, 0, n);
					down += n;
					if (lister != null) {
						lister.downOnePhoto(down, total > 0 ? total : down);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			done = true;
			return 1;
		} catch (IOException e) {
			Log.e(TAG, "download " + mUrl + ": " + e);
			File dir = file.getParentFile();
			if (dir != null && dir.getUsableSpace() < BUFFER_SIZE) {
				return -1;
			}
			return 0;
		} finally {
			if (!done) {
				file.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private int request(String method, byte[] body, String contentType, String authorization) {
		mResponse = "";
		if (mContext != null && !Utils.checkNetwork(mContext)) {
			return NETWORK_FAIL;
		}
		HttpURLConnection conn = null;
		try {
			conn = open(method, authorization);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			mResponse = readText(code < 400 ? conn.getInputStream() : conn.getErrorStream());
			Log.d(TAG, method + " " + mUrl + " -> " + code);
			return code;
		} catch (IOException e) {
			Log.e(TAG, method + " " + mUrl + ": " + e);
			return NETWORK_FAIL;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection open(String method, String authorization) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		if (authorization != null) {
			conn.setRequestProperty("Authorization", authorization);
		}
		return conn;
	}

	private String authHeader(String method) {
		return new OAuthHelper().getAuthHeader(mUrl, method, mSyncType);
	}

	private static byte[] body(JSONObject json) {
		try {
			return (json == null ? "" : json.toString()).getBytes("UTF-8");
		} catch (IOException e) {
			return new byte[0];
		}
	}

	private static String readText(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		return new String(readAll(in), "UTF-8");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}
}
