/*
 * Moves contacts between the Android contacts provider and a remote sync flow. Local raw contacts
 * are read in pages of 50 into SyncItems while HashManager records a hash for each one, and server
 * contacts arriving as JSON arrays are written back as raw contacts plus data rows. Data-row
 * writes are queued as ContentProviderOperations in the shared ops list and applied by
 * commitSingleBatch, either when the list fills or when commitSync runs; raw contact rows, new
 * groups and the data deletions done by update go straight to the resolver. Added and updated
 * contacts are remembered in mNeedInsertList and mNeedUpdateList so that updateItemsHash can later
 * store each one's provider VERSION in HashManager. commitSync closes the cursor and
 * updateItemsHash ends the hash transaction and closes HashManager, so both come after all reading
 * and queuing.
 */
package com.nd.sync.android.contact20;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.widget.TextView;

import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.model.Account;
import com.nd.sync.android.model.AddressInfo;
import com.nd.sync.android.model.ContactInfor;
import com.nd.sync.android.model.ContactManager;
import com.nd.sync.android.model.ContactPhotoInfo;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ContactManager over ContactsContract raw contacts and data rows. An instance keeps
 * one cursor, one pending operation list and one HashManager across calls, so its methods share
 * state and depend on the order in which they are called.
 */
public class ContactManager20 extends ContactManager {

    /**
     * Authority passed to applyBatch in commitSingleBatch; getAuthority returns the same value.
     */
    public static final String         CONTACTS_AUTHORITY        = "com.android.contacts";
    private static final String TAG_LOG = "ContactManager";
    private Context context;
    private ContentResolver    cResolver;
    private Cursor peopleCur;
    /**
     * Keeps per-contact hashes for the "Contact" sync type. It is built over peopleCur and used
     * for slow-sync inserts, the new/updated/deleted lists and the final hash update.
     */
    private HashManager hashManager;
    private Handler handler;
    private NdAddressBookSynchronizerListener mSyncLister;
    /**
     * MIME type set on every SyncItem built from a non-empty local contact in getAllContactsList.
     */
    private final String  CONTACTS_ITEM_TYPE        = "text/x-vcard";
    /**
     * Prefix written to RawContacts.SOURCE_ID by prepareSourceIdAndDirtyFlagOperation, with the
     * raw contact id appended, so id 42 gives the prefix followed by "42".
     */
    private static final String FUNAMBOL_SOURCE_ID_PREFIX = "funambol-";
    /**
     * Sync type name handed to HashManager in the constructor.
     */
    private final String  SYNC_TYPE_CONTACTS         = "Contact";
    private Handler     mHandler;
    private TextView mProgressDialog;
    /** 帐号 */
	private ArrayList<Account> lstAccounts;
    private static final Uri RAW_CONTACT_URI = RawContacts.CONTENT_URI;
    /** 提交阙值 */
    private static final int                           COMMIT_THRESHOLD            = 419;
    /**
     * Number of peopleCur rows consumed so far by getAllContactsList across calls. 0 means the
     * next call starts a new pass at the first row, and the value returns to 0 once every row has
     * been read.
     */
    private int count = 0;
    /**
     * Rows handled by the most recent getAllContactsList call; reset to 0 at the start of each
     * call.
     */
    private int contactListCount;
    
    /**
     * When true, prepareBuilder replaces the existing rows of a multiple-value field by deleting
     * them and inserting anew; when false it updates the first existing row instead.
     */
    protected boolean multipleFieldsSupported = false;

    protected boolean preferredFieldsSupported = false;

    /**
     * Read by addCallerIsSyncAdapterFlag; while true, every URI passed through it carries
     * caller_is_syncadapter=true.
     */
    protected boolean callerIsSyncAdapter = true; // by default it's set to true

    /**
     * Integer.MIN_VALUE marks "not counted yet"; getAllKeys stores the real count here, and
     * getAllCount returns it from then on without querying.
     */
    protected int allItemsCount = Integer.MIN_VALUE;

    /**
     * Pending batch shared by add, update, every prepare method and the delete helpers.
     * commitSingleBatch applies and clears it, and beginTransaction replaces it with a new list.
     */
    protected ArrayList<ContentProviderOperation> ops = null;
    
    /*
     * Needed to reference newly created raw contacts
     */
    protected int lastAddBackReferenceId = 0;

    /**
     * Created by beginTransaction and returned by commit.
     */
    protected Vector newKeys = null;

    /**
     * contains the index in the batch of operations of all the new raw contacts
     */
    protected ArrayList<Integer> rawContactIdx = null;
    /**
     * Contact being written by addContact; reset to null after the whole array has been processed.
     */
    Contact20 newContact = null;
    /**
     * Order matters here: the cursor must exist before HashManager, which is built over it, and
     * hashManager must exist before beginTransaction, which starts its transaction.
     */
    public ContactManager20 (Context c, NdAddressBookSynchronizerListener syncLister,  Handler mHandler_) {
        context = c;
        cResolver = context.getContentResolver();
        handler = mHandler_;
        mSyncLister = syncLister;
        // Filtered raw-contacts cursor read page by page by getAllContactsList; it stays open
        // until a full pass, commitSync or close ends it.
        peopleCur = getContactsCursor(c);
        // Row count at construction, for example 120 non-deleted raw contacts outside SIM/UIM
        // accounts when SIM backup is off; later pages do not change it.
        allBackupCount = peopleCur.getCount();
        hashManager = new HashManager(this.SYNC_TYPE_CONTACTS, peopleCur, context, Contacts._ID, syncLister, mHandler_);

        beginTransaction();
        // Accounts that may own newly added raw contacts; add uses the first entry, or sets no
        // account when the list is empty.
        lstAccounts = new ArrayList<Account>();
    	Cursor account = null;
		try {
			// Each Settings row gives one account_name/account_type pair; duplicate pairs are kept
			// as returned.
			account = context.getContentResolver().query(Settings.CONTENT_URI,
					new String[] { "account_name", "account_type" }, null,
					null, null);
			if (account != null && account.moveToFirst()) {
				while (!account.isAfterLast()) {
					Account mAccount = new Account();
					mAccount.setName(account.getString(0));
					mAccount.setType(account.getString(1));
					// Names are compared in lower case, so "SIM" and "Sim" are both skipped. The
					// three empty branches drop g-contacts, sim and uim, and every other account
					// is appended in cursor order. A null name throws here, and the catch below
					// then stops reading the remaining rows.
					if (mAccount.getName().toLowerCase().equals("g-contacts")) {
					} else if (mAccount.getName().toLowerCase().equals("sim")) {
					} else if (mAccount.getName().toLowerCase().equals("uim")) {
					} else {
						lstAccounts.add(mAccount);
					}
					account.moveToNext();
				}
			}
		} catch (Exception e) {
			// A failed query or read is only printed; lstAccounts keeps the accounts added before
			// the failure, and the constructor still completes.
			e.printStackTrace();
		} finally {
			if (account != null)
				account.close();
		}
    }
    
    /**
     * Cursor over the _ID of every data row in the provider; the caller owns it and must close it.
     */
    protected Cursor getDataCursor(Context c) {
        final String [] cols = new String [] { Data._ID };
        return c.getContentResolver().query(Data.CONTENT_URI, cols, null, null, null);       
    }
    
    /**
     * Selects non-deleted raw contacts with _ID, ACCOUNT_NAME and VERSION. When SIM backup is off,
     * the clause becomes "deleted=0 AND ( ( account_name is null ) OR ( account_name not like ?
     * AND account_name not like ? ))" bound to "%UIM" and "%SIM". An account named "Phone-SIM" is
     * then excluded, while a null account or "work" is kept.
     */
    protected Cursor getContactsCursor(Context c) {
        final String [] cols = new String [] { RawContacts._ID,RawContacts.ACCOUNT_NAME,RawContacts.VERSION};
        String[] where = null;
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(RawContacts.DELETED).append("=").append("0");
        // With SIM backup on, where stays null and only the deleted flag filters rows.
        if(!SettingPreferences.getSimBackup(c)){
	        whereClause.append(" AND ( ( ");
	        whereClause.append(RawContacts.ACCOUNT_NAME).append(" is null )");
	        whereClause.append(" OR ( ");
	        whereClause.append(RawContacts.ACCOUNT_NAME).append(" not like ?");
	        whereClause.append(" AND ");
	        whereClause.append(RawContacts.ACCOUNT_NAME).append(" not like ?  ))");
	        where = new String[] { "%" + "UIM", "%" + "SIM" };
        }
        return c.getContentResolver().query(RawContacts.CONTENT_URI, cols, whereClause.toString(), where, null);       
    }
    
    /**
     * Cursor over every column of the photo data rows of raw contact id. The id is concatenated
     * into the clause and only the MIME type is bound; the caller closes the cursor.
     */
    protected Cursor getContactsCursorById(Context c, int id) {
       final String [] cols = null;
        Cursor peopleCur = c.getContentResolver().query(Data.CONTENT_URI, cols,Photo.RAW_CONTACT_ID + " = " + id + " and " + Photo.MIMETYPE + " = ?",
        		new String[] { Photo.CONTENT_ITEM_TYPE }, null);
        return peopleCur;      
    }
    
