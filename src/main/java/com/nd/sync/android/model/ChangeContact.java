/*
 * Counts contact additions, updates and deletions for a sync; noChange ignores all and lastCount,
 * while clear zeroes every counter.
 */
package com.nd.sync.android.model;

public class ChangeContact {
	public int lastCount = 0;
	public int add = 0;
	public int update = 0;
	public int delete = 0;
	public int all = 0;
	
	public boolean noChange(){
		return add==0 && update==0 && delete==0;
	}
	
	public void clear(){
		this.add = 0;
		this.update = 0;
		this.delete = 0;
		this.all = 0;
		this.lastCount = 0;
	}
}
