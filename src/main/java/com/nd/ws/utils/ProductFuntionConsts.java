/*
 * Numeric codes that name app screens and actions, held as boxed Integer constants like the
 * Integer funtionID field of UserOptionItem. Most codes have eight digits and group by prefix:
 * 1002 main SMS screen, 1003 contacts, 1004 new message, 1005 tools, 1006 settings plus the
 * share-dialog and cloud entries, 1007 popup window. Below the prefix, two digits give a
 * sub-screen and two an action, e.g. 10020100 for a conversation and 10020101 for calling from it.
 * The backend codes 61000, 71000, 81000, 50301 to 50303 and the seven-digit 1006116 do not follow
 * this scheme.
 */
package com.nd.ws.utils;

/**
 * 功能ID
 * 
 */
public class ProductFuntionConsts {

	/** 短信主界面 **/
	public static final Integer FUNTION_SMS = 10020000;
	/** 联系人搜索 **/
	public static final Integer FUNTION_TALKMODE_SEARCH = 10020001;
	/** 批量管理 **/
	public static final Integer FUNTION_TALKMODE_BATCH = 10020002;
	/** 对话 **/
	public static final Integer FUNTION_TALKMODE_THREAD = 10020100;
	/** 对话－拨打 **/
	public static final Integer FUNTION_TALKMODE_THREAD_CALL = 10020101;
	/** 对话－长按 **/
	public static final Integer FUNTION_TALKMODE_THREAD_LONGCLICK = 10020102;
	/** 对话－菜单 **/
	public static final Integer FUNTION_TALKMODE_THREAD_MENU = 10020103;
	/** 菜单 **/
	public static final Integer FUNTION_TALKMODE_MENU = 10020004;
	/** 菜单选择 **/
	public static final Integer FUNTION_TALKMODE_MENU_SELECTED = 10020005;

	/** 联系人 **/
	public static final Integer FUNTION_CONTACT = 10030000;
	/** 联系人－新建联系人 **/
	public static final Integer FUNTION_CONTACT_ADD = 10030001;
	/** 联系人－搜索 **/
	public static final Integer FUNTION_CONTACT_SEARCH = 10030002;
	/** 联系人－点击 **/
	public static final Integer FUNTION_CONTACT_CLICK = 10030003;
	/** 头像对话框 **/
	public static final Integer FUNTION_CONTACT_AVATAR = 10030100;
	/**
	 * The four avatar-dialog actions take 10030101 to 10030104, the consecutive codes under
	 * FUNTION_CONTACT_AVATAR (10030100), and 10030105 follows for group send. Every constant in
	 * this class is a boxed Integer above 127, so compare codes with equals or after unboxing.
	 * Using == between one of these and an Integer boxed elsewhere compares references, and it can
	 * be false for the same number.
	 */
	public static final Integer FUNTION_CONTACT_AVATAR_SMS = 10030101;
	/**
	 * A static final Integer is not a compile-time constant, so none of these fields can be a
	 * switch case label. Branch on them with if and equals instead.
	 */
	public static final Integer FUNTION_CONTACT_AVATAR_CONTACT = 10030102;
	/**
	 * All values in this class are distinct, so each code maps back to exactly one constant. A new
	 * avatar action needs a value not yet taken; 10030105 already belongs to group send.
	 */
	public static final Integer FUNTION_CONTACT_AVATAR_CARD = 10030103;
	public static final Integer FUNTION_CONTACT_AVATAR_CALL = 10030104;
	/** 联系人－选择群发 **/
	public static final Integer FUNTION_CONTACT_SELECT_GROUP_SEND= 10030105;

	/** 新建短信 **/
	public static final Integer FUNTION_NEWMESSAGE = 10040000;