	/**
	 * Pages through peopleCur, at most 50 rows per call, starting where the previous call stopped.
	 * With 120 rows, the calls return 50, 50 and 20 items; the third call resets count to 0 and
	 * closes the cursor, so a fourth call returns null. null is also returned when the cursor
	 * holds no rows.
	 */
	@Override
	public SyncItem[] getAllContactsList() {
		if (peopleCur.isClosed()) {
			return null;
		}
		// A new pass clears the stored hashes before slowSyncInsert fills them again.
		if(count==0){
			hashManager.reset();
		}
        int numberOfContacts = peopleCur.getCount();
        List<SyncItem> allContactsList = new ArrayList<SyncItem>(); 
        contactListCount = 0;
        // moveToFirst runs only at the start of a pass; later calls rely on the cursor still
        // sitting on the row after the last one read.
        if(count != 0 || peopleCur.moveToFirst()) {
            int nowStart = this.count;
            // read at most 50 contacts per call, continuing where the last call stopped
            for (int i=nowStart;i < nowStart+ 50;i++) {
                contactListCount ++;
                final long id = peopleCur.getLong(peopleCur.getColumnIndexOrThrow(RawContacts._ID));

                // Contact20 loads the full contact for this raw id from the provider.
                Contact20 aContact = new Contact20(id, context.getContentResolver(),context);
                Log.i("~~~~~~~~~~~~~~~~~~~~id" + id);
                aContact.setId(id);
                // 通讯录人名为空
                if (aContact.isNulldata()) {
                    aContact.delete();
                    deleteNulldata++;
                    SyncItem sync = new SyncItem(Long.toString(aContact.getId()));
                    sync.setNulldata(true);
                    allContactsList.add(sync);
                } else {

                    ContactInfor contactInfo = new ContactInfor(aContact.getHash(),aContact.isSimuim());
                    
                    // hasPhoto is set whenever photo bytes exist, but the bytes are uploaded only
                    // when photo backup is enabled. Their length is added to
                    // SyncManger.CONTACT_FLOW, and the URI returned by Utils.postPhoto is stored
                    // on both the photo info and contactInfo.
                    if(aContact.getPhotoInfo() != null)
                    	if(aContact.getPhotoInfo().getPhoto() != null)
                   	{
	                    contactInfo.hasPhoto = true;
	                   
                    	if(SettingPreferences.getPhotoBackup(context)){
		                    byte[] photos = aContact.getPhotoInfo().getPhoto();
		                    SyncManger.CONTACT_FLOW += photos.length;
		                    //进行图像的上传
		                    String uri = Utils.postPhoto(photos,context);
		                    aContact.getPhotoInfo().setPhotoUri(uri);
		                    contactInfo.photoUri = uri;
                    	}
                   	}
                    
                    // The SyncItem key is the raw contact id as a string, for example "37", with
                    // the contact's JSON content and photo info attached.
                    SyncItem sync = new SyncItem(Long.toString(aContact.getId()));
                    sync.setType(CONTACTS_ITEM_TYPE);
                    sync.setContent(aContact.getContent());
                    sync.setHashItem(aContact);
                    sync.setPhotoInfo(aContact.getPhotoInfo());
                    allContactsList.add(sync);

                    // Records the hash in HashManager and keeps the same ContactInfor in
                    // mAllPersonMap, where insertBackup later looks it up by this id string.
                    hashManager.slowSyncInsert(String.valueOf(id), contactInfo);
 
                    mAllPersonMap.put(String.valueOf(id), contactInfo);
                }
                // Incremented in both branches, so count matches the rows consumed in this pass.
                count++;
                numberOfContacts = peopleCur.getCount();
                int count2 = count;
                // At the last row the loop stops without moving on, which keeps the cursor on a
                // valid row.
                if(i+1 == peopleCur.getCount()){
	                break;
                }
                peopleCur.moveToNext();
            }
            
            // Reaching the row count ends the pass; closing the cursor makes the next call return
            // null.
            if(count == peopleCur.getCount()){
            	count = 0;
            	peopleCur.close();
            }
            return allContactsList.toArray(new SyncItem[allContactsList.size()]);
        }
        return null;
	}
    /**
     * Pairs the two lists by index: entry i of backupContactIDList is the local raw id, and entry
     * i of backupMomoIDList supplies its momoid and lastMotified. The local id must have been
     * collected by getAllContactsList; otherwise its mAllPersonMap entry is null and reading its
     * hash throws.
     */
    @Override
    public void insertBackup(List<Integer>backupContactIDList,List<MomoInfo>backupMomoIDList){
		// Nothing was collected in this run, so there is nothing to record.
		if (mAllPersonMap.isEmpty()) {
			return;
		}
		long begin = System.currentTimeMillis();
		for (int i = 0; i < backupContactIDList.size(); i++) {
			int id = backupContactIDList.get(i);
			ContactInfor contactInfor = mAllPersonMap.get(String.valueOf(id));
			hashManager.insert(id, backupMomoIDList.get(i).id, contactInfor.hash,contactInfor.isSimuim, backupMomoIDList.get(i).lastMotified,contactInfor.photoUri,contactInfor.hasPhoto);
		}
		// Logs the elapsed milliseconds of the inserts above.
		Log.e("慢同步上传完所有数据后，对本地数据库的新增操作时间：" + (System.currentTimeMillis() - begin));
    }
    
    /**
     * HashManager records these paired lists itself; this class keeps no state for them.
     */
    @Override
    public void insertDb(List<Integer>backupContactID,List<MomoInfo>backupMomoID){
    	hashManager.insetSync(backupContactID, backupMomoID);
    }
    
    @Override
    public void updateDb(List<Integer>backupContactID,List<MomoInfo>backupMomoID){
    	hashManager.updateSync(backupContactID, backupMomoID);
    }
    @Override
    public void deleteDb(List<Integer>backupContactID){
    	hashManager.deleteSync(backupContactID);
    }

