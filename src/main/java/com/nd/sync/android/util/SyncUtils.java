/*
 * Counts how contacts differ between the phone, a per-user local sync-record SQLite database and
 * the server, and reads the server's contact history. Each contact operation picks ContactUtils20
 * when SDK_INT is at least 5 and Utils.isOMS() is false, and ContactUtils15 otherwise. Local
 * changes come from comparing stored hashes, and server changes from matching the server's
 * id-to-info map against the ContactSyncItems table. needUpdateContact walks the contact cursor
 * and the sync table side by side and reports through a listener. Every HTTP call is tried up to
 * three times. The contact anchor in SyncPreferences is shared state: an anchor of 0 means no
 * completed sync, and restore sets it back to 0.
 */
package com.nd.sync.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.nd.sync.android.contact15.Contact15;
import com.nd.sync.android.contact20.Contact20;
import com.nd.sync.android.listener.NdAddressBookContactNeedUpdateListener;
import com.nd.sync.android.listener.RecoverBatchLister;
import com.nd.sync.android.model.ChangeContact;
import com.nd.sync.android.model.ContactInfor;
import com.nd.sync.android.model.ServerContatctInfo;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.preferences.SyncPreferences;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.sync.HashManager;
import com.nd.sync.android.sync.PhotoHashManager;
import com.nd.sync.android.sync.SyncManger;
import com.nd.sync.android.util.oauth.GlobalUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtils {
	public SyncUtils() {

	}

	/**
	 * Column names of the ContactSyncItems table: luid is the local contact id matched against the
	 * contact cursor's id column, momoid is the server id matched against the keys from
	 * getAllServer, and hash is compared with the hash computed from the current contact.
	 */
	private final String HASH_COLUMN_NAME = "hash";
	private final String ISSIMUIM_COLUMN_NAME = "is_simuim";
	private final String MOMOID_COLUMN_NAME = "momoid";
	public final String ID_COLUMN_NAME = "luid";
	private final String LASTMOFIED_COLUMN_NAME = "lastmofied";
	private final String PHOTOURI_COLUMN_NAME = "photouri";
	private final String HASPHOTOU_COLUMN_NAME = "hasphoto";
	/**
	 * Shared instance, created lazily on the first getInstace call and reused afterwards.
	 */
	public static SyncUtils mSyncUtils;

	public static SyncUtils getInstace() {
		if (mSyncUtils == null) {
			mSyncUtils = new SyncUtils();
		}
		return mSyncUtils;
	}

	/**
	 * Both branches overwrite the initial -1, so the result is whatever the chosen helper returns.
	 */
	public int getContactCount(Context context) {
		int count = -1;
		// 让业务判断用哪个类去取联系人
		if (Build.VERSION.SDK_INT >= 5 && !Utils.isOMS()) {
			count = ContactUtils20.getInstance().getContactCount(context);
		} else {
			count = ContactUtils15.getInstance().getContactCount(context);
		}
		return count;

	}

	/**
	 * Same version switch as getContactCount, applied to groups.
	 */
	public int getGroupCount(Context context) {
		int count = -1;
		// 让业务判断用哪个类去取联系人
		if (Build.VERSION.SDK_INT >= 5 && !Utils.isOMS()) {
			count = ContactUtils20.getInstance().getGroupCount(context);
		} else {
			count = ContactUtils15.getInstance().getGroupCount(context);
		}
		return count;

	}

	/**
	 * 判断是否通讯录是空的
	 */
	public boolean isNullContact(Context context) {
		// 让业务判断用哪个类去取联系人
		boolean isNull = true;
		if (Build.VERSION.SDK_INT >= 5 && !Utils.isOMS()) {
			isNull = ContactUtils20.getInstance().isNullContact(context);
		} else {
			isNull = ContactUtils15.getInstance().isNullContact(context);
		}
		// The result is true only when the helper finds no contacts and the anchor is nonzero;
		// with an anchor of 0 (never synced, or after restore) it is false even for an empty
		// address book.
		isNull = isNull && (SyncPreferences.getContactLastAnchor(context) != 0);
		return isNull;
	}

	/**
	 * 判断本地同步记录表是否为空
	 */
	private boolean LocalIsNullContact(Context context) {
		String FUNAMBOL_DATABASE_NAME = "";
		DbHelper dbHelper = null;
		String itemsTable = "";
		String tempItemsTable = "";
		Cursor pItems = null;
		SQLiteDatabase fnblDatabase = null;

		String user_folder = SettingPreferences.getUser(context);
		// The database name includes the current user, so each account gets its own file; user
		// "abc" gives funblSyncClientabc.db.
		FUNAMBOL_DATABASE_NAME = "funblSyncClient" + user_folder + ".db";
		itemsTable = "ContactSyncItems";
		tempItemsTable = "temp"
				+ itemsTable;

		dbHelper = new DbHelper(context, FUNAMBOL_DATABASE_NAME,
				itemsTable, tempItemsTable);
		dbHelper.close();

		try {
			fnblDatabase = dbHelper.getWritableDatabase();
			pItems = fnblDatabase.rawQuery("SELECT * FROM "
					+ itemsTable, null);
			// Both a null cursor and a cursor with zero rows count as empty; the finally block
			// closes the cursor and the database on every return.
			if (pItems == null) {
				return true;
			} else if (pItems.getCount() == 0) {
				return true;
			} else {
				return false;
			}
		} finally {
			if (pItems != null) {
				pItems.close();
			}
			if (fnblDatabase != null) {
				fnblDatabase.close();
			}
		}
	}

	/**
	 * 恢复,把阶段数修改为0
	 */
	public void restore(Context context) {
		// With an anchor of 0, getLocalChangeContact counts every contact as an add, isNullContact
		// returns false and needUpdateContact reports that no update is needed.
		SyncPreferences.setContactLastAnchor(context, 0);
	}

	/**
	 * 获取本地变化
	 */
	public ChangeContact getLocalChangeContact(Context context) {
		// all is always the contact cursor's row count. On the first sync (anchor 0) every contact
		// is an add; after that HashManager compares the cursor with stored hashes to fill add,
		// update, delete and lastCount. An exception stops the filling and the partly filled
		// object is returned.
		ChangeContact changeContact = new ChangeContact();
		Cursor cItems = null;
		String contactIdName = "";
		// 通过比较对应的list的hash
		/*
		 * Build.VERSION.SDK_INT >= 5android2.0以上用ContactUtils20,以下用ContactUtils15
		 * 
		 * 第一次同步的时候,直接取联系人总数为add
		 * 
		 * 以后读取hash表同步的时候
		 */
		try {
			if (Build.VERSION.SDK_INT >= 5 && !Utils.isOMS()) {
				cItems = ContactUtils20.getInstance().getContactCursor(context);
				contactIdName = ContactUtils20.getInstance()
						.getContactIdName();
			} else {
				if (SyncPreferences.getContactLastAnchor(context) == 0) {
					cItems = ContactUtils15.getInstance().getContactCursor(
							context);
				} else {
					cItems = ContactUtils15.getInstance().getContactCursor(
							context);
				}
				contactIdName = ContactUtils15.getInstance()
						.getContactIdName();
			}
			changeContact.all = cItems.getCount();
			if (SyncPreferences.getContactLastAnchor(context) == 0) {
				changeContact.add = cItems.getCount();
			} else {
				HashManager hashManager = new HashManager("Contact", cItems,
						context, contactIdName, null, new Handler());
				try {
					hashManager.setJustBrower(true);
					hashManager.fillModifiedItemsLists();
					changeContact.add = hashManager.getNewItemsList().length;
					changeContact.update = hashManager.getUpdItemsList().length;
					changeContact.delete = hashManager.getDelItemsList().length;
					changeContact.lastCount = hashManager.lastCount;
				} catch (Exception e) {
				} finally {
					// Closing in finally releases the hash manager even when
					// fillModifiedItemsLists or a list lookup throws.
					hashManager.close();
				}

			}
		} catch (Exception e) {

		} finally {
			// The cursor is closed whether or not counting succeeded.
			if (cItems != null) {
				cItems.close();
			}
		}
		return changeContact;
	}

	/**
	 * 获取服务器变化的
	 */
	public ChangeContact getServiceChangeContact(Context mContext) {
		// all is the server's contact count. A local row whose momoid is also on the server counts
		// as an update when the modified times differ, or when the server has an avatar, the local
		// photouri is empty and photo backup is on. Local rows missing from the server count as
		// deletes, and server entries left unmatched count as adds. Example: server ids {1,2,3},
		// local rows {2,4}, id 2 unchanged: delete 1, add 2, update 0, all 3.
		ChangeContact changeContact = new ChangeContact();
		String FUNAMBOL_DATABASE_NAME = "";
		DbHelper dbHelper = null;
		String itemsTable = "";
		String tempItemsTable = "";
		Cursor nCursor;
		int pMomoIdColumn;
		int pIdCoulumn;
		String user_folder = SettingPreferences.getUser(mContext);
		FUNAMBOL_DATABASE_NAME = "funblSyncClient" + user_folder + ".db";
		itemsTable = "ContactSyncItems";
		tempItemsTable = "temp"
				+ itemsTable;

		dbHelper = new DbHelper(mContext, FUNAMBOL_DATABASE_NAME,
				itemsTable, tempItemsTable);
		dbHelper.close();

		SQLiteDatabase fnblDatabase = dbHelper.getWritableDatabase();

		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = tm.getSimState();
		// 判断sim卡状态
		if (simState == TelephonyManager.SIM_STATE_READY) {

			nCursor = fnblDatabase.rawQuery("SELECT * FROM "
					+ itemsTable, null);
			Log.e("sim ready");
		} else {
			nCursor = fnblDatabase.rawQuery("SELECT * FROM "
					+ itemsTable + " where "
					+ ISSIMUIM_COLUMN_NAME + " = 0", null);
			Log.e("sim no exist");
		}

		HashMap<Integer, ContactInfor> postMergerMap = null;
		ArrayList<Integer> momoList = new ArrayList<Integer>();

		pMomoIdColumn = nCursor.getColumnIndex(MOMOID_COLUMN_NAME);
		pIdCoulumn = nCursor.getColumnIndex(ID_COLUMN_NAME);
		int pLastMotfied = nCursor.getColumnIndex(LASTMOFIED_COLUMN_NAME);
		int pPhotoUri = nCursor.getColumnIndex(PHOTOURI_COLUMN_NAME);
		int pHasPhoto = nCursor.getColumnIndex(HASPHOTOU_COLUMN_NAME);
		ArrayList<Integer> localMomoIDList = new ArrayList<Integer>();

		try {
			// If the server response is not valid JSON, postMergerMap stays null, the loop is
			// skipped and only the default counts are returned.
			postMergerMap = getAllServer(mContext);
			changeContact.all = postMergerMap.size();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (nCursor.moveToFirst() && postMergerMap != null) {
			
			do {

				int pMomoId = nCursor.getInt(pMomoIdColumn);
				int pId = nCursor.getInt(pIdCoulumn);
				localMomoIDList.add(pMomoId);
				// 本地有、服务器无的计为删除
				if (postMergerMap.containsKey(pMomoId)) {
					boolean noNeedUpdate = false;
					if (postMergerMap.get(pMomoId).lastMoftied != nCursor
							.getInt(pLastMotfied)) {
						noNeedUpdate = true;

					} else {
						if (!StringUtil.isNullOrEmpty(postMergerMap.get(pMomoId).photoUri)
								&& StringUtil.isNullOrEmpty(nCursor.getString(pPhotoUri))
							&&SettingPreferences.getPhotoBackup(mContext)) {
							noNeedUpdate = true;
						}
						if (nCursor.getInt(pHasPhoto) == 1) {
						}

					}
					if (noNeedUpdate)
					{
						changeContact.update++;
					}

					// Removing each matched id leaves only server-only entries in the map, and
					// their number becomes the add count below.
					postMergerMap.remove(pMomoId);
				} else {
					{
						changeContact.delete++;

					}

					postMergerMap.remove(pMomoId);
				}

			} while (nCursor.moveToNext());
		}
		// The cursor is closed before the database it came from.
		nCursor.close();
		if (postMergerMap != null && !postMergerMap.isEmpty()) {
			changeContact.add += postMergerMap.size();
		}
		try {
			if (fnblDatabase != null && fnblDatabase.isOpen()) {
				fnblDatabase.close();
			}
		} catch (Exception e) {
		}

		return changeContact;

	}

	/**
	 * 下载服务器上所有的简要联系人数据
	 * 
	 * @throws JSONException
	 */
	private HashMap<Integer, ContactInfor> getAllServer(Context c) throws JSONException {
		// Stops at the first HTTP 200; after three failures it returns an empty map. Each array
		// element must have id, modified_at and avatar, or getInt/getString throws JSONException
		// to the caller; a repeated id keeps the later element.
		Log.e("下载服务器上所有的简要联系人数据");
		HashMap<Integer, ContactInfor> postMergerMap = new HashMap<Integer, ContactInfor>();
		HttpToolkit httpT = null;
		int code = 0;
		for (int i = 0; i < 3; i++) {
			httpT = new HttpToolkit(GlobalUserInfo.GET_CONTACAT,
					SyncType.Contact, c);
			code = httpT.DoGet();
			if (code == 200) {
				break;
			}
		}
		if (code == 200) {
			Log.e("开始添加联系人");
			String response = httpT.GetResponse();
			JSONArray reponseArray = new JSONArray(response);
			int count = reponseArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject item = reponseArray.getJSONObject(i);
				int momoid = item.getInt("id");
				ContactInfor contactInfor = new ContactInfor(0, false);
				contactInfor.lastMoftied = item.getInt("modified_at");
				contactInfor.photoUri = item.getString("avatar");
				postMergerMap.put(momoid, contactInfor);

			}
		}
		return postMergerMap;
	}

	/**
	 * 拿到云端当前联系人总数
	 * 
	 */
	public int getServiceCount(Context c) throws JSONException {
		// Returns -1 when all three GET attempts fail; otherwise it returns all_count from the
		// response object.
		Log.e("下载服务器上所有的简要联系人数据");
		HttpToolkit httpT = null;
		int code = 0;
		for (int i = 0; i < 3; i++) {
			httpT = new HttpToolkit(GlobalUserInfo.CONTACT_GETCURR,
					SyncType.Contact, c);
			code = httpT.DoGet();
			if (code == 200) {
				break;
			}
		}
		if (code != 200) {
			return -1;
		}

		String response = httpT.GetResponse();
		return new JSONObject(response).getInt("all_count");

	}

	/**
	 * Every outcome arrives through lister.synchronizeFinish. With no user, or an anchor of 0, it
	 * reports (true, false) at once without reading any contacts.
	 */
	public void needUpdateContact(Context context,
			NdAddressBookContactNeedUpdateListener lister) {
		if(StringUtil.isNullOrEmpty(SettingPreferences
				.getUser(context))){
			lister.synchronizeFinish(true, false);
			return;
		}
		
		if (SyncPreferences.getContactLastAnchor(context) == 0) {
			lister.synchronizeFinish(true, false);
			return;
		}

		if (Build.VERSION.SDK_INT >= 5 && !Utils.isOMS()) {
			fillModifiedItemsLists(context,
					ContactUtils20.getInstance().getContactIdName(),
					ContactUtils20.getInstance().getContactCursor(context),
					lister);
		} else {
			fillModifiedItemsLists(context,
					ContactUtils15.getInstance().getContactIdName(),
					ContactUtils15.getInstance().getContactCursor(context),
					lister);
		}
	}

	void getNeedContact(HashMap<Integer, ContactInfor> postMergerMap,
			List<Integer> needAddContactList,
			HashMap<Integer, Integer> needUpdateContactList,
			List<Integer> needDeleteContactList,
			HashMap<Integer, Integer> mNeedDelete,
			HashMap<Integer, ContactInfor> weianyi,
			HashMap<Integer, ContactInfor> weianyiNeedLocalUpdate,
			ArrayList<Integer> mNeedUpdateHasPhoto,
			List<Integer> postMergerMomoChangeList) {

	}

	/**
	 * Merge-walks two cursors that must both be sorted by ascending id: cItems (phone contacts)
	 * and the sync table rows. An id present on only one side, or a hash mismatch, reports (true,
	 * true); reaching the end of both with every hash equal reports (true, false). Whenever
	 * SyncManger.sContactIng is set it reports (false, false) and stops. This method closes
	 * cItems, so callers must not reuse it. Example: sync ids [3,5], contact ids [3,5,7] gives a
	 * match on 3 and 5, then pId is MAX_VALUE and cId is 7, so cId < pId reports (true, true).
	 */
	private void fillModifiedItemsLists(Context context, String contactIdName,
			Cursor cItems,
			NdAddressBookContactNeedUpdateListener lister) {
		String FUNAMBOL_DATABASE_NAME = "";
		DbHelper dbHelper = null;
		String itemsTable = "";
		String tempItemsTable = "";
		Cursor pItems = null;
		SQLiteDatabase fnblDatabase = null;
		boolean isLowVersion;
		try {
			// sContactIng is checked again between the slow steps so the scan gives up soon after
			// a contact sync starts.
			if (SyncManger.sContactIng) {
				lister.synchronizeFinish(false, false);
				return;
			}
			String user_folder = SettingPreferences.getUser(context);
			FUNAMBOL_DATABASE_NAME = "funblSyncClient" + user_folder + ".db";
			itemsTable = "ContactSyncItems";
			tempItemsTable = "temp"
					+ itemsTable;

			dbHelper = new DbHelper(context, FUNAMBOL_DATABASE_NAME,
					itemsTable,
					tempItemsTable);
			dbHelper.close();
			if (SyncManger.sContactIng) {
				lister.synchronizeFinish(false, false);
				return;
			}

			fnblDatabase = dbHelper.getWritableDatabase();
			if (Build.VERSION.SDK_INT >= 5 && !Utils.isOMS()) {
				isLowVersion = false;
			} else {
				isLowVersion = true;
			}

			// The SIM-backup setting decides whether rows for SIM contacts (is_simuim not 0) take
			// part in the comparison.
			if (SettingPreferences.getSimBackup(context)) {
				pItems = fnblDatabase.rawQuery("SELECT * FROM "
						+ itemsTable, null);
			} else {
				pItems = fnblDatabase.rawQuery("SELECT * FROM "
						+ itemsTable + " where "
						+ ISSIMUIM_COLUMN_NAME + " = 0", null);
			}

			if (SyncManger.sContactIng) {
				lister.synchronizeFinish(false, false);
				return;
			}

			int cIdColumn = cItems.getColumnIndex(contactIdName);
			int pIdColumn = pItems.getColumnIndex(ID_COLUMN_NAME);
			int pPhotoUri = pItems.getColumnIndex(PHOTOURI_COLUMN_NAME);
			int pHasPhoto = pItems.getColumnIndex(HASPHOTOU_COLUMN_NAME);

			Log.i("Retrieving modified items...");
			HashItem aHashItem;
			// Integer.MAX_VALUE marks an exhausted cursor, so an empty cursor compares greater
			// than any real id and the loop ends only when both are exhausted.
			long pId = Integer.MAX_VALUE;
			long cId = Integer.MAX_VALUE;

			if (pItems.moveToFirst()) {
				pId = pItems.getInt(pIdColumn);
			} else {
				pId = Integer.MAX_VALUE;
			}

			if (cItems.moveToFirst()) {
				cId = cItems.getInt(cIdColumn);
			} else {
				cId = Integer.MAX_VALUE;
			}

			if (SyncManger.sContactIng) {
				lister.synchronizeFinish(false, false);
				return;
			}

			// 两个游标按id顺序同时遍历,任何不一致即需要同步
			while (true) {
				if ((cId == Integer.MAX_VALUE) && (pId == Integer.MAX_VALUE)) {
					break;
				}
				if (SyncManger.sContactIng) {
					lister.synchronizeFinish(false, false);
					return;
				}
				if (cId < pId) {
					lister.synchronizeFinish(true, true);
					return;

				} else if (cId > pId) {
					lister.synchronizeFinish(true, true);
					return;

				} else if (cId == pId) {

					if (SyncManger.sContactIng) {
						lister.synchronizeFinish(false, false);
						return;
					}
					// The item type follows the same version switch used to choose the cursor, so
					// the hash is computed the way the stored hash was.
					if (isLowVersion) {
						aHashItem = new Contact15(cItems, cId, context
								.getContentResolver(), context);
					} else {
						aHashItem = new Contact20(cItems, cId, context
								.getContentResolver(), context,true);
					}
					if (SyncManger.sContactIng) {
						lister.synchronizeFinish(false, false);
						return;
					}
					long cHash = aHashItem.getHash();
					long pHash = pItems.getLong(pItems
							.getColumnIndex(HASH_COLUMN_NAME));
					if (cHash != pHash) {
						lister.synchronizeFinish(true, true);
						return;
					}
					// Both cursors advance together only after a match, keeping them aligned on
					// equal ids.
					if (pItems.moveToNext()) {

						pId = pItems.getInt(pIdColumn);
					} else {

						pId = Integer.MAX_VALUE;
					}
					if (cItems.moveToNext()) {

						cId = cItems.getInt(cIdColumn);
					} else {

						cId = Integer.MAX_VALUE;
					}
				}
			}

		} finally {
			if (pItems != null) {
				pItems.close();
			}
			if (cItems != null) {
				cItems.close();
			}
			if (fnblDatabase != null) {
				fnblDatabase.close();
			}
			Log.e("close check update contact");
		}
		// Reached only when the loop breaks normally; the early returns inside try still run the
		// finally block.
		lister.synchronizeFinish(true, false);
		return;
	}

	/**
	 * 获取本地变化联系人头像的变化
	 */
	public int getLocalChangePhoto(Context mContext) {
		// Returns 0 when creating the manager or filling the lists throws before the count is
		// read.
		int LocalChangePhoto = 0;
		PhotoHashManager hashManager = null;
		try {
			hashManager = new PhotoHashManager(mContext, null);

			hashManager.fillModifiedItemsLists();
			LocalChangePhoto = hashManager.getNewItemsList().length;
			hashManager.close();
		} catch (Exception e) {

		}
		return LocalChangePhoto;
	}

	public ArrayList<ServerContatctInfo> getServiceConatctList(int page,
			int page_size, Context c) {

		// page_size must be a multiple of 10, otherwise null is returned. For page > 1 all rows
		// up to the end of the page are requested from page 1. Example: page = 3, page_size = 20
		// gives page = 1, page_size = 60 in the request.
		if (page_size % 10 != 0) {
			return null;
		} else {
			/*
			 * page>1 时从第一页取到本页末尾,前面的记录只用来得到上一条记录的时间和数量,不加入结果
			 */
			int realPage = page;
			int realSize = page_size;
			if (page > 1) {
				realPage = 1;
				realSize = page * page_size;
			}
			ArrayList<ServerContatctInfo> list = new ArrayList<ServerContatctInfo>();
			HttpToolkit httpT = null;
			int code = 0;
			for (int i = 0; i < 3; i++) {
				httpT = new HttpToolkit(GlobalUserInfo.CONTACT_HISTORY + "?"
						+ "page=" + realPage + "&page_size=" + realSize,
						SyncType.Contact, c);
				code = httpT.DoGet();
				if (code == 200) {
					break;
				}
			}
			// Returns null when all three GETs fail; a JSON parse error further down also returns
			// null.
			if (code != 200) {
				return null;
			}

			String response;
			try {
				response = httpT.GetResponse();
				JSONArray reponseArray = new JSONArray(response);
				int count = reponseArray.length();
				int lastnum = 0;
				long lastime = 0;
				// lastnum and lastime carry the previous row's count and dateline, so each kept
				// entry's num and datetime describe the row before it. Example: page 2, page_size
				// 10 requests 20 rows; rows 0-9 are skipped, and row 10 gets num and datetime from
				// row 9.
				for (int i = 0; i < count; i++) {
					JSONObject item = reponseArray.getJSONObject(i);
					// Rows before the requested page are not returned. They only seed
					// lastnum and lastime for the first kept row.
					if (page == 1 || i >= realSize - page_size) {
						ServerContatctInfo serverContatctInfo = new ServerContatctInfo();
						serverContatctInfo.add = item.getInt("add_count");
						serverContatctInfo.update = item.getInt("update_count");
						serverContatctInfo.delete = item.getInt("delete_count");
						serverContatctInfo.datetime = lastime;
						// The first row of page 1 has no earlier row, so its num comes from the
						// server's current total and its datetime stays 0.
						if (lastime == 0 && page == 1) {
							lastnum = loadCurr(c);
							serverContatctInfo.num = lastnum;
						} else {
							serverContatctInfo.num = lastnum;
						}
						lastnum = item.getInt("count");
						lastime = item.getLong("dateline");

						// dateline is multiplied by 1000, which turns a count of seconds into
						// milliseconds.
						serverContatctInfo.time = lastime * 1000;
						list.add(serverContatctInfo);
					} else {
						lastime = item.getInt("dateline");
						lastnum = item.getInt("count");
					}
				}
				return list;
			} catch (JSONException e) {
				return null;
			}

		}

	}

	/**
	 * Same request as getServiceCount, but it returns 0 instead of -1 when all tries fail, so a
	 * failed fetch shows as a count of 0 in the first history entry.
	 */
	protected int loadCurr(Context c) throws JSONException {
		HttpToolkit httpT = null;
		int code = 0;
		for (int i = 0; i < 3; i++) {
			httpT = new HttpToolkit(GlobalUserInfo.CONTACT_GETCURR,
					SyncType.Contact, c);
			code = httpT.DoGet();
			if (code == 200) {
				break;
			}
		}
		if (code != 200) {
			return 0;
		}

		String response = httpT.GetResponse();
		return new JSONObject(response).getInt("all_count");

	}

	/**
	 * Runs the request on a new thread and joins the ids with commas, so ["4","9"] is sent as ids
	 * "4,9". Only failure reaches the lister: after three non-200 POSTs, fail() is posted to
	 * mHandler's thread.
	 */
	public void recoverBatch(final ArrayList<String> idList,
			final RecoverBatchLister lister, final Handler mHandler, final Context c) {
		new Thread() {
			public void run() {
				HttpToolkit httpToolkit = new HttpToolkit(
						GlobalUserInfo.CONTACT_RECOVERBATCH, SyncType.Contact, c);
				JSONObject param = new JSONObject();
				StringBuffer ids = new StringBuffer();
				int count = idList.size();

				for (int i = 0; i < count; i++) {
					if (i != 0) {
						ids.append(",");
					}
					ids.append(idList.get(i));
				}
				int returnCode = 0;
				try {
					param.put("ids", ids.toString());
					for (int i = 0; i < 3; i++) {
						returnCode = httpToolkit.DoPost(param);
						if (returnCode == 200) {
							break;
						}
					}
					if (returnCode != 200) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								lister.fail();
							}
						});

					}

				} catch (JSONException e) {
					// Only param.put can throw here; the request is then never sent and the lister
					// is not told.
					e.printStackTrace();
				}

			};
		}.start();

	}

}
