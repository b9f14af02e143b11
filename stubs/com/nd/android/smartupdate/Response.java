// Stand-in for the ND smart (incremental) update SDK: its answer; incSize is the size of an incremental package.
package com.nd.android.smartupdate;

public class Response {
	public long incSize;
}
