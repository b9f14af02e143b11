/*
 * Holds one synchronization error code together with a user-facing Chinese description.
 * setErrorCode also picks the matching description, so the two stay in step as long as callers set
 * the code rather than only the description.
 */
package com.nd.sync.android.sync;

/**
 * 同步错误代码
 * 
 * 
 */
public class NdSynchronizerError {
	/**
	 * Starts at -1, a value with no named constant, until setErrorCode is called.
	 */
	private int errorCode = -1;
	private String localizedDescription;

	public static final int NORMAL = 0; // 正常
	public static final int NOSDCARD = 40010; // 无SD卡或未插入SD卡
	public static final int CHECKNETWORK = 404; // 网络错误
	public static final int NOERROR = 200; // 无错误
	public static final int AREADYSYNC = 202; // 已经在同步中
	public static final int ONLYSYNCINWIFI = 301; //只在wifi下同步
	public static final int NOLOGIN = 302; //请重新登陆
	public static final int SERVERBUSY = 303; //服务器正忙
	public static final int NETWORKFAIL = 600; // 网络故障
	public static final int SPACEFULL = 40016; //云端空间满额
	public static final int FAILBINDDEVICE = 40011; //一个账号最多绑定5个设备
	public static final int SendFinishFail = 401215; // 完成/取消同步返回的错误该代码
	public static final int SDCARDFULL = 40026; //SD卡空间不足
	
	
	public int getErrorCode() {
		return errorCode;
	}

	public String getLocalizedDescription() {
		return localizedDescription;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;

		// Codes without a case, such as NORMAL, NOERROR or any unknown value, leave the
		// description as it was, which is null if none was ever set.
		switch (errorCode) {
		case AREADYSYNC:
			this.setLocalizedDescription("已经在同步");
			break;
		case ONLYSYNCINWIFI:
			this.setLocalizedDescription("未链接上Wi-fi网络");
			break;
		case NOSDCARD:
			this.setLocalizedDescription("请插入SD卡");
			break;
		case CHECKNETWORK:
			this.setLocalizedDescription("请检查当前网络");
			break;
		case NOLOGIN :
			this.setLocalizedDescription("请重新登录");
			break;
		case SERVERBUSY:
			this.setLocalizedDescription("服务器正忙，请稍后再试");
			break;
		case SDCARDFULL:
			this.setLocalizedDescription("照片已经达到存储上限");
			break;
		case SendFinishFail :
			this.setLocalizedDescription("完成/取消备份失败");
			break;
		case SPACEFULL :
			this.setLocalizedDescription("云端空间满额");
			break;
		case FAILBINDDEVICE :
			this.setLocalizedDescription("一个账号最多只能绑定5台设备");
			break;
		case NETWORKFAIL:
			this.setLocalizedDescription("网络中断");
			break;	
		}

	}

	/**
	 * Overwrites the description without changing errorCode, so after this call the two can
	 * disagree.
	 */
	public void setLocalizedDescription(String localizedDescription) {
		this.localizedDescription = localizedDescription;
	}

}