	/** 工具箱 **/
	public static final Integer FUNTION_TOOLS = 10050000;
	/** 工具箱_皮肤商店 **/
	public static final Integer FUNTION_TOOLS_SKINMAIN = 10050100;
	/** 工具箱_弹窗设置 **/
	public static final Integer FUNTION_TOOLS_POPUP = 10050200;
	/** 工具箱－常用表情 **/
	public static final Integer FUNTION_TOOLS_USEFUL_EXPRESSIONS = 10050300;
	/** 工具箱－订阅信管理 **/
	public static final Integer FUNTION_TOOLS_COMMONUSESMS_SUBSCRIPTION = 10050400;
	/** 工具箱－常用短信 **/
	public static final Integer FUNTION_TOOLS_COMMONUSESMS = 10050500;
	/** 工具箱－常用短信－推荐 **/
	public static final Integer FUNTION_TOOLS_COMMONUSESMS_TOP_RECOMMENDATIONS = 10050501;
	/** 工具箱－常用短信－排行榜 **/
	public static final Integer FUNTION_TOOLS_COMMONUSESMS_RANKING = 10050502;
	/** 工具箱－常用短信－分类 **/
	public static final Integer FUNTION_TOOLS_COMMONUSESMS_CLASSIFY = 10050503;
	/** 工具箱－常用短信－本地收藏 **/
	public static final Integer FUNTION_TOOLS_COMMONUSESMS_LOCAL_COLLECT = 10050504;
	/** 工具箱－常用短信－点击订阅 **/
	public static final Integer FUNTION_TOOLS_COMMONUSESMS_CLASSIFY_SUBSCRIPTION = 10050505;
	/** 工具箱－常用短信－搜索 **/
	public static final Integer FUNTION_TOOLS_COMMONUSESMS_EASOU_SEARCH = 10050506;
	/** 工具箱－常用电话 **/
	public static final Integer FUNTION_TOOLS_COMMONTELEPHONE = 10050600;
    /** 工具箱－常用号码-分类选择 **/
	public static final Integer FUNTION_TOOLS_COMMONTELEPHONE_TYPE_CLICK = 10050601;
	/** 工具箱－铃声设置 **/
	public static final Integer FUNTION_TOOLS_RING_SET = 10050700;
	/** 工具箱－收藏夹 **/
	public static final Integer FUNTION_TOOLS_COLLECT = 10050800;
	/** 工具箱－保密柜 **/
	public static final Integer FUNTION_TOOLS_PRIVATE = 10050900;
	/** 工具箱－乐活动 **/
	public static final Integer FUNTION_TOOLS_ACTIVITY = 10051000;
	/** 工具箱－应用 **/
	public static final Integer FUNTION_TOOLS_APPLICATION = 10051100;
	/** 工具箱－黑名单 **/
	public static final Integer FUNTION_TOOLS_BLACK_LIST = 10051200;
	/** 工具箱－草稿箱 **/
	public static final Integer FUNTION_TOOLS_DRAFT_BOX = 10051300;
	/** 工具箱－定时短信 **/
	public static final Integer FUNTION_TOOLS_TIME_SMS = 10051400;
	/** 工具箱－未读回执短信 **/
	public static final Integer FUNTION_TOOLS_UNREAD_SMS = 10051500;
	/** 工具箱－淘宝抽奖 **/
	public static final Integer FUNTION_TOOLS_TAOBAO_LOTTERY = 10051600;
	/** 工具箱－91云 **/
	public static final Integer FUNTION_TOOLS_91CLOUD = 10051700;
	

	/** 设置 **/
	public static final Integer FUNTION_SETTING = 10060000;
	/** 设置－通用设置 **/
	public static final Integer FUNTION_SETTING_COMMON = 10060100;
	/** 设置－通用－字体设置 **/
	public static final Integer FUNTION_SETTING_FONTSIZE = 10060101;
	/** 设置－通用－短信界面风格设置 **/
	public static final Integer FUNTION_SETTING_SMSSTYLE = 10060102;
	/** 设置－通用－弹出窗口设置 **/
	public static final Integer FUNTION_SETTING_POPUP = 10060103;
	/** 设置－通用－来信通知提醒 **/
	public static final Integer FUNTION_SETTING_NOTIFY = 10060104;
	/** 设置－通用－软件自动更新 **/
	public static final Integer FUNTION_SETTING_AUTOUPDATE = 10060105;
	/** 设置－通用－帮助 **/
	public static final Integer FUNTION_SETTING_HELP = 10060106;
	/** 设置－通用－反馈 **/
	public static final Integer FUNTION_SETTING_FEEDBACK = 10060107;
	/** 设置－通用－关于 **/
	public static final Integer FUNTION_SETTING_ABOUT = 10060108;
	/** 设置－通用－摇一摇换肤 **/
	public static final Integer FUNTION_SETTING_SHAKE_CHANGE_SKIN = 10060109;

	/** 设置－通用－铃声 **/
	public static final Integer FUNTION_SETTING_RINGTONE = 10060110;

	/** 设置－通用－振动 **/
	public static final Integer FUNTION_SETTING_VIBRATE = 10060111;

	/** 设置－通用－状态栏图标 **/
	public static final Integer FUNTION_SETTING_STATUS_SMS = 10060112;

	/** 设置－通用－弹窗随机跳过 **/
	public static final Integer FUNTION_SETTING_RANDOM_SKIP_POP = 10060113;

	/** 设置－通用－锁屏自动解锁 **/
	public static final Integer FUNTION_SETTING_AUTO_UNLOCK = 10060114;

	/** 设置－通用－屏幕亮度 **/
	public static final Integer FUNTION_SETTING_SCREEN_BRIGHTNESS = 10060115;
	
	/** 设置－通用－智能更新 **/
	public static final Integer FUNTION_UPDATE_INTELLIGENT = 10060116;

	/** 设置－高级设置 **/
	public static final Integer FUNTION_SETTING_ADVANCED = 10060200;
	/** 设置－高级设置－短信中心管理 **/
	public static final Integer FUNTION_MESSAGINGPREFERENCE_SMS_SERVICE_CENTER = 10060201;
	/** 设置－高级设置－短信中心管理－编辑 **/
	public static final Integer FUNTION_MESSAGINGPREFERENCE_SMS_SERVICE_CENTER_EDIT = 10060202;