	/**
	 * The new, updated and deleted lists below come from HashManager's comparison of stored
	 * hashes, not from peopleCur.
	 */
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
	 * Parses reponse as a JSON array and passes each element to add together with its
	 * "modified_at" and "id" values. A JSONException or IOException is only printed and stops the
	 * loop at that element; operations already queued for earlier elements stay in ops.
	 */
	@Override
	public void addContact(String reponse) {
		try {
			long begin = System.currentTimeMillis();
			JSONArray serverItems = new JSONArray(reponse);
			int lenght = serverItems.length();
			for (int i = 0; i < lenght; i++) {
				JSONObject rawcontact = serverItems.getJSONObject(i);
				begin = System.currentTimeMillis();
				newContact = new Contact20(rawcontact, context);
				begin = System.currentTimeMillis();
				add(newContact, String.valueOf(newContact.getId()), rawcontact
						.getInt("modified_at"), rawcontact.getInt("id"));
				// clear is called only after add has built every operation and MomoHash entry for
				// this contact.
				newContact.clear();
			}
			newContact = null;

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each element's "id" is looked up in mNeedUpdateMomoList, filled by getNeedContact, to find
	 * the local raw contact id that update rewrites. The first JSON or IO failure is printed and
	 * stops the loop.
	 */
	@Override
	public void updateContact(String reponse) {
		Contact20 newContact = null;
		try {
			JSONArray serverItems = new JSONArray(reponse);
			int lenght = serverItems.length();
			for (int i = 0; i < lenght; i++) {

				JSONObject rawcontact = serverItems.getJSONObject(i);
				int momoid = rawcontact.getInt("id");
				 newContact = new Contact20(rawcontact, context);
					newContact.setId(mNeedUpdateMomoList.get(momoid));
				update(String.valueOf(newContact.getId()), newContact, momoid,
						rawcontact.getInt("modified_at"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a Contact20 from the item's content and discards it; the result is 500 in every case.
	 */
	public int updateContact (SyncItem item) {
		int processResult = 500;
		new Contact20(item.getContent().toString(), context);
        return processResult;
	}

	/**
	 * Flushes first when the batch has reached the commit threshold. A failed flush turns the
	 * status into 500, yet the delete of raw contact key is still queued. A non-numeric key throws
	 * NumberFormatException from Long.parseLong.
	 */
	@Override
	public int deleteContact(String key) {
		int status = 200;
        
        if ( ops.size() >= COMMIT_THRESHOLD ){
          try {
            commitSingleBatch();
          } catch (IOException e) {
            e.printStackTrace();
            status = 500;
          }
        }
        
			Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(key));
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
			ops.add ( builder.build() );
		
		return status;
	}

	/**
	 * Returns null without touching the resolver when cv is null.
	 */
	private Uri insertContentValues(ContentValues cv, Uri uri) {
		return cv != null ? cResolver.insert(uri, cv) : null;
	}

	@Override
	public String getContentFromKey(String key) {
		
		return hashManager.getContentFromKey(key);
	}
	
	@Override
	public void close() {
		if (hashManager != null) {
			hashManager.close();
		}
		if (peopleCur != null) {
			peopleCur.close();
		}
	}

	/**
     * init of the flow
     *
     */
    public void beginTransaction() {
        // Replaces the pending lists, so operations not yet committed are dropped, and opens the
        // HashManager transaction that updateItemsHash later completes.
        newKeys = new Vector();
        ops = new ArrayList<ContentProviderOperation>();
        rawContactIdx = new ArrayList<Integer>();
        hashManager.transactionStart();
    }

    protected String getAuthority() {
		return CONTACTS_AUTHORITY;
    }

    /**
     * Add a new item
     * @param item The contact to create
     * @return The registered key
     * @throws IOException 
     */
    public String add (Contact20 item,String key,  int modified,int momoid) throws IOException {
             
      // Once ops has reached the commit threshold, the batch is applied before anything else is
      // queued, which bounds the size of each applyBatch call. The raw contact row is then
      // inserted at once rather than queued, so its real id is known and every data operation can
      // carry it directly. The method returns that id as a string.
      if ( ops.size() >= COMMIT_THRESHOLD ){
        commitSingleBatch();
      }
        
      addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);
      boolean hasAcount = false;
	  String accountName = "";
	  String accountTyple = "";

       if(!hasAcount && lstAccounts.size() > 0){
    	   accountName = lstAccounts.get(0).getName();
    	   accountTyple = lstAccounts.get(0).getType();
    	   hasAcount = true;
       }
       ContentValues values = new ContentValues();
       if (hasAcount) {
		values.put(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME,
				accountName);
		values
				.put(
						android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE,
						accountTyple);
       }
       // Disabling aggregation keeps the provider from joining this raw contact with other raw
       // contacts into one contact.
       values.put(RawContacts.AGGREGATION_MODE,             
                   RawContacts.AGGREGATION_MODE_DISABLED); 
       // This insert is not part of the batch, so the raw contact exists even if the later batch
       // fails; cannel removes such rows by the ids kept in mNeedInsertList.
       Uri rawContactUri = cResolver.insert
        (RawContacts.CONTENT_URI, values);
         
         long rawContactId = (int) ContentUris.parseId(rawContactUri);
         
      item.setId(rawContactId);
      item.setMAccountName(accountName);
      item.setMAccountTyple(accountTyple);
      // Index of the last queued operation, or -1 when ops is empty. Because item now has a real
      // id, prepareBuilder does not read it for this contact.
      lastAddBackReferenceId = ops.size()-1;
      // rawContactIdx gathers these indexes and is cleared together with ops at every flush.
      rawContactIdx.add(new Integer(lastAddBackReferenceId));
      
      boolean hasPhoto = false;
      // A null fieldsMap makes every prepare method insert fresh rows and skip all deletions.
      prepareAllFields(item, null, ops);
      if(item.getPhotoInfo() != null && item.getPhotoInfo().getPhoto() != null){
    	  hasPhoto = true;
      }
      // Here hasPhoto needs actual photo bytes. The stored hash is replaced later: updateItemsHash
      // passes the provider VERSION of this raw id to HashManager instead.
      mNeedInsertList.add(new MomoHash( item.getId(), momoid, modified,item.getHash(),item.isSimuim(),hasPhoto,item.getPhotoInfo() != null ? item.getPhotoInfo().getPhotoUri() : null));
      
      return String.valueOf(rawContactId);
                  

    }

	/**
	 * Rewrites an existing raw contact. key must parse as an int, or IOException is thrown.
	 * Existing data rows other than the photo are deleted immediately through the resolver, and
	 * then every field of item is queued as an insert.
	 */
	public void update(String key, Contact20 item,int momoid,int modified) throws IOException {
		
        int id = 0;
		
        try {
            id = Integer.parseInt(key);
        } catch (Exception e) {
            Log.e("Invalid item key " + key + e);
            throw new IOException("Invalid item key");
        }

        // Delete all the contact data except the photo; it is re-created below
        deleteData(key);
        // The deletion above has already run, so until the batch commits the contact holds only
        // its photo rows.
        if ( ops.size() >= COMMIT_THRESHOLD ){
          commitSingleBatch();
        }
        item.setId(id);
        // The map stays empty, so prepareBuilder finds no rows for any field and every field
        // becomes an insert.
        HashMap<String, List<Integer>> fieldsMap = new HashMap<String, List<Integer>>();
        prepareAllFields(item, fieldsMap, ops);
        // Unlike add, a non-null photo info counts here even without bytes. Otherwise the momoid
        // is checked in mNeedUpdateHasPhoto, which getNeedContact fills.
        boolean hasPhoto = false;
        if(item.getPhotoInfo() != null){
      	  hasPhoto = true;
        }else{
      	  if(mNeedUpdateHasPhoto.contains(momoid)){
      		  hasPhoto = true;
      	  }
        }
        mNeedUpdateList.add(new MomoHash( item.getId(), momoid, modified,item.getHash(),item.isSimuim(),hasPhoto,item.getPhotoInfo() != null ? item.getPhotoInfo().getPhotoUri() : null));
    }

    /**
     * True only when key parses as a long and the raw contact exists with DELETED equal to 0; a
     * bad key or a missing row gives false.
     */
    public boolean exists(String key) {
        boolean val = false;
        long oid;
        try {
            oid = Long.parseLong(key);
        } catch (Exception e) {
            // If key is invalid returns false
            return val;
        }

        String [] cols = new String [] { RawContacts._ID , RawContacts.DELETED};

        Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, oid);

        Cursor cur = cResolver.query(uri, cols, null, null, null);

        if (cur.moveToFirst()) {
            int deleted = cur.getInt(1);
            val = (deleted == 0);
        }

        cur.close();

        return val;
    }

    public Contact20 load(String key) throws IOException {
        HashMap<String, List<Integer>> fieldsMap = new HashMap<String, List<Integer>>();
        return load(key, fieldsMap);
    }

    /**
     * Builds a Contact20 for key and loads all its fields from the provider through cResolver.
     */
    private Contact20 load(String key, HashMap<String, List<Integer>> fieldsMap) throws IOException {

        Log.trace(TAG_LOG, "Loading contact: " + key);

        Contact20 contact = new Contact20(context);
        contact.setId(key);
        contact.loadAllFields(contact.getId(),cResolver);
        return contact;
    }

    /**
     * Flushes a full batch, then queues a sync-adapter delete of raw contact key. A non-numeric
     * key throws IOException only after the flush has run.
     */
    public void delete(String key) throws IOException {
        if ( ops.size() >= COMMIT_THRESHOLD ){
            commitSingleBatch();
          }
        long rawId;
        try {
            rawId = Long.parseLong(key);
        } catch (Exception e) {
            Log.e(TAG_LOG, "Invalid item id " + key + e);
            throw new IOException("Invalid item id");
        }
        prepareHardDelete(rawId);
    }

    /**
     * Unlike delete, the data rows are removed right away through the resolver; only the flush
     * check touches the batch.
     */
    public void deleteData(String key) throws IOException {

        Log.trace(TAG_LOG, "Deleting contact data: " + key);
        if ( ops.size() >= COMMIT_THRESHOLD ){
            commitSingleBatch();
        }
        long rawId;
        try {
            rawId = Long.parseLong(key);
        } catch (Exception e) {
            Log.e(TAG_LOG, "Invalid item id " + key + e);
            throw new IOException("Invalid item id");
        }
        hardDeleteData(rawId);

    }
    /**
     * Deletes every data row of rawId whose MIME type is not Photo.CONTENT_ITEM_TYPE, and returns
     * how many rows were removed.
     */
    public int hardDeleteData(long rawId) {
		Log.trace(TAG_LOG, "Hard deleting contact Data: " + rawId);
		
		Uri uri = addCallerIsSyncAdapterFlag(Data.CONTENT_URI);

		int rowsDeleted = cResolver.delete(
				uri,
				Data.RAW_CONTACT_ID + "=" + rawId + " AND " + 
				Data.MIMETYPE + " != ?", new String[] { Photo.CONTENT_ITEM_TYPE });
		
		return rowsDeleted;
	}
    
    /**
     * Deletes raw contact contactId at once through a sync-adapter URI and returns the number of
     * rows removed, 0 when none matched.
     */
    public int hardDelete(long contactId) {
        Log.trace(TAG_LOG, "Hard deleting contact: " + contactId);
        Uri uri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);
        
        int rowsDeleted = cResolver.delete(
                uri,
                RawContacts._ID + "=" + contactId, null);
        
        return rowsDeleted;
    }
    
    /**
     * Deletes every raw contact the provider holds, with no filter by account or by the SIM
     * setting.
     */
    public void deleteAll() throws IOException {

        Log.trace(TAG_LOG, "Deleting all contacts");
        
        Uri uri =  addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);
        
        int count = cResolver.delete(
                uri,
                null, null);
        
        // A negative count is treated as failure and reported as IOException.
        if(count < 0) {
            Log.e(TAG_LOG, "Cannot delete all contacts");
            throw new IOException("Cannot delete contacts");
        }

    }

    /**
     * Uses the unfiltered cursor, so keys include SIM and UIM contacts whatever the setting.
     * Returns the raw ids as strings, for example "3" and "8", and caches their count in
     * allItemsCount. Any failure becomes IOException, and the cursor is closed in every case.
     */
    public Enumeration getAllKeys() throws IOException {

        final Cursor peopleCur = getContactsCursor();
        try {
            int contactListSize = peopleCur.getCount();

            Vector<String> itemKeys = new Vector<String>(contactListSize);
            // An empty cursor yields an empty enumeration and leaves allItemsCount unset.
            if(!peopleCur.moveToFirst()){
               return itemKeys.elements();
            }

            for (int i = 0; i < contactListSize; i++) {
                String key = peopleCur.getString(0);

                Log.trace(TAG_LOG, "Found item with key: " + key);

                itemKeys.addElement(key);
                peopleCur.moveToNext();
            }

            // Cache the count so that getAllCount() does not query again
            allItemsCount = contactListSize;

            return itemKeys.elements();
        } catch (Exception ouch) {
            Log.e(TAG_LOG, "Cannot get all items keys: " + ouch);
            throw new IOException("Cannot get all items keys");
        } finally {
            peopleCur.close();
        }

    }

    /**
     * Returns the count cached by getAllKeys if it has run; otherwise it counts the unfiltered
     * cursor without caching the result.
     */
    public int getAllCount() throws IOException {
        if( Integer.MIN_VALUE != allItemsCount ) {
            return allItemsCount;
        }

        int ret = 0;
        final Cursor people = getContactsCursor();
        try {
            ret = people.getCount();
            return ret;
        } catch (Exception ouch) {
            Log.e(TAG_LOG, "Cannot get all items keys: " + ouch);
            throw new IOException("Cannot get all items keys");
        } finally {
            people.close();
        }
    }
        
    // -----------------------------------------------------------------------

    /**
     * Set if the phone personIdal fields are supported
     */
    public void setPreferredFieldsSupported(boolean preferredFieldsSupported) {
        this.preferredFieldsSupported = preferredFieldsSupported;
    }

    /**
     * Set if the multiple fields are supported
     */
    public void setMultipleFieldsSupported(boolean multipleFieldsSupported) {
        this.multipleFieldsSupported = multipleFieldsSupported;
    }

    // -------------------------------------------------------- Protected methods


    /**
     * Commits all the pending operations.
     *
     * @throws IOException
     */

    public Vector commit() throws IOException {
        // Flushes whatever is pending, even below the threshold, then returns newKeys.
        commitSingleBatch();

        // Returns the newKeys
        return newKeys;
    }

    /**
     * Populate all fields from the given <i>contact</i> into the given ops.
     * If <i>fieldsMap</i> is not null, the rows it lists for a field are
     * updated or removed.
     */
    private void prepareAllFields(Contact20 contact,
            HashMap<String, List<Integer>> fieldsMap,
            List<ContentProviderOperation> ops) {

        // Prepare all fields
        prepareName(contact, fieldsMap, ops);
        // Fields are queued in this fixed order, so in the batch the name row comes first and
        // group memberships come last. Any group that does not exist yet is created through the
        // resolver while this runs, before the batch commits.
        prepareNickname(contact, fieldsMap, ops);
        preparePhones(contact, fieldsMap, ops);
        prepareEmail( contact, fieldsMap, ops);
        prepareIm(contact, fieldsMap, ops);
        preparePhoto(contact, fieldsMap, ops);
        prepareOrganization(contact, fieldsMap, ops);
        preparePostalAddress(contact, fieldsMap, ops);
        prepareEvent(contact, fieldsMap, ops);
        prepareNote(contact, fieldsMap, ops);
        prepareWebsite(contact, fieldsMap, ops);
        prepareRelation(contact, fieldsMap, ops);
        prepareCustomFields(contact, fieldsMap, ops);
        prepareGroupFields(contact, fieldsMap, ops);
    }

    /**
     * Append to the given <i>fields</i> map the given <i>rawField</i>
     * in the given <i>field</i> key. If no collection is found with such
     * key, a new list is created and inserted into the map.
     */
    private void appendFieldId(HashMap<String, List<Integer>> fieldsMap, String fieldId, int rawField) {
        // Adds rawField to the list under fieldId, creating the list on first use; duplicate row
        // ids are kept.
        List<Integer> l = fieldsMap.get(fieldId);
        if(l == null) {
            l = new ArrayList<Integer>();
            fieldsMap.put(fieldId, l);
        }
        l.add(new Integer(rawField));
    }

    /**
     * Chooses insert or update for one field. Suppose fieldsMap maps the field id to rows [17,
     * 23]. For a multiple field with multipleFieldsSupported true, deletes for rows 17 and 23 are
     * queued and an insert follows; otherwise row 17 is updated and row 23 stays as it is. No
     * rows, or a null map, gives a plain insert.
     */
    protected ContentProviderOperation.Builder prepareBuilder(long contactId, String fieldId,
            HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops, boolean multipleField) {
        Uri uri = null;
        ContentProviderOperation.Builder builder = null;

        boolean insert = true;

        List<Integer> rowIds = null;
        if(fieldsMap != null) {
            rowIds = fieldsMap.get(fieldId);
        }

        // Existing rows: a multiple field deletes them and inserts anew,
        // otherwise the first row is updated. Without rows, insert.
        if(rowIds != null && rowIds.size() > 0) {
            if(multipleField && multipleFieldsSupported) {
                Log.trace(TAG_LOG, "This is a multiple field. prepareBuilder will delete old data");
                // Delete data raws and then re-insert them
                prepareRowDeletion(rowIds, ops);

            } else {
                Log.trace(TAG_LOG, "prepareBuilder will perform an update");
                // It's an update.. update the ops using the builder
                long myRowId = rowIds.get(0);
                uri = ContentUris.withAppendedId(Data.CONTENT_URI, myRowId);
                uri = addCallerIsSyncAdapterFlag(uri);
                builder = ContentProviderOperation.newUpdate(uri);

                insert = false;
            }
        }

        if(insert) {
            // It's an insert of a new raw into the CPO
            uri = addCallerIsSyncAdapterFlag(Data.CONTENT_URI);
            // Create a builder with the raw contact id reference
            builder = ContentProviderOperation.newInsert(uri);
        }

        // -1 marks a raw contact inserted earlier in the same batch; its id is then taken from the
        // result of the operation at lastAddBackReferenceId.
        if(contactId != -1) {
            builder = builder.withValue(Data.RAW_CONTACT_ID, contactId);
        } else {
            // Reference the raw contact inserted earlier in the batch
            builder = builder.withValueBackReference(Data.RAW_CONTACT_ID, lastAddBackReferenceId);
        }

        return builder;
    }

    /**
     * If all five parts are null, nothing is queued. If all are null or empty, only the old rows
     * listed in fieldsMap are deleted. Otherwise one row is written with each non-null part, empty
     * strings included.
     */
    protected void prepareName(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                               List<ContentProviderOperation> ops){
        String fieldId = createFieldId(StructuredName.CONTENT_ITEM_TYPE, 0);

        String givenName  = contact.getGivenName();
        String middlName  = contact.getMiddlName();
        String familyName = contact.getFamilyName();
        String name_suffix = contact.getName_uffix();
        String name_prefix = contact.getName_prefix();


        String allFields[] = { givenName, middlName,
        		familyName ,name_suffix, name_prefix };
        if(isNull(allFields))
        	return;
        if (isFieldEmpty(allFields) == true) {
            // Do nothing, except removing old data
            if (fieldsMap != null) {
                prepareRowDeletion(fieldsMap.get(fieldId), ops);
            }

        } else {
            // multipleField is false, so an existing name row is updated rather than replaced.
            ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, false)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            if (givenName != null) {
                builder = builder.withValue(StructuredName.GIVEN_NAME, givenName);
            }
            if (middlName != null) {
                builder = builder.withValue(StructuredName.MIDDLE_NAME, middlName);
            }
            if (familyName != null) {
                builder = builder.withValue(StructuredName.FAMILY_NAME, familyName);
            }
            if (name_suffix != null) {
                builder = builder.withValue(StructuredName.SUFFIX, name_suffix);
            }
            if (name_prefix != null) {
                builder = builder.withValue(StructuredName.PREFIX, name_prefix);
            }
        
            ContentProviderOperation operation = builder.build();
            ops.add(operation);
          }
    }

    /**
     * Queues one membership row per group name. Each name is matched against GroupManager20's
     * cached name list and takes the id at the same index. An unknown name is inserted into Groups
     * at once, under the contact's account, and appended to both cached lists so later contacts
     * reuse it. A null group list queues nothing.
     */
    protected void prepareGroupFields(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                               List<ContentProviderOperation> ops) {

        
        if(contact.getMGroup() == null) return;
        for(String groupItem:contact.getMGroup()) {

        String fieldId = createFieldId(GroupMembership.CONTENT_ITEM_TYPE, 0);

        // The builder is prepared before the group id is known; the id is added when the operation
        // is built at the end.
        ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, true)
                .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        // Every path below replaces this value before it is used.
        String  groupId = "0";
		int groupNumber = 0;
        for (String groupName : GroupManager20.getInstants().getmGroupName()) {
			if (groupName.equals(groupItem)){
				groupId = GroupManager20.getInstants().getmGroupID().get(
						GroupManager20.getInstants().getmGroupName().indexOf(groupName));
				groupNumber = 1;
				break;
			} 
		}
		if(groupNumber==0){
			// Create new Group
			ContentValues values = new ContentValues();
			values.put("group_visible", 1);
			values.put("title", groupItem);
			values.put("account_name", contact.getMAccountName());
			values.put("account_type", contact.accountType());
			Uri rawGroupUri = cResolver.insert(Groups.CONTENT_URI,values);
			groupId = String.valueOf(ContentUris.parseId(rawGroupUri));
			GroupManager20.getInstants().getmGroupID().add(groupId);
			GroupManager20.getInstants().getmGroupName().add(groupItem);
		}
        ops.add(builder
                .withValue(GroupMembership.GROUP_ROW_ID, groupId)
                .build());
        }
    }
    
