package com.nd.sync.android.util.oauth;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests for the cloud API the OAuth 1.0 way (HMAC-SHA1, RFC 5849): the consumer key and
 * secret of the app together with the user's access token give the Authorization header.
 */
public class OAuth {
	private static final String HMAC_SHA1 = "HmacSHA1";

	private final String consumerKey;
	private final String consumerSecret;

	public OAuth(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey == null ? "" : consumerKey;
		this.consumerSecret = consumerSecret == null ? "" : consumerSecret;
	}

	/**
	 * Builds the Authorization header of a request.
	 * 
	 * @param method
	 *            GET or POST
	 * @param url
	 *            the full url; its query parameters are signed too
	 * @param params
	 *            further (form) parameters of the request to sign, or null
	 * @param verifier
	 *            the oauth_verifier, or null when the token is an access token
	 * @param token
	 *            the access token, or null before sign-in
	 */
	public String generateAuthorizationHeader(String method, String url, Map<String, String> params,
			String nonce, String timestamp, String verifier, OAuthToken token) {
		List<String[]> oauthParams = new ArrayList<String[]>();
		oauthParams.add(new String[] { "oauth_consumer_key", consumerKey });
		oauthParams.add(new String[] { "oauth_signature_method", "HMAC-SHA1" });
		oauthParams.add(new String[] { "oauth_timestamp", timestamp });
		oauthParams.add(new String[] { "oauth_nonce", nonce });
		oauthParams.add(new String[] { "oauth_version", "1.0" });
		if (token != null && token.getToken() != null && token.getToken().length() > 0) {
			oauthParams.add(new String[] { "oauth_token", token.getToken() });
		}
		if (verifier != null && verifier.length() > 0) {
			oauthParams.add(new String[] { "oauth_verifier", verifier });
		}

		List<String[]> signed = new ArrayList<String[]>(oauthParams);
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				signed.add(new String[] { e.getKey(), e.getValue() });
			}
		}
		URI uri = URI.create(url);
		String query = uri.getRawQuery();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				signed.add(new String[] { decode(name), decode(value) });
			}
		}

		String baseString = method.toUpperCase() + "&" + encode(normalizeUrl(uri)) + "&"
				+ encode(normalizeParameters(signed));
		String signature = sign(baseString, token == null ? null : token.getTokenSecret());
		oauthParams.add(new String[] { "oauth_signature", signature });

		StringBuilder header = new StringBuilder("OAuth ");
		for (int i = 0; i < oauthParams.size(); i++) {
			if (i > 0) {
				header.append(",");
			}
			header.append(encode(oauthParams.get(i)[0])).append("=\"")
					.append(encode(oauthParams.get(i)[1])).append("\"");
		}
		return header.toString();
	}

	/**
	 * As above, for a request on the part [start, end] of a resource: start and end are signed
	 * as parameters of the request.
	 */
	public String generateAuthorizationHeader(String method, String url, Map<String, String> params,
			String nonce, String timestamp, String verifier, OAuthToken token, long start, long end) {
		Map<String, String> ranged = new HashMap<String, String>();
		if (params != null) {
			ranged.putAll(params);
		}
		ranged.put("start", String.valueOf(start));
		ranged.put("end", String.valueOf(end));
		return generateAuthorizationHeader(method, url, ranged, nonce, timestamp, verifier, token);
	}

	/**
	 * scheme://host[:port]/path, scheme and host in lower case, the default port left out.
	 */
	private static String normalizeUrl(URI uri) {
		String scheme = uri.getScheme().toLowerCase();
		String host = uri.getHost().toLowerCase();
		int port = uri.getPort();
		String path = uri.getRawPath();
		if (path == null || path.length() == 0) {
			path = "/";
		}
		boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80)
				|| ("https".equals(scheme) && port == 443);
		return scheme + "://" + host + (defaultPort ? "" : ":" + port) + path;
	}

	/**
	 * The parameters encoded and sorted by name, then value, joined as name=value&...
	 */
	private static String normalizeParameters(List<String[]> params) {
		List<String> pairs = new ArrayList<String>();
		for (String[] p : params) {
			pairs.add(encode(p[0]) + "=" + encode(p[1]));
		}
		Collections.sort(pairs);
		StringBuilder sb = new StringBuilder();
		for (String pair : pairs) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(pair);
		}
		return sb.toString();
	}

	private String sign(String baseString, String tokenSecret) {
		String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1));
			byte[] digest = mac.doFinal(baseString.getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Percent-encoding of RFC 3986: only letters, digits and -._~ stay as they are.
	 */
	static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
