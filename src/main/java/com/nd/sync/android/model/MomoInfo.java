/*
 * Pairs a server-side contact id with its last-modified value; only the second constructor sets
 * photoUri, which otherwise stays null.
 */
package com.nd.sync.android.model;

public class MomoInfo {
	public int id;
	public int lastMotified;
	public String photoUri;
	public MomoInfo(int id,int lastMotified)
	{
		this.id = id;
		this.lastMotified = lastMotified;
	}
	public MomoInfo(int id,int lastMotified,String photoUri)
	{
		this.id = id;
		this.lastMotified = lastMotified;
		this.photoUri = photoUri;
	}
}