    /**
     * Queues a nickname row for every contact with whatever getNickName returns, null included,
     * since there is no emptiness check as in the other fields.
     */
    protected void prepareNickname(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                          List<ContentProviderOperation> ops) {

        String fieldId = createFieldId(Nickname.CONTENT_ITEM_TYPE, 0);

        ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, true)
                .withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);

        ops.add(builder.withValue(Nickname.NAME, contact.getNickName()).build());
    }

    protected void preparePhones(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
            List<ContentProviderOperation> ops) {
        List<ItemInfo> phones = contact.getMPhone();
        preparePhones(contact, fieldsMap, phones, ops);
    }

    /**
     * Create the phone rows for the given phone numbers.
     * Numbers of unknown type (-1) are skipped.
     */
    protected void preparePhones(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
            List<ItemInfo> phones, List<ContentProviderOperation> ops) {
        // Each number becomes its own row keyed by MIME type and type; for example, type 2 gives
        // the field id "vnd.android.cursor.item/phone_v2-2".
        for (ItemInfo phone : phones) {
            String number = phone.getData();
                 
            StringBuffer label = new StringBuffer();
            int type = phone.getTyple();
            // label starts empty, so it is set to null here; createFieldId then skips it, and the
            // Phone.LABEL branch below is never taken.
            if (label.length() == 0) label = null;

            if (type == -1) {
                // Unknown number type, skip it
                Log.i(TAG_LOG, "Ignoring unknown phone number of type: " + phone.getTyple());
                continue;
            }
            String fieldId = createFieldId(new Object[]{Phone.CONTENT_ITEM_TYPE, type, label});

            // A null or empty number only deletes the old rows listed under its field id.
            if (StringUtil.isNullOrEmpty(number)) {
                // Do nothing, except removing old data
                if(fieldsMap != null) {
                    prepareRowDeletion(fieldsMap.get(fieldId), ops);
                }
                continue;
            }
            ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, true)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number);
            		builder = builder.withValue(Phone.TYPE, type);
            		// Email.TYPE_CUSTOM and Email.LABEL hold the same values as the phone
            		// constants, since both come from the common data columns, so this stores the
            		// phone's custom label from getTable.
            		if(type == Email.TYPE_CUSTOM){
                		builder = builder.withValue(Email.LABEL, phone.getTable());
                	}
                    if (label != null && label.length() > 0) {
                        builder = builder.withValue(Phone.LABEL, label.toString());
                    }
                    // A primary number sets both IS_PRIMARY and IS_SUPER_PRIMARY to 1; otherwise
                    // both are 0.
                    builder = builder.withValue(Data.IS_PRIMARY, phone.isPrimary()?1:0);
                    ContentProviderOperation operation = builder
                    .withValue(Data.IS_SUPER_PRIMARY, phone.isPrimary()?1:0).build();
            ops.add(operation);
        }
    }

    /**
     * create the email ContentProviderOperations for all the emails of the contact
     */
    protected void prepareEmail(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                           List<ContentProviderOperation> ops) {


        // Every email is written against the contact's real id, so none of them uses the back
        // reference.
        long refId = contact.getId();


        final List<ItemInfo> emailsList = contact.getMEmail();
        for(ItemInfo itemInfo:emailsList)
        prepareEmail(refId, itemInfo, fieldsMap, ops);


    }

    /**
     * The field id joins the email MIME type with its type; for example, type 1 gives
     * "vnd.android.cursor.item/email_v2-1". An empty address only deletes old rows.
     */
    protected void prepareEmail(long refId, ItemInfo email ,
            HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops) {
        String address = email.getData();
        int type = email.getTyple();

        String fieldId = createFieldId(Email.CONTENT_ITEM_TYPE, type);

        if(StringUtil.isNullOrEmpty(address)) {
            // Do nothing, except removing old data
            if(fieldsMap != null) {
                prepareRowDeletion(fieldsMap.get(fieldId), ops);
            }
            return;
        }
        ContentProviderOperation.Builder builder = prepareBuilder(refId, fieldId, fieldsMap,    ops, true)
                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.DATA, address);
        builder = builder.withValue(Email.TYPE, type);
        // For the custom type, the label comes from getTable.
        if(type == Email.TYPE_CUSTOM){
    		builder = builder.withValue(Email.LABEL, email.getTable());
    	}
        builder = builder.withValue(Data.IS_PRIMARY, email.isPrimary()?1:0);
        builder = builder.withValue(Data.IS_SUPER_PRIMARY, email.isPrimary()?1:0);
        ops.add(builder.build());
    }

    protected void prepareIm(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                        List<ContentProviderOperation> ops) {
       	// Each IM item passes its type, kind, primary flag and getTable label.
       	List<ItemInfo> imList = contact.getMIm();
    	for(ItemInfo itemInfo : imList){
    		prepareIm(contact.getId(), itemInfo.getData() , itemInfo.getTyple(),itemInfo.isPrimary(), fieldsMap, ops, itemInfo.getTable(), itemInfo.getKind());
    	}
    }



    protected void prepareIm(long refId, String im, int type, boolean isPrimary,
            HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops, String table, int kind) {

        // The field id uses type, which ends up in the PROTOCOL column, not kind.
        String fieldId = createFieldId(Im.CONTENT_ITEM_TYPE, type);
                if(StringUtil.isNullOrEmpty(im)) {
                    // Do nothing, except removing old data
                    if (fieldsMap != null) {
                        prepareRowDeletion(fieldsMap.get(fieldId), ops);
                    }
                    return;
                }
                ContentProviderOperation.Builder builder = prepareBuilder(refId, fieldId, fieldsMap, ops, true)
                        .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.DATA, im);
                // the item type is stored in the protocol column, the kind in the type column
                builder = builder.withValue(Im.PROTOCOL, type);
                builder = builder.withValue(Im.TYPE, kind);
                // Email.LABEL is the same column as Im.LABEL, so a custom kind stores table as the
                // label.
                if(kind == Im.TYPE_CUSTOM){
            		builder = builder.withValue(Email.LABEL, table);
            	}
             
                builder = builder.withValue(Data.IS_PRIMARY, isPrimary?1:0);
                builder = builder.withValue(Data.IS_SUPER_PRIMARY, isPrimary?1:0);
                ContentProviderOperation operation = builder.build();
                ops.add(operation);
    }

    /**
     * No photo info queues nothing, and photo info without bytes only deletes old photo rows.
     * Otherwise one photo row is written with the bytes and the primary flags.
     */
    protected void preparePhoto(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                       List<ContentProviderOperation> ops) {

        ContactPhotoInfo photo = contact.getPhotoInfo();
        if (photo == null) {
            // Field not present
            return;
        }
        String fieldId = createFieldId(Photo.CONTENT_ITEM_TYPE, 0);

        if (photo.getPhoto() == null || photo.getPhoto().length <= 0) {
            // Do nothing, except removing old data
            if (fieldsMap != null) {
                prepareRowDeletion(fieldsMap.get(fieldId), ops);
            }
        } else {
            
            ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, true)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);                
            builder = builder.withValue(Photo.PHOTO, photo.getPhoto());
            builder = builder.withValue(Data.IS_PRIMARY, photo.isPrimary()?1:0);
            ContentProviderOperation operation = builder
                    .withValue(Data.IS_SUPER_PRIMARY, photo.isPrimary()?1:0).build();
            ops.add(operation);
        }
    }
       
    /**
     * Prepare all organization info of the contact
     *
     * @param contact the contact object
     * @param fieldsMap the fields map from where to retrieve existing data
     * @param ops the content provider operation to populate
     */
    protected void prepareOrganization(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                                      List<ContentProviderOperation> ops) {
       	// Every organization shares one field id, the organization MIME type with type 0, and uses
       	// a single-value builder, so with existing rows each one would target the same first row.
       	List<OrganizationInfo> arganList = contact.getMOrganizationInfo();
    for(OrganizationInfo arganInfo : arganList){
        if (arganInfo == null) continue;

        String fieldId = createFieldId(Organization.CONTENT_ITEM_TYPE, 0);
               
        String company    = arganInfo.getCompany();
        String title      = arganInfo.getTitle();
        String department = arganInfo.getDepartment();
        String office_location = arganInfo.getOffice_location();
        String job_description = arganInfo.getJob_description();
        String phonetic_name= arganInfo.getPhonetic_name();
        String phonetic_name_style = arganInfo.getPhonetic_name_style();
        String symbol = arganInfo.getSymbol();
        String allFields[] = { company, title, department,office_location,job_description,
        		phonetic_name,symbol,phonetic_name_style};
        // All eight values null ends the whole method, so organizations after this one are not
        // processed; the all-empty branch below returns the same way.
        if(isNull(allFields)) return;
        // phonetic_name_style counts toward emptiness but is not written to any column.
        if (isFieldEmpty(allFields) == false) {
            ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, false)
                    .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            if (company != null) {
                builder = builder.withValue(Organization.COMPANY, company);
            }
            if (title != null) {
                builder = builder.withValue(Organization.TITLE, title);
            }
            if (department != null) {
                builder = builder.withValue(Organization.DEPARTMENT, department);
            }
            if (office_location != null) {
                builder = builder.withValue(Organization.OFFICE_LOCATION, office_location);
            }
            if (job_description != null) {
                builder = builder.withValue(Organization.JOB_DESCRIPTION , job_description);
            }
            if (phonetic_name != null) {
                builder = builder.withValue(Organization.PHONETIC_NAME , phonetic_name);
            }
            if (symbol != null) {
                builder = builder.withValue(Organization.SYMBOL , symbol);
            }
        	if(arganInfo.getTyple() == Organization.TYPE_CUSTOM){
        		builder = builder.withValue(Organization.LABEL, arganInfo.getTable());
        	}
            // TYPE is set last; a custom type also carries getTable as its label.
            ContentProviderOperation operation = builder.withValue(Organization.TYPE, arganInfo.getTyple()).build();
            ops.add(operation);
         } else {
            // Do nothing, except removing old data
            if (fieldsMap != null) {
                prepareRowDeletion(fieldsMap.get(fieldId), ops);
            }
            return;
        }
    }
    }
                  
    /**
     * Populates all postal addresses of the contact.
     *
     * @param contact the contact object
     * @param fieldsMap the fields map from where to retrieve existing data
     * @param ops the content provider operation to populate
     */
    protected void preparePostalAddress(Contact20 contact,
                                       HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops) {
    	// Null entries are skipped; each address passes its own type as the type argument.
    	List<AddressInfo> addresses = contact.getMAddressInfo();
    	for(AddressInfo address : addresses){
    		if(address != null){
    			preparePostalAddress(contact, address, address.getTyple(), fieldsMap, ops);
    		}
    	}
    }

    /**
     * Populates one postal address.
     *
     * @param contact the contact object
     * @param address the address
     * @param type the address type
     * @param fieldsMap the fields map from where to retrieve existing data
     * @param ops the content provider operation to populate
     */
    protected void preparePostalAddress(Contact20 contact, AddressInfo address, int type,
                                       HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops) {
        // The emptiness checks look only at city, country, pobox, postcode, region and street. An
        // address holding just a neighborhood is therefore all-null for the check below and
        // returns before any operation is queued.
        String city = address.getCity();
        String country =  address.getCountry();
        String pobox   = address.getPobox();
        String poCode  = address.getPostcode();
        String region  = address.getRegion();
        String street = address.getStreet();
        String extAddress = address.getNeighborhood();
        String formatt_address = address.getFormatted_address();
        String fieldId = createFieldId(StructuredPostal.CONTENT_ITEM_TYPE, type);


        String allFields[] = { city,country,pobox,poCode,region,street};
        if(isNull(allFields)) return;
        if (isFieldEmpty(allFields) == true) {
            // Do nothing, except removing old data
            if (fieldsMap != null) {
                prepareRowDeletion(fieldsMap.get(fieldId), ops);
            }

        } else {
            ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, true)
            .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            if (city != null) {
                builder = builder.withValue(StructuredPostal.CITY, city);
            }
            if (country != null) {
                builder = builder.withValue(StructuredPostal.COUNTRY, country);
            }
            if (pobox != null) {
                builder = builder.withValue(StructuredPostal.POBOX, pobox);
            }
            if (poCode != null) {
                builder = builder.withValue(StructuredPostal.POSTCODE, poCode);
            }
            if (region != null) {
                builder = builder.withValue(StructuredPostal.REGION, region);
            }
            if (street != null) {
                builder = builder.withValue(StructuredPostal.STREET, street);
            }
            if (extAddress != null) {
                builder = builder.withValue(StructuredPostal.NEIGHBORHOOD, extAddress);
            }
            if (formatt_address != null) {
                builder = builder.withValue(StructuredPostal.FORMATTED_ADDRESS, formatt_address);
            }
            // TYPE comes from the type argument, while the custom-label check reads
            // address.getTyple(); the caller passes the same value for both.
            builder = builder.withValue(StructuredPostal.TYPE, type);
            if(address.getTyple() == StructuredPostal.TYPE_CUSTOM){
        		builder = builder.withValue(StructuredPostal.LABEL, address.getTable());
        	}
            builder = builder.withValue(Data.IS_PRIMARY, address.isPrimary()?1:0);
            ContentProviderOperation operation = builder
            .withValue(Data.IS_SUPER_PRIMARY, address.isPrimary()?1:0).build();
            ops.add(operation);
        }
    }
    /**
     * Populates all events of the contact.
     *
     * @param contact the contact object
     * @param fieldsMap the fields map from where to retrieve existing data
     * @param ops the content provider operation to populate
     */
    protected void prepareEvent(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                       List<ContentProviderOperation> ops) {
    	// Each event passes its date string, type and getTable label.
    	List<ItemInfo> eventList = contact.getMEvent();
    	for(ItemInfo itemInfo : eventList){
    		prepareEvent(contact, itemInfo.getData(), itemInfo.getTyple(), fieldsMap, ops, itemInfo.getTable());
    	}
    }
    /**
     * A null date queues nothing, and an empty one only deletes old rows. An 8-character date is
     * split into year, month and day, so "19850312" becomes "1985-03-12"; any other length is
     * stored unchanged.
     */
    protected void prepareEvent(Contact20 contact, String anniversary, int type,
                                       HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops,String table) {

        String fieldId = createFieldId(Event.CONTENT_ITEM_TYPE, type);

        if (anniversary != null) {

            if ("".equals(anniversary)) {
                // Do nothing, except removing old data
                if (fieldsMap != null) {
                    prepareRowDeletion(fieldsMap.get(fieldId), ops);
                }

            } else {
                // yyyyMMdd -> yyyy-MM-dd
                if (anniversary.length() == 8) {
                    StringBuffer date = new StringBuffer(10);
                    date.append(anniversary.substring(0,4)).append("-");
                    date.append(anniversary.substring(4,6)).append("-");
                    date.append(anniversary.substring(6));
                    anniversary = date.toString();
                }

                // multipleField is false, so an existing row for this field id is updated instead
                // of replaced.
                ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, false)
                .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, anniversary);
                builder = builder.withValue(Event.TYPE, type);
                if(type == Event.TYPE_CUSTOM){
            		builder = builder.withValue(Event.LABEL, table);
            	}
                ContentProviderOperation operation = builder
                .build();
                ops.add(operation);
            }
        }
        
    }

    /**
     * Popuolate contact notes
     *
     * @param contact the contact object
     * @param fieldsMap the fields map from where to retrieve existing data
     * @param ops the content provider operation to populate
     */
    protected void prepareNote(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                      List<ContentProviderOperation> ops) {

        String fieldId = createFieldId(Note.CONTENT_ITEM_TYPE, 0);

        // Line breaks become "\n": "a\r\nb\rc" turns into "a\nb\nc". "\r\n" is replaced first so
        // that it does not turn into two breaks.
        String note = contact.getMNote();
     // Normalize line breaks
        if(note != null){
        note = StringUtil.replaceAll(note, "\r\n", "\n");
        note = StringUtil.replaceAll(note, "\r", "\n");
        }
        // A null or empty note deletes old rows but does not return, so a note row holding that
        // null or empty value is still queued below.
        if (StringUtil.isNullOrEmpty(note)) {
            // Remove old data
            if (fieldsMap != null) {
                prepareRowDeletion(fieldsMap.get(fieldId), ops);
            }
           
        }
        ContentProviderOperation operation = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, false)
                .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                .withValue(Note.NOTE, note)
                .build();
        ops.add(operation);
    }

    /**
     * Populates all urls of the contact.
     *
     * @param contact the contact object
     * @param fieldsMap the fields map from where to retrieve existing data
     * @param ops the content provider operation to populate
     */
    protected void prepareWebsite(Contact20 contact,
                                      HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops) {
    	// Each website row is keyed by MIME type and type; an empty URL only deletes old rows
    	// under that key.
    	List<ItemInfo> websites = contact.getMUrl();
    	for(ItemInfo website : websites){
            int type = website.getTyple();
            String url = website.getData();
    		String fieldId = createFieldId(Website.CONTENT_ITEM_TYPE, type);
    		if (StringUtil.isNullOrEmpty(url)) {
                // Do nothing, except removing old data
                if (fieldsMap != null) {
                    prepareRowDeletion(fieldsMap.get(fieldId), ops);
                }

            } else {
                ContentProviderOperation.Builder builder = prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, true)
                .withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                .withValue(Website.DATA, url);
                builder = builder.withValue(Website.TYPE, type);
                builder = builder.withValue(Data.IS_PRIMARY, website.isPrimary()?1:0);
                builder = builder.withValue(Data.IS_SUPER_PRIMARY, website.isPrimary()?1:0);
                if(type == Website.TYPE_CUSTOM){
                	builder = builder.withValue(Website.LABEL, website.getTable());
            	}
                ContentProviderOperation operation = builder.build();
                ops.add(operation);
            }
    	}
    }

    /**
     * Populate relation data
     * @param contact
     * @param fieldsMap
     * @param ops
     */
    protected void prepareRelation(Contact20 contact, HashMap<String, List<Integer>> fieldsMap,
                                          List<ContentProviderOperation> ops) {
    	// Each relation passes its name, type and getTable label.
    	List<ItemInfo> relationList = contact.getMRelative();
    	for(ItemInfo relation : relationList){
    		prepareRelation(contact, relation.getData(), relation.getTyple(), fieldsMap, ops, relation.getTable());
    	}
    }

    /**
     * A null name queues nothing, and an empty one only deletes old rows. Otherwise one row is
     * written with the name, the type and, for the custom type, table as the label.
     */
    protected void prepareRelation(Contact20 contact, String relName, int type,
                                          HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops,String table) {


        String fieldId = createFieldId(Relation.CONTENT_ITEM_TYPE, type);
        if (relName != null) {
            if ("".equals(relName)) {
                // Do nothing, except removing old data
                if (fieldsMap != null) {
                    prepareRowDeletion(fieldsMap.get(fieldId), ops);
                }
            } else {
                ContentProviderOperation.Builder builder = prepareBuilder(
                        contact.getId(), fieldId, fieldsMap, ops, false).withValue(
                        Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE).withValue(Relation.NAME, relName);
                builder = builder.withValue(Relation.TYPE, type);
                if(type == Relation.TYPE_CUSTOM){
                	builder = builder.withValue(Relation.LABEL, table);
            	}
                ContentProviderOperation operation = builder.build();
                ops.add(operation);
            }
        }
        
    }
                
    /**
     * Generic method to populate a String field
     *
     * @param fieldValue the value of the field
     * @param mimetype mimetype of the field
     * @param type type of the field
     * @param dataColumn the column to use to populate the property for this ContentProviderOperation
     * @param contact contact object to fill
     * @param fieldsMap the fields map from where to retrieve existing data
     * @param ops the content provider operations to populate
     */
    protected void prepareSimpleStringField(String fieldValue,
            String mimetype, int type, String dataColumn,
            Contact20 contact, HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops) {

        // Build the field id using all the required values
        String fieldId = createFieldId(mimetype, type);

        // Check the value
        if(fieldValue != null) {
            // A null value queues nothing, and an empty one only deletes old rows. Any other value
            // goes into dataColumn of a single-value row.
            if ("".equals(fieldValue)) {
                // Do nothing, except removing old data
                if (fieldsMap != null) {
                    prepareRowDeletion(fieldsMap.get(fieldId), ops);
                }

            } else {

                ContentProviderOperation operation = 
                    prepareBuilder(contact.getId(), fieldId, fieldsMap, ops, false)
                    .withValue(Data.MIMETYPE, mimetype)
                    .withValue(dataColumn, fieldValue)
                    .build();
                ops.add(operation);
            }
        }
    }
      
    /**
     * Empty hook called last by prepareAllFields; a subclass can override it to queue more rows.
     */
    protected void prepareCustomFields(Contact20 p, HashMap<String, List<Integer>> fieldsMap,
        List<ContentProviderOperation> ops) {
        // Overwrite if there are any other values to add
    }

    /**
     * Example: (Email.CONTENT_ITEM_TYPE, 1) gives "vnd.android.cursor.item/email_v2-1".
     */
    protected String createFieldId(String mimeType, int type) {
        return createFieldId(mimeType, Integer.toString(type));
    }

    protected String createFieldId(String mimeType, String type) {
        return createFieldId(new String[]{mimeType, type});
    }

    /**
     * Generate the field id key joining the given values with "-",
     * skipping null values
     *
     * @param values the values, usually mime type, type and label
     *
     * @return a String generated form the given params
     */
    protected String createFieldId(Object[] values) {

        // A null or empty array gives "". Null entries are skipped along with their dash, so {"m",
        // 2, null} gives "m-2", and a leading null, as in {null, "x"}, gives "-x".
        if(values == null || values.length == 0) {
            return "";
        }

        StringBuffer res = new StringBuffer();

        Object val = values[0];
        if(val != null) {
            res.append(val.toString());
        }

        for(int i=1; i<values.length; ++i) {
            val = values[i];
            if(val != null) {
                res.append("-").append(val.toString());
            }
        }

        return res.toString();
    }
    
    /**
     * True when every entry is null or empty, and also for an empty array; the scan stops at the
     * first non-empty entry.
     */
    private boolean isFieldEmpty(String[] allFields) {
        boolean empty = true;

        for(int i=0; i<allFields.length; ++i) {
            String field = allFields[i];
            if(StringUtil.isNullOrEmpty(field) == false) {
                empty = false;
                break;
            }
        }

        return empty;
    }
    /**
     * True only when every entry is null; unlike isFieldEmpty, {null, ""} gives false here. An
     * empty array gives true.
     */
    private boolean isNull(Object[] objs){
    	boolean b = true;
    	for(int i = 0; i < objs.length; i++){
    		if(objs[i] != null){
    			b = false;
    			break;
    		}
    	}
    	return b;
    }
    
    /**
     * Queues one sync-adapter delete per data row id; a null list queues nothing.
     */
    protected void prepareRowDeletion(List<Integer> rows, List<ContentProviderOperation> ops) {
        if (rows != null) {
            for (int rowId : rows) {
                Uri uri = ContentUris.withAppendedId( Data.CONTENT_URI,
                        rowId);
                uri = addCallerIsSyncAdapterFlag(uri);
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(uri);
                ops.add(builder.build());
            }
        }
    }

    /**
     * Returns a new URI with the flag appended, for example the data URI plus
     * "?caller_is_syncadapter=true", which tells the provider that the change comes from a sync
     * adapter. While the flag is off, the URI is returned as given.
     */
    protected Uri addCallerIsSyncAdapterFlag(Uri uri) {
        if(callerIsSyncAdapter) {
            Uri.Builder b = uri.buildUpon();
            b.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
            uri = b.build();
        }
        return uri;
    }

    /**
     * Unfiltered variant used by getAllKeys and getAllCount: it reads only _ID, applies only the
     * DELETED=0 condition and does no account or SIM filtering.
     */
    protected Cursor getContactsCursor() {
        final String [] cols = new String [] { RawContacts._ID};

        // Avoid fetching contacts in the Trash (deleted = 0)
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(RawContacts.DELETED).append("=").append("0");

        return cResolver.query(RawContacts.CONTENT_URI, cols, whereClause.toString(), null, null);
    }

    /**
     * Set contact sourceId and dirty flag
     */
    private void prepareSourceIdAndDirtyFlagOperation(long rawContactId,
            ArrayList<ContentProviderOperation> ops) {

        // Queues an update of raw contact rawContactId that sets SOURCE_ID to the prefix plus its
        // id and clears DIRTY.
        Uri uri = ContentUris.withAppendedId(RAW_CONTACT_URI, rawContactId);
        uri = addCallerIsSyncAdapterFlag(uri);
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(uri);
        builder.withValue(RawContacts.SOURCE_ID, FUNAMBOL_SOURCE_ID_PREFIX + rawContactId);
        builder.withValue(RawContacts.DIRTY, 0);
        ops.add(builder.build());
    }   

    /**
     * Queues, rather than runs, a delete of raw contact rawId through a sync-adapter URI.
     */
    private void prepareHardDelete(long rawId) {
        Uri uri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContentUris
                .withAppendedId(uri, rawId));
        ops.add(builder.build());
    }

    /**
     * Applies all pending operations in one applyBatch call. Any failure is logged and rethrown as
     * IOException, and the finally block clears ops and rawContactIdx either way, so a failed
     * batch is discarded rather than retried.
     */
    private void commitSingleBatch() throws IOException {
             
      Log.trace(TAG_LOG, "commitSingleBatch " + ops.size());

        try {
            if (ops.size() > 0) {
            	cResolver.applyBatch(CONTACTS_AUTHORITY, ops);
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                if(ops.size() > 0){
                	cResolver.applyBatch(CONTACTS_AUTHORITY, ops);
                }
            }
        } catch (Exception e) {
            Log.e(TAG_LOG, "Cannot commit to database" + e);
            throw new IOException("Cannot create contact in db");
        }finally{
          // Clearing also happens after success, so the next add starts from an empty batch.
          ops.clear();
          rawContactIdx.clear();
        }
    }

	/**
	 * Queues a delete for every raw contact whose id sits in the luid column of the hash table,
	 * then resets, closes and recreates the hash database. The queued deletes run only at the next
	 * flush.
	 */
	@Override
	public void clear() {

		// Reads every row of the hash table; only the luid column is used.
		Cursor pItems = hashManager.fnblDatabase.rawQuery("SELECT * FROM " + hashManager.hashTableName, null);
        
        int pIdColumn = pItems.getColumnIndex("luid");
        
        if (pItems.moveToFirst()) {
            
            do {
                
                long pId = pItems.getLong(pIdColumn);
                
                ops.add(ContentProviderOperation
                        .newDelete(
                                ContentUris.withAppendedId(RawContacts.CONTENT_URI,	pId))
                        .build());
            } while (pItems.moveToNext());
        }
        pItems.close();
		
		hashManager.reset();
		hashManager.close();
		hashManager.createDb();
		
	}
	/**
	 * Runs after the batch has been committed. It reads the provider VERSION of every added and
	 * updated raw contact and stores it in HashManager as that contact's hash. Deletions for
	 * mNeedDeleteMomoList run both before and after the inserts and updates. The hash transaction
	 * is marked successful only when nothing throws; exceptions are swallowed, and the finally
	 * block ends the transaction and closes HashManager.
	 */
	@Override
	public void updateItemsHash() {
		final String [] cols = new String [] { RawContacts._ID,RawContacts.VERSION};
		 StringBuffer whereClause = new StringBuffer();
	      whereClause.append(RawContacts.DELETED).append("=").append("0");
	      // The list starts with 0 so the IN clause stays valid when both lists are empty; ids 5
	      // and 9 give "deleted=0 AND _id in( 0 , 5 , 9 )".
	      whereClause.append(" AND ").append(RawContacts._ID).append(" in( 0");
	      for(int i = 0; i < mNeedInsertList.size(); i++){
	    	  whereClause.append(" , ").append(mNeedInsertList.get(i).id);
	      }
	      for(int i = 0; i < mNeedUpdateList.size(); i++){
	    	  whereClause.append(" , ").append(mNeedUpdateList.get(i).id);
	      }
	      whereClause.append(" )");
	      Cursor peopleCur = cResolver.query(RawContacts.CONTENT_URI, cols, whereClause.toString(), null, null);       
	      // Maps raw id to VERSION. An id missing from the result, for example one deleted
	      // meanwhile, yields null when it is looked up below.
	      HashMap<Long, Integer> personHash = new HashMap<Long, Integer>();
	      if(peopleCur.moveToFirst()) {
              int idIndex = peopleCur.getColumnIndex(RawContacts._ID);
              int hashIndex = peopleCur.getColumnIndex(RawContacts.VERSION);
              personHash.put(peopleCur.getLong(idIndex), peopleCur.getInt(hashIndex));
              while(peopleCur.moveToNext()) {
                  personHash.put(peopleCur.getLong(idIndex), peopleCur.getInt(hashIndex));
              }
          }
	      try{
	    	  
	    	  for(Integer id:mNeedDeleteMomoList){
	    		  hashManager.delete(id);
	    	  }
	    	  for(int i = 0; i < mNeedInsertList.size(); i++){
	    		  // With photo backup on, the photo URI and the hasPhoto flag are stored as well;
	    		  // otherwise the shorter overload leaves them out.
	    		  if(SettingPreferences.getPhotoBackup(context)){
	    		  hashManager.insert(mNeedInsertList.get(i).id,mNeedInsertList.get(i).momoid, personHash.get(Long.valueOf(mNeedInsertList.get(i).id)),mNeedInsertList.get(i).isSimuim,mNeedInsertList.get(i).lastMotified,mNeedInsertList.get(i).photoUri,mNeedInsertList.get(i).hasPhoto);
	    		  }else{
	    			  hashManager.insert(mNeedInsertList.get(i).id,mNeedInsertList.get(i).momoid, personHash.get(Long.valueOf(mNeedInsertList.get(i).id)),mNeedInsertList.get(i).isSimuim,mNeedInsertList.get(i).lastMotified);
	    		  }
	        }
	          for(int i = 0; i < mNeedUpdateList.size(); i++){
	        	  if(SettingPreferences.getPhotoBackup(context)){
	        		  hashManager.update(mNeedUpdateList.get(i).id,mNeedUpdateList.get(i).momoid,personHash.get(Long.valueOf(mNeedUpdateList.get(i).id)), mNeedUpdateList.get(i).isSimuim,mNeedUpdateList.get(i).lastMotified,mNeedUpdateList.get(i).photoUri,mNeedUpdateList.get(i).hasPhoto);
	        	  }else{
	        		  hashManager.update(mNeedUpdateList.get(i).id,mNeedUpdateList.get(i).momoid,personHash.get(Long.valueOf(mNeedUpdateList.get(i).id)), mNeedUpdateList.get(i).isSimuim,mNeedUpdateList.get(i).lastMotified);
	        	  }
	          }
	          for(Integer id:mNeedDeleteMomoList){
	        	  hashManager.delete(id);
	    	  }
	      hashManager.transactionSuceessful();
	      }catch(Exception e){
	    	  
	      }finally {
			          	  
              peopleCur.close();
              hashManager.endTransaction();
              hashManager.close();
          }
		
	}

	/**
	 * Nothing to do here; the constructor has already opened the cursor and begun the transaction.
	 */
	@Override
	public void prepareSync() {

		
	}

	/**
	 * Count fixed in the constructor; reading pages does not change it.
	 */
	@Override
	public int getAllBackupCount() {
		return allBackupCount;
	}

	/**
	 * Flushes pending operations and prints any failure, then closes the cursor, after which
	 * getAllContactsList returns null.
	 */
	@Override
	public void commitSync() {
		try {
			commitSingleBatch();
		} catch (IOException e) {
			e.printStackTrace();
		}
		peopleCur.close();
	}

	/**
	 * Loads raw contact key fresh from the provider and returns its JSON content; a non-numeric
	 * key throws NumberFormatException.
	 */
	@Override
	public JSONObject getContact(String key) {
		Contact20 contact = new Contact20(Long.parseLong(key), cResolver,context);
		return contact.getContent();
	}

	/**
	 * Deletes each raw contact inserted by add in this run, using the ids in mNeedInsertList,
	 * immediately through the resolver. A failing row is ignored and the loop moves on; operations
	 * already queued in ops are left untouched.
	 */
	@Override
	public void cannel() {
		int lenght = mNeedInsertList.size();
		for(int i = 0; i < lenght; i++){
			try {
				cResolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + "=" + mNeedInsertList.get(i).id, null);
			} catch (Exception e) {
				
			}
		}
	}

	@Override
	public int getFastDeleteNulldata() {
		return hashManager.getDeleteNulldata();
	}

	/**
	 * HashManager fills the caller's three lists and mNeedUpdateHasPhoto from the server contacts.
	 * The update map and the delete list are then copied into the fields that updateContact,
	 * deleteContacts and updateItemsHash read.
	 */
	@Override
	public void getNeedContact(HashMap<Integer, ContactInfor> allServerContact,
			List<Integer> needAddMomoList,
			HashMap<Integer, Integer> needUpdateMomoList,
			List<Integer> needDeleteMomoList, NdAddressBookSynchronizerListener mSyncLister) {
		hashManager.getNeedContact(allServerContact, needAddMomoList, needUpdateMomoList, needDeleteMomoList, mNeedUpdateHasPhoto);
		mNeedUpdateMomoList.putAll(needUpdateMomoList);
		mNeedDeleteMomoList.addAll(needDeleteMomoList);
	}

	/**
	 * Queues one delete per id in mNeedDeleteMomoList, using the id directly as the raw contact
	 * key, and counts each one in result[2], so result needs at least three entries.
	 */
	@Override
	public void deleteContacts(int[] result) {
		for(Integer id:mNeedDeleteMomoList){
   		 deleteContact(String.valueOf(id));
   		 result[2]++;
   	 	}
	}
	
	@Override
	public HashMap<Integer, Integer> getLocalAllContact() {
	
		return hashManager.getLocalAllContact();
	}
	
	/**
	 * Only resets HashManager; pending operations and the need lists are left as they are.
	 */
	@Override
	public void clearHashDatabase() {
		hashManager.reset();
		
	}

	/**
	 * Queues a delete for each id gathered by getBeforeTimeMachine. The first IOException is
	 * printed and stops the loop, leaving the later ids undeleted.
	 */
	@Override
	public void deleteBeforeTimeMachine() {
		for(int i=0; i<contactBeforeTimeMachineList.size();i++){
			try {
				delete("" + String.valueOf(contactBeforeTimeMachineList.get(i)));
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	/**
	 * Collects column 0, the raw contact _ID, from every row of the filtered cursor; moveToNext
	 * from before the first row acts as moveToFirst. The ids are appended to whatever the list
	 * already holds.
	 */
	@Override
	public void getBeforeTimeMachine() {
		Cursor peoson = getContactsCursor(context);
		if(peoson != null){
		try{
			if(peoson.moveToNext()){
				do{
					contactBeforeTimeMachineList.add(peoson.getInt(0));
				}while(peoson.moveToNext());
			}
		}finally{
			peoson.close();
		}
		}
	}

	@Override
	public boolean existMoMoId(int momoID) {
		return hashManager.existMoMoId(momoID);
	}
}
