/*
 * Wraps SMS backup, restore, backup-history queries, login and logout behind a lazily created
 * singleton. Backup, restore and the listener-based history queries each run on a new background
 * thread that first calls Looper.prepare. They report back by posting to the static handler, which
 * init creates or getInstance borrows from NdSynchronizer.mHandler. Each history query tries the
 * server up to three times, stopping at HTTP 200, and turns the "backup" JSON array into
 * BackupHistoryItem objects. cancel stops whichever PimSyncManager the most recent backup or
 * restore stored in syncManger.
 */
package com.nd.sync.android.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nd.sync.android.listener.GetAllUploadDeviceLister;
import com.nd.sync.android.listener.NdSmsSynchronizerListener;
import com.nd.sync.android.model.BackupHistoryItem;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.protocol.PimType;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.sync.PimSyncManager;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.Utils;
import com.nd.sync.android.util.oauth.GlobalUserInfo;
import com.nd.sync.android.util.oauth.OAuthHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NdSmsSynchronizer {

	private static Handler handler;
	public static NdSmsSynchronizer sNdSmsSynchronizer = null;
	private PimSyncManager syncManger;
	static Context mContext;

	/**
	 * Fills mContext and handler from NdSynchronizer only where they are still null, so an earlier
	 * init call on this class takes precedence; if neither class was initialised, both stay null.
	 */
	public static NdSmsSynchronizer getInstance() {
		if (sNdSmsSynchronizer == null) {
			sNdSmsSynchronizer = new NdSmsSynchronizer();
		}
		if (mContext == null) {
			mContext = NdSynchronizer.sContext;
		}
		if (handler == null) {
			handler = NdSynchronizer.mHandler;
		}

		return sNdSmsSynchronizer;
	}

	private NdSmsSynchronizer() {
	}

	/**
	 * new Handler() binds to the calling thread's looper, so every callback posted later through
	 * handler runs on the thread that called init.
	 */
	public static void init(Context c) {
		GlobalUserInfo.setAppContext(c);

		mContext = c;
		handler = new Handler();
	}

	public void backupSms(final NdSmsSynchronizerListener lister) {

		new Thread() {
			@Override
			public void run() {
				// Gives each new worker thread its own looper before PimSyncManager runs on it;
				// each call starts a fresh thread, so prepare is never called twice on one thread.
				Looper.prepare();
				try {
					// Overwrites syncManger, so cancel only reaches the most recently started
					// backup or restore.
					syncManger = new PimSyncManager();
					syncManger.backup(mContext, PimType.Sms, true, lister,
							handler);
				} catch (Exception e) {
					Log.e(e.toString());
				}
			}
		}.start();

	}

	public void restoreSms(final BackupHistoryItem device,
			final boolean coverAll, final NdSmsSynchronizerListener lister) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					syncManger = new PimSyncManager();
					syncManger.restore(mContext, PimType.Sms, device, coverAll,
							lister, handler);
				} catch (Exception e) {
					Log.e(e.toString());
				}
			}
		}.start();
	}

	/**
	 * Returns 0 once stop was called, or -1 if it threw, which includes the NullPointerException
	 * when no backup or restore has started yet.
	 */
	public int cancel() {
		try {
			syncManger.stop();
			return 0;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Synchronous: the network calls run on the caller's thread, asking the server for num=1.
	 */
	public List<BackupHistoryItem> getAllUploadDevices() {
		return getAllUploadDevices(1);
	}

	public List<BackupHistoryItem> getAllUploadDevices(int num) {
		if (Utils.checkNetwork(mContext)) {
			List<BackupHistoryItem> backupHistoryList = new ArrayList<BackupHistoryItem>();

			HttpToolkit httpToolkit = new HttpToolkit(
					GlobalUserInfo.SMS_BACKUP_HISTORY, SyncType.Sms, mContext);
			int code = 0;
			// Up to three posts, and code keeps the last status; for example 500, 500, 200 breaks
			// on the third try, while three 500s make the method return null.
			for (int i = 0; i < 3; i++) {
				JSONObject json = new JSONObject();
				try {
					json.put("num", num);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				code = httpToolkit.DoPost(json);
				if (code == 200) {
					break;
				}
			}
			if (code != 200) {
				return null;
			}

			String reponse = httpToolkit.GetResponse();
			// A JSONException is swallowed, so the returned list holds only the items parsed
			// before the bad entry and may be empty.
			try {
				JSONObject responseRoot = new JSONObject(reponse);

				JSONArray list = responseRoot.getJSONArray("backup");

				int count = list.length();
				for (int i = 0; i < count; i++) {

					JSONObject item = list.getJSONObject(i);

					BackupHistoryItem backItem = new BackupHistoryItem();

					backItem.setBackupTotal(item.getInt("backup_total_sms"));

					backItem.setBatchNumber(item.getString("batch_number"));

					// The server sends seconds; multiplying gives milliseconds, e.g. 1500000000
					// becomes 1500000000000.
					backItem.setDateline(item.getLong("dateline") * 1000);

					backItem.setDeviceId(item.getString("device_id"));

					backItem.setPhoneModel(item.getString("phone_model"));

					backItem.setDeviceAlias(item.getString("device_alias"));

					backupHistoryList.add(backItem);

				}
			} catch (JSONException e) {

			}
			return backupHistoryList;
		}
		return null;
	}

	public void getAllUploadDevices(final GetAllUploadDeviceLister lister) {

		getAllUploadDevices(lister, 1);
	}

	/**
	 * Asynchronous form of the query. lister.fail is posted when offline, after three non-200
	 * posts, or when another exception is caught. lister.success is posted otherwise, even if
	 * parsing stopped early.
	 */
	public void getAllUploadDevices(final GetAllUploadDeviceLister lister,
			final int num) {

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {

					if (Utils.checkNetwork(mContext)) {
						// Declared final so the Runnable posted to handler can capture it.
						final List<BackupHistoryItem> backupHistoryList = new ArrayList<BackupHistoryItem>();

						HttpToolkit httpToolkit = new HttpToolkit(
								GlobalUserInfo.SMS_BACKUP_HISTORY,
								SyncType.Sms, mContext);
						int code = 0;
						for (int i = 0; i < 3; i++) {

							JSONObject json = new JSONObject();
							try {
								json.put("num", num);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							code = httpToolkit.DoPost(json);
							if (code == 200) {
								break;
							}
						}

						if (code != 200) {

							NdSmsSynchronizer.handler.post(new Runnable() {

								public void run() {
									lister.fail();

								}
							});

							return;
						}

						String reponse = httpToolkit.GetResponse();
						try {
							JSONObject responseRoot = new JSONObject(reponse);

							JSONArray list = responseRoot
									.getJSONArray("backup");

							int count = list.length();
							for (int i = 0; i < count; i++) {

								JSONObject item = list.getJSONObject(i);

								BackupHistoryItem backItem = new BackupHistoryItem();

								backItem.setBackupTotal(item
										.getInt("backup_total_sms"));
								backItem.setBatchNumber(item
										.getString("batch_number"));

								backItem.setDateline(item.getLong("dateline") * 1000);
								backItem.setDeviceId(item
										.getString("device_id"));

								backItem.setPhoneModel(item
										.getString("phone_model"));

								backItem.setDeviceAlias(item
										.getString("device_alias"));

								backupHistoryList.add(backItem);

							}
						} catch (JSONException e) {

						}
						NdSmsSynchronizer.handler.post(new Runnable() {

							public void run() {
								lister.success(backupHistoryList);

							}
						});
					} else {
						NdSmsSynchronizer.handler.post(new Runnable() {

							public void run() {
								lister.fail();

							}
						});
					}
				} catch (Exception e) {
					Log.e(e.toString());

					NdSmsSynchronizer.handler.post(new Runnable() {

						public void run() {
							lister.fail();

						}
					});
				}
			}
		}.start();

	}

	/**
	 * Blocks the caller while it tries OAuthLogin up to five times for the SMS type. The user is
	 * saved only on SERVER_SUCCESS, and the last code is returned; the initial 600 is always
	 * overwritten because the loop runs at least once.
	 */
	public static int NdSynchronizerLogin(Context c, String ndlogUin,
			String sid, int appid, String id, String secrect) {
			
		OAuthHelper oAuthHelper = new OAuthHelper();
		int code = 600;

		for (int i = 0; i < 5; i++) {

			code = oAuthHelper.OAuthLogin(c, ndlogUin, sid, appid, id, secrect,
					GlobalUserInfo.CONTACT_CHECK_91_LOGIN, SyncType.Sms);

			if (code == HttpToolkit.SERVER_SUCCESS) {
				break;
			}

		}
		if (code == HttpToolkit.SERVER_SUCCESS) {
			SettingPreferences.setUser(c, ndlogUin);
		}

		return code;
										
	}

	public int getSmsCount() {
		String[] SMS_PROJECTION = new String[] { "_id", "type" };
		// skip drafts (type 3)
		String where = "type<>3";
		try {
			Uri uri = Uri.parse("content://sms");

			Cursor cur = mContext.getContentResolver().query(uri,
					SMS_PROJECTION, where, null, null);
			if (cur != null) {
				try {
					return cur.getCount();
				} finally {
					cur.close();
				}
			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}

	/**
	 * Same flow as the listener-based getAllUploadDevices, but it sends a bodiless GET to
	 * SMS_LATEST. Unlike that method, a JSONException here posts fail instead of success with a
	 * partial list.
	 */
	public void getLatestHistory(final GetAllUploadDeviceLister lister) {

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					if (Utils.checkNetwork(mContext)) {
						final List<BackupHistoryItem> backupHistoryList = new ArrayList<BackupHistoryItem>();

						HttpToolkit httpToolkit = new HttpToolkit(
								GlobalUserInfo.SMS_LATEST, SyncType.Sms,
								mContext);
						int code = 0;
						for (int i = 0; i < 3; i++) {

							code = httpToolkit.DoGet();
							if (code == 200) {
								break;
							}
						}

						if (code != 200) {

							NdSmsSynchronizer.handler.post(new Runnable() {

								public void run() {
									lister.fail();

								}
							});

							return;
						}

						String reponse = httpToolkit.GetResponse();
						try {
							JSONObject responseRoot = new JSONObject(reponse);

							JSONArray list = responseRoot
									.getJSONArray("backup");

							int count = list.length();
							for (int i = 0; i < count; i++) {

								JSONObject item = list.getJSONObject(i);

								BackupHistoryItem backItem = new BackupHistoryItem();

								backItem.setBackupTotal(item
										.getInt("backup_total_sms"));

								backItem.setBatchNumber(item
										.getString("batch_number"));

								backItem.setDateline(item.getLong("dateline") * 1000);

								backItem.setDeviceId(item
										.getString("device_id"));

								backItem.setPhoneModel(item
										.getString("phone_model"));

								backItem.setDeviceAlias(item
										.getString("device_alias"));

								backupHistoryList.add(backItem);

							}
						} catch (JSONException e) {
							NdSmsSynchronizer.handler.post(new Runnable() {

								public void run() {
									lister.fail();
								}
							});
							return;
						}
						NdSmsSynchronizer.handler.post(new Runnable() {

							public void run() {
								lister.success(backupHistoryList);

							}
						});
					} else {
						NdSmsSynchronizer.handler.post(new Runnable() {

							public void run() {
								lister.fail();

							}
						});
					}
				} catch (Exception e) {
					Log.e(e.toString());

					NdSmsSynchronizer.handler.post(new Runnable() {

						public void run() {
							lister.fail();

						}
					});
				}
			}
		}.start();

	}

	/**
	 * Clears the saved user name, then the SMS-type OAuth state.
	 */
	public void NdSynchronizerLogout(Context c) {

		SettingPreferences.setUser(c, "");
		GlobalUserInfo.logout(c, SyncType.Sms);

	}

}
