/*
 * Carries the counts and status of one synchronization run. It records items added, updated,
 * deleted and merged on the local side, items added, updated and deleted on the server side, two
 * totals, the transferred flow, and flags for a normal finish and a cancel. The fields are plain
 * state, set through the seven-argument constructor or the setters and read back through the
 * getters; nothing is computed from them here. The static constants are result codes written in
 * hexadecimal; for example, 0x00c8 is 200 and 0x0194 is 404.
 */
package com.nd.sync.android.sync;

/**
 * 同步结果
 * 
 * 
 */
public class NdSynchronizeResult {
	private boolean normalOver = false;
	private int localAdd;// 本地添加
	private int localUpdate;// 本地修改
	private int localDelete;// 本地删除
	private int localAll;// 本地哈希表中记录的总数
	private int localMerge;// 本地合并个数

	private int serverAdd;// 服务器添加
	private int serverUpdate;// 服务器修改
	private int ServerDelte;// 服务器删除
	private int serverAll;// 服务器传输的总数
	private long flow;// 流量
	private boolean isCannel = false;
	// 服务器返回结果
	public static final int ERROR     = 0x0;
	public static final int SUCCESS     = 0x00c8;
	public static final int ADD_SUCESS = 0x00c9;
	public static final int MERGER_SUCESS = 0x012f;
	public static final int DELETDATA_NOFIND = 0x0194;
	public static final int POSTDATA_ERROR_FAIL = 0x0190;
	public static final int SERVER_ERROR_FAIL = 0x01f4;
	public static final int UPDATE_FAILD_NEED_TO_ADD = 0x0199;
	// 服务器返回结果  END

	public NdSynchronizeResult() {

	}

	/**
	 * Sets the seven local and server counts. localAll, serverAll, flow, normalOver and isCannel
	 * keep their defaults of zero or false.
	 */
	public NdSynchronizeResult(int localAdd, int localUpdate, int localDelete,
			int serverAdd, int serverUpdate,
			int ServerDelte, int localMerge) {
		super();
		this.localAdd = localAdd;
		this.localUpdate = localUpdate;
		this.localDelete = localDelete;

		this.serverAdd = serverAdd;
		this.serverUpdate = serverUpdate;
		this.ServerDelte = ServerDelte;
		this.localMerge = localMerge;
	}

	public int getLocalAdd() {
		return localAdd;
	}

	public void setLocalAdd(int localAdd) {
		this.localAdd = localAdd;
	}

	public int getLocalUpdate() {
		return localUpdate;
	}

	public void setLocalUpdate(int localUpdate) {
		this.localUpdate = localUpdate;
	}

	public int getLocalDelete() {
		return localDelete;
	}

	public void setLocalDelete(int localDelete) {
		this.localDelete = localDelete;
	}

	public int getServerUpdate() {
		return serverUpdate;
	}

	public int getServerAdd() {
		return serverAdd;
	}

	public void setServerAdd(int serverAdd) {
		this.serverAdd = serverAdd;
	}

	public void setServerUpdate(int serverUpdate) {
		this.serverUpdate = serverUpdate;
	}

	public int getServerDelte() {
		return ServerDelte;
	}

	public void setServerDelte(int serverDelte) {
		ServerDelte = serverDelte;
	}

	/**
	 * localMerge has no setter, so this constructor is the only way to give it a non-zero value.
	 */
	public int getLocalMerge() {
		return localMerge;
	}

	public long getFlow() {
		return flow;
	}

	public void setFlow(long flow) {
		this.flow = flow;
	}

	public void setNormalOver(boolean normalOver) {
		this.normalOver = normalOver;
	}

	public boolean getNormalOver() {
		return this.normalOver;
	}

	public int getLocalAll() {
		return localAll;
	}

	public void setLocalAll(int localAll) {
		this.localAll = localAll;
	}

	public int getServerAll() {
		return serverAll;
	}

	public void setServerAll(int serverAll) {
		this.serverAll = serverAll;
	}

	public boolean isCannel() {
		return isCannel;
	}

	public void setCannel(boolean isCannel) {
		this.isCannel = isCannel;
	}

}