	/** 弹出窗口 **/
	public static final Integer FUNTION_POPUP = 10070000;
	/** 弹出窗口－拨打 **/
	public static final Integer FUNTION_POPUP_CALL = 10070001;
	/** 弹出窗口－删除 **/
	public static final Integer FUNTION_POPUP_DELETE = 10070002;
	/** 弹出窗口－打开 **/
	public static final Integer FUNTION_POPUP_OPEN = 10070003;
	/** 弹出窗口－已阅读 **/
	public static final Integer FUNTION_POPUP_READ = 10070004;
	/** 弹出窗口－待处理 **/
	public static final Integer FUNTION_POPUP_PENDING = 10070005;
	/** 弹出窗口-转发 **/
	public static final Integer FUNTION_POPUP_FORWARD = 10070006;
	/** 弹出窗口-发送新信 **/
	public static final Integer FUNTION_POPUP_SEND = 10070007;

	/** 常用短信－点击(对应后台)*/
	public static final Integer FUNTION_CS_CLICK_CTG = 61000;
	/** 常用短信－转发(对应后台)*/
	public static final Integer FUNTION_CS_FORWARD_CTG = 71000;
	/** 常用短信－收藏(对应后台)*/
	public static final Integer FUNTION_CS_COLLECT_CTG = 81000;
	
	/** 主题应用(后台正式版编号) **/
	public static final Integer FUNC_APPLY_THEME = 50301;
	/** 主题下载(后台正式版编号) **/
	public static final Integer FUNC_DOWNLOAD_THEME = 50302;
	/** 下载彩铃(后台正式版编号) **/
	public static final Integer FUNC_DOWNLOAD_RING = 50303;

	/** 设置对话背景（后台正式版编号） **/
	public static final Integer FUNC_SETTING_CONV_BG = 1006116;

	/** 设置－双卡设置 **/
	public static final Integer FUNTION_SETTING_DUAL_SIMCARD = 10060300;
    
	/**号码选择**/
	public static final Integer FUNTION_DUAL_CALL_SETTING = 10060310;
	
	/**双卡自定义设置 **/
	public static final Integer FUNTION_DUAL_SIMCARD_CUSTOM_SETTING = 10060320;
	
	/**更改卡的图标 **/
	public static final Integer FUNTION_DUAL_SIMCARD_ICON_SETTING = 10060321;
	
	/**更改卡的名称 **/
	public static final Integer FUNTION_DUAL_SIMCARD_NAME_SETTING = 10060322;
	/**分享对话框弹出(广场)**/
	public static final Integer UMENG_SHARE_DIALOG_SHOW_BY_SQUARE = 10060323;
	/**分享对话框弹出(短信列表)**/
	public static final Integer UMENG_SHARE_DIALOG_SHOW_BY_SMS = 10060324;
	/**点击微信好友**/
	public static final Integer UMENG_SHARE_ONCLICK_WEIXIN_A_FRIEND = 10060325;
	/**点击朋友圈**/
	public static final Integer UMENG_SHARE_ONCLICK_WEIXIN_FRIENDS = 10060326;
	/**点击Qzone**/
	public static final Integer UMENG_SHARE_ONCLICK_QZONE = 10060327;
	/**点击微博**/
	public static final Integer UMENG_SHARE_ONCLICK_WEIBO = 10060328;
	/**点击取消**/
	public static final Integer UMENG_SHARE_ONCLICK_CANCEL = 10060329;
	/**点击活动页分享按钮**/
	public static final Integer UMENG_SHARE_ONCLICK_ACTIVITY_SHAREBUTTON = 10060330;
	
	/**91云联系人**/
	public static final Integer FUNTION_91CLOUD_CONTACT = 10060331;
	/**91云联系人-合并联系人**/
	public static final Integer FUNTION_91CLOUD_CONTACT_MERGE = 10060332;
	/**91云联系人-上传到云端<不合并重复的号码>**/
	public static final Integer FUNTION_91CLOUD_CONTACT_UPLOAD_COVER = 10060333;
	/**91云联系人-ADD from cloud <不合并重复的号码>**/
	public static final Integer FUNTION_91CLOUD_CONTACT_DOWNLOAD_COVER = 10060334;
	/**91云短信**/
	public static final Integer FUNTION_91CLOUD_SMS = 10060335;
	/**91云短信-备份**/
	public static final Integer FUNTION_91CLOUD_SMS_BACKUP = 10060336;
	/**91云短信-取消备份**/
	public static final Integer FUNTION_91CLOUD_SMS_BACKUP_CANCEL = 10060337;
	/**91云短信-恢复**/
	public static final Integer FUNTION_91CLOUD_SMS_RESTORE = 10060338;
	/**91云短信-取消恢复**/
	public static final Integer FUNTION_91CLOUD_SMS_RESTORE_CANCEL = 10060339;
}
