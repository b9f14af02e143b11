/*
 * Constants only; nothing here is computed or changed at run time.
 */
package com.nd.sms.util;

/**
 * Preference keys, plus contact group titles matched against Groups.TITLE in
 * ContactsGroupUtils.localizedGroupTitle.
 */
public class ConstsKey {
    
	public static final String KEY_SHAKE_CHANGE_SKIN ="shake_change_skin" ;
	
	public static final String KEY_RANDOM_SKIP_POP ="random_skip_pop" ;
	
	public static final String KEY_IS_FROM_MESSAGE_POPUP = "is_from_message_popup";
	
    /**
     * An exact match makes localizedGroupTitle drop the group. The three titles below are tested
     * with contains instead, so any substring of them also matches.
     */
    public static final String CONTACT_GMAIL_STARRED = "Starred in Android" ;
    
    public static final String CONTACT_SYSTEM_GROUP_FAMILY = "System Group: Family" ;
    
    public static final String CONTACT_SYSTEM_GROUP_FRIENDS = "System Group: Friends" ;
    
    public static final String CONTACT_SYSTEM_GROUP_COWORKERS = "System Group: Coworkers" ;
    
    
}
