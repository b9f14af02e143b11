package com.nd.sms.timesms;

import android.net.Uri;
import android.provider.BaseColumns;

public class TimeSmsTable {
	/**
	 * Column names of the time SMS content provider.
	 */
	public static final class TimeSms implements BaseColumns {
		/**
		 * Must hold the same authority string as AUTHORITY below. The activity observes this URI
		 * and its descendants.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.nd.sms.TimeSmsContentProvider");

		/**
		 * 定时时间
		 * <P>
		 * Type: long
		 * </P>
		 */
		public static final String COL_ACTIONC_TIME = "action_time";
		/**
		 * 会话id
		 * <P>
		 * Type: int
		 * </P>
		 */
		public static final String COL_THREAD_ID = "thread_id";
		/**
		 * 接受号码
		 * <P>
		 * Type: String
		 * </P>
		 */
		public static final String COL_ADDRESS = "address";
		/**
		 * 信息内容
		 * <P>
		 * Type: String
		 * </P>
		 */
		public static final String COL_BODY = "body";
		/**
		 * 定时信 状态 0 : 未发送 1: 已发送 2: 过期不发送
		 * <P>
		 * Type: int
		 * </P>
		 */
		public static final String COL_STATE = "state";
		/**
		 * 重复次数
		 * <P>
		 * Type: int
		 * </P>
		 */
		public static final String COL_TIME_RESEND = "time_resend";
		/**
		 * 上次发送时间
		 * <P>
		 * Type: long
		 * </P>
		 */
		public static final String COL_LAST_TIME = "last_time";
		/**
		 * 发送周期
		 * <P>
		 * Type: int
		 * </P>
		 */
		public static final String COL_CIRCLE = "circle";

		/**
		 * 卡槽位置
		 * <P>
		 * Type: int
		 * </P>
		 */
		public static final String COL_SIM_SLOT = "slot";

		/**
		 * 使用的SIM Id
		 * <P>
		 * Type: String
		 * </P>
		 */
		public static final String COL_SIM_ID = "sim_id";
	}

	/**
	 * Must equal the authority in CONTENT_URI.
	 */
	public static final String AUTHORITY = "com.nd.sms.TimeSmsContentProvider";
}
