/*
 * Groups the string tags used to label contact fields by kind: email, IM, group, event, phone,
 * related person, URL and address. Each nested class is an inner (non-static) class, but since its
 * members are compile-time constants they are read as ContactSytle.PhoneStyle.CELL without any
 * instance. A comma in a value joins two tags, as in "home,fax".
 */
package com.nd.sync.android.util;

public class ContactSytle {
	/**
	 * 秒通、通讯录Email类型
	 */
	public   class EmailTyple{
		/**
		 * Comma-joined values carry two tags at once; TYPE_OTHER is the bare "internet" tag that
		 * the home and work values both start with.
		 */
		public static final String TYPE_HOME = "internet,home";
		public static final String TYPE_WORK = "internet,work";
		public static final String TYPE_MOBILE = "cell";
		public static final String TYPE_OTHER ="internet";
	}
	
	/**
	 * 秒通、通讯录IM类型
	 * */
	public   class ImTyple{
		public final static String TYPE_QQ = "qq";
		public final static String TYPE_MSN = "msn";
		public final static String TYPE_AIM = "aim";
		public final static String TYPE_YAHOO = "yahoo";
		public final static String TYPE_SKYPE = "skype";
		public final static String TYPE_GOOGLETALK = "gtalk";
		public final static String TYPE_JABBER = "jabber";
		public final static String TYPE_ICQ = "icq";
		public final static String TYPE_NETMEETING = "netmeeting";
		public final static String TYPE_FACEBOOK = "facebook";
		
		/**
		 * KIND_ values form a second set beside the TYPE_ protocol names, reusing the plain home,
		 * work and other words.
		 */
		public final static String KIND_HOME = "home";
		public final static String KIND_WORK = "work";
		public final static String KIND_OTHER = "other";
	}
	
	/**
	 * Each group comes as a pair: a Chinese display title and a "systemgroup:" identifier, so
	 * matching code can recognise a group by either form.
	 */
	public   class GroupTyple {
		public final static String FAMILY_CHI = "家人";
		public final static String FAMILY_ENG = "systemgroup:family";
		public final static String FRIENDS_CHI = "好友";
		public final static String FRIENDS_ENG = "systemgroup:friends";
		public final static String COWORKERS_CHI = "同事";
		public final static String COWORKERS_ENG = "systemgroup:coworkers";
	}
	
	public   class EventTyple {
		public final static String ANNIVERSARY = "anniversary";
		public final static String BDAY = "birthday";
		public final static String OTHER = "work";
	}
	

	
	/**
	 * Fax values pair a place with "fax" ("home,fax", "work,fax", "other,fax"), while single-word
	 * values such as HOME and WORK carry no second tag.
	 */
	public  class PhoneStyle {
		public final static String PREF = "Yref";
		public final static String HOME = "home";
		public final static String FAX_HOME = "home,fax";
		public final static String FAX_WORK = "work,fax";
		public final static String FAX_OTHER = "other,fax";
		public final static String WORK = "work";
		public final static String CELL = "cell";
		public final static String MMS = "mms";
		public final static String OTHER = "other";
		public final static String CAR = "car";
		public final static String ISDN = "isdn";
		public final static String RADIO = "wireless";
		public static final String TELEX = "telex";
		public static final String TTYTDD = "ttytdd";
		public static final String WORKCELL = "workcell";
		public static final String WORKPAGER = "workpager";
		public static final String ASSISTANT = "assistant";
		public static final String PAGER = "pager";
		public final static String CALLBACK ="callback";
		public final static String WORKCALLBACK ="workcallback";
	}
	
	/**
	 * Several values use underscores ("domestic_partner", "referred_by") rather than commas, so
	 * they are single tags, not pairs.
	 */
	public  class RelatedTyple {
		public final static String TYPE_ASSISTANT = "assistant";
		public static final String TYPE_BROTHER = "brother";
		public static final String TYPE_CHILDREN = "child";
		public static final String TYPE_DOMESTICPARTNER = "domestic_partner";
		public static final String TYPE_FATHER = "father";
		public static final String TYPE_FRIEND = "friend";
		public static final String TYPE_MOTHER = "mother";
		public static final String TYPE_PARENT = "parent";
		public static final String TYPE_PARTER = "partner";
		public static final String TYPE_REFERRED = "referred_by";
		public static final String TYPE_RELATIVE = "relative";
		public static final String TYPE_SISTER = "sister";
		public final static String TYPE_BOSS = "manager";
		public static final String TYPE_SPOUSE = "spouse";
		
	}
	
	public  class Urlyple {
		public final static String TYPE_BLOG = "blog";
		public final static String TYPE_FTP = "ftp";
		public final static String TYPE_HOME = "home";
		public final static String TYPE_OTHER = "other";
		public final static String TYPE_PREF = "homepage";
		public final static String TYPE_PROFILE = "profile";
		public final static String TYPE_WORK = "work";
	}
	
	/**
	 * ADR is not a type tag like the three above: its value ends in a semicolon, which matters to
	 * any code that concatenates it.
	 */
	public  class AddressTyple {
		public final static String TYPE_HOME = "home";
		public final static String TYPE_WORK = "work";
		public final static String TYPE_OTHER = "other";
		public final static String ADR="adr;";
	}
}
