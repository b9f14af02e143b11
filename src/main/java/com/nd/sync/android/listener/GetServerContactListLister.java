/*
 * Receives the server's contact list as ServerContatctInfo entries, or a failure without detail.
 */
package com.nd.sync.android.listener;

import com.nd.sync.android.model.ServerContatctInfo;

import java.util.ArrayList;

public interface GetServerContactListLister {

	public void success(ArrayList<ServerContatctInfo> serverContatctInfos);


	public void fail();
}
