/*
 * Bridges the legacy Android 1.5 Contacts provider (People, Phones, ContactMethods and related
 * tables) and the sync engine, turning local contacts into vCard SyncItems and writing server
 * contacts back as provider rows. A People cursor opened in the constructor is shared with
 * HashManager and read in batches of 50 by getAllContactsList, which also records each contact's
 * hash for later storage. Restores go through add, which inserts every detail row and queues hash
 * data in mInsertPersonMap until updateItemsHash recomputes hashes from the stored rows.
 * getNeedContact must run before updateContact and deleteContacts, since it fills the momo-id
 * lists they read.
 */
package com.nd.sync.android.contact15;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.Contacts.People;

import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.model.AddressInfo;
import com.nd.sync.android.model.ContactInfor;
import com.nd.sync.android.model.ContactManager;
import com.nd.sync.android.model.ItemInfo;
import com.nd.sync.android.model.MomoInfo;
import com.nd.sync.android.model.OrganizationInfo;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.spds.SyncItem;
import com.nd.sync.android.sync.HashManager;
import com.nd.sync.android.sync.SyncManger;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.StringUtil;
import com.nd.sync.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager15 extends ContactManager
{
    private final String CONTACTS_ITEM_TYPE = "text/x-vcard";
    private final String SYNC_TYPE_CONTACTS = "Contact";
    private ContentResolver cResolver;
    private long mId;
    private Context context;
    /**
     * Hash data for contacts inserted by add, keyed by the new People row id; updateItemsHash
     * reads it after a restore.
     */
    private HashMap<Integer, ContactInfor> mInsertPersonMap = new HashMap<Integer, ContactInfor>();
    /**
     * Left open after the constructor so getAllContactsList can resume where the previous batch
     * stopped; closed once the last row is read or in updateItemsHash.
     */
    private Cursor peopleCur;
    /**
     * Number of rows already returned by getAllContactsList; it is the index of the row the cursor
     * points at and drops back to 0 after the final batch.
     */
    private int count = 0;
    private int contactListCount;
    private Handler handler;
    NdAddressBookSynchronizerListener mSyncLister;
    private HashManager hashManager;
    private Handler mHandler;

    public ContactManager15(Context context,NdAddressBookSynchronizerListener syncLister, Handler handler)
    {
        this.handler = handler;
        this.context = context;
        this.cResolver = context.getContentResolver();
        this.mSyncLister = syncLister;
        // The cursor covers every People row; its size becomes the backup total, and HashManager
        // gets the same cursor with People._ID as the key column.
        peopleCur = cResolver.query(People.CONTENT_URI, null, null, null, null);
        allBackupCount = peopleCur.getCount();
        hashManager = new HashManager(SYNC_TYPE_CONTACTS,
        		peopleCur,context, People._ID,syncLister,handler);
    }

    @Override
	public SyncItem[] getAllContactsList() {
    	SyncItem[] items = null;
		if (!peopleCur.isClosed()) {
			// Only the first batch of a pass resets the hash tables, so later batches add to the
			// same run.
			if(count == 0)
			{
				hashManager.reset();
			}
			int columnCount = peopleCur.getCount();
			List<SyncItem> allContactsList = new ArrayList<SyncItem>();
			contactListCount = 0;
			// After the first batch the cursor is already on the next unread row, so moveToFirst
			// is skipped; an empty People table leaves items null.
			if (count != 0 || peopleCur.moveToFirst()) {
				int nowStart = count;
				// Each call takes at most 50 rows. With 120 contacts, calls return 50, 50 and 20
				// rows; in the third, i runs 100..119 and breaks at i+1 == 120.
				for (int i = nowStart; i < nowStart + 50; i++) {
					contactListCount++;
					Contact15 aContact = new Contact15(peopleCur, context.getContentResolver(), context);
					SyncItem sync = new SyncItem(Long.toString(aContact.getId()));
					sync.setType(CONTACTS_ITEM_TYPE); // vcard
					sync.setContent(aContact.getContent());
					sync.setHashItem(aContact);
					allContactsList.add(sync);
					// 保存hash，供一会保存到本地的db中。
					ContactInfor contactInfo = null;
					contactInfo = new ContactInfor(aContact.getHash(),aContact.isSimuim());
					
					//对于图片单独传输图片
					if (SettingPreferences.getPhotoBackup(context) && aContact.getPhotoInfo()!= null && aContact.getPhotoInfo().getPhoto() != null) {
						byte[] photos = aContact.getPhotoInfo().getPhoto();
						SyncManger.CONTACT_FLOW += photos.length;
						String uri = Utils.postPhoto(photos, context);
						aContact.getPhotoInfo().setPhotoUri(uri);
						contactInfo.photoUri = uri;
					}
					// The hash record goes both to HashManager and to mAllPersonMap, which
					// insertBackup reads later by local id.
					hashManager.slowSyncInsert(new StringBuilder(String.valueOf(aContact.getId())).toString(), contactInfo);
					mAllPersonMap.put(new StringBuilder(String.valueOf(aContact.getId())).toString(), contactInfo);
					count++;
					columnCount = peopleCur.getCount();
					// The last row is not followed by moveToNext, so the cursor stays on it;
					// otherwise it advances to the first row of the next batch.
					if (i + 1 == columnCount) {
						break;
					} else {
						peopleCur.moveToNext();
					}
				}
				// Once every row is read the counter restarts and the cursor is closed, so a
				// further call returns null.
				if (count == columnCount) {
					count = 0;
					peopleCur.close();
				}
				items = allContactsList.toArray(new SyncItem[allContactsList.size()]);
			}
		}
		return items;
	}

    @Override
    public SyncItem[] getNewContactsList() {
		return hashManager.getNewItemsList();
	}

	@Override
	public SyncItem[] getUpdContactsList() {
		return hashManager.getUpdItemsList();
	}

	@Override
	public SyncItem[] getDelContactsList() {
		return hashManager.getDelItemsList();
	}
	
	/**
	 * Writes one contact into the provider: the People row first, then phones, organizations,
	 * emails, addresses, photo, IMs, group memberships and birthday, all linked to the new row.
	 * Returns the new row id, or 500 when the People insert yields no URI.
	 */
	private long add(Contact15 newContact,String key,int momoid,int modified) {
        newContact.getPeopleCV().put(People._ID, key);
        Uri newContactUri = insertContentValues(newContact.getPeopleCV(), People.CONTENT_URI );
        if (newContactUri != null) {
            // Path segment 1 of the returned People URI is the new row id; every later insert and
            // the birthday update use it.
            String id = newContactUri.getPathSegments().get(1);
            newContact.setId(newContactUri.getLastPathSegment());
            try {
                People.addToMyContactsGroup(cResolver, Long.parseLong(id));
            } catch (Exception e) {
            }
            // 添加电话号码
            for (ItemInfo itemInfo : newContact.getMPhone()) {
                if (itemInfo != null) {
                    insertContentValues(newContact.getPhoneCV(itemInfo), Contacts.Phones.CONTENT_URI);
                }
            }
            // 添加组织信息
            for (OrganizationInfo itemInfo : newContact.getMOrganizationInfo()) {
                if (itemInfo != null) {
                    insertContentValues(newContact.getOrganizationCV(itemInfo),
                            Contacts.Organizations.CONTENT_URI);
                }

            }
            Uri.Builder builder = newContactUri.buildUpon();
            builder.appendEncodedPath(Contacts.ContactMethods.CONTENT_URI.getPath());
            // 添加邮箱地址
            for (ItemInfo itemInfo : newContact.getMEmail()) {
                if (itemInfo != null) {
                    insertContentValues(newContact.getEmailCV(itemInfo),
                            Contacts.ContactMethods.CONTENT_URI);
                }
            }
            // 添加地址信息
            for (AddressInfo itemInfo : newContact.getMAddressInfo()) {
                if (itemInfo != null) {
                    insertContentValues(newContact.getAddressCV(itemInfo),
                            Contacts.ContactMethods.CONTENT_URI);
                }

            }
            // 添加头像
            if (newContact.getPhotoInfo() != null
                    && newContact.getPhotoInfo().getPhoto() != null) {
                // On OMS builds the photo is set through People.setPhotoData; elsewhere a Photos
                // row is inserted from getPhotoCV.
                if (Utils.isOMS()) {
                    Contacts.People.setPhotoData(cResolver, newContactUri, newContact.getPhotoInfo()
                            .getPhoto());
                } else {
                    insertContentValues(newContact.getPhotoCV(), Contacts.Photos.CONTENT_URI);
                }
            }
            // 添加IM
            for (ItemInfo itemInfo : newContact.getMIm()) {
                if (itemInfo != null) {
                    insertContentValues(newContact.getImCV(itemInfo),
                            Contacts.ContactMethods.CONTENT_URI);
                }
            }
            //添加记录group
			try {
				for (String itemInfo : newContact.getMGroup()) {
					if (itemInfo != null) {
						insertContentValues(newContact.getGroupCV(cResolver, itemInfo), Contacts.GroupMembership.CONTENT_URI);
					}
				}
			} catch (Exception e) {
			}
            
            //添加事件-birthday
            if(newContact.getMEvent() != null && newContact.getMEvent().size() > 0 && Utils.isOMS()){
            	for (ItemInfo itemInfo : newContact.getMEvent()) {
					ContentValues values =new ContentValues();
					values.put("birthday", itemInfo.getData());
					cResolver.update(People.CONTENT_URI, values, "_id="+id, null);
				}
            }
            //添加Hash记录
            ContactInfor conatctInfor = new ContactInfor(0L,newContact.isSimuim());
           if(newContact.getPhotoInfo() != null && !StringUtil.isNullOrEmpty(newContact.getPhotoInfo().getPhotoUri()))
           {
        	   conatctInfor.photoUri = newContact.getPhotoInfo().getPhotoUri();
           }
           conatctInfor.momoID = momoid;
           conatctInfor.lastMoftied = modified;
           conatctInfor.customsInfor = newContact.getCustomersInfos().toString();
           // Keyed by the provider-assigned id, not the key passed in, since updateItemsHash
           // matches rows by their actual _id.
           mInsertPersonMap.put(Integer.valueOf(id), conatctInfor);
            return Long.parseLong(id);
        } else {
            Log.e("Error adding contact. key: "+key+ ")");
            return 500L;
        }
    }

	/**
	 * Replaces a contact by deleting the local row and inserting the new data; nothing is inserted
	 * when the delete does not report 200.
	 */
	private void update(String id,Contact15 newContact,int momoid,int lastModified){
		if (deleteContact((String.valueOf(id))) == 200) {
			hashManager.delete(Integer.valueOf(id));
			add(newContact,  String.valueOf(newContact.getId()),momoid,lastModified);
		}
	}
	
	@Override
	public int deleteContact(String key) {
        Uri.Builder builder = People.CONTENT_URI.buildUpon();
        builder.appendEncodedPath(key);
        // 200 means at least one row was deleted and the hash entry removed; 500 means no row
        // matched.
        if (cResolver.delete(builder.build(),"", null) > 0) {
        	hashManager.delete(Integer.parseInt(key));
            return 200;
        }
        return 500;
    }

    /**
     * A null ContentValues skips the insert and returns null, so callers' null checks cover both
     * cases.
     */
    private Uri insertContentValues(android.content.ContentValues cv, Uri methodUri) {
        Uri personMethodRecord = null;

        if (cv != null) {
            personMethodRecord = cResolver.insert(methodUri, cv);
        }
        return personMethodRecord;
    }
    
	@Override
	public String getContentFromKey(String key) {
		return hashManager.getContentFromKey(key);
	}

	@Override
	public void close() {
		hashManager.close();
	}

	/**
	 * 恢复成功之后需要update hash表中的記録
	 */
	@Override
	public void updateItemsHash() {
		// The batch cursor is closed here because the table has changed; a fresh query reads the
		// rows inserted during the restore.
		peopleCur.close();
		Cursor people = cResolver.query(
				People.CONTENT_URI,
				null, null, null, null);
		int idIndex = people.getColumnIndex(People._ID);
		if (people.moveToFirst()) {
			do {
				int id = people.getInt(idIndex);
				// Only rows inserted by add in this session get a hash entry; their momo id,
				// modification time, custom info and photo flags come from mInsertPersonMap, and
				// the hash is computed from the row as now stored.
				if(mInsertPersonMap.containsKey(id))
				{
					Contact15 aContact = new Contact15(
							people,context.getContentResolver(),context);
					hashManager.insert(id,mInsertPersonMap.get(Integer.valueOf(id)).momoID,aContact.getHash(),mInsertPersonMap.get(Integer.valueOf(id)).isSimuim
							,mInsertPersonMap.get(Integer.valueOf(id)).lastMoftied,aContact.getPhotoInfo().getPhotoUri(),mInsertPersonMap.get(Integer.valueOf(id)).customsInfor,mInsertPersonMap.get(Integer.valueOf(id)).hasPhoto);
				}
				
			} while (people.moveToNext());
		}
		people.close();
		hashManager.close();
		
	}
	
	@Override
	public void clear() {
		// Every contact whose luid appears in the hash table is deleted from the provider, then
		// the hash tables are reset and recreated empty.
		Cursor pItems = hashManager.fnblDatabase.rawQuery("SELECT * FROM " + hashManager.hashTableName, null);
		int pIdColumn = pItems.getColumnIndex("luid");
		if (pItems.moveToFirst()) {
			do {
				long pId = pItems.getLong(pIdColumn);
				cResolver.delete(Contacts.People.CONTENT_URI,
						Contacts.People._ID + "=" + pId, null);
			} while (pItems.moveToNext());
		}
		hashManager.reset();
		hashManager.createDb();
		pItems.close();
	}

	@Override
	public void prepareSync() {
		// Contacts listed in the temporary hash table are deleted locally, then that table is
		// emptied so the same ids are not processed twice.
		Cursor pItems = hashManager.fnblDatabase.rawQuery("SELECT * FROM " + hashManager.hashTempTableName, null);
		int pIdColumn = pItems.getColumnIndex("luid");
		if (pItems.moveToFirst()) {
			do {
				long pId = pItems.getLong(pIdColumn);
				deleteContact(String.valueOf(pId));
			} while (pItems.moveToNext());
		}
		pItems.close();
		hashManager.fnblDatabase.delete(hashManager.hashTempTableName, null, null);
	}
	
	@Override
	public int getAllBackupCount() {
		return allBackupCount;
	}

	@Override
	public void commitSync() {
		
	}

	@Override
	public void insertBackup(List<Integer> backupContactIDList,List<MomoInfo> backupMomoIDList) {
		// Index i of backupContactIDList pairs with index i of backupMomoIDList, so both lists
		// must be the same length and in the same order; the hash data comes from mAllPersonMap,
		// filled by getAllContactsList.
		if(!mAllPersonMap.isEmpty())
		{
			for (int i = 0; i < backupContactIDList.size(); i++) {
				int id = backupContactIDList.get(i);
				ContactInfor info = mAllPersonMap.get(new StringBuilder(String.valueOf(id)).toString());
				hashManager.insert(id, backupMomoIDList.get(i).id, info.hash, info.isSimuim, backupMomoIDList.get(i).lastMotified, info.photoUri,info.hasPhoto);
			}
		}
	}

	@Override
	public JSONObject getContact(String key) {
		JSONObject object = null;
		// Returns the contact's JSON content, or null when no People row has that id.
		Cursor person = cResolver.query(People.CONTENT_URI, null, "people._id=" + key, null, null);
		if (person.moveToFirst()) {
			Contact15 contact = new Contact15(person,Long.parseLong(key),cResolver,context);
			object = contact.getContent();
		}
		person.close();
		return object;
	}

	@Override
	public void insertDb(List<Integer> backupContactID,
			List<MomoInfo> backupMomoID) {
		hashManager.insetSync(backupContactID, backupMomoID);
		
	}

	@Override
	public void updateDb(List<Integer> backupContactID,
			List<MomoInfo> backupMomoID) {
		hashManager.updateSync(backupContactID, backupMomoID);
	}

	@Override
	public void deleteDb(List<Integer> backupContactID) {
		hashManager.deleteSync(backupContactID);
	}

	@Override
	public void addContact(String reponse) {
		// Each array element supplies its momo id in "id" and its modification time in
		// "modified_at"; a JSONException stops the loop, and contacts already added stay in the
		// provider.
		try {
			JSONArray contactList = new JSONArray(reponse);
			int count = contactList.length();
			for (int i = 0; i < count; i++) {
				JSONObject contactJson = contactList.getJSONObject(i);
				Contact15 newContact = new Contact15(contactJson,context);
				add(newContact,String.valueOf(newContact.getId()),contactJson.getInt("id"),contactJson.getInt("modified_at"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateContact(String reponse) {
		try {
			JSONArray contactList = new JSONArray(reponse);
			int count = contactList.length();
			for (int i = 0; i < count; i++) {
				JSONObject contactJson = contactList.getJSONObject(i);
				int momoid =contactJson.getInt("id");
				Contact15 newContact = new Contact15(contactJson,context);
				// The local People id for this momo id comes from mNeedUpdateMomoList, which
				// getNeedContact fills.
				newContact.setId(mNeedUpdateMomoList.get(momoid).intValue());
				update(String.valueOf(newContact.getId()),newContact,momoid,contactJson.getInt("modified_at"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cannel() {
		
	}

	@Override
	public int getFastDeleteNulldata() {
		return 0;
	}

	@Override
	public void getNeedContact(HashMap<Integer, ContactInfor> allServerContact,
			List<Integer> needAddMomoList,
			HashMap<Integer, Integer> needUpdateMomoList,
			List<Integer> needDeleteMomoList,NdAddressBookSynchronizerListener syncListener) {
		// HashManager compares the server contacts with the local hash table and fills the
		// caller's lists; the update map and delete list are also kept here for updateContact and
		// deleteContacts.
		hashManager.getNeedContact(allServerContact, needAddMomoList, needUpdateMomoList, needDeleteMomoList, mNeedUpdateHasPhoto);
		mNeedUpdateMomoList.putAll(needUpdateMomoList);
		mNeedDeleteMomoList.addAll(needDeleteMomoList);
	}

	@Override
	public void deleteContacts(int[] result) {
		// result[2] counts each delete attempt whether or not a row was removed, so result must
		// have at least three elements.
		for (Integer id : mNeedDeleteMomoList) {
			deleteContact(String.valueOf(id));
			result[2]++;
		}
	}

	@Override
	public HashMap<Integer, Integer> getLocalAllContact() {
		return hashManager.getLocalAllContact();
	}

	@Override
	public void deleteBeforeTimeMachine() {
		// Deletes every contact id recorded by getBeforeTimeMachine.
		int count = contactBeforeTimeMachineList.size();
		for(int i=0;i<count;i++){
    		deleteContact(""+String.valueOf(contactBeforeTimeMachineList.get(i)));
			
		}
	}

	@Override
	public void getBeforeTimeMachine() {
		 Cursor peoson = cResolver.query(People.CONTENT_URI, null, null, null, null);
		if (peoson != null) {
			try{
				// moveToNext from the initial position lands on the first row, so every row's
				// column 0 is recorded.
				if (peoson.moveToNext()) {
					do {
						contactBeforeTimeMachineList.add(peoson.getInt(0));
					}while (peoson.moveToNext());
				}
			}finally{
				peoson.close();
			}
		}
	}

	@Override
	public void clearHashDatabase() {
        hashManager.reset();
        hashManager.createDb();	
	}

	@Override
	public boolean existMoMoId(int momoid) {
		return hashManager.existMoMoId(momoid);
	}
	
}
