/*
 * Contract for a record exposing its id, SIM/UIM flag, JSON content and hash.
 */
package com.nd.sync.android.util;

import org.json.JSONObject;

public interface HashItem {
	long getId();

	boolean isSimuim();

	JSONObject getContent();

	long getHash();
}
