/*
 * Per-contact sync snapshot; the constructors set only the hash, the SIM/UIM flag and optionally
 * the photo URI, and leave the other public fields at their defaults for callers to fill.
 */
package com.nd.sync.android.model;

public class ContactInfor {
	public long hash;
	public int lastMoftied;
	public String photoUri;
	public boolean isSimuim;
	public boolean hasPhoto;
	public int id;
	public int momoID;
	public String customsInfor;
	public ContactInfor(long hash,boolean isSimuim,String photoUri)
	{
		this.hash = hash;
		this.isSimuim = isSimuim;
		this.photoUri = photoUri;
	}
	public ContactInfor(long hash,boolean isSimuim)
	{
		this.hash = hash;
		this.isSimuim = isSimuim;
	}
}
