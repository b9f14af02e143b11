/*
 * Public-field record of server-side contact counts and times, with no logic.
 */
package com.nd.sync.android.model;

public class ServerContatctInfo {
	public int num;
	public int update;
	public int add;
	public int delete;
	public long time;
	public long datetime;
}
