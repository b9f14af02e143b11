/*
 * Holds shared app-wide values: fixed six-digit code strings grouped by leading digit (1, 2, 3 and
 * 9), plus two mutable static ints that other code assigns at run time. Every code string here is
 * distinct, but the values are not declared in numeric order, so look them up by name rather than
 * by position.
 */
package com.nd.sync.android.util;

public class Constant {
	public final static String T1 ="t1";
	public final static String T2 ="t2";
	/**
	 * Starts at 0 and stays there until some caller assigns it; being static, one value is shared
	 * by every reader in the process, so read it only after it has been set.
	 */
	public static int WIDTH;
	/**
	 * Same as WIDTH: a process-wide static that defaults to 0 until assigned.
	 */
	public static int MARGER_BOTTOM;
	
	public final static String TIME_PAGE = "100001";
	public final static String SETTING_PAGE = "100002";
	public final static String CENTER_PAGE = "100003";
	public final static String BROWBER_SYNC_PHOTO = "100005";
	/**
	 * Numbered 100004 though declared after 100005; codes need not follow declaration order, so
	 * pick an unused value when adding one.
	 */
	public final static String SYNC_RIGHNOW = "100004";
	public final static String STOP_SYNC_PHOTO = "100006";
	public final static String CLOSE_FLOW_INFO = "100007";
	public final static String NO_WIFI_CANNEL_BACKUPPHOTO = "100008";
	public final static String NO_WIFI_BACKUPPHOTO = "100009";
	
	public final static String SERVER_PHOTO = "200002";
	public final static String UPLOAD_PHOTO = "200003";
	
	public final static String MENU_RESTORE_CONTACT_BY_CURR = "200004";
	public final static String MENU_RESTORE_CONTACT_BY_HISTORY = "200005";
	
	public final static String RETORE_CONTCTACT_BY_CURR = "200006";
	public final static String SURE_RETORE_CONTCTACT_BY_CURR = "200008";
	public final static String CANNEL_RETORE_CONTCTACT_BY_CURR = "200007";
	
	public final static String RESTORE_CONTACT_BY_HISTORY = "200009";
	public final static String SURE_RESTORE_CONTACT_BY_HISTORY = "200011";
	public final static String CANNEL_RESTORE_CONTACT_BY_HISTORY = "200010";
	public final static String CNANEL_RESTORE_CONTACT_BY_HISTORY_ING = "200012";
	
	public final static String EDIT_SERVER_PHOTO = "200013";
	public final static String DELETE_SERVER_PHOTO = "200014";
	public final static String DOWNLOAD_SERVER_PHOTO = "200015";
	public final static String PRE_PHOTO_DELETE = "200016";
	public final static String PRE_PHOTO_DOWNLOAD = "200017";
	public final static String SURE_DOWNLAOD_PHOTO = "200018";
	public final static String CANNEL_DOWNLAOD_PHOTO = "200019";
	public final static String SURE_DELETE_PHOTO = "200020";
	public final static String CANNEL_DETLTE_PHOTO = "200021";
	public final static String LOCAL_NEW_ADD_PHOTOS = "200022";
	public final static String LOCAL_OTHER_PHOTOS = "200023";
	public final static String LOCAL_NOTBACKUP = "200024";
	public final static String SELECT_UPLOAD = "200025";
	
	public final static String SELECT_ALL = "200026";
	public final static String SELECT_ALLNOT = "200027";
	public final static String SELECT_CANNEL = "200028";
	public final static String BACKUP_PHOTO = "200029";
	
	
	public final static String LOGIN = "300001";
	public final static String LOGOUT = "300002";
	public final static String AUTOSYNC = "300003";
	public final static String ABOUT = "300006";
	public final static String SERVERSPACE = "300005";
	public final static String CONTACT_BACKUP_PHOTO = "300004";
	
	/**
	 * Declared here, away from the other 2000xx codes, yet it is the lowest of them; the 1000xx
	 * group likewise gets 100000 just below.
	 */
	public final static String RESTORE_CONTACT = "200001";
	public final static String SYNC_PAGE = "100000";
	
	public final static String PHOTO_FIRST_BACKUP = "900001";
	public final static String SYNC_CONTACT = "900002";
	public final static String SYNC_PHOTO = "900003";
}
