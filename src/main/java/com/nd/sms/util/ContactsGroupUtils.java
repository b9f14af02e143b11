/*
 * Reads contact groups, their members and the members' phone numbers from the Android contacts
 * provider, in steps meant to be chained. findGroup yields group ids with display titles.
 * findGroupMember turns a non-empty group list into distinct contact ids and fills a
 * group-to-contacts map. findContactNumber maps those contact ids to Contact objects. Each query
 * is wrapped by NdCursorWrapper, prints and swallows any exception, and closes its cursor. Each
 * returns null rather than an empty collection when nothing matches, and the IN clauses are built
 * by joining ids, so callers must not pass empty lists.
 */
package com.nd.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人分组数据
 */
public class ContactsGroupUtils {

    /**
     * 获得手机联系人分组
     */
    public static List<KeyValueEntity> findGroup(Context mContext) {
        // Stays null when the query returns no cursor or no rows; an exception mid-loop returns
        // the groups collected so far.
        List<KeyValueEntity> groupList = null;

        Uri uri = ContactsContract.Groups.CONTENT_URI;
        String[] projection = {
                ContactsContract.Groups._ID, ContactsContract.Groups.TITLE
        };
        // Excludes groups the provider has flagged as deleted.
        String selection = ContactsContract.Groups.DELETED + "!=1";

        Cursor cursor = NdCursorWrapper.createCursor(mContext.getContentResolver().query(uri, projection, selection,
                null,null));
        try {
            if (cursor != null && cursor.getCount() > 0) {
                groupList = new ArrayList<KeyValueEntity>();
                while (cursor.moveToNext()) {
                    long k = cursor.getLong(0);
                    String v = cursor.getString(1);
                    // A null title here means the Google starred group, which the check below
                    // drops.
                    v = localizedGroupTitle(mContext, v);
                    if (null != v) {
                        KeyValueEntity vo = new KeyValueEntity(k, v);
                        groupList.add(vo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupList;
    }

    /**
     * 系统分组跟本地化一致
     * 
     * @param v
     */
    public static String localizedGroupTitle(Context mContext, String v) {
        // contains is called on the constant with v as its argument, so any substring of a system
        // title matches. For example, "Friends" is found in "System Group: Friends" and becomes
        // the localized friends string. Other titles come back unchanged, and null stays null.
        String returnStr = v;
        if (null != v) {
            //隐藏com.google 自带的系统分组
            if(!v.equals(ConstsKey.CONTACT_GMAIL_STARRED)){
	            if (ConstsKey.CONTACT_SYSTEM_GROUP_FAMILY.contains(v)) {
	                returnStr = mContext.getResources().getString(R.string.contact_system_group_family);
	            } else if (ConstsKey.CONTACT_SYSTEM_GROUP_FRIENDS.contains(v)) {
	                returnStr = mContext.getResources().getString(R.string.contact_system_group_friends);
	            } else if (ConstsKey.CONTACT_SYSTEM_GROUP_COWORKERS.contains(v)) {
	                returnStr = mContext.getResources().getString(R.string.contact_system_group_coworkers);
	            }
            }else{
            	returnStr = null;
            }
        }
        return returnStr;
    }

    /**
     * 根据分组查询联系人long型Id集合
     */
    public static List<Long> findGroupMember(Context mContext, List<KeyValueEntity> groupList,
            Map<Long, List<Long>> group2Contacts) {
        List<Long> result = null;
        
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = {
                ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
        };

        StringBuilder sb = new StringBuilder();
        // get(0) fails on an empty list. For group keys 3 and 7 the result is "(3,7)".
        int groupListSize = groupList.size();
        sb.append("(");
        sb.append(groupList.get(0).getKey());
        for (int i = 1; i < groupListSize; i++) {
            sb.append(",").append(groupList.get(i).getKey());
        }
        sb.append(")");
        String groupIdStr = sb.toString();
        
        sb = new StringBuilder();
        // Restricts Data rows to group-membership entries whose group row id is in the list built
        // above.
        sb.append(ContactsContract.Data.MIMETYPE).append("='")
                .append(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).append("' AND ")
                .append(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID).append(" in ").append(groupIdStr);
        
        String selection = sb.toString(); 

        Cursor cursor = NdCursorWrapper.createCursor(mContext.getContentResolver().query(uri, projection, selection,
                null, null));
        try {
            if (cursor != null && cursor.getCount() > 0) {
                result = new ArrayList<Long>();
                while (cursor.moveToNext()) {
                    // Column order follows the projection: 0 is the contact id, 1 is the group row
                    // id.
                    long v = cursor.getLong(0);
                    long k = cursor.getLong(1);
                    // Merges into the caller's map and skips contacts already listed for that
                    // group; put is needed because a new list is not yet in the map.
                    List<Long> vo = group2Contacts.get(k);
                    if (null == vo) {
                        vo = new ArrayList<Long>();
                        vo.add(v);
                    } else {
                        if (!vo.contains(v)) {
                            vo.add(v);
                        }
                    }
                    group2Contacts.put(k, vo);
                    
                    // Collects distinct contact ids across all groups in first-seen order; each
                    // contains check scans the whole list.
                    if (!result.contains(v)) {
                        result.add(v);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 根据聯係人ID集合查詢聯係人的電話號碼
     */
    public static Map<Long, List<Contact>> findContactNumber(Context mContext, List<Long> contactIdList) {
        Map<Long, List<Contact>> contact2Number = null;
        
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        
        StringBuilder sb = new StringBuilder();
        // The id list must be non-empty, or getInSqlString fails.
        sb.append(ContactsContract.CommonDataKinds.Phone.CONTACT_ID).append(" in ")
                .append(getInSqlString(contactIdList));
        
        String selection = sb.toString();

        Cursor cursor = NdCursorWrapper.createCursor(mContext.getContentResolver().query(uri, projection, selection,
                null,null));
        try {
            if (cursor != null && cursor.getCount() > 0) {
                contact2Number = new HashMap<Long, List<Contact>>();
                while (cursor.moveToNext()) {
                    long k = cursor.getLong(0);
                    String number = cursor.getString(1);
                    // Duplicate numbers for one contact are skipped by contains below, which
                    // compares using Contact's equals.
                    Contact vo = Contact.get(number, false);
                    
                    List<Contact> contactsList =  contact2Number.get(k);
                    if (null == contactsList) {
                        contactsList = new ArrayList<Contact>();
                        contactsList.add(vo);
                    } else {
                        if (!contactsList.contains(vo)) {
                            contactsList.add(vo);
                        }
                    }
                    
                    // The result maps contact id to that contact's phone entries; it is null when
                    // no phone rows match.
                    contact2Number.put(k, contactsList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contact2Number;
    }
    
    /**
     * Joins ids into a parenthesised SQL list: [5, 9, 12] gives "(5,9,12)". A null or empty list
     * fails before anything is built.
     */
    public static String getInSqlString(List<Long> list) {
        StringBuilder sb = new StringBuilder();
        int arrayLen = list.size();
        sb.append("(");
        sb.append(list.get(0));
        for (int i = 1; i < arrayLen; i++) {
            sb.append(",").append(list.get(i));
        }
        sb.append(")");
        return sb.toString();
    }

}
