/*
 * Holds an app id together with its consumer key and secret, as plain public fields.
 */
package com.nd.sync.android.model;

public class Apply {

	public String appid;
	public String consumerKey;
	public String consumerSecret;
}
