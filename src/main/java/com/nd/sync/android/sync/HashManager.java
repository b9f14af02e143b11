/*
 * Keeps a per-user SQLite table of hash records for one item type and compares it with a cursor of
 * current local items, sorting the items into new, updated and deleted SyncItem lists.
 * fillModifiedItemsLists does this as a merge of two id-ordered sequences, and the three getters
 * trigger it lazily. While collecting, it saves a ContactInfor (hash, SIM flag, photo state) per
 * key in the insert and update maps. After the server exchange, insetSync, updateSync and
 * deleteSync write the hash table back from those maps. getNeedContact and getLocalAllContact read
 * the same table keyed by momoid to work out what to pull from the server.
 */
package com.nd.sync.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.nd.sync.android.contact15.Contact15;
import com.nd.sync.android.contact20.Contact20;
import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.model.Contact;
import com.nd.sync.android.model.ContactInfor;
import com.nd.sync.android.model.MomoInfo;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.spds.SyncItem;
import com.nd.sync.android.util.DbHelper;
import com.nd.sync.android.util.HashItem;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.StringUtil;
import com.nd.sync.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HashManager {

	/**
	 * Set to true once the lists are built; the getters only rebuild while it is false, and
	 * nothing here sets it back.
	 */
	private boolean modIsCollected;
	private SyncItem[] newItemsList;
	private SyncItem[] updItemsList;
	private SyncItem[] delItemsList;
	private String itemsType;
	private Context context;
	/**
	 * Content string per local id for new and updated items, filled during collection and read
	 * back by getContentFromKey.
	 */
	private Hashtable<Long, String> itemContentTable;
	/**
	 * Chooses the Contact15 reader when true and Contact20 otherwise.
	 */
	private boolean isLowVersion;
	public SQLiteDatabase fnblDatabase;
	public String hashTableName;
	public String hashTempTableName;
	public String FUNAMBOL_DATABASE_NAME;
	public final String ID_COLUMN_NAME = "luid";
	private final String HASH_COLUMN_NAME = "hash";
	private final String ISSIMUIM_COLUMN_NAME = "is_simuim";
	private final String MOMOID_COLUMN_NAME = "momoid";
	private final String LASTMOFIED_COLUMN_NAME = "lastmofied";
	private final String PHOTOURI_COLUMN_NAME = "photouri";
	private final String HASPHOTOU_COLUMN_NAME = "hasphoto";
	private final String CUSTITEM_COLUMN_NAME ="custitem";
	
	private HashMap<String, ContactInfor> mInsetPersonMap = new HashMap<String, ContactInfor>();// 送到服务器的insert
	private HashMap<String, ContactInfor> mUpdatePersonMap = new HashMap<String, ContactInfor>();// 送到服务器的update
	private HashMap<String, Contact> mContactMap = new HashMap<String, Contact>();
	/**
	 * When true, the merge records only item keys and skips reading contact content, uploading
	 * photos and filling the person maps.
	 */
	private boolean mIsJustBrower;
	private NdAddressBookSynchronizerListener mSyncLister;
	/**
	 * Current local items, which must be sorted ascending by the idName column for the merge to
	 * pair ids correctly; fillModifiedItemsLists closes it.
	 */
	private Cursor cItems;
	private String idName;
	private Handler handler;
	private List<Long> simuimList;

	public HashManager(String type, Cursor items, Context context, String idName,
			NdAddressBookSynchronizerListener syncLister, Handler handler) {
		// The file name includes the current user, so each user gets separate hash tables.
		FUNAMBOL_DATABASE_NAME = "funblSyncClient"
				+ SettingPreferences.getUser(context) + ".db";

		this.context = context;
		this.handler = handler;
		cItems = items;
		itemsType = type;
		mSyncLister = syncLister;
		itemContentTable = new Hashtable<Long, String>();
		// Table names come from the type, so type "contact" gives "contactSyncItems" and
		// "tempcontactSyncItems".
		hashTableName = "" + itemsType + "SyncItems";
		hashTempTableName = "temp" + hashTableName;

		Log.e("Open the Funambol database.");
		createDb();
		// SDK levels below 5 and OMS devices read contacts through Contact15.
		if (Build.VERSION.SDK_INT < 5 || Utils.isOMS() == true) {
			isLowVersion = true;
		} else {
			isLowVersion = false;
		}

		this.idName = idName;
		simuimList = simuimList;
		mIsJustBrower = false;
	}

	public void createDb() {
		DbHelper dbHelper = new DbHelper(context, FUNAMBOL_DATABASE_NAME,
				hashTableName,hashTempTableName);
		dbHelper.close();
		try {
			// Any failure to open is rethrown unchecked, so the constructor fails rather than
			// leaving fnblDatabase null.
			fnblDatabase = dbHelper.getWritableDatabase();
		} catch (Exception ex) {
			Log.e("Error while opening the hash database: " + ex);
			throw new RuntimeException(ex);
		}
	}

	public void close() {
		fnblDatabase.close();
	}

	/**
	 * With both tables empty, the next collection reports every local item as new.
	 */
	public void reset() {
		fnblDatabase.delete(hashTableName, null, null);
		fnblDatabase.delete(hashTempTableName, null, null);
		Log.d("Delete all the hash records.");
	}

	
	/**
	 * Writes only the luid column into the temp table.
	 */
	public void insertTemp(long _id) {
		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, _id);
		if (fnblDatabase.insert(hashTempTableName, null, cv) != -1) {
			Log.d("Insert a new hash record. " + "Id: " + _id);
		} else {
			Log.e("Error while insert a new hash record. " + "Id: " + _id);
		}
	}

	/**
	 * The insert overloads differ only in which columns they set; a failed insert returns -1 and
	 * is only logged.
	 */
	public void insert(long _id, int momoid, long hash, boolean isSimuim,
			int lastmotified) {
		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, _id);
		cv.put(HASH_COLUMN_NAME, hash);
		cv.put(ISSIMUIM_COLUMN_NAME, isSimuim);
		cv.put(MOMOID_COLUMN_NAME, momoid);
		cv.put(LASTMOFIED_COLUMN_NAME, lastmotified);

		if (fnblDatabase.insert(hashTableName, null, cv) != -1) {
			Log.d("Insert a new hash record. " + "Id: " + _id + " hash: "
					+ hash);
		} else {
			Log.e("Error while insert a new hash record. " + "Id: " + _id
					+ " hash: " + hash);
		}

	}

	
	/**
	 * Stores an empty string in custitem rather than leaving the column unset.
	 */
	public void insert(long _id, int momoid, long hash, boolean isSimuim,
			int lastmotified, String photouri, boolean hasPhoto) {
		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, _id);
		cv.put(HASH_COLUMN_NAME, hash);
		cv.put(ISSIMUIM_COLUMN_NAME, isSimuim);
		cv.put(MOMOID_COLUMN_NAME, momoid);
		cv.put(LASTMOFIED_COLUMN_NAME, lastmotified);
		cv.put(PHOTOURI_COLUMN_NAME, photouri);
		cv.put(HASPHOTOU_COLUMN_NAME, hasPhoto);
        cv.put(CUSTITEM_COLUMN_NAME, "");
		if (fnblDatabase.insert(hashTableName, null, cv) != -1) {
			Log.d("Insert a new hash record. " + "Id: " + _id + " hash: "
					+ hash);
		} else {
			Log.e("Error while insert a new hash record. " + "Id: " + _id
					+ " hash: " + hash);
		}

	}
	
	public void insert(long _id, int momoid, long hash, boolean isSimuim,
			int lastmotified, String photouri,String customInfos, boolean hasPhoto) {
		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, _id);
		cv.put(HASH_COLUMN_NAME, hash);
		cv.put(ISSIMUIM_COLUMN_NAME, isSimuim);
		cv.put(MOMOID_COLUMN_NAME, momoid);
		cv.put(LASTMOFIED_COLUMN_NAME, lastmotified);
		cv.put(PHOTOURI_COLUMN_NAME, photouri);
		cv.put(CUSTITEM_COLUMN_NAME, customInfos);
		cv.put(HASPHOTOU_COLUMN_NAME, hasPhoto);

		if (fnblDatabase.insert(hashTableName, null, cv) != -1) {
			Log.d("Insert a new hash record. " + "Id: " + _id + " hash: "
					+ hash);
		} else {
			Log.e("Error while insert a new hash record. " + "Id: " + _id
					+ " hash: " + hash);
		}

	}

	/**
	 * Removes the row whose luid matches; any exception is swallowed.
	 */
	public void delete(long _id) {
		try {
			fnblDatabase.delete(hashTableName, ID_COLUMN_NAME + "=" + _id, null);
			Log.d("Delete hash record. Id: " + _id);
		} catch (Exception e) {
		}
	}

	/**
	 * Rewrites the row matching luid; columns not put into cv keep their stored values, so this
	 * overload leaves photo data alone.
	 */
	public void update(long _id, int momoid, long hash, boolean isSimuim,
			int lastMotfied) {
		if (!fnblDatabase.isOpen()) {
			fnblDatabase.close();
		}

		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, _id);
		cv.put(HASH_COLUMN_NAME, hash);
		cv.put(ISSIMUIM_COLUMN_NAME, isSimuim);
		cv.put(MOMOID_COLUMN_NAME, momoid);
		cv.put(LASTMOFIED_COLUMN_NAME, lastMotfied);

		fnblDatabase
				.update(hashTableName, cv, ID_COLUMN_NAME + "=" + _id, null);
		Log.d("Update hash record. Id: " + _id);
	}

	/**
	 * Also writes hasphoto but keeps the stored photouri.
	 */
	public void update(long _id, int momoid, long hash, boolean isSimuim,
			int lastMotfied, boolean hasPhoto) {
		if (!fnblDatabase.isOpen()) {
			fnblDatabase.close();
		}

		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, _id);
		cv.put(HASH_COLUMN_NAME, hash);
		cv.put(ISSIMUIM_COLUMN_NAME, isSimuim);
		cv.put(MOMOID_COLUMN_NAME, momoid);
		cv.put(LASTMOFIED_COLUMN_NAME, lastMotfied);
		cv.put(HASPHOTOU_COLUMN_NAME, hasPhoto);

		fnblDatabase
				.update(hashTableName, cv, ID_COLUMN_NAME + "=" + _id, null);
		Log.d("Update hash record. Id: " + _id);
	}

	/**
	 * Writes both photo columns as well as the base columns.
	 */
	public void update(long _id, int momoid, long hash, boolean isSimuim,
			int lastMotfied, String photouri, boolean hasPhoto) {
		if (!fnblDatabase.isOpen()) {
			fnblDatabase.close();
		}

		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, _id);
		cv.put(HASH_COLUMN_NAME, hash);
		cv.put(ISSIMUIM_COLUMN_NAME, isSimuim);
		cv.put(MOMOID_COLUMN_NAME, momoid);
		cv.put(LASTMOFIED_COLUMN_NAME, lastMotfied);
		cv.put(PHOTOURI_COLUMN_NAME, photouri);
		cv.put(HASPHOTOU_COLUMN_NAME, hasPhoto);
		
		fnblDatabase
				.update(hashTableName, cv, ID_COLUMN_NAME + "=" + _id, null);
		Log.d("Update hash record. Id: " + _id);
	}

	/**
	 * Each getter runs the collection on first use, so calling any one of them fills all three
	 * lists.
	 */
	public SyncItem[] getNewItemsList() {
		if (!modIsCollected)
			fillModifiedItemsLists();
		return newItemsList;
	}

	public SyncItem[] getUpdItemsList() {
		if (!modIsCollected)
			fillModifiedItemsLists();
		return updItemsList;
	}

	public SyncItem[] getDelItemsList() {
		if (!modIsCollected)
			fillModifiedItemsLists();
		return delItemsList;
	}

	/**
	 * Number of local items that Contact20 reported as empty and deleted during the last
	 * collection.
	 */
	private int deleteNulldata;
	private Cursor simuimCursor;

	public void fillModifiedItemsLists() {
		long pId, cId;
		long cHash, pHash;
		Cursor pItems;

		// With SIM backup enabled, SIM rows are included; otherwise rows with is_simuim set are
		// left out and so are never reported as deleted.
		if (SettingPreferences.getSimBackup(context)) {
			pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName
					+ "  ORDER BY  " + ID_COLUMN_NAME, null);

		} else {
			pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName
					+ " where is_simuim = 0  ORDER BY  " + ID_COLUMN_NAME,
					null);
		}

		ArrayList<SyncItem> newItemsArrayList = new ArrayList<SyncItem>();
		ArrayList<SyncItem> updItemsArrayList = new ArrayList<SyncItem>();
		ArrayList<SyncItem> delItemsArrayList = new ArrayList<SyncItem>();

		int cIdColumn = cItems.getColumnIndex(idName);
		int pIdColumn = pItems.getColumnIndex(ID_COLUMN_NAME);
		int pCustColumn = pItems.getColumnIndex(CUSTITEM_COLUMN_NAME);
		int pPhotoUrl = pItems.getColumnIndex(PHOTOURI_COLUMN_NAME);
		int pHasPhoto = pItems.getColumnIndex(HASPHOTOU_COLUMN_NAME);
		HashItem aHashItem = null;
		SyncItem aSyncItem = null;
		String momokey;
		int lastMotified;
		// Reset per run, so getDeleteNulldata reports only the latest collection.
		deleteNulldata = 0;
		Log.i("Retrieving modified items...");

		boolean needUpdate = false;

		// load the first keys from all tables (begin
		// enumeration)
		if (pItems.moveToFirst()) {
			pId = pItems.getInt(pIdColumn);
			// Set only when the hash query returns rows, so it keeps its previous value otherwise.
			lastCount = pItems.getCount();
		} else {
			pId = Integer.MAX_VALUE;
		}

		if (cItems.moveToFirst()) {
			cId = cItems.getInt(cIdColumn);
		} else {
			cId = Integer.MAX_VALUE;
		}

		// Total number of local items, used as the denominator for progress reports.
		final int count = cItems.getCount();
		int index = 0;

		// no local items left: every remaining hash record is a deleted item
		while (cId == Integer.MAX_VALUE && pId != Integer.MAX_VALUE
				&& !SyncManger.sContact_Stop) {
			Log.d("Deleted item found. key: " + pId);

			aSyncItem = new SyncItem(Long.toString(pId));
			momokey = pItems.getString(pItems.getColumnIndex(MOMOID_COLUMN_NAME));
			aSyncItem.setMomoKey(momokey);
			delItemsArrayList.add(aSyncItem);

			if (pItems.moveToNext() == true) {
				pId = pItems.getInt(pIdColumn);
			} else {
				pId = Integer.MAX_VALUE;
			}
		}

		// TFO: dobbiamo visitare sia l'elenco di tutti gli elementi EFFETTIVI
		// (locali al client) sia quelli che abbiamo mantenuto in memoria prima
		// (remoti, provenienti dal server)
		while ((cId != Integer.MAX_VALUE) || (pId != Integer.MAX_VALUE)) {
			// A stop request clears the empty-item count and leaves the loop; the lists gathered
			// so far are still turned into arrays below.
			if (SyncManger.sContact_Stop) {
				deleteNulldata = 0;
				break;
			}
			// The index is copied into a final local for the Runnable; progress goes to the
			// listener on the handler's thread once per loop pass.
			final int i = index;
			needUpdate = false;
			if (mSyncLister != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						mSyncLister.synchronizeDidTraverseLocal(i, count);
					}
				});
			}

			// A local id smaller than the next stored id has no hash record, so the item is new.
			if (cId < pId) {
				// new item to be added to server
				Log.d("New item found. key: " + cId);
				if (mIsJustBrower) {
					aSyncItem = new SyncItem(Long.toString(cId));
					newItemsArrayList.add(aSyncItem);
				} else {
					if (isLowVersion) {
						aHashItem = new Contact15(cItems, cId,
								context.getContentResolver(), context);
					} else {
						aHashItem = new Contact20(cId,
								context.getContentResolver(), context);
						// An empty Contact20 is deleted locally and counted; the cursor must be
						// advanced here because continue skips the advancing code below.
						if (((Contact20) aHashItem).isNulldata()) {
							((Contact20) aHashItem).delete();
							if (cItems.moveToNext() == true) {
								index++;
								cId = cItems.getInt(cIdColumn);
							} else {
								cId = Integer.MAX_VALUE;
							}
							deleteNulldata++;
							continue;
						}
					}
					
					Log.d("count:" + pItems.getColumnCount());

					ContactInfor contactInfor = new ContactInfor(aHashItem
							.getHash(), aHashItem.isSimuim());
					// hasPhoto is set whenever photo bytes exist, but the upload happens only with
					// photo backup enabled; it adds the byte count to CONTACT_FLOW and stores the
					// returned uri in both the ContactInfor and the contact.
					if (((Contact) aHashItem).getPhotoInfo() != null) {
						if (((Contact) aHashItem).getPhotoInfo().getPhoto() != null) {
						contactInfor.hasPhoto = true;

						if (SettingPreferences.getPhotoBackup(context)) {
							byte[] photos = ((Contact) aHashItem)
									.getPhotoInfo().getPhoto();
							SyncManger.CONTACT_FLOW += photos.length;
							String uri = null;
							uri = Utils.postPhoto(photos, context);
							contactInfor.photoUri = uri;
							((Contact) aHashItem).getPhotoInfo().setPhotoUri(
									uri);
						}
						}
					}

					aSyncItem = new SyncItem(Long.toString(cId));
					aSyncItem.setHashItem(aHashItem);
					aSyncItem.setContent(aHashItem.getContent());

					newItemsArrayList.add(aSyncItem);
					// Keyed by the id as a string, which is how insetSync looks entries up.
					mInsetPersonMap.put(aSyncItem.getKey(), contactInfor);

					itemContentTable.put(cId, aHashItem.getContent()
							.toString());
				}

				// move to the new local item
				if (cItems.moveToNext() == true) {
					index++;
					cId = cItems.getInt(cIdColumn);
				} else {
					cId = Integer.MAX_VALUE;
				}

			} else if (cId > pId) {
				// item deleted
				Log.d("Deleted item found. key: " + pId);

				aSyncItem = new SyncItem(Long.toString(pId));
				momokey = pItems.getString(pItems.getColumnIndex(MOMOID_COLUMN_NAME));
				aSyncItem.setMomoKey(momokey);
				delItemsArrayList.add(aSyncItem);

				// move to the next item
				if (pItems.moveToNext() == true) {
					pId = pItems.getInt(pIdColumn);
				} else {
					pId = Integer.MAX_VALUE;
				}

			} else if (cId == pId) {
				// check updates
				if (isLowVersion) {
					aHashItem = new Contact15(cItems, cId,
							context.getContentResolver(), context);
				} else {
					// Built from the cursor only to compute the current hash for comparison with
					// the stored one.
					aHashItem = new Contact20(cItems, cId, context
							.getContentResolver(), context, true);
				}
				cHash = aHashItem.getHash();
				pHash = pItems.getLong(pItems
						.getColumnIndex(HASH_COLUMN_NAME));
				momokey = pItems.getString(pItems.getColumnIndex(MOMOID_COLUMN_NAME));
				lastMotified = pItems.getInt(pItems
						.getColumnIndex(LASTMOFIED_COLUMN_NAME));

				if (cHash == pHash) {

					// With equal hashes and photo backup enabled, a photo flagged without a uri,
					// or a uri without the flag, still forces an update so the photo state is sent
					// again.
					if (SettingPreferences.getPhotoBackup(context)) {

						String photoUrl = pItems.getString(pPhotoUrl);
						int hasPhoto = pItems.getInt(pHasPhoto);
						
						if(hasPhoto==1 && StringUtil.isNullOrEmpty(photoUrl)){
							needUpdate=true;
						}else if(hasPhoto==0 && !StringUtil.isNullOrEmpty(photoUrl)){
							needUpdate=true;
						}
					}

				} else {
					needUpdate = true;
				}

				if (needUpdate) {
					// item updated
					if (mIsJustBrower) {
						aSyncItem = new SyncItem(Long.toString(cId));
						updItemsArrayList.add(aSyncItem);
					} else {
						if (!isLowVersion) {
							// The contact is re-read by id to build its full content; if it turns
							// out empty it is reported as deleted, and both cursors advance before
							// continue.
							aHashItem = new Contact20(cId, context
									.getContentResolver(), context);
							if (((Contact20) aHashItem).isNulldata()) {
								aSyncItem = new SyncItem(Long.toString(pId));
								
								momokey = pItems.getString(pItems.getColumnIndex(MOMOID_COLUMN_NAME));
								aSyncItem.setMomoKey(momokey);
								delItemsArrayList.add(aSyncItem);
								((Contact20) aHashItem).delete();
								// move to the next item
								if (pItems.moveToNext() == true) {
									pId = pItems.getInt(pIdColumn);
								} else {
									pId = Integer.MAX_VALUE;
								}

								// move to the new local item
								if (cItems.moveToNext() == true) {
									index++;
									cId = cItems.getInt(cIdColumn);
								} else {
									cId = Integer.MAX_VALUE;
								}
								deleteNulldata++;
								continue;
							}
						}
						
						// The stored custitem text is carried over into the contact's custom
						// infos.
						String custInfor = pItems.getString(pCustColumn);
						if(custInfor != null){
							((Contact) aHashItem).setCustomersInfos(new StringBuffer(custInfor));
						}
						
						Log.d("Updated item found. key: " + cId);
						ContactInfor contactInfo = new ContactInfor(aHashItem
								.getHash(), aHashItem.isSimuim());
						if (((Contact) aHashItem).getPhotoInfo() != null) {
							if (((Contact) aHashItem).getPhotoInfo().getPhoto() != null) {
							contactInfo.hasPhoto = true;
							if (SettingPreferences.getPhotoBackup(context)) {
								String uri = null;
								uri = Utils
										.postPhoto(((Contact) aHashItem)
												.getPhotoInfo().getPhoto(),
												context);
								contactInfo.photoUri = uri;
								((Contact) aHashItem).getPhotoInfo()
										.setPhotoUri(uri);
							}
							}
						}

						aSyncItem = new SyncItem(Long.toString(cId));
						aSyncItem.setHashItem(aHashItem);
						aSyncItem.setContent(aHashItem.getContent());
						// The stored momoid and last-modified value are attached so the update
						// refers to the existing server record.
						aSyncItem.setMomoKey(momokey);
						aSyncItem.setLastMotified(lastMotified);

						updItemsArrayList.add(aSyncItem);
						mUpdatePersonMap.put(aSyncItem.getKey(), contactInfo);

						itemContentTable.put(cId, aHashItem.getContent()
								.toString());
					}
				}
				// move to the next item
				if (pItems.moveToNext() == true) {
					pId = pItems.getInt(pIdColumn);
				} else {
					pId = Integer.MAX_VALUE;
				}

				// move to the next local item
				if (cItems.moveToNext() == true) {
					index++;
					cId = cItems.getInt(cIdColumn);
				} else {
					cId = Integer.MAX_VALUE;
				}
			}
		}
		// The caller's local cursor is closed here, so the lists can be built only once per
		// instance.
		pItems.close();
		cItems.close();

		newItemsList = newItemsArrayList.toArray(new SyncItem[newItemsArrayList
				.size()]);
		updItemsList = updItemsArrayList.toArray(new SyncItem[updItemsArrayList
				.size()]);
		delItemsList = delItemsArrayList.toArray(new SyncItem[delItemsArrayList
				.size()]);

		Log.i("Modified items collected");
		// Set even after an early stop, so later getter calls return the partial lists.
		modIsCollected = true;

	}

	/**
	 * Lets a caller register a record outside the merge so that insetSync can write it.
	 */
	public void slowSyncInsert(String key, ContactInfor contactInfor) {
		mInsetPersonMap.put(key, contactInfor);
	}

	public void transactionStart() {
	}

	public void transactionSuceessful() {
	}

	public void endTransaction() {
	}

	/**
	 * The key is parsed as a long, so a non-numeric key throws NumberFormatException; keys not
	 * collected return null.
	 */
	public String getContentFromKey(String key) {
		return itemContentTable.get(Long.parseLong(key));
	}

	/**
	 * The two lists are parallel by index: the i-th contact id pairs with the i-th MomoInfo, which
	 * supplies momoid and lastMotified. The insert map is checked first, then the update map, and
	 * ids found in neither are skipped. Example: id 12 with MomoInfo{id 900, lastMotified 5}
	 * writes luid 12, momoid 900, lastmofied 5 and the saved hash.
	 */
	public void insetSync(List<Integer> backupContactIDList,
			List<MomoInfo> backupMomoIDList) {
		if (backupContactIDList.size() != 0) {
			for (int i = 0; i < backupContactIDList.size(); i++) {
				int id = backupContactIDList.get(i);
				ContactInfor info = null;
				if (mInsetPersonMap.containsKey(id + "")) {
					info = mInsetPersonMap.get(id + "");
				} else if (mUpdatePersonMap.containsKey(id + "")) {
					info = mUpdatePersonMap.get(id + "");
				}

				if (info != null)
					insert(id, backupMomoIDList.get(i).id, info.hash,
							info.isSimuim, backupMomoIDList.get(i).lastMotified,
							info.photoUri, info.hasPhoto);
			}
		}

	}

	/**
	 * Only ids collected as updates are written. With photo backup off and no photo, the overload
	 * used keeps the stored photouri; otherwise photouri is overwritten too.
	 */
	public void updateSync(List<Integer> backupContactIDList,
			List<MomoInfo> backupMomoIDList) {
		if (backupContactIDList.size() != 0) {
			for (int i = 0; i < backupContactIDList.size(); i++) {
				int id = backupContactIDList.get(i);

				if (mUpdatePersonMap.containsKey(id + "")) {
					ContactInfor info = mUpdatePersonMap.get(id + "");
					if (!SettingPreferences.getPhotoBackup(context)
							&& !info.hasPhoto)
						update(id, backupMomoIDList.get(i).id, info.hash,
								info.isSimuim, backupMomoIDList.get(i).lastMotified,
								info.hasPhoto);
					else
						update(id, backupMomoIDList.get(i).id, info.hash,
								info.isSimuim, backupMomoIDList.get(i).lastMotified,
								info.photoUri, info.hasPhoto);
				}
			}
		}

	}

	/**
	 * Deletes one hash row per local id; ids without a row change nothing.
	 */
	public void deleteSync(List<Integer> deleteContactIDList) {
		if (deleteContactIDList.size() != 0) {
			for (int i = 0; i < deleteContactIDList.size(); i++) {
				delete(deleteContactIDList.get(i));
			}
		}
	}

	/**
	 * Compares stored rows with allServerContact, which is keyed by momoid and emptied as it is
	 * matched. A differing lastMoftied means update; an equal one still means update when the
	 * server has a photo uri, the row has none and photo backup is on. needUpdateMomoList maps
	 * momoid to luid, and server entries left at the end go to needAddMomoList.
	 */
	public void getNeedContact(HashMap<Integer, ContactInfor> allServerContact,
			List<Integer> needAddMomoList,
			HashMap<Integer, Integer> needUpdateMomoList,
			List<Integer> needdeleMomoList,
			ArrayList<Integer> mNeedUpdateHasPhoto) {

		Cursor pItems;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();
		// Here SIM rows are included only while a SIM is ready, unlike fillModifiedItemsLists,
		// which decides by the SIM backup setting.
		if (simState == TelephonyManager.SIM_STATE_READY) {
			pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName,
					null);
			Log.e("sim ready");
		} else {
			pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName
					+ " where is_simuim = 0", null);
			Log.e("sim no exist");
		}

		int pMomoIdColumn = pItems.getColumnIndex(MOMOID_COLUMN_NAME);
		int pIdCoulumn = pItems.getColumnIndex(ID_COLUMN_NAME);
		int pLastMotfied = pItems.getColumnIndex(LASTMOFIED_COLUMN_NAME);
		int pPhotoUri = pItems.getColumnIndex(PHOTOURI_COLUMN_NAME);
		int pHasPhoto = pItems.getColumnIndex(HASPHOTOU_COLUMN_NAME);
		int momoid;
		ArrayList<Integer> localMomoIDList = new ArrayList<Integer>();
		if (pItems.moveToFirst()) {
			do {
				momoid = pItems.getInt(pMomoIdColumn);
				int localId = pItems.getInt(pIdCoulumn);
				localMomoIDList.add(momoid);
				if (allServerContact.containsKey(momoid)) {
					boolean needUpdate = false;
					// hasphoto is set only in the equal-timestamp branch, so a timestamp change
					// never adds the momoid to mNeedUpdateHasPhoto.
					boolean hasphoto = false;
					if (allServerContact.get(momoid).lastMoftied == pItems
							.getInt(pLastMotfied)) {
						if (!StringUtil.isNullOrEmpty(allServerContact
								.get(momoid).photoUri)
								&& StringUtil.isNullOrEmpty(pItems
										.getString(pPhotoUri))
								&& SettingPreferences.getPhotoBackup(context))
							needUpdate = true;
						if (pItems.getInt(pHasPhoto) == 1)
							hasphoto = true;
					} else {
						needUpdate = true;
					}
					if (needUpdate) {
						int id = pItems.getInt(pIdCoulumn);
						needUpdateMomoList.put(momoid, id);
						if (hasphoto) {
							mNeedUpdateHasPhoto.add(momoid);
						}
					}
					allServerContact.remove(momoid);
				} else {
					// This list receives the local luid, not the momoid.
					needdeleMomoList.add(pItems.getInt(pIdCoulumn));
					allServerContact.remove(momoid);
				}
			} while (pItems.moveToNext());
		}
		pItems.close();
		if (!allServerContact.isEmpty()) {
			// server contacts without a local hash record must be added
			Iterator<Map.Entry<Integer, ContactInfor>> iter = allServerContact
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, ContactInfor> entry = iter.next();
				int momoid1 = entry.getKey();
				needAddMomoList.add(momoid1);
			}

		}
	}

	/**
	 * Count from the most recent collection; it is 0 if that run was stopped.
	 */
	public int getDeleteNulldata() {
		return deleteNulldata;
	}

	public int lastCount;

	/**
	 * Maps momoid to luid for rows visible under the current SIM state; if two rows share a
	 * momoid, the later row read wins.
	 */
	public HashMap<Integer, Integer> getLocalAllContact() {

		HashMap<Integer, Integer> allcontact = new HashMap<Integer, Integer>();
		Cursor pItems;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();
		if (simState == TelephonyManager.SIM_STATE_READY) {
			pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName,
					null);
			Log.e("sim ready");
		} else {
			pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName
					+ " where is_simuim = 0", null);
			Log.e("sim no exist");
		}

		int pMomoIdColumn = pItems.getColumnIndex(MOMOID_COLUMN_NAME);
		int pIdCoulumn = pItems.getColumnIndex(ID_COLUMN_NAME);
		if (pItems != null && pItems.moveToFirst()) {
			do {
				allcontact.put(pItems.getInt(pMomoIdColumn), pItems
						.getInt(pIdCoulumn));
			} while (pItems.moveToNext());
		}

		pItems.close();
		return allcontact;
	}

	public boolean isJustBrower() {
		return mIsJustBrower;
	}

	public void setJustBrower(boolean mIsJustBrower) {
		this.mIsJustBrower = mIsJustBrower;
	}

	/**
	 * True when at least one row has this momoid; any exception yields false, and the cursor is
	 * closed in every case.
	 */
	public boolean existMoMoId(int momoid) {
		Cursor pItems=null;
		try {
			pItems = fnblDatabase.rawQuery("SELECT * FROM " + hashTableName
					+ "  where momoid=" + momoid, null);
			if (pItems == null)
				return false;
			if (!pItems.moveToFirst()) {
				return false;
			}
			if (pItems.getCount() == 0)
				return false;
			else {
				return true;
			}
		} catch (Exception e) {
		} finally {
			if(pItems!=null){
				pItems.close();	
			}
			
		}
		return false;
	}
}
