package com.nd.sync.android.model;

/**
 * A contact in the cloud's recycle bin. The list of them is only passed on to its listener.
 */
public class RecycledContact {
}
