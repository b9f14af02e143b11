/*
 * Provides call-log backup, restore and backup-history queries through one shared instance. Backup
 * and restore each start a new thread that runs a fresh PimSyncManager. History queries send the
 * request up to three times until a 200 response arrives, then turn each entry of the response's
 * "backup" array into a BackupHistoryItem. The static context and handler must be set, by init or
 * by getInstance copying them from NdSynchronizer, before any asynchronous call, because the
 * background threads post every listener callback through that handler. cancel stops whichever
 * manager was created last.
 */
package com.nd.sync.android.manager;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import com.nd.sync.android.listener.GetAllUploadDeviceLister;
import com.nd.sync.android.listener.NdCallSynchronizerListener;
import com.nd.sync.android.model.BackupHistoryItem;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.protocol.PimType;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.sync.PimSyncManager;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.oauth.GlobalUserInfo;
import com.nd.sync.android.util.oauth.OAuthHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NdCallSynchronizer{
	/**
	 * The single instance, created by getInstance on its first call.
	 */
	public static NdCallSynchronizer sNdCallSynchronizer = null;

	/**
	 * Used for HTTP requests and the call-log query. Set by init, or copied from
	 * NdSynchronizer.sContext by getInstance while still null.
	 */
	static Context mContext = null;
	/**
	 * Background threads post listener callbacks here, so the callbacks run on this handler's
	 * looper thread, not on the worker thread.
	 */
	private static Handler handler;
	/**
	 * Replaced by each backupCall or restoreCall, so cancel reaches only the most recently started
	 * operation.
	 */
	private PimSyncManager syncManger;
	/**
	 * Fills only fields that are still null, so a context and handler set earlier by init win over
	 * those from NdSynchronizer.
	 */
	public static NdCallSynchronizer getInstance() {
		if(sNdCallSynchronizer == null){
			sNdCallSynchronizer = new NdCallSynchronizer();
		}
		if(mContext == null){
			mContext = NdSynchronizer.sContext;
		}
		if(handler == null){
			handler = NdSynchronizer.mHandler;
		}
		return sNdCallSynchronizer;
	}
	private NdCallSynchronizer() {
	}

	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so this must be
	 * called on a thread that has one, such as the main thread. Callbacks later run on that
	 * thread.
	 */
	public static void init(Context context) {
		GlobalUserInfo.setAppContext(context);
		mContext = context;
		handler = new Handler();
	}

	/**
	 * Returns at once while the backup runs on a new thread. Looper.prepare gives that thread a
	 * Looper so Handlers can be created on it, but loop is never called.
	 */
	public void backupCall(final NdCallSynchronizerListener lister) {
		new Thread(){
			  @Override
				public void run(){
					Looper.prepare();
					try{
						syncManger = new PimSyncManager();
						syncManger.backup(mContext, PimType.Call, true, lister, handler);
					}catch(Exception e){
						Log.e(e.toString());
					}
			  }

		}.start();
	}

	/**
	 * device selects which stored backup to restore. coverAll is passed through unchanged to
	 * PimSyncManager.restore.
	 */
	public void restoreCall(final BackupHistoryItem device, final boolean coverAll, final NdCallSynchronizerListener lister) {
		new Thread(){
			  @Override
				public void run(){
					Looper.prepare();
					try{
						syncManger = new PimSyncManager();
						syncManger.restore(mContext, PimType.Call, device, coverAll, lister, handler);
					}catch(Exception e){
						Log.e(e.toString());
					}
			  }

		}.start();
	}

	/**
	 * Returns 0 if stop completes without throwing and -1 otherwise. This includes the case where
	 * no backup or restore has started yet, because syncManger is still null and the call throws.
	 */
	public int cancel() {
		int response = -1;
		try{
			syncManger.stop();
			response =  0;
		}catch(Exception e){
			response =  -1;
		}
		return response;
	}

	/**
	 * Blocks the calling thread on network I/O. It requests with num set to 1.
	 */
	public List<BackupHistoryItem> getAllUploadDevices(){
		return getAllUploadDevices(1);
	}

	/**
	 * Synchronous version. It returns null when none of the three POSTs returns 200. On a JSON
	 * error the empty catch keeps the items parsed so far, so the result may be partial or empty
	 * rather than null.
	 */
	public List<BackupHistoryItem> getAllUploadDevices(int num){
		List<BackupHistoryItem> backupHistoryList = new ArrayList<BackupHistoryItem>();
		HttpToolkit httpToolkit = new HttpToolkit(GlobalUserInfo.CALL_BACKUP_HISTORY, SyncType.Call, mContext);
		int code = 0;
		// up to three attempts
		for(int i=0;i<3;i++){
			// The body is rebuilt on every attempt, always with the same num.
			JSONObject json = new JSONObject();
			try {
				json.put("num", num);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			code = httpToolkit.DoPost(json);
			if(code == 200) break;
		}
		if( code != 200){
			backupHistoryList = null;
		}else{
			String reponse = httpToolkit.GetResponse();
			try {
				JSONObject object = new JSONObject(reponse);
				JSONArray list = object.getJSONArray("backup");
				int count = list.length();
				for(int i=0;i<count;i++){
					JSONObject item = list.getJSONObject(i);
					BackupHistoryItem backItem = new BackupHistoryItem();
					backItem.setBackupTotal(item.getInt("backup_total_call"));
					backItem.setBatchNumber(item.getString("batch_number"));
					// The server value is multiplied by 1000 before storing, so a value of 5 is
					// stored as 5000.
					backItem.setDateline(item.getLong("dateline")*1000);
					backItem.setDeviceId(item.getString("device_id"));
					backItem.setPhoneModel(item.getString("phone_model"));
					backItem.setDeviceAlias(item.getString("device_alias"));
					backupHistoryList.add(backItem);
				}
			} catch (JSONException e) {
			}
		}
		return backupHistoryList;
	}
	
	/**
	 * The runnable, HTTP retries included, runs on the new thread; listener callbacks are posted
	 * to the handler's thread. The request also sends this device's IMEI, unlike getAllUploadDevices.
	 */
	public void getUploadCurrDevice(final int num, final GetAllUploadDeviceLister lister){
		new Thread(){
			  public void run(){
					Looper.prepare();
					try{
					    (new Runnable(){
							public void run(){
								List<BackupHistoryItem> backupHistoryList = new ArrayList<BackupHistoryItem>();
								HttpToolkit httpToolkit = new HttpToolkit(GlobalUserInfo.CALL_BACKUP_HISTORY, SyncType.Call, mContext);
								int code = 0;
								for(int i=0;i<3;i++){
									JSONObject json = new JSONObject();
									try {
										json.put("num", num);
										// This is the only request here that also carries a
										// device_id.
										json.put("device_id", GlobalUserInfo.getDeviceIMEI());
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									code = httpToolkit.DoPost(json);
									if(code == 200) break;
								}
								// fail is posted only after all three attempts ended with a code
								// other than 200.
								if( code != 200){
									handler.post(new Runnable(){
										public void run(){
											lister.fail();
										}
									});
								}else{
									String reponse = httpToolkit.GetResponse();
									try {
										JSONObject object = new JSONObject(reponse);
										JSONArray list = object.getJSONArray("backup");
										int count = list.length();
										for(int i=0;i<count;i++){
											JSONObject item = list.getJSONObject(i);
											BackupHistoryItem backItem = new BackupHistoryItem();
											backItem.setBackupTotal(item.getInt("backup_total_call"));
											backItem.setBatchNumber(item.getString("batch_number"));
											backItem.setDateline(item.getLong("dateline")*1000);
											backItem.setDeviceId(item.getString("device_id"));
											backItem.setPhoneModel(item.getString("phone_model"));
											backItem.setDeviceAlias(item.getString("device_alias"));
											backupHistoryList.add(backItem);
										}
										// success is posted only after every entry has parsed. A
										// JSON error on any entry throws away the partial list and
										// posts fail instead.
										handler.post(new Runnable(){
											public void run(){
												lister.success(backupHistoryList);
											}
										});
									} catch (JSONException e) {
										handler.post(new Runnable(){
											public void run(){
												lister.fail();
											}
										});
								    }
								}
							}
						}).run();
					}catch(Exception e){
						Log.e(e.toString());
				    }
				}
		}.start();
	}

	/**
	 * Asynchronous variant that uses num 1. Results arrive through the listener on the handler's
	 * thread.
	 */
	public void getAllUploadDevices(final GetAllUploadDeviceLister lister) {
		getAllUploadDevices(1, lister);
	}

	/**
	 * Follows the same retry, parse and post flow as getUploadCurrDevice, but the body carries
	 * only num.
	 */
	public void getAllUploadDevices(final int num, final GetAllUploadDeviceLister lister) {
		new Thread(){
			  public void run(){
					Looper.prepare();
					try{
					    (new Runnable(){
							public void run(){
								List<BackupHistoryItem> backupHistoryList = new ArrayList<BackupHistoryItem>();
								HttpToolkit httpToolkit = new HttpToolkit(GlobalUserInfo.CALL_BACKUP_HISTORY, SyncType.Call, mContext);
								int code = 0;
								for(int i=0;i<3;i++){
									JSONObject json = new JSONObject();
									try {
										json.put("num", num);
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									code = httpToolkit.DoPost(json);
									if(code == 200) break;
								}
								if( code != 200){
									handler.post(new Runnable(){
										public void run(){
											lister.fail();
										}
									});
								}else{
									String reponse = httpToolkit.GetResponse();
									try {
										JSONObject object = new JSONObject(reponse);
										JSONArray list = object.getJSONArray("backup");
										int count = list.length();
										for(int i=0;i<count;i++){
											JSONObject item = list.getJSONObject(i);
											BackupHistoryItem backItem = new BackupHistoryItem();
											backItem.setBackupTotal(item.getInt("backup_total_call"));
											backItem.setBatchNumber(item.getString("batch_number"));
											backItem.setDateline(item.getLong("dateline")*1000);
											backItem.setDeviceId(item.getString("device_id"));
											backItem.setPhoneModel(item.getString("phone_model"));
											backItem.setDeviceAlias(item.getString("device_alias"));
											backupHistoryList.add(backItem);
										}
										handler.post(new Runnable(){
											public void run(){
												lister.success(backupHistoryList);
											}
										});
									} catch (JSONException e) {
										handler.post(new Runnable(){
											public void run(){
												lister.fail();
											}
										});
								    }
								}
							}
						}).run();
					}catch(Exception e){
						Log.e(e.toString());
				    }
				}
		}.start();
	}

	/**
	 * Calls OAuthLogin up to five times and stops at the first SERVER_SUCCESS. The starting value
	 * 600 is always overwritten by the first attempt. On success, ndlogUin is saved as the current
	 * user. Otherwise the code from the fifth attempt is returned.
	 */
	public static int NdSynchronizerLogin(Context c, String ndlogUin, String sid, int appid, 
			String id, String secrect) {
		OAuthHelper oAuthHelper = new OAuthHelper();
		int code = 600;
		for(int i=0;i<5;i++){
			code = oAuthHelper.OAuthLogin(c, ndlogUin, sid, appid, id, secrect, GlobalUserInfo.CONTACT_CHECK_91_LOGIN, SyncType.Call);
			if(code == HttpToolkit.SERVER_SUCCESS) break;
		}
		if(code == HttpToolkit.SERVER_SUCCESS){
			SettingPreferences.setUser(c, ndlogUin);
			code = HttpToolkit.SERVER_SUCCESS;
		}
		return code;
	}

	/**
	 * Counts rows in the system call log by querying only the _id column. It returns 0 if the
	 * query or the cursor access throws, including when the query returns a null cursor.
	 */
	public int getCallCount() {
		int count = 0;
		String[] projection = new String[] {
				"_id"
		};
		try {
			Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
			count = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Uses a GET to the CALL_LATEST address instead of a POST. Unlike the other asynchronous
	 * queries, an unexpected exception also posts fail, so the listener always receives one
	 * callback.
	 */
	public void getLatestHistory(final GetAllUploadDeviceLister lister) {
		new Thread(){
			  public void run(){
					Looper.prepare();
					try{
						List<BackupHistoryItem> backupHistoryList = new ArrayList<BackupHistoryItem>();
						HttpToolkit httpToolkit = new HttpToolkit(GlobalUserInfo.CALL_LATEST, SyncType.Call, mContext);
						int code = 0;
						for(int i=0;i<3;i++){
							code = httpToolkit.DoGet();
							if(code == 200) break;
						}
						if( code != 200){
							handler.post(new Runnable(){
								public void run(){
									lister.fail();
								}
							});
						}else{
							String reponse = httpToolkit.GetResponse();
							try {
								JSONObject object = new JSONObject(reponse);
								JSONArray list = object.getJSONArray("backup");
								int count = list.length();
								for(int i=0;i<count;i++){
									JSONObject item = list.getJSONObject(i);
									BackupHistoryItem backItem = new BackupHistoryItem();
									backItem.setBackupTotal(item.getInt("backup_total_call"));
									backItem.setBatchNumber(item.getString("batch_number"));
									backItem.setDateline(item.getLong("dateline")*1000);
									backItem.setDeviceId(item.getString("device_id"));
									backItem.setPhoneModel(item.getString("phone_model"));
									backItem.setDeviceAlias(item.getString("device_alias"));
									backupHistoryList.add(backItem);
								}
							} catch (JSONException e) {
								handler.post(new Runnable(){
									public void run(){
										lister.fail();
									}
								});
								// Returning here stops the success post below from running after
								// fail has already been posted.
								return;
						    }
							handler.post(new Runnable(){
								public void run(){
									lister.success(backupHistoryList);
								}
							});
						}
					}catch(Exception e){
						Log.e(e.toString());
						handler.post(new Runnable(){
							public void run(){
								lister.fail();
							}
						});
					}
			  }
		}.start();
	}

	/**
	 * Clears the stored user to an empty string first, then logs out through GlobalUserInfo for
	 * the call sync type.
	 */
	public void NdSynchronizerLogout(Context c) {
		SettingPreferences.setUser(c, "");
		GlobalUserInfo.logout(c, SyncType.Call);
	}


}
