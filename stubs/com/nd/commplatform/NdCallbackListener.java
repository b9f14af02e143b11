// Stand-in for the 91 platform sign-in SDK (NdCommplatform): the listener of its asynchronous calls.
package com.nd.commplatform;

public abstract class NdCallbackListener<T> {
	public abstract void callback(int code, T result);
}
