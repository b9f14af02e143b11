/*
 * Holds shared constants for the sync feature: SharedPreferences key names, default settings and
 * time units. SyncTipBO adds the login uin to some keys, making them per-user, and uses others as
 * they are. It also prefixes the last-device key so that it can be stored without a login.
 */
package com.nd.cloudsync.constant;

public class Constant {
	public static final String SYNC_ACTION_NORMAL = "sync_action_normal";

	public static final String KEY_SYNC_FIRST_PULL_UP = "key_sync_first_pull_up";
	
    public static final String KEY_SYNC_USER = "key_sync_user";

    // 是否显示过当前联系人数量较上一次增加的提示
    public static final String KEY_SYNC_HAD_SHOW_LARGE_TIPS = "key_sync_had_show_large_tips";

    /**
     * Suffixed with the uin; an absent value counts as a first entry.
     */
    public static final String KEY_SYNC_FIRST_ENTER_APP = "key_sync_first_enter_app";
    
	public static final String KEY_SYNC_FIRST_MERGE = "key_sync_first_merge";
	
	// 同步WIFI
	public static final String KEY_SYNC_WIFI = "key_sync_wifi";

	public static final boolean DEFAULT_SYNC_WIFI = false;

	public static final boolean DEFAULT_SYNC_AUTO = false;

	// 同步头像
	public static final String KEY_SYNC_HEAD = "key_sync_head";

	public static final boolean DEFAULT_SYNC_HEAD = false;

	// 同步SIM卡
	public static final String KEY_SYNC_SIM_UIM = "key_sync_sim_uim";

	public static final boolean DEFAULT_SYNC_SIM_UIM = false;

	// 上次同步时间
	public static final String KEY_SYNC_LAST_TIME = "key_sync_last_time";

	// 自动同步设置 下拉选择哪一个
	public static final String KEY_SYNC_AUTO_TIME_INDEX = "key_sync_auto_time_index";
	
	public static final int DEFAULT_SYNC_AUTO_TIME_INDEX = 1;
	
	
    public final static int HOUR = 1;

    public final static int DAY = 1;

    /**
     * WEEK and MONTH are built from DAY so they stay in the same unit, giving 7 and 30 days with
     * the current DAY.
     */
    public final static int WEEK = DAY * 7;

    public final static int MONTH = DAY * 30;

    public static final String KEY_AGREE_CLOUD = "key_agree_cloud";
	
	// 是否首次入网
	public static final String KEY_SYNC_FIRST_ENTER = "key_sync_first_enter";
	
	// 上次同步的设备
	public static final String KEY_SYNC_LAST_DEVICE = "key_sync_last_device";
	
	// 上次是否显示过通知提示
	public static final String KEY_SYNC_NOTIFICATION_FLAG = "key_sync_notification_flag";
	
	// 最近一次同步完成时的本地联系人数量
	public static final String KEY_SYNC_LASTEST_LOCAL_COUNT = "key_sync_lastest_local_count";
	
	// 是否已经显示过本地为空的联系人提示
	public static final String KEY_SYNC_HAD_SHOW_LOCAL_EMPTY_TIPS = "key_sync_had_show_local_empty_tips";
	
	// 是否已经投递过换机提示
	public static final String KEY_SYNC_SHIFT_DEVICE_TIPS = "key_sync_shift_device_tips";
}
