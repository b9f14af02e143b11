package com.nd.sync.android.util.oauth;

/**
 * An OAuth 1.0 access token: the token the cloud handed out at sign-in and its secret.
 */
public class OAuthToken {
	private final String token;
	private final String tokenSecret;

	public OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
