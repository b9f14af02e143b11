/*
 * Runs one contact or photo synchronization pass against a remote service and reports counts,
 * traffic and cancellation to a listener through an Android Handler. sync checks preconditions and
 * then picks a slow pass, used when no anchor is stored, or a fast pass, which sends only local
 * adds, updates and deletes. For contacts it then downloads server changes and applies them
 * locally. Batch helpers post JSON through HttpToolkit with up to three attempts, and handleAdd,
 * handleReplace and handleDelete write the returned server ids back into the sync source. Per-run
 * fields are reset at the start of sync and cleared in its finally block, while static stop,
 * running and traffic flags are shared by all instances and read by background progress threads
 * that loop only while the matching in-progress flag stays true.
 */
package com.nd.sync.android.sync;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.sync.android.contact15.GroupManager15;
import com.nd.sync.android.contact20.GroupManager20;
import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.listener.NdPhotoSynchronizerListener;
import com.nd.sync.android.listener.SyncListener;
import com.nd.sync.android.manager.NdAddressBookSynchronizer;
import com.nd.sync.android.model.Contact;
import com.nd.sync.android.model.ContactInfor;
import com.nd.sync.android.model.MomoInfo;
import com.nd.sync.android.model.PhotoInfor;
import com.nd.sync.android.photo.PhotoItem;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.preferences.SyncPreferences;
import com.nd.sync.android.protocol.ContactSyncType;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.spds.ContactSyncSource;
import com.nd.sync.android.spds.PhotoSyncSource;
import com.nd.sync.android.spds.SyncItem;
import com.nd.sync.android.spds.SyncSource;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.PhotoHelper;
import com.nd.sync.android.util.StringUtil;
import com.nd.sync.android.util.Utils;
import com.nd.sync.android.util.oauth.GlobalUserInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each sync call reassigns the context, handler, type and pending lists held here, so two calls on
 * one instance share that state.
 */
public class SyncManger {
	private final String TAG = "SyncManager";
	/**
	 * Status the slow-post helpers return when the source yields no first item; the slow loop
	 * treats it as a normal end.
	 */
	private final int NOITEMS = 1;
	private final int POST_NUM = 50;
	/**
	 * Number of server ids sent per download request in downLoadContact.
	 */
	private final int DOWN_NUM = 50;
	/**
	 * Returned for a photo sync with no SD card, and when a chunk upload error mentions 40010.
	 */
	private final int NOEXISTID = 40010;
	/**
	 * Returned by postPhotoData when the metadata response reports error 40040.
	 */
	private final int NOSUPPOT = 40012;
	/**
	 * Chunk size for resumable photo uploads; the larger size applies when more than 100 KB remain
	 * after the server's offset.
	 */
	private final int MAX_UPLOADSIZE = 10 * 1024;
	private final int BIG_MAX_UPLOADSIZE = 100 * 1024;
	/**
	 * Attempt limit shared by every HTTP retry loop and by postPhotoSlowData.
	 */
	private final int TRY_COUNT = 3;
	private Context mContext;
	/**
	 * Keeps the contact upload progress thread looping; set before the upload phase and cleared
	 * after it and in finally.
	 */
	private volatile boolean mIsSyncToServer;
	/**
	 * Keeps the download progress thread looping; cleared just before local deletes are applied.
	 */
	private volatile boolean mIsSyncToLocal;
	/**
	 * Keeps the photo progress thread looping and gates its UI callbacks.
	 */
	private volatile boolean mIsSyncPhotoToServer;
	private Handler handler;
	private SyncType mSyncType;
	/**
	 * Server ids deleted by postFastData in this run; getAllServerContact skips them so the
	 * download phase does not bring them back.
	 */
	private List<Integer> needDeleteContactList;
	private HashMap<Integer, ContactInfor> postMergerNochangeMap = new HashMap<Integer, ContactInfor>();
	private HashMap<Integer, ContactInfor> postMergerChangeMap = new HashMap<Integer, ContactInfor>();
	/**
	 * Server ids to fetch and insert locally, filled either from the whole server list or by
	 * getNeedContact.
	 */
	private List<Integer> needAddMomoList;
	/**
	 * Maps server id to local id for contacts to refetch and update; handleReplace also adds
	 * entries when the server returns modified_at 0.
	 */
	private HashMap<Integer, Integer> needUpdateMomoList;
	private HashMap<Integer, Integer> needDeleteMomoMap;
	/**
	 * Server id to local id for contacts the server reported as created (status 201) in this run.
	 */
	private HashMap<Integer, Integer> uploadContactID = new HashMap<Integer, Integer>();
	/**
	 * Lower and upper bound, on a 0 to 10000 scale, that the photo progress thread clamps its
	 * value into; photoBegin set to 10000 marks the photo as done.
	 */
	private int photoBegin;
	private int photoEnd;
	private volatile boolean postPhotoAgain; // 开始上传新照片时重置进度
	/**
	 * When non-empty, the fast photo path uploads exactly these paths in order instead of asking
	 * the source for new items, and slow sync is skipped.
	 */
	private ArrayList<String> selectUploadPhotoList = new ArrayList<String>();
	/**
	 * Paths in this list get no rename flag in getSelectUploadPhoto.
	 */
	private ArrayList<String> noUploadPootoList = new ArrayList<String>();

	// 暂停开始使用
	public static volatile boolean sContact_Stop = false;
	/**
	 * Set by callers to cancel a photo run; sync resets it to false when the run ends.
	 */
	public static volatile boolean sPhoto_Stop = false;
	/**
	 * True while a contact run is inside sync; cleared in finally.
	 */
	public static volatile boolean sContactIng = false;
	public static volatile boolean sPhotoIng = false;
	/**
	 * Monitor that unpause notifies after changing the flags.
	 */
	private static Object Contactlock = new Object();
	private static boolean isPause;
	private static boolean isRealStop;

	// 流量
	public static long CONTACT_FLOW = 0;
	/**
	 * Photo traffic also counts the raw bytes of each uploaded chunk, not only JSON text.
	 */
	public static long PHOTO_FLOW = 0;

	/**
	 * Runs a Normal contact sync or a photo sync with no history time.
	 */
	public int sync(SyncType syncType, Context context,
			SyncListener synclistener, Handler mHandler) {
		return sync(syncType, context, synclistener, ContactSyncType.Normal, 0, mHandler);
	}

	/**
	 * Snapshot time for History and HistoryEx requests; 0 turns HistoryEx into a plain server
	 * download.
	 */
	private long mDatetime;

	/**
	 * Returns -1 when a precondition or request fails and 0 otherwise, including cancellation; the
	 * real outcome reaches the listener through synchronizeDidFinish, which the finally block
	 * always posts.
	 */
	public int sync(SyncType syncType, Context context,
			SyncListener synclistener, ContactSyncType secondSynctype, long datetime, Handler mHandler) {
		SyncSource contactSyncourd = null;
		mDatetime = datetime;
		NdSynchronizerError ndSynchronizerError = new NdSynchronizerError();
		// Counters handed to NdSynchronizeResult in order: downloaded adds, downloaded updates,
		// local deletes, uploaded adds or photos, server replaces and 303 answers, and server
		// deletes.
		int[] result = new int[6];
		mContext = context;
		handler = mHandler;
		mSyncType = syncType;
		needDeleteContactList = new ArrayList<Integer>();
		needAddMomoList = new ArrayList<Integer>();
		needUpdateMomoList = new HashMap<Integer, Integer>();
		needDeleteMomoMap = new HashMap<Integer, Integer>();
		boolean normalOver = false;
		boolean needSoloSync = false;
		// Start time for the log line that measures the whole upload phase.
		long backuptime = System.currentTimeMillis();
		try {
			// Stop flags are checked between every costly step; returning 0 still runs the finally
			// block, so the listener is told the run was cancelled.
			if (getStop(syncType))
				return 0;
			// Traffic counters and running flags are per type, so a contact run does not reset
			// photo traffic.
			if (syncType.equals(SyncType.Contact)) {
				CONTACT_FLOW = 0;
				sContactIng = true;
			} else if (syncType.equals(SyncType.Photo)) {
				PHOTO_FLOW = 0;
				sPhotoIng = true;
				PhotoHelper.getInstance().bindDeviceToserver(mContext);
			}

			if (getStop(syncType))
				return 0;
			// Checks run in order and the first failure sets the code: SD card for photos (40010),
			// network (404), user and OAuth data (302), then the Wi-Fi-only option for contacts
			// (301).
			if (syncType.equals(SyncType.Photo) && !Utils.checkSdcard()) {
				ndSynchronizerError.setErrorCode(NOEXISTID);
				return -1;
			} else if (!Utils.checkNetwork(context)) {
				ndSynchronizerError.setErrorCode(404);
				return -1;
			} else if (TextUtils.isEmpty(SettingPreferences.getUser(mContext))
					|| !GlobalUserInfo.hasOauthInfo(syncType)) { 
				ndSynchronizerError.setErrorCode(302);
				return -1;
			} else if (!Utils.isWiFiActive(context) && NdAddressBookSynchronizer.getInstance(context).getSynchronizerOptionWifi()
					&& syncType.equals(SyncType.Contact)) {
				ndSynchronizerError.setErrorCode(301);
				return -1;
			} else {
				int status = 0;
				
				if (StringUtil.isNullOrEmpty(SettingPreferences.getUser(context))) {
					ndSynchronizerError.setErrorCode(302);
					return -1;
				} else {

					// The 2.0 group manager is used on SDK level 5 or higher unless Utils.isOMS
					// reports true; otherwise the 1.5 one is used.
					if (syncType.equals(SyncType.Contact)) {
						if (Build.VERSION.SDK_INT >= 5 && !Utils.isOMS()) {
							GroupManager20.getInstants().init(context);
						} else {
							GroupManager15.getInstants().init(context);
						}
					}
					if (getStop(syncType))
						return 0;
					long lastAnchor;
					if (syncType.equals(SyncType.Contact)) {
						contactSyncourd = new ContactSyncSource(context,
								(NdAddressBookSynchronizerListener) synclistener,mHandler);
						// A stored anchor of 0 means no pass has finished before, so the slow pass
						// is chosen.
						lastAnchor = SyncPreferences.getContactLastAnchor(context);
						if (lastAnchor == 0) {
							needSoloSync = true;
						} else {
							needSoloSync = false;
						}
					} else if (syncType.equals(SyncType.Photo)) {
						contactSyncourd = new PhotoSyncSource(context,
								(NdPhotoSynchronizerListener) synclistener,mHandler);
						lastAnchor = SyncPreferences.getClientPhotoLastAnchor(context);
						if (getStop(syncType)) {
							return 0;
						}
						if (lastAnchor == 0) {
							needSoloSync = true;
						} else {
							needSoloSync = false;
						}
					}

					mIsSyncToLocal = false;
					mIsSyncToServer = false;
					// Restore and backup modes clear the contact anchor, so a later normal run
					// also starts with a slow pass.
					if (syncType == SyncType.Contact
							&& (secondSynctype == ContactSyncType.History
								|| secondSynctype == ContactSyncType.HistoryEx
								|| secondSynctype == ContactSyncType.RestoreOnly
								|| secondSynctype == ContactSyncType.BackupOnly)) {
						SyncPreferences.setContactLastAnchor(context, 0);
						needSoloSync = true;
						
						// History first asks the server to restore the snapshot at datetime; any
						// non-200 ends the run with 404.
						if(secondSynctype == ContactSyncType.History )
						{
							status = contactRestoreHistory(datetime, mSyncType);
							if(status != 200 )
							{
								ndSynchronizerError.setErrorCode(404);
								return -1;
							}
						}
							
					}
					// SyncByLocal deletes every contact on the server first, then re-uploads
					// everything through the slow pass.
					if (syncType == SyncType.Contact
							&& secondSynctype == ContactSyncType.SyncByLocal) {
						// deleteAllserver returns 1 on success, 0 when stopped and -1 on a network
						// failure; 0 ends the run without setting an error code.
						int returncode = deleteAllserver();
						if (returncode != 1)
						{
							if (returncode == -1)
								ndSynchronizerError.setErrorCode(404);
							return returncode;
						}
						needSoloSync = true;
					}
					// Server-driven modes drop the local hash records before downloading, since
					// local contacts will be replaced from the server.
					if (syncType == SyncType.Contact
							&& (secondSynctype == ContactSyncType.SyncByServer
							|| secondSynctype == ContactSyncType.HistoryEx
							|| secondSynctype == ContactSyncType.History ) )
					{
						((ContactSyncSource)contactSyncourd).clearHashDatabase();
					}
					if (syncType.equals(SyncType.Contact)) {
						mIsSyncToServer = true;
					} else if (syncType.equals(SyncType.Photo)) {
						mIsSyncPhotoToServer = true;
						startCountPhotoThread((NdPhotoSynchronizerListener) synclistener);
					}

					// 慢同步
					if (syncType != SyncType.Contact
							|| (secondSynctype != ContactSyncType.SyncByServer
							&& secondSynctype != ContactSyncType.HistoryEx
							&& secondSynctype != ContactSyncType.History ))
					{	
						// Reached for photos and for every contact mode except SyncByServer,
						// HistoryEx and History, which skip uploading entirely. A slow pass runs
						// only when no anchor exists and no photo selection was given.
						if (needSoloSync && selectUploadPhotoList.size() == 0) {
	
							
							android.util.Log.e(TAG, "slow sync");
							mIsSyncToServer = true;
							boolean isFirstSloww = true;
							// Each round prepares a slow batch and posts it; rounds repeat while
							// the post returns 200 and end normally on NOITEMS or 40016.
							do {
								long time = System.currentTimeMillis();
								if (getStop(syncType)) {
									return 0;
								}
								contactSyncourd.beginSync(201);
								if (syncType.equals(SyncType.Contact)
										&& isFirstSloww) {
									// The upload progress thread is started once, on the first
									// round, with the total count reported by the source.
									startCountContactThread(synclistener,
											contactSyncourd.getAllBackupCount(),
											true);
									isFirstSloww = false;
								}
								if (getStop(syncType)) {
									return 0;
								}
								Log.e("slow prepare：" + (System.currentTimeMillis() - time));
								time = System.currentTimeMillis();
								status = 0;
								if (syncType.equals(SyncType.Contact)) {
									status = postSlowData(context, contactSyncourd,
											result, secondSynctype);
								} else if (syncType.equals(SyncType.Photo)) {
									status = postPhotoSlowData(context,
											contactSyncourd, result, context,
											contactSyncourd
													.getAllBackupCount(),
											synclistener);
								}
								if (getStop(syncType)) {
									return 0;
								}
								Log.e("slow send：" + (System.currentTimeMillis() - time));

								if (status == NOITEMS)
									break;
								if (status == 40016) {
									ndSynchronizerError
											.setErrorCode(40016);
									break;
								}
							} while (status == 200);

							// Any other status, such as -1 from a failed post, ends the run with
							// 404.
							if (status != NOITEMS && status != 40016) {
								ndSynchronizerError
										.setErrorCode(404);							
								return -1;
							}
						} else {
	
							android.util.Log.e(TAG, "fast sync");
							long time = System.currentTimeMillis();
							// With a photo selection the selected files are uploaded directly, so
							// the source is not prepared.
							if (syncType.equals(SyncType.Contact)
									|| selectUploadPhotoList.size() == 0)
								contactSyncourd.beginSync(200);
		
							Log.e("fast prepare time：" + (System.currentTimeMillis() - time));
							time = System.currentTimeMillis();
							if (getStop(syncType)) {
								return 0;
							}
							status = 0;
							if (syncType.equals(SyncType.Contact)) {
								status = postFastData(context, contactSyncourd, result,
										synclistener);
								if (status == -1)
								{
									ndSynchronizerError
											.setErrorCode(404);
	
									return -1;
								}
								// Items the source flagged as empty during fast preparation are
								// counted as local deletes.
								result[2] = result[2]
										+ ((ContactSyncSource) contactSyncourd)
												.getFastDeleteNulldata();
							} else if (syncType.equals(SyncType.Photo)) {
								status = postFastPhotoData(context, contactSyncourd,
										result, synclistener);
								if (status == 40016) {
									ndSynchronizerError
											.setErrorCode(40016);
	
									return -1;
								}
							}
							// postFastPhotoData turns a 600 network status into 404, which ends
							// the run here.
							if (status == 404) {
								ndSynchronizerError
										.setErrorCode(404);
								Log.e("NdSynchronizerError.CHECKNETWORK404");
	
								return -1;
							}
							if (getStop(syncType)) {
								return 0;
							}
							Log.e("fast sync time：" + (System.currentTimeMillis() - time));
							time = System.currentTimeMillis();
							if (getStop(syncType)) {
								return 0;
							}
						}
					}
					// Clearing these stops the upload progress threads before the download phase
					// starts its own.
					mIsSyncToServer = false;
					mIsSyncPhotoToServer = false;

					Log.e("sync server time：" + (System.currentTimeMillis() - backuptime));
					status = 0;
					// Every contact mode downloads except BackupOnly; photos have no download
					// phase.
					if (syncType.equals(SyncType.Contact)
							&& secondSynctype != ContactSyncType.BackupOnly) {
						mIsSyncToLocal = true;
						status = downLoadContact(contactSyncourd, context, syncType,
								result, synclistener, secondSynctype, datetime);
						if (status == -1) {
							ndSynchronizerError
									.setErrorCode(404);
	
							return -1;
						}
						// -2 means the download was cancelled or a batch fetch failed; it is
						// reported as a normal return of 0.
						if (status == -2){
	
							return 0;
						}
					}
					if (syncType.equals(SyncType.Photo)) {
						// Photo runs store the current time as anchor only after a finished pass,
						// so the next run is fast.
						SyncPreferences.setClientPhotoLastAnchor(context, System.currentTimeMillis());
					}
					normalOver = true;
				}
			}

		} catch (JSONException e) {
			Log.e(e.toString());
			ndSynchronizerError.setErrorCode(404);
		} catch (Exception e) {
			Log.e(e.toString());
			ndSynchronizerError.setErrorCode(404);
		} finally {
			// Flags are cleared first so progress threads stop even when an exception was thrown.
			mIsSyncToServer = false;
			mIsSyncToLocal = false;
			mIsSyncPhotoToServer = false;
			try {
				if (contactSyncourd != null)
					contactSyncourd.close();
				needDeleteContactList.clear();
				needAddMomoList.clear();
				needUpdateMomoList = new HashMap<Integer, Integer>();
				needDeleteMomoMap.clear();
				postMergerNochangeMap.clear();
				postMergerChangeMap.clear();
				uploadContactID.clear();
			} catch (Exception e) {
			}
			// A code still at -1 after all steps is reported to the listener as 200.
			if (ndSynchronizerError.getErrorCode() == -1) {
				ndSynchronizerError.setErrorCode(200);
			}

			final NdSynchronizeResult syncResult = new NdSynchronizeResult(
					result[0], result[1], result[2], result[3], result[4],
					result[5], needDeleteMomoMap.size());
			syncResult.setNormalOver(normalOver);
			// The cancel flag is read before the stop flags are reset below.
			syncResult.setCannel(getStop(syncType));
			if (syncType.equals(SyncType.Contact)) {
				syncResult.setFlow(CONTACT_FLOW);
				sContactIng = false;
				sContact_Stop = false; 
			} else if (syncType.equals(SyncType.Photo)) {
				syncResult.setFlow(PHOTO_FLOW);
				sPhotoIng = false;
				sPhoto_Stop = false; 
			}

			// The listener is called on the handler's thread, after the stop flag for this type is
			// reset.
			if (synclistener != null) {
				handler.post(new Runnable() { 
					public void run() {
						synclistener.synchronizeDidFinish(ndSynchronizerError,
								syncResult);
					}
				});
			}
			try {
				contactSyncourd.close();
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Fetches every server contact id and deletes them in batches of up to 90 ids. Returns 1 when
	 * done, 0 if stopped after the fetch, and -1 when a batch ends with status 600 or 480.
	 */
	private int deleteAllserver() throws JSONException {
		HashMap<Integer, ContactInfor> serverlist = getAllServerContact(false);
		if(getStop(SyncType.Contact))
		{
						
			return 0;
		}
		int status= 0;
		int count = 0;
		int num = serverlist.size();
		StringBuffer deleteIDs = new StringBuffer();
		Iterator<Map.Entry<Integer, ContactInfor>> iter = serverlist.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<Integer, ContactInfor> entry = iter.next();
			Object key = entry.getKey();
			int id = Integer.parseInt(key.toString());
			count++;
			if (count == 1)
			{
				deleteIDs.append(id);
			}

			// Each batch closes on every 90th id or on the last one. The 90th id is not added to
			// the batch being sent; it starts the next one. With 95 ids, ids 1 to 89 go first,
			// then ids 90 to 95.
			if (count % 90 == 0 || count == num) {
				if(count == num && count != 1 )
				{
					if (deleteIDs.length() > 0)
					{
						deleteIDs.append(",");
					}
					deleteIDs.append(id);
				}
				HttpToolkit httpT = new HttpToolkit(
						GlobalUserInfo.DELETE_CONTACAT, mSyncType,mContext);
				JSONObject serverData = new JSONObject();
				serverData.put("ids", deleteIDs.toString());
				Log.d(TAG, "request param: " + serverData.toString());
				// Traffic counts the character length of the id string sent and of the reply.
				CONTACT_FLOW = CONTACT_FLOW + deleteIDs.toString().length();
				for (int k = 0; k < TRY_COUNT; k++) {
					status = httpT.DoPost(serverData);
					if (status == 200)
						break;
				}
				String response = httpT.GetResponse();
				CONTACT_FLOW = CONTACT_FLOW + response.length();
				// Only 600 and 480 abort; other failed batches are skipped and the loop goes on.
				if (status == 600 || 480 == status) {
					return -1;

				}
					deleteIDs = new StringBuffer();
					deleteIDs.append(id);
				
			} else {
				deleteIDs.append(",").append(id);
			}
		}
		
		return 1;
		
	}

	/**
	 * Uploads new photos one by one until the list or the source runs out. Returns the last upload
	 * status, 0 on cancel, 40016 as soon as it appears, and 404 for a network status of 600. Other
	 * failures move on to the next photo.
	 */
	private int postFastPhotoData(Context context, SyncSource contactSyncourd,
			int[] result, SyncListener syncListener) throws JSONException,
			IOException {

		int addCount = contactSyncourd.getClientAddNumber();

		int all = addCount;
		int count = 0;
		int status = 200;
		if (selectUploadPhotoList.size() > 0)
			all = selectUploadPhotoList.size();
		while (true) {
			if (getStop(SyncType.Photo))
				return 0;
			// Each photo restarts the progress bar: the progress thread resets to 0 and is held
			// within 0 to 2000 until the upload phase widens the band.
			postPhotoAgain = true;
			photoBegin = 0;
			photoEnd = 2000;
			SyncItem syncItem = null;
			if (selectUploadPhotoList.size() > 0) {
				// count indexes the selection, so the loop ends after the last selected path.
				if (count == selectUploadPhotoList.size())
					return status;
				syncItem = getSelectUploadPhoto(count);
				count++;
			} else {
				syncItem = contactSyncourd.getNextNewItem();
				if (syncItem == null) {
					return status;
				}
			}
			status = postPhotoData(contactSyncourd, syncItem, syncListener,
					result[3], all);
			if (status == 0)
				return 0;
			// A success moves the anchor forward after every photo, so an interrupted run does not
			// repeat finished ones.
			if (status == 200) {
				result[3]++;
				Log.e("add:" + syncItem.getKey());
				SyncPreferences.setClientPhotoLastAnchor(context, System.currentTimeMillis());
			}
			if (status == 40016)
				return status;
			if (status == 600) {
				return 404;
			}
			((PhotoItem) syncItem.getHashItem()).clear();

		}
	}

	/**
	 * Builds a SyncItem for the selected path at index count, with key "0" and the file's name,
	 * path, size and a time of lastModified divided by 10000.
	 */
	private SyncItem getSelectUploadPhoto(int count) {
		String path = selectUploadPhotoList.get(count);
		File f = new File(path);
		PhotoInfor photoInfor = new PhotoInfor();
		photoInfor.name = f.getName();
		photoInfor.time = f.lastModified() / 10000L;
		photoInfor.path = f.getAbsolutePath();
		photoInfor.size = f.length();

		PhotoItem aHashItem = new PhotoItem(photoInfor);
		SyncItem syncItem = new SyncItem("0");

		// Files missing from the no-upload list are flagged for renaming.
		if (!noUploadPootoList.contains(path)) {
			aHashItem.setNeedReName(true);
		}
		syncItem.setHashItem(aHashItem);
		syncItem.setTitle(aHashItem.getPath());
		syncItem.setContent(aHashItem.getContent());
		syncItem.setLastMotified((int) aHashItem.getLastModified());
		return syncItem;
	}
	
	/**
	 * Asks the server to restore contacts as of datetime, up to three attempts, and returns the
	 * last status. A datetime of 0 sends no request and returns 200.
	 */
	private int contactRestoreHistory(long datetime, SyncType syncType)throws JSONException
	{

		int status = 0;
		if (datetime != 0)
		{
			for (int k = 0; k < TRY_COUNT; k++) {
				HttpToolkit httpT = new HttpToolkit(
						GlobalUserInfo.CONTACT_RESTROE_HISTORY, syncType,mContext);
				JSONObject c = new JSONObject();
				c.put("dateline", datetime);
				status = httpT.DoPost(c);
				if (status == 200)
					break;
			}
			
			if(status == 200)
			{
				return 200;
			}
			else
			{
				return status;
			}
		}
		else
		{
			return 200;
		}
	}

	/**
	 * Animates photo upload progress on a 0 to 10000 scale. Every 500 ms the value grows by
	 * photoUtilNum, at least 2, and is clamped into [photoBegin, photoEnd]. It is held at 9990 or
	 * below until photoBegin reaches 10000. For example, when photoBegin becomes 2000 the next
	 * tick jumps straight to 2000.
	 */
	private void startCountPhotoThread(final NdPhotoSynchronizerListener mlister) {
		new Thread() {
			private int proccess;

			public void run() {
				try {
					while (mIsSyncPhotoToServer) {
						// postPhotoData sets this for each new photo so the count restarts from 0.
						if (postPhotoAgain) {
							proccess = 0;
							postPhotoAgain = false;
						}
						sleep(500);
						if (photoUtilNum < 2) {
							photoUtilNum = 2;
						}
						proccess = proccess + photoUtilNum;
						if (proccess < photoBegin) {
							proccess = photoBegin;
						}
						if (proccess > photoEnd) {
							proccess = photoEnd;
						}
						if (proccess > 9990) { 
							proccess = 9990;
						}
						if (photoBegin == 10000) {
							proccess = 10000;
						}
						if (mlister != null) {
							// The value is read when the posted Runnable runs, not when it was
							// posted, and nothing is shown once the run is stopped or finished.
							handler.post(new Runnable() {
								public void run() {
									if (!getStop(SyncType.Photo)
											&& mIsSyncPhotoToServer) {
										mlister.postOnePhoto(proccess, 10000);
									}
								}
							});
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Animates contact progress out of all. Every 500 ms it adds contactUtilNum, at least 1, then
	 * clamps into [contactBegin, contactEnd] and to all. isSyncToserver picks both the flag that
	 * keeps it looping and the listener callback it uses.
	 */
	private void startCountContactThread(final SyncListener mlister,
			final int all, final boolean isSyncToserver) {
		new Thread() {
			private int proccess;

			public void run() {
				try {
					while (isSyncToserver ? mIsSyncToServer : mIsSyncToLocal) {
						sleep(500);
						if (contactUtilNum < 1) {
							contactUtilNum = 1;
						}
						proccess = proccess + contactUtilNum;
						if (proccess < contactBegin) {
							proccess = contactBegin;
						}
						if (proccess > contactEnd) {
							proccess = contactEnd;
						}
						if (proccess > all) {
							proccess = all;
						}

						if (mlister != null) {
							handler.post(new Runnable() {
								public void run() {
									if (!getStop(SyncType.Contact)) {
										if (isSyncToserver) {
											if (mIsSyncToServer) {
												mlister
														.synchronizeDidSyncServer(
																proccess, all);
											}
										} else {
											if (mIsSyncToLocal) {
												mlister
														.synchronizeDidSyncLocal(
																proccess, all);
											}

										}
									}
								}
							});
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Progress step per 500 ms tick, set from request timing: 25000 divided by the milliseconds
	 * since the previous batch, so a 5000 ms gap gives 5.
	 */
	private int contactUtilNum = 2;

	/**
	 * Progress window for the contact thread, moved forward by each batch of uploads or downloads.
	 */
	private int contactBegin = 0;
	private int contactEnd = 0;

	/**
	 * Downloads server contacts and applies adds, updates and deletes to the local store. Returns
	 * 0 when done, -1 when the server list cannot be fetched, and -2 when cancelled or when a
	 * batch fetch returns nothing, in which case the source is cancelled and the first three
	 * counters are zeroed.
	 */
	private int downLoadContact(SyncSource syncSource, Context context,
			SyncType syncType, int[] result, SyncListener syncListener,
			ContactSyncType secondSynctype, long datetime)
			throws JSONException {
		contactUtilNum = 2;
		contactBegin = 0;
		contactEnd = 0;
		boolean isHistoryEx = false;

		// The snapshot endpoints are used only for HistoryEx with a non-zero time.
		if (secondSynctype == ContactSyncType.HistoryEx 
				&& mDatetime != 0)
		{
			isHistoryEx = true;
		}
		
		Long downtime = System.currentTimeMillis();
		long time = System.currentTimeMillis();
		List<Integer> needDeleteMomoList = new ArrayList<Integer>();
		ContactSyncSource contactSync = (ContactSyncSource) syncSource;
		// 获取服务器联系人
		HashMap<Integer, ContactInfor> allServerContact = getAllServerContact(isHistoryEx);
		if (getStop(SyncType.Contact)) {
			return 0;
		}
		Log.e("获取服务器联系人时间：" + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		// null from getAllServerContact at this point means no 200 reply after all attempts,
		// because a stop is caught by the check above.
		if (allServerContact == null) {
			return -1;
		}

		// Server-driven modes fetch every server contact, and the local contacts saved by
		// getBeforeTimeMachine are removed after the download.
		if (secondSynctype == ContactSyncType.SyncByServer
				|| secondSynctype == ContactSyncType.HistoryEx
				|| secondSynctype == ContactSyncType.History )
		{
			Iterator<Map.Entry<Integer, ContactInfor>> iter = allServerContact.entrySet().iterator();
			while (iter.hasNext()) 
			{
				Map.Entry<Integer, ContactInfor> entry = iter.next();
				Object key = entry.getKey();
				needAddMomoList.add(Integer.parseInt(key.toString()));
			}
			
			contactSync.getBeforeTimeMachine();

		} else {
			contactSync.getNeedContact(allServerContact, needAddMomoList,
					needUpdateMomoList, needDeleteMomoList, syncListener);
		}
	
		// Total passed to the download progress thread: deletes plus adds plus updates.
		int allSyncLocal = needDeleteMomoList.size()
				+ needAddMomoList.size() + needUpdateMomoList.size();

		startCountContactThread(syncListener, allSyncLocal, false);
		Log.e("获取需要增改删，与删除本地联系人时间："
				+ (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();

		// 2.到服务器端下载相关的联系人信息
		StringBuffer momoids = new StringBuffer();
		// Ids are sent in batches of DOWN_NUM. A batch is flushed when the next one starts and at
		// the last index. For 120 ids the requests cover indexes 0 to 49, 50 to 99 and 100 to 119.
		for (int i = 0; i < needAddMomoList.size(); i++) {
			if (getStop(SyncType.Contact)) {
				contactSync.cannel();
				result[0] = 0;
				result[1] = 0;
				result[2] = 0;
				return -2;
			}

			if (i % DOWN_NUM == 0) {
				if (i != 0) {
					String reponse = getServerContactData(momoids
							.toString(), isHistoryEx);
					// A null reply sets the contact stop flag, so the next stop check returns -2.
					if (reponse == null) {
						sContact_Stop = true;
						continue;
					}
					contactSync.addItem(reponse);
					momoids = new StringBuffer();
				}
				momoids.append(needAddMomoList.get(i));
			} else {
				momoids.append(",");
				momoids.append(needAddMomoList.get(i));
			}

			if (i == (needAddMomoList.size() - 1)) {
				if (getStop(SyncType.Contact)) {
					contactSync.cannel();
					result[0] = 0;
					result[1] = 0;
					result[2] = 0;
					return -2;
				}
				String reponse = getServerContactData(momoids
						.toString(), isHistoryEx);
				if (reponse == null) {
					sContact_Stop = true;
					continue;
				}
				contactSync.addItem(reponse);
			}
			result[0]++;
			
			// Progress window in steps of 50. After 73 adds the index is 50, so the bar runs from
			// 50 up to 100 plus the update and delete counts.
			int index = ((result[0] - 1) / 50) * 50;
			contactBegin = index;
			contactEnd = index + 50 + result[1] + result[2];
		}
		Log.e("向服务器请求联系人数据，并插入本地时间："
				+ (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();

		// 3.更新momoid,modify_at
		momoids = new StringBuffer();
		int i = 0;
		// Same batching as the add loop, keyed by server id, but replies go to updateItem; i
		// counts entries so the last one flushes the final batch.
		for (Map.Entry<Integer, Integer> entry : needUpdateMomoList
				.entrySet()) {
			if (getStop(syncType)) {
				contactSync.cannel();
				result[0] = 0;
				result[1] = 0;
				result[2] = 0;
				return -2;
			}
			if (i % DOWN_NUM == 0) {
				if (i != 0) {
					String reponse = getServerContactData(momoids
							.toString(), isHistoryEx);
					if (reponse == null) {
						sContact_Stop = true;
						continue;
					}
					contactSync.updateItem(reponse);
					momoids = new StringBuffer();
				}
				momoids.append(entry.getKey());
			} else {
				momoids.append(",");
				momoids.append(entry.getKey());
			}
			if (i == (needUpdateMomoList.size() - 1)) {
				if (getStop(SyncType.Contact)) {
					((ContactSyncSource) syncSource).cannel();
					result[0] = 0;
					result[1] = 0;
					result[2] = 0;
					return -2;
				}

				String reponse = getServerContactData(momoids
						.toString(), isHistoryEx);
				if (reponse == null) {
					sContact_Stop = true;
					continue;
				}
				contactSync.updateItem(reponse);
			}
			i++;
			result[1]++;
			
			int index = ((result[1] - 1) / 50) * 50;
			// The update window sits after the adds: with 120 adds and 10 updates it runs from 120
			// up to 170 plus the deletes.
			contactBegin = result[0] + index;
			contactEnd = index + 50 + result[0] + result[2];
		}
		Log.e("向服务器请求联系人数据，并修改本地时间："
				+ (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();

		if (getStop(syncType)) {
			contactSync.cannel();
			result[0] = 0;
			result[1] = 0;
			result[2] = 0;
			return -2;
		}

		// Stops the download progress thread before the local deletes, which take the result array
		// to count them.
		mIsSyncToLocal = false;
		contactSync.deleteContacts(result);
		
		
		if(secondSynctype == ContactSyncType.SyncByServer
				|| secondSynctype == ContactSyncType.HistoryEx
				|| secondSynctype == ContactSyncType.History )
		{
			contactSync.deleteBeforeTimeMachine();
		}

		// Commits the local changes; RestoreOnly then skips refreshing the stored item hashes.
		contactSync.commitSync();
		Log.e("刷数系统据库时间：" + (System.currentTimeMillis() - time));
		if (secondSynctype != ContactSyncType.RestoreOnly) {
			time = System.currentTimeMillis();
			contactSync.updateItemsHash();
			Log.e("更新自建数据库时间：" + (System.currentTimeMillis() - time));
			Log.e("下载总时间：" + (System.currentTimeMillis() - downtime));
		}
		// The contact anchor is stored only after a download that finished, even if a stop arrives
		// just after.
		SyncPreferences.setContactLastAnchor(context, System.currentTimeMillis());
		if (getStop(syncType)) {
			return -2;
		}
		return 0;
	}

	/**
	 * Time of the previous batch fetch, used to derive contactUtilNum; it keeps its value across
	 * runs on this instance.
	 */
	private long lastGetServerContactDataTime = 0L;

	/**
	 * Posts a comma-separated id list to the batch fetch endpoint, or to the snapshot batch
	 * endpoint with dateline when isHistroy is set. It retries only while the status is 600 or 480
	 * and returns null when the last attempt still got one of them; any other status returns the
	 * reply body.
	 */
	private String getServerContactData(String ids, boolean isHistroy) throws JSONException {
		if (lastGetServerContactDataTime != 0) {
			contactUtilNum = (int) (25000 / (System.currentTimeMillis() - lastGetServerContactDataTime));
		} else
			contactUtilNum = 2;
		lastGetServerContactDataTime = System.currentTimeMillis();
		int status = 0;
		String reposon = null;
		HttpToolkit httpT = null;
		for (int k = 0; k < TRY_COUNT; k++) {
			JSONObject serverData = new JSONObject();
			serverData.put("ids", ids);
			if(isHistroy)
			{
				serverData.put("dateline", mDatetime);
				httpT = new HttpToolkit(
						GlobalUserInfo.CONTACT_SNAPSHOWBATCH, mSyncType,mContext);
			}
			else
			{
				httpT = new HttpToolkit(
						GlobalUserInfo.GET_SOME_CONTACAT, mSyncType,mContext);
			}
			Log.d(TAG, "request param: " + serverData.toString());
			status = httpT.DoPost(serverData);
			if (status != 600 && status != 480)
				break;
		}
		if (status != 600 && status != 480) {
			reposon = httpT.GetResponse();
			CONTACT_FLOW = CONTACT_FLOW + reposon.length();
		}
		return reposon;
	}

	/**
	 * Fetches the list of server contacts, with id, modified_at and avatar per entry, keyed by
	 * server id. Returns null on a stop request or when no attempt gets 200. Ids deleted earlier
	 * in this run are left out.
	 */
	private HashMap<Integer, ContactInfor> getAllServerContact(boolean isHistory)
			throws JSONException {

		Log.e("下载服务器上所有的简要联系人数据");
		HashMap<Integer, ContactInfor> allServerContact = new HashMap<Integer, ContactInfor>();
		String response = "";
		HttpToolkit httpT = null;
		
		int status = 0;
		for (int i = 0; i < TRY_COUNT; i++) {
			if (getStop(SyncType.Contact))
				return null;
			if(isHistory)
			{
				// History mode reads the snapshot at mDatetime instead of the current list.
				httpT = new HttpToolkit(
						GlobalUserInfo.CONTACT_SNAPSHOT + mDatetime+ ".json?fields=avatar", mSyncType,mContext);
			}else
			{
				httpT = new HttpToolkit(
						GlobalUserInfo.GET_CONTACAT, mSyncType,mContext);
			}
			status = httpT.DoGet();
			if (status == 200)
				break;
		}

		if (status != 200) {
			allServerContact = null;
		} else {
			Log.e("开始添加联系人");
			response = httpT.GetResponse();
			CONTACT_FLOW = CONTACT_FLOW + response.length();
			JSONArray reponseArray = new JSONArray(response);
			int count = reponseArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject item = reponseArray.getJSONObject(i);
				int momoid = item.getInt("id");
				if (needDeleteContactList.contains(momoid)) {
					continue;
				}
				ContactInfor contactInfor = new ContactInfor(0, false);
				contactInfor.lastMoftied = item.getInt("modified_at");
				contactInfor.photoUri = item.getString("avatar");
				allServerContact.put(momoid, contactInfor);
			}
		}

		return allServerContact;
	}

	/**
	 * Sends local changes in three phases: deletes in batches of up to 99 server ids, updates one
	 * request each, and adds in batches of 50. Returns 0 when done or stopped and -1 when a
	 * request ends with status 600 or 480. The contact anchor moves forward after each request so
	 * finished work is not resent.
	 */
	private int postFastData(Context context, SyncSource contactSyncourd,
			int[] result, SyncListener syncListener) throws JSONException {

		int addCount = contactSyncourd.getClientAddNumber();

		int replaceCount = contactSyncourd.getClientReplaceNumber();
		int deleteCount = contactSyncourd.getClientDeleteNumber();
		int all = addCount + replaceCount + deleteCount; // get edited
		int allCount = 0;
		startCountContactThread(syncListener, all, true);

		JSONObject backupJson = new JSONObject();
		boolean isBreak = true;

		// 0. delete
		JSONObject deleteJson = new JSONObject();
		int count = 0;
		int status = 0;
		HttpToolkit httpT;
		int deleteAllCount = 0;
		StringBuffer deleteIDs = new StringBuffer();
		HashMap<Integer, Integer> deleteList = new HashMap<Integer, Integer>();
		while (true) {

			if (getStop(SyncType.Contact))
				return 0;
			isBreak = false;
			SyncItem syncItem = contactSyncourd.getNextDeletedItem();
			if (syncItem == null) {
				isBreak = true;
			} else {
				// Delete progress is drawn within the block of 50 that holds the current position,
				// capped at the delete count.
				contactBegin = (allCount / 50) * 50;
				contactEnd = deleteCount;
				deleteAllCount++;
				allCount++;
			}

			if (!isBreak) {
				// Maps server id to local id so handleDelete can find the local record from the
				// ids in the reply.
				deleteList.put(Integer.valueOf(syncItem.getMomoKey()), Integer.valueOf(syncItem.getKey()));
				count++;
				if (count == 1)
				{
					deleteIDs.append(syncItem.getMomoKey());
				}
				else
				{
					deleteIDs.append("," + syncItem.getMomoKey());
				}

				needDeleteContactList.add(Integer.valueOf(syncItem.getMomoKey()));
			}

			// A batch is sent at 99 ids, or at the end of the items if any ids are pending.
			if (count == 99 || (isBreak && count != 0)) {
				httpT = new HttpToolkit(GlobalUserInfo.DELETE_CONTACAT,
						mSyncType,mContext);
				deleteJson = new JSONObject();
				deleteJson.put("ids", deleteIDs.toString());
				Log.d(TAG, "request param: " + deleteJson.toString());
				CONTACT_FLOW = CONTACT_FLOW + deleteIDs.toString().length();
				for (int k = 0; k < TRY_COUNT; k++) {
					status = httpT.DoPost(deleteJson);
					if (status == 200)
						break;
				}
				String response = httpT.GetResponse();
				CONTACT_FLOW = CONTACT_FLOW + response.length();

				if (status == 200) {
					handleDelete(contactSyncourd, response, deleteList, result);
				} else if (status == 600 || 480 == status) {
					return -1;
				}
				SyncPreferences.setContactLastAnchor(context, System.currentTimeMillis());
				deleteIDs = new StringBuffer();
				deleteList = new HashMap<Integer, Integer>();
				count = 0;
			}
			if (isBreak)
				break;
		}

		// 1. update
		count = 0;
		while (true) {
			if (getStop(SyncType.Contact))
				return 0;
			SyncItem syncItem = contactSyncourd.getNextUpdatedItem();
			if (syncItem == null)
				break;
			else {
				contactBegin = allCount;
				contactEnd = allCount + 1;
				allCount++;
			}
			count++;
			JSONObject nextjson = syncItem.getContent();
			// The update body is the item's own JSON under its local key, plus mode and the local
			// modification time.
			backupJson = new JSONObject(nextjson.get(syncItem
					.getKey()).toString());
			backupJson.put("mode", "default");
			backupJson.put("modified_at", syncItem.getLastMotified());
			httpT = new HttpToolkit(GlobalUserInfo.UPDATE_CONTACAT
					+ syncItem.getMomoKey() + ".json", mSyncType,mContext);
			Log.d(TAG, "request param: " + backupJson.toString());
			CONTACT_FLOW = CONTACT_FLOW + backupJson.toString().length();
			for (int k = 0; k < TRY_COUNT; k++) {
				status = httpT.DoPost(backupJson);
				// 303 and 409 end the retries as final answers, not as failures.
				if (status == 200 || status == 303 || status == 409)
					break;
			}
			String response = httpT.GetResponse();
			CONTACT_FLOW = CONTACT_FLOW + response.length();
			if (status == 200 || status == 303) {
				handleReplace(contactSyncourd, syncItem.getKey(), response,
						result);
			} else if (status == 409) {
				// 409 saves the item so the add phase below uploads it as a new contact.
				contactSyncourd.saveUpdateFailneedAddItem();
			} else if (status == 600 || 480 == status) {
				return -1;
			}
			SyncPreferences.setContactLastAnchor(context, System.currentTimeMillis());
		}

		// 2. add
		int addAllCount = 0;
		count = 0; // 每50条添加一次
		contactUtilNum = 2;
		backupJson = new JSONObject();
		HashMap<String, Contact> addContactList = new HashMap<String, Contact>();
		long lastTime = 0L;
		while (true) {
			if (getStop(SyncType.Contact))
				return 0;
			// count goes up before the item is fetched, so an ending pass with nothing pending
			// sees count 1 and sends nothing. With 3 new items, the fourth pass has count 4 and
			// sends all 3.
			count++;
			isBreak = false;
			SyncItem syncItem = contactSyncourd.getNextNewItem();
			if (syncItem == null) {
				// Items whose update got 409 are added after the new ones; they do not move the
				// progress window.
				syncItem = contactSyncourd.getUpdateFailneedAddItem();
				if (syncItem == null) {
					isBreak = true;
				}
			} else {
				contactBegin = (allCount / 50) * 50;
				contactEnd = contactBegin + 50;
				addAllCount++;
				allCount++;
			}
			if (!isBreak) {
				JSONObject nextjson2 = syncItem.getContent();
				addContactList.put(syncItem.getKey(), (Contact) syncItem
						.getHashItem());
				backupJson.put(syncItem.getKey(), nextjson2.get(syncItem
						.getKey()));
			}
			if (count == 50 || (isBreak && count != 1)) {
				if (lastTime != 0) {
					// Progress speed comes from the time between add batches; the divisor is at
					// least 1 ms.
					contactUtilNum = (int) (25000 / Math.max(1L, System
							.currentTimeMillis() - lastTime));
				}
				lastTime = System.currentTimeMillis();
				httpT = new HttpToolkit(GlobalUserInfo.ADD_CONTACAT,
						mSyncType,mContext);
				JSONObject serverData = new JSONObject();

				serverData.put("data", backupJson);
				Log.d(TAG, "request param: " + serverData.toString());
				CONTACT_FLOW = CONTACT_FLOW + serverData.toString().length();
				for (int k = 0; k < TRY_COUNT; k++) {
					status = httpT.DoPost(serverData);
					Log.d(TAG, status + "request response: " + httpT.GetResponse());
					if (status == 200)
						break;
				}
				String response = httpT.GetResponse();
				CONTACT_FLOW = CONTACT_FLOW + response.length();
				if (status == 200) {
					handleAdd(contactSyncourd, response, addContactList, result);
				} else if (status == 600 || 480 == status) {
					return -1;
				}
				addContactList = new HashMap<String, Contact>();
				SyncPreferences.setContactLastAnchor(context, System.currentTimeMillis());
				count = 0;
				backupJson = new JSONObject();
			}
			if (isBreak)
				break;
		}
		return 0;
	}

	private long lastSlowDataTime = 0L;

	/**
	 * Drains every item the source yields after beginSync(201) into one add request keyed by local
	 * key, skipping items flagged as null data. Returns NOITEMS when there is no first item, 200
	 * when all items were empty, -1 for status 600 or 480, and otherwise the last status.
	 */
	private int postSlowData(Context context, SyncSource contactSyncourd,
			int[] result, ContactSyncType secondSynctype) throws JSONException {
		SyncItem syncItem = contactSyncourd.getNextItem();
		int status = 0;
		JSONObject data = new JSONObject();
		HashMap<String, Contact> addContactList = new HashMap<String, Contact>();
		contactBegin = result[3];
		contactEnd = result[3] + 50;
		// The speed estimate uses the gap since the previous slow batch; the first batch keeps the
		// current value.
		if (lastSlowDataTime != 0) {
			contactUtilNum = (int) (25000 / (System.currentTimeMillis() - lastSlowDataTime));
		}
		lastSlowDataTime = System.currentTimeMillis();
		if (syncItem == null) {
			return NOITEMS;
		}
		if (getStop(SyncType.Contact))
			return 0;

		do {
			if (!syncItem.isNulldata()) {
				JSONObject nextjson = syncItem.getContent();
				addContactList.put(syncItem.getKey(), (Contact) syncItem
						.getHashItem());
				data.put(syncItem.getKey(), nextjson
						.get(syncItem.getKey()));
			}
		} while ((syncItem = contactSyncourd.getNextItem()) != null);
		if (data.length() == 0) {
			return 200;
		} else {
			HttpToolkit httpT = new HttpToolkit(GlobalUserInfo.ADD_CONTACAT,
					mSyncType,mContext);
			JSONObject serverData = new JSONObject();
			serverData.put("data", data);
			CONTACT_FLOW = CONTACT_FLOW + serverData.toString().length();
			Log.d(TAG, "request param: " + serverData.toString());
			for (int k = 0; k < TRY_COUNT; k++) {
				status = httpT.DoPost(serverData);
				if (status == 200)
					break;
			}
			if (status == 200) {
				String response = httpT.GetResponse();
				handleAdd(contactSyncourd, response, addContactList, result);
			} else if (status == 600 || 480 == status) {
				return -1;
			}
			SyncPreferences.setContactLastAnchor(context, System.currentTimeMillis());
		}
		return status;
	}

	/**
	 * Uploads the next slow item with up to three attempts. Returns NOITEMS when none is left, 0
	 * when stopped, 40016 as soon as it appears, 404 for status 600, and otherwise the last
	 * status, 200 meaning uploaded and counted.
	 */
	private int postPhotoSlowData(Context context, SyncSource contactSyncourd,
			int[] result, Context photoContext, int all, SyncListener layer)
			throws JSONException, IOException {
		SyncItem syncItem = contactSyncourd.getNextItem();
		int status = 0;
		if (syncItem == null) {
			return NOITEMS;
		}
		for (int i = 0; i < TRY_COUNT; i++) {
			if (getStop(SyncType.Photo))
				return 0;
			postPhotoAgain = true;
			photoBegin = 0;
			photoEnd = 2000;
			status = postPhotoData(contactSyncourd, syncItem, layer, result[3], all);
			if (status == 0)
				return 0;
			if (status == 200) {
				result[3]++;
				break;
			} else if (status == 40016) {
				return status;
			} else if (status == 600) {
				return 404;
			}
		}
		if (getStop(SyncType.Photo))
			return 0;
		((PhotoItem) syncItem.getHashItem()).clear();
		if (status == 200) {
			SyncPreferences.setClientPhotoLastAnchor(photoContext, System.currentTimeMillis());
		}
		return status;
	}

	private int photoUtilNum = 3;

	/**
	 * Uploads one photo. It posts the file's metadata; if the server reports the file already
	 * stored, it records it at once, otherwise it sends the rest of the file in chunks from the
	 * server's offset. Returns 200 on success, 0 when stopped or after three failed attempts, 600
	 * on network failure, or a service error code.
	 */
	private int postPhotoData(SyncSource contactSyncourd, SyncItem syncItem,
			final SyncListener syncListener, int restult, final int all)
			throws JSONException, IOException {
		final String finalPath;
		final int finalResult;
		final int finalAll;
		long lastTime = 0;
		int uploadProgressStart = 2000;
		int progressFull = 10000;
		PhotoSyncSource photoSync = (PhotoSyncSource) contactSyncourd;
		HttpToolkit httpT;
		JSONObject serverData = syncItem.getContent();
		PhotoItem photoInfo = (PhotoItem) syncItem.getHashItem();

		// Tells the listener which photo starts, as item restult of all; the notice is skipped
		// when restult exceeds all.
		if (syncListener != null) {
			finalResult = restult;
			finalAll = all;
			finalPath = photoInfo.getPath();
			handler.post(new Runnable() {
				public void run() {
					if (getStop(SyncType.Photo) && !mIsSyncPhotoToServer) {
						return;
					}
					if (finalResult > finalAll)
						return;
					((NdPhotoSynchronizerListener) syncListener)
							.synchronizeDidSyncPhotoServer(finalResult,
									finalAll, finalPath);
				}
			});
		}
		serverData.put("type", "1");
		serverData.put("device_id", GlobalUserInfo.getDeviceIMEI());
		serverData.put("md5", photoInfo.getMd5());
		Date date = new Date(new File(photoInfo.getPath()).lastModified());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formatter.format(date);
		// The datetime field is the file's modification time formatted as yyyyMMddHHmmss in the
		// device's time zone.
		serverData.put("datetime", dateString);

		httpT = new HttpToolkit("https://v1.api.cloud.example/mocloud/file_upload.json", mSyncType,mContext);
		Log.d(TAG, "request param: " + serverData.toString());
		String response = "";
		int status = 0;
		boolean isOK = false;
		String path = photoInfo.getPath();
		// Each attempt re-posts the metadata, so a failed chunk resumes from the offset the server
		// reports next.
		for (int k1 = 0; k1 < TRY_COUNT; k1++) {
			photoBegin = uploadProgressStart;
			photoEnd = progressFull;
			if (getStop(SyncType.Photo))
				return 0;
			status = httpT.DoPost(serverData);
			if (status == 600) {
				return 600;
			}
			response = httpT.GetResponse();
			PHOTO_FLOW = PHOTO_FLOW + response.length();

			// An error reply that contains 40040 ends the upload as unsupported; when the size
			// field is 0 the path is remembered as unsupported.
			if (response.contains("error") && response.contains("40040")) {
				if (serverData.getLong("size") == 0)
					SettingPreferences.setNoSupportPhotoPath(mContext, path);
				return NOSUPPOT;
			}
			if (response.contains("error") && response.contains("40016")) {
				return 40016;
			}
			if (status == 200) {
				JSONObject responseItem = new JSONObject(response);
				boolean uploaded = responseItem.getBoolean("uploaded");
				String id = null;
				// The upload id comes from upload_id when present, otherwise from id.
				if (responseItem.has("upload_id")) {
					id = responseItem.getString("upload_id");
				} else if (responseItem.has("id")) {
					id = responseItem.getString("id");
				}
				if (uploaded) {
					isOK = true;
				} else {
					File photoFile = new File(path);
					long hasUploadSize = responseItem.getLong("offset");
					long allphotoLength = photoFile.length();
					long photoLength = allphotoLength - hasUploadSize;
					long realHasUpload = 0;
					long currHasUploadsize = hasUploadSize;
					// The chunk size is fixed for the whole upload. A 350 KB file with offset 0
					// goes as 100, 100, 100 and 50 KB; a 30 KB remainder goes as 10 KB chunks.
					int uploadsize = MAX_UPLOADSIZE;
					if (photoLength > BIG_MAX_UPLOADSIZE) {
						uploadsize = BIG_MAX_UPLOADSIZE;
					}

					BufferedInputStream in = new BufferedInputStream(
							new FileInputStream(path));

					// The file is read from the server's offset, so each chunk is sent at the
					// offset it was read from. The loop ends when hasUploadSize reaches the file
					// length.
					try {
					in.skip(hasUploadSize);
					while (true) {
						long noUploadSize = allphotoLength - hasUploadSize;
						if (noUploadSize <= 0) {
							in.close();
							isOK = true;
							break;
						}
						if (getStop(SyncType.Photo))
							return 0;
						// The last chunk is cut to what remains, so each request's length
						// parameter matches the bytes sent.
						int length = 0;
						if (noUploadSize > uploadsize)
							length = uploadsize;
						else
							length = (int) noUploadSize;
						String finalUrl = "https://v1.api.cloud.example/mocloud/file_upload/"
								+ id + ".json?length=" + length;
						httpT = new HttpToolkit(finalUrl, mSyncType,mContext);
						byte uploadPhoto[] = new byte[length];
						in.read(uploadPhoto);
						currHasUploadsize += length;

						if (currHasUploadsize > hasUploadSize) {
							// Progress maps bytes sent into the 2000 to 10000 band: with 500 of
							// 1000 remaining KB sent, it is 2000 + 0.5 × 8000 = 6000.
							int process = (int) (2000.0f + (realHasUpload * 1.f / photoLength) * 8000.0f);
							if (lastTime != 0) {
								// The step is this chunk's share of the 8000 band, scaled to one
								// 500 ms tick: a 100 KB chunk of 1000 KB taking 1000 ms gives 0.1
								// × 8000 × 500 / 1000 = 400.
								photoUtilNum = (int) ((length * 1.f / photoLength)
										* 8000.0f
										* 500.0f / (System
										.currentTimeMillis() - lastTime));
							}
							lastTime = System.currentTimeMillis();

							if (process > photoBegin && lastTime != 0) {
								photoBegin = process;
							}
							ByteArrayEntity byteArrayEntity = new ByteArrayEntity(
									uploadPhoto);
							PHOTO_FLOW = PHOTO_FLOW + length;
							int code = httpT
									.DoPostByteArray(byteArrayEntity);
							Log.e("code:" + code);
							
							// A code of 0 from the chunk post is treated as a network failure.
							if(code==0)
							{
								return 600;
							}
							uploadPhoto = null;
							String uploadResponse = httpT.GetResponse();
							PHOTO_FLOW = PHOTO_FLOW + uploadResponse.length();

							JSONObject uploadResponseItem = new JSONObject(
									uploadResponse);
							// Only a 200 advances the offsets; a 400 with a known error code ends
							// the upload with that code.
							if (code == 200) {
								hasUploadSize += length;
								realHasUpload += length;
							} else if (code == 400) {
								Log.e(uploadResponse);
								if (uploadResponseItem.has("error_code")) {
									uploadResponseItem.getInt("error_code");
									String error = uploadResponseItem
											.getString("error");
									if (error.contains("40016")) {
										return 40016;
									} else if (error.contains("40010")) {
										return NOEXISTID;
									} else if (error.contains("40012")) {
										SettingPreferences
												.setNoSupportPhotoPath(mContext,
														path);
										return 40012;
									}
								}
							}
							// Any other failure leaves the chunk loop with isOK false, and the
							// outer loop asks the server for a new offset.
							if (code != 200) {
								break;
							}
						}
					}
					} finally {
						in.close();
					}
				}
				// The finished upload is recorded in the photo source, and photoBegin at 10000
				// makes the progress thread show completion.
				if (isOK) {
					Log.e("上传成功:" + id);
					photoSync.insert(id, path, syncItem
							.getLastMotified(), true, 0, syncItem.getTitle());
					photoBegin = progressFull;
					return 200;
				}
			} else if (status == 40016) {
				return status;
			}
		}
		return 0;
	}

	/**
	 * Applies one update reply. A modified_at of 0 queues the server id for refetch in the
	 * download phase; otherwise the local and server ids are stored as a mapping. Counts one
	 * replace in result[4] either way.
	 */
	private int handleReplace(SyncSource syncsource, String key,
			String response, int[] result) throws JSONException {
		List<Integer> updateContactID = new ArrayList<Integer>();
		List<MomoInfo> updateMomoID = new ArrayList<MomoInfo>();
		JSONObject responseJsonItem = new JSONObject(response);
		int id = responseJsonItem.getInt("id");
		int modified_at = responseJsonItem.getInt("modified_at");
		if(modified_at == 0)
		{
			needUpdateMomoList.put(id, Integer.valueOf(key));
		}
		else
		{
			MomoInfo momoConctactInfo = new MomoInfo(id, modified_at);
			updateContactID.add(Integer.valueOf(key));
			updateMomoID.add(momoConctactInfo);
		}
		
		syncsource.update(updateContactID, updateMomoID);
		result[4]++;

		return 200;
	}

	/**
	 * Reads the add reply, a JSON object keyed by local id, for every contact in the batch, and
	 * stores all new local-to-server mappings in one insert. 201 counts an upload and records the
	 * server id. 303 means the server already has the contact; other statuses are ignored. Local
	 * keys must parse as integers.
	 */
	public int handleAdd(SyncSource syncSource, String response,
			HashMap<String, Contact> addContactList, int[] result)
			throws JSONException {
		JSONObject responseJson = new JSONObject(response);
		List<Integer> backupContactID = new ArrayList<Integer>();
		List<MomoInfo> backupMomoID = new ArrayList<MomoInfo>();

		Iterator<Map.Entry<String, Contact>> iter = addContactList.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, Contact> entry = iter.next();
			Object key = entry.getKey();
			JSONObject responseJsonItem = responseJson.getJSONObject( key.toString());
			int status = responseJsonItem.getInt("status");
			int id = responseJsonItem.getInt("id");
			int modified_at = responseJsonItem.getInt("modified_at");
			MomoInfo momoConctactInfo = new MomoInfo(id, modified_at);
			switch (status) {
			case 201:
				result[3]++;
				backupContactID.add(Integer.parseInt(key.toString()));
				backupMomoID.add(momoConctactInfo);
				uploadContactID.put(id, Integer.parseInt(key.toString()));
				break;
			// For 303 with modified_at 0, the mapping is stored only if no local contact has that
			// server id yet, and a replace is counted. Otherwise an existing local mapping makes
			// this local contact a duplicate to delete, and the mapping is stored when none
			// exists.
			case 303:
				ContactSyncSource contactSouce = (ContactSyncSource) syncSource;	
				if(modified_at == 0)
				{
					if(!contactSouce.existMoMoId(id))
					{
						backupContactID.add(Integer.parseInt(key.toString()));
						backupMomoID.add(momoConctactInfo);
					}
					result[4]++;
				}
				else 
				{
					if (contactSouce.existMoMoId(id))
					{
						contactSouce.addDeleContactList(key.toString());
					}
					else 
					{
						backupContactID.add(Integer.parseInt(key.toString()));
						backupMomoID.add(momoConctactInfo);
					}
				}

				break;
			default:

			}
		}
		syncSource.insert(backupContactID, backupMomoID);
		addContactList.clear();

		Log.e(TAG, response);
		return 200;
	}

	/**
	 * Reads the delete reply, a JSON array of status and server id, and maps each server id back
	 * to its local id through deleteList. Status 200 counts a server delete; 404 also removes the
	 * local record but is not counted. Other statuses keep the local record.
	 */
	public int handleDelete(SyncSource syncSource, String response,
			HashMap<Integer, Integer> deleteList, int[] result)
			throws JSONException {
		List<Integer> deleteContactID = new ArrayList<Integer>();

		JSONArray responseJson = new JSONArray(response);
		int count = responseJson.length();
		for (int i = 0; i < count; i++) {
			JSONObject responseJsonItem = responseJson.getJSONObject(i);
			int status = responseJsonItem.getInt("status");
			int id = responseJsonItem.getInt("id");

			switch (status) {
			case 200:
				result[5]++;
				deleteContactID.add(deleteList.get(Integer.valueOf(id)));
				break;
			case 404:
				deleteContactID.add(deleteList.get(Integer.valueOf(id)));
				break;
			default:
			}
		}
		syncSource.delete(deleteContactID);

		Log.e(TAG, response);
		return 200;
	}

	/**
	 * Stores the caller's list itself and ignores null, keeping the previous list.
	 */
	public void setSelectUploadPhotoList(ArrayList<String> selectUploadPhotoList) {
		if (selectUploadPhotoList != null)
			this.selectUploadPhotoList = selectUploadPhotoList;
	}

	/**
	 * Stores the caller's list itself and ignores null, keeping the previous list.
	 */
	public void setNoUploadPootoList(ArrayList<String> noUploadList) {
		if (noUploadList != null)
			this.noUploadPootoList = noUploadList;
	}

	public static void pause() {
		isPause = true;
	}

	/**
	 * Clears the pause flag, sets the contact stop flag to realStop and wakes every thread waiting
	 * on Contactlock.
	 */
	public static void unpause(boolean realStop) { 
		isPause = false; 
		isRealStop = realStop;
		sContact_Stop = realStop;
		synchronized (Contactlock) {
			Contactlock.notifyAll();
		}
	}

	/**
	 * Returns the stop flag for contacts or photos; any other type reads as not stopped.
	 */
	private boolean getStop(SyncType syncType) {
		boolean stop = false;
		if(syncType == SyncType.Contact)
		{
			stop = sContact_Stop;
		}
		else if(syncType == SyncType.Photo)
		{
			stop = sPhoto_Stop;
		}
		return stop;
	}
	
}
