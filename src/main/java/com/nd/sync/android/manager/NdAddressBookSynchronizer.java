/*
 * Exposes the contact-sync operations to app code through a lazily created singleton that holds a
 * shared static Context. Option getters and setters write straight to SettingPreferences, quick
 * queries run on the calling thread, and network calls and syncs run on new worker threads. Each
 * asynchronous method first creates a Handler on the calling thread and stores it in the shared
 * mHandler field. The worker posts its listener's success or fail through that field, so callbacks
 * land on the thread of the most recent asynchronous call. Every sync variant starts a SyncThread
 * that hands a ContactSyncType and timestamp to SyncManger, while cancel only raises the shared
 * stop flag.
 */
package com.nd.sync.android.manager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nd.sync.android.listener.ContactCheckResultLister;
import com.nd.sync.android.listener.GetLastImeiLister;
import com.nd.sync.android.listener.GetServerContactListLister;
import com.nd.sync.android.listener.GetServiceChangeContactLister;
import com.nd.sync.android.listener.GetServiceContactCountLister;
import com.nd.sync.android.listener.GetgetServiceLastSyncLister;
import com.nd.sync.android.listener.NdAddressBookContactNeedUpdateListener;
import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.listener.PostAppLoginLogLister;
import com.nd.sync.android.listener.ServiceClearLister;
import com.nd.sync.android.model.ChangeContact;
import com.nd.sync.android.model.ServerContatctInfo;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.preferences.SyncPreferences;
import com.nd.sync.android.protocol.ContactSyncType;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.sync.ContactCheckResult;
import com.nd.sync.android.sync.SyncManger;
import com.nd.sync.android.util.HttpToolkit;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.SimUtils;
import com.nd.sync.android.util.SyncUtils;
import com.nd.sync.android.util.oauth.GlobalUserInfo;
import com.nd.sync.android.util.oauth.OAuthHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录同步管理
 */
public class NdAddressBookSynchronizer {
	/**
	 * Lazily created by getInstance; nothing resets it to null, so init runs once per process.
	 */
	public static NdAddressBookSynchronizer sNdAddressBookSynchronizer=null;
	/**
	 * Static and shared by all methods; set by init, or taken from NdSynchronizer.sContext when
	 * still null.
	 */
	static Context mContext;
	SyncThread syncThread;
	/**
	 * Replaced by every asynchronous call and read by worker threads only when they post, so a
	 * newer call redirects the callbacks of workers that are still running.
	 */
	private Handler mHandler;
	private long dateline;

	private NdAddressBookSynchronizer() {
		
	}

	public static NdAddressBookSynchronizer getInstance(Context c){
		if(sNdAddressBookSynchronizer==null){
			sNdAddressBookSynchronizer=new NdAddressBookSynchronizer();
			// init runs only on first creation; later calls with a different Context do not
			// replace mContext.
			init(c);
		}
		// Covers the case where init was given a null Context: the shared context from
		// NdSynchronizer is used instead.
		if(mContext==null){
			mContext=NdSynchronizer.sContext;
		}
		return sNdAddressBookSynchronizer;
	}
	
	public static void init(Context c){
		GlobalUserInfo.setAppContext(c);
		mContext=c;
		// Clears the contact and photo running and stop flags and re-enables photo download, so a
		// new process starts with no sync marked as running or stopped.
		SyncManger.sContactIng=false;
		SyncManger.sContact_Stop=false;
		SyncManger.sPhotoIng=false;
		SyncManger.sPhoto_Stop=false;
		HttpToolkit.sPhotoCanDown=true;
	}
	
	/**
	 * 用于通讯录的一组参数 Begin
	 */
	/**
	 * 设置SIM卡备份开关
	 * @param auto
	 */
	public void setSynchronizerOptionSimBackup(Boolean auto) {
		// The option setters and getters read and write SettingPreferences through the static
		// context, so getInstance must have run first or they receive null.
		SettingPreferences.setSimBackup(mContext, auto);
	}
	/**
	 * 获取SIM卡备份开关
	 * @return
	 */
	public boolean getSynchronizerOptionSimBackup() {
		return SettingPreferences.getSimBackup(mContext);
	}
	/**
	 * 设置头像同步开关
	 * @param auto
	 */
	public void setSynchronizerOptionPhotoBackup(Boolean auto) {
		SettingPreferences.setPhotoBackup(mContext, auto);
	}
	/**
	 * 获取头像同步开关
	 * @return true：开；false：关
	 */
	public boolean getSynchronizerOptionPhotoBackup() {
		return SettingPreferences.getPhotoBackup(mContext);
	}
	/**
	 * 设置仅在wifi下通讯录备份开关
	 * @param auto
	 */
	public void setSynchronizerOptionWifi(Boolean auto) {
		SettingPreferences.setWifi(mContext, auto);
	}
	/**
	 * 获取仅在wifi下通讯录备份开关
	 * @return
	 */
	public boolean getSynchronizerOptionWifi() {
		return SettingPreferences.getWifi(mContext);
	}

	/**
	 * 用于通讯录的一组参数  END
	 */
	
	/**
	 * 中枢同步
	 * 
	 * @param listener
	 * @return 0:success,-1:fail
	 */
	public int synchronize(NdAddressBookSynchronizerListener listener) {
		int re = 0;
		// Handler() binds to the calling thread's Looper and throws if that thread has none, so
		// this must be called from a thread with a Looper, such as the main thread.
		mHandler = new Handler();
		try {		
			// Clears any stop request left by an earlier cancel before the new thread starts; the
			// reverse order could make the new sync see a stale stop.
			SyncManger.sContact_Stop = false;
			syncThread = new SyncThread(mContext, listener);
			syncThread.setName("ndaddressbooksynchronizer");
			syncThread.setPriority(Thread.MAX_PRIORITY);
			syncThread.start();
		} catch (Exception e) {
			// -1 only reports a failure to create or start the thread; the outcome of the sync
			// itself reaches the caller through the listener.
			re = -1;	
		}
		return re;
	}

	/**
	 * 取消同步
	 * 
	 * @return 0:success,-1:fail
	 */
	public int cancel(){
		int re = -1;
		try {
			// Only raises the shared stop flag; the running SyncThread is neither interrupted nor
			// joined, so this returns 0 at once.
			SyncManger.sContact_Stop = true;
			re = 0;
		} catch (Exception e) {

		}
		return re;
	};
	
	/**
	 * 判断是否有需要同步的联系人
	 */
	public void NdSynchronizerContactNeedUpdate(final NdAddressBookContactNeedUpdateListener lister){
		
		// No Handler is created here, so any listener callback is made by needUpdateContact on
		// this worker thread, not posted back to the caller.
		new Thread() {
			public void run() {
				SyncUtils.getInstace().needUpdateContact(mContext,lister);
			}
		}.start();
	}

	/**
	 * 通讯录登录
	 * 
	 * @param c
	 * @param ndlogUin
	 * @param sid
	 * @param appid
	 * @param imei
	 * @param refreshToken
	 * @return
	 */
	public int NdSynchronizerLogin(Context c, String ndlogUin,String sid,int appid, String imei, String refreshToken) {
		OAuthHelper helper = new OAuthHelper();
		int result = 0;
		// Makes at most three blocking attempts on the calling thread. Example: 500 then
		// SERVER_SUCCESS breaks out after the second attempt, while a 400 returns at once without
		// retrying.
		for (int i = 0; i < 3; i++) {
			result = helper.OAuthLogin(c, ndlogUin,sid,appid, imei, refreshToken,
					GlobalUserInfo.CONTACT_CHECK_91_LOGIN, SyncType.Contact);
			if (result == HttpToolkit.SERVER_SUCCESS) {
				break;
			} else if (result == 400) {
				return 400;
			}
		}
		if (result == HttpToolkit.SERVER_SUCCESS) {
			// Stores the user only after a successful login; NdSynchronizerLogout later clears it
			// by writing an empty string.
			SettingPreferences.setUser(mContext, ndlogUin);
			result = HttpToolkit.SERVER_SUCCESS;
		}
		return result;
	}

	/**
	 * 获取服务端的联系人实体数量
	 */
	public void getServiceContactCount(final GetServiceContactCountLister lister) {
		mHandler = new Handler();
		new Thread() {
			public void run() {
				try {
					final int count = SyncUtils.getInstace().getServiceCount(mContext); 
					// getServiceCount signals failure with -1, which is turned into fail rather
					// than success(-1).
					if (count == -1) {
						mHandler.post(new Runnable() {
							public void run() {
								lister.fail();
							}
						});
					} else {
						mHandler.post(new Runnable() {	
							@Override
							public void run() {
								lister.success(count);
							}
						});
					}
				} catch (JSONException e) {
				
					mHandler.post(new Runnable() {
						public void run() {
							lister.fail();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * 获取手机里本地的联系人实体数量
	 * @return
	 */
	public int getLocalContactCount() {
		// Runs synchronously on the caller's thread.
		return SyncUtils.getInstace().getContactCount(mContext);
	}
	
	/**
	 * 同步备份记录分页查看
	 * 
	 * @param page
	 * @param page_size
	 */
	public ArrayList<ServerContatctInfo> getServerContactList(int page,
			int page_size) {
		// Blocking overload that runs on the caller's thread; the listener overload below moves
		// the same call to a worker thread.
		return SyncUtils.getInstace().getServiceConatctList(page, page_size,
				mContext);
	}
	

	/**
	 * 同步备份记录分页查看
	 * 
	 * @param page
	 * @param page_size
	 */
	public void getServerContactList(final int page, final int page_size,
			final GetServerContactListLister lister) {
		mHandler = new Handler();
		new Thread() {
			public void run() {
				final ArrayList<ServerContatctInfo> list= SyncUtils.getInstace()
						.getServiceConatctList(page, page_size, mContext);
				// A null list is the failure signal; an empty list still goes to success.
				if (list == null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							lister.fail();
						}
					});
				} else {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							lister.success(list);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 历史还原
	 * 
	 * @param serverContatctInfo
	 * @param listener
	 */
	public void synchronize(ServerContatctInfo serverContatctInfo,
			NdAddressBookSynchronizerListener listener) {
		try {
			mHandler = new Handler();

			// The backup point's datetime becomes the SyncThread time. Only -1 selects the untyped
			// sync path, so any other value, including 0, runs the History sync.
			syncThread = new SyncThread(mContext, listener,
					serverContatctInfo.datetime, ContactSyncType.History);
			syncThread.setName("ndaddressbooksynchronizer");
			syncThread.setPriority(Thread.MAX_PRIORITY);
			syncThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * 历史追加
	 * 
	 * @param serverContatctInfo
	 * @param listener
	 */
	public void synchronizeEx(ServerContatctInfo serverContatctInfo,
			NdAddressBookSynchronizerListener listener) {
		try {
			mHandler = new Handler();

			// Same as the restore above, but with HistoryEx, which the method doc describes as
			// appending the history rather than restoring it.
			syncThread = new SyncThread(mContext, listener,
					serverContatctInfo.datetime, ContactSyncType.HistoryEx);
			syncThread.setName("ndaddressbooksynchronizer");
			syncThread.setPriority(Thread.MAX_PRIORITY);
			syncThread.start();
		} catch (Exception e) {
		}

	}

	/**
	 * 获取本地离开该备份点有添加，修改，删除的联系人实体信息
	 */
	public ChangeContact getLocalChangeContact() {
		// getLocalChangeContact and this blocking getServiceChangeContact run on the calling
		// thread; the listener overload below moves the server query to a worker thread.
		return SyncUtils.getInstace().getLocalChangeContact(mContext);
	}

	/**
	 * 获取该备份点到服务端有添加，修改，删除的联系人实体信息
	 * 
	 * @return
	 */
	public ChangeContact getServiceChangeContact() {
		return SyncUtils.getInstace().getServiceChangeContact(mContext);
	}
	
	/**
	 * 获取该备份点到服务端有添加，修改，删除的联系人实体信息
	 * 
	 * @param lister
	 */
	public void getServiceChangeContact(final GetServiceChangeContactLister lister) {
		
		mHandler = new Handler();
		new Thread() {
			public void run() {
				final ChangeContact change = SyncUtils.getInstace().getServiceChangeContact(mContext);
				if (change == null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							lister.fail();
						}
					});
				} else {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							lister.success(change);
						}
					});
				}
				
			}
		}.start();

	}

	/**
	 * 是否SIM卡
	 * 
	 * @return
	 */
	public boolean NdSynchronizerIsAdapterSim() {
		return SimUtils.isAdapter(mContext);
	}

	/**
	 * 是否打开log
	 * 
	 * @param open
	 */
	public void NdSynchronizerSetLogOpen(boolean open) {
		Log.logFlag = open;
	}

	/**
	 * 是否首次使用云通讯录
	 * 
	 * @return
	 */
	public boolean NdSynchronizerLocalContactIsNull() {
		return SyncUtils.getInstace().isNullContact(mContext);
	}

	/**
	 * 初始化
	 */
	public void NdSynchronizerRestart() {
		SyncUtils.getInstace().restore(mContext);
	}

	/**
	 * 备份
	 * 
	 * @param listener
	 */
	public void NdSynchronizerBackupOnly(
			NdAddressBookSynchronizerListener listener) {
		try {
			mHandler = new Handler();
			// 0L is passed, not -1, so SyncThread takes the typed path with BackupOnly. The
			// by-local and by-server variants below differ only in the ContactSyncType.
			syncThread = new SyncThread(mContext, listener, 0L,
					ContactSyncType.BackupOnly);
			syncThread.setName("ndaddressbooksynchronizer");
			syncThread.setPriority(Thread.MAX_PRIORITY);
			syncThread.start();
		} catch (Exception e) {
		}

	}

	/**
	 * 以本地优先的方式同步，本地与服务器冲突时，覆盖服务器
	 * 
	 * @param listener
	 */
	public void NdSynchronizerByLocal(NdAddressBookSynchronizerListener listener) {
		try {
			mHandler = new Handler();
			syncThread = new SyncThread(mContext, listener, 0L,
					ContactSyncType.SyncByLocal);
			syncThread.setName("ndaddressbooksynchronizer");
			syncThread.setPriority(Thread.MAX_PRIORITY);
			syncThread.start();
		} catch (Exception e) {
		}

	}

	/**
	 * 以服务器优先的方式同步，本地与服务器冲突时,需要用户决定
	 * 
	 * @param listener
	 */
	public void NdSynchronizerByServer(NdAddressBookSynchronizerListener listener) {
		try {
			mHandler = new Handler();
			syncThread = new SyncThread(mContext, listener, 0L,
					ContactSyncType.SyncByServer);
			syncThread.setName("ndaddressbooksynchronizer");
			syncThread.setPriority(Thread.MAX_PRIORITY);
			syncThread.start();
		} catch (Exception e) {
		}

	}

	/**
	 * 获取服务端通讯录最近一次同步的时间
	 * 
	 * @param lister
	 */
	public void getServiceLastSync(final GetgetServiceLastSyncLister lister) {
		mHandler = new Handler();
		dateline = 0L;
		new Thread() {
			public void run() {
				HttpToolkit httpToolkit = new HttpToolkit(
						GlobalUserInfo.CONTACT_LASTSYNC, SyncType.Contact,
						mContext);
				int code = 0;
				// Up to three GETs; the loop stops at the first 200, and if the third attempt also
				// misses, fail is posted.
				for (int i = 0; i < 3; i++) {
					code = httpToolkit.DoGet();
					if (code == 200) {
						break;
					}
				}
				if (code != 200) {
					mHandler.post(new Runnable() {
						public void run() {
							lister.fail();
						}
					});
					return;
				}
				try {
					JSONArray array = new JSONArray(httpToolkit.GetResponse());
					long lastSync = 0L;
					// The server answers with a JSON array. Only the first element is read, and an
					// empty array reports success(0).
					if (array.length() > 0) {
						JSONObject object = array.getJSONObject(0);
						// dateline is in seconds and is converted to milliseconds. Example: 1500
						// becomes 1500000.
						lastSync = object.getLong("dateline") * 1000;
					} 
					final long result = lastSync;
					mHandler.post(new Runnable() {
						public void run() {
							lister.success(result);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							lister.fail();
						}
					});
				}

			}
		}.start();

	}
	
	/**
	 * 是否首次同步
	 * @return
	 */
	public boolean isFirstSync() {
		// A zero contact anchor in SyncPreferences is taken as never having synced.
		if(SyncPreferences.getContactLastAnchor(mContext)==0L){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 服务器上是否清除
	 * @param lister
	 */
	public void isServiceClear(final ServiceClearLister lister) {
		mHandler = new Handler();
		dateline = 0L;
		new Thread() {
			// Written on the worker thread and read later by the posted Runnable on the handler's
			// thread.
			boolean isClear;
			public void run() {
				isClear=false;
				HttpToolkit httpToolkit = new HttpToolkit(
						GlobalUserInfo.CONTACT_LASTSYNC, SyncType.Contact,
						mContext);
				int code = 0;
				for (int i = 0; i < 3; i++) {
					code = httpToolkit.DoGet();
					if (code == 200) {
						break;
					}
				}
				if (code != 200) {
					mHandler.post(new Runnable() {
						public void run() {
							lister.fail();
						}
					});
					return;
				}
				try {
					JSONArray array = new JSONArray(httpToolkit.GetResponse());
					// Clear means the server has a last-sync record but now holds zero contacts.
					// An empty array or a failed count of -1 leaves isClear false.
					if (array.length() > 0) {
						// This is a second blocking server call; its JSONException goes to the
						// catch below and posts fail.
						int num=SyncUtils.getInstace().getServiceCount(mContext);
						if(num==0){
							isClear=true;
						}
					} 
					mHandler.post(new Runnable() {
						public void run() {
							lister.success(isClear);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							lister.fail();
						}
					});
				}
				
				
			}
		}.start();
		
		}


	class SyncThread extends Thread {
		Context context;
		NdAddressBookSynchronizerListener listener;
		ContactSyncType mContacttype;
		long time = 0;

		boolean conver = false;

		public SyncThread(Context c, NdAddressBookSynchronizerListener listener) {
			this.context = c;
			this.listener = listener;
			// -1 marks the two-argument constructor. run uses it to pick the untyped
			// SyncManger.sync overload; the other constructors overwrite it with the given time.
			time = -1;
		}

		public SyncThread(Context c, NdAddressBookSynchronizerListener listener,
				long t, ContactSyncType type) {
			this(c, listener);
			time = t;
			mContacttype = type;
			conver = true;
		}

		public SyncThread(Context c, NdAddressBookSynchronizerListener listener,
				long t, ContactSyncType type, boolean convert) {
			this(c, listener, t, type);
			conver = convert;
		}

		public void run() {
			// Looper.prepare gives this worker thread a message queue; without it, any Handler
			// created on this thread with the no-arg constructor would throw.
			Looper.prepare();
			try {
				SyncManger mSyncManger = new SyncManger();
				if (time == -1) {
					// The outer mHandler is read here when the sync starts, so it is the handler
					// of the latest asynchronous call.
					mSyncManger.sync(SyncType.Contact, context, listener,mHandler);
				} else {
					mSyncManger.sync(SyncType.Contact, context, listener, mContacttype, time,mHandler);
				}
			} catch (Exception e) {
				// Failures are only logged, and this method itself sends no listener callback for
				// them.
				Log.e(e.toString());
			}
		}

	}

	
	/**
	 * 判断本机是否允许获取联系人和短信
	 * @param lister
	 */
	public void checkImei(final ContactCheckResultLister lister) {
		mHandler = new Handler();
		new Thread() {
			public void run() {
				
				HttpToolkit httpToolkit = new HttpToolkit(
						GlobalUserInfo.CONTACT_CHECKIMEI, SyncType.Contact,
						mContext);
				
				for (int i = 0; i < 3; i++) {
					// Each attempt logs the raw response, and the loop stops at the first 200.
					final int code = httpToolkit.DoGet();
					final String strResponse=httpToolkit.GetResponse();
					Log.e("checkImei"+strResponse);
					if (code == 200) {
						// Parsing never fails the call: a bad body still posts success with a
						// partly filled result.
						final ContactCheckResult result=getContactCheckResult(strResponse);
						mHandler.post(new Runnable() {
							public void run() {

								lister.success(result);
							}
						});
						return;
					}
				}
				mHandler.post(new Runnable() {
					public void run() {
						lister.fail();
					}
				});
			}
		}.start();

	}

	protected ContactCheckResult getContactCheckResult(String strResponse) {
		ContactCheckResult result=new ContactCheckResult();
		try{
			JSONObject obj = new JSONObject(strResponse);
			Log.e("checkimei:"+strResponse);
			// getBoolean throws at the first missing or non-boolean field, so that field and the
			// ones after it keep ContactCheckResult's construction-time values.
			result.setStatus(obj.getBoolean("status"));
			result.setChangeImei(obj.getBoolean("is_change_imei"));
			result.setHashistory(obj.getBoolean("has_history"));
		}catch(JSONException e){
			Log.e(e.toString());
		}
		return result;
	}
	
	/**
	 * 判断是否更换了imsi
	 * @param lister
	 */
	public void checkImsi(final String appid,final ContactCheckResultLister lister) {
		mHandler = new Handler();
		new Thread() {
			public void run() {
				
				HttpToolkit httpToolkit = new HttpToolkit(
						GlobalUserInfo.CONTACT_CHECKIMSI, SyncType.Contact,
						mContext);
				// The body is built once, before the loop, and reused for each attempt; a failed
				// put is ignored, leaving a body without that field.
				JSONObject obj=new JSONObject();
				try {
					obj.put("imsi", GlobalUserInfo.getDeviceIMSI());
					obj.put("appid",appid );
					obj.put("imei", GlobalUserInfo.getDeviceIMEI());
				} catch (JSONException e1) {
				}
				for (int i = 0; i < 3; i++) {
					int code = httpToolkit.DoPost(obj);
					Log.e("checkImsi.param:"+obj.toString());
					if (code == 200) {
						String strResponse=httpToolkit.GetResponse();
						final ContactCheckResult result=getContactCheckResult(strResponse);
						mHandler.post(new Runnable() {
							public void run() {
								lister.success(result);
							}
						});
						return;
					}
				}
				mHandler.post(new Runnable() {
					public void run() {
						lister.fail();
					}
				});
			}
		}.start();

	}

	
	
	/**
	 * 退出登录
	 * 
	 */
	public void NdSynchronizerLogout(Context c){
		// Clears the user stored by NdSynchronizerLogin before logging out the contact session.
		SettingPreferences.setUser(c, "");
		GlobalUserInfo.logout(c, SyncType.Contact);
	}

	/**
	 * 获取最后一台使用的手机设备号
	 * 
	 * @param lister
	 */
	public void getLastImei(final String appid,final GetLastImeiLister lister) {
		mHandler = new Handler();
		new Thread() {
			public void run() {
				
				HttpToolkit httpToolkit = new HttpToolkit(
						GlobalUserInfo.CONTACT_GETLASTMIEI, SyncType.Contact,
						mContext);
				JSONObject obj=new JSONObject();
				try {
					obj.put("appid",appid );
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A non-200 attempt retries; fail is posted only when the last attempt also misses.
				for (int i = 0; i < 3; i++) {
					int code = httpToolkit.DoPost(obj);
					String strResponse=httpToolkit.GetResponse();
					Log.e("getLastImei:"+strResponse);
					if (code == 200) {
						// A 200 with a body lacking a string imei posts fail. The return below
						// comes after either outcome, so parse errors are not retried.
						try {
							JSONObject objResult=new JSONObject(strResponse);
							final String imei=objResult.getString("imei");
							mHandler.post(new Runnable() {
								public void run() {
								
									lister.success(imei);
								}
							});
						} catch (JSONException e) {
							mHandler.post(new Runnable() {
								public void run() {

									lister.fail();
								}
							});
						}
						return;
					}else if (i == 2){
						mHandler.post(new Runnable() {
							public void run() {
								lister.fail();
							}
						});
					}
				}
			}
		}.start();

	}
	
	/**
	 * 绑定机身码和appid
	 * @param lister
	 */
	public void postAppLoginLog(final String appid,final PostAppLoginLogLister lister) {
		mHandler = new Handler();
		new Thread() {
			public void run() {
				
				HttpToolkit httpToolkit = new HttpToolkit(
						GlobalUserInfo.CONTACT_SETAPPLOGINLOG, SyncType.Contact,
						mContext);
				JSONObject obj=new JSONObject();
				try {
					obj.put("appid",appid );
					obj.put("imei",GlobalUserInfo.getDeviceIMEI());
					String phoneModel = Build.MODEL;
					// Example: manufacturer "M" and model "X1" give " M X1", with a leading space.
					phoneModel = " " + Build.MANUFACTURER + " " + phoneModel;
					if (TextUtils.isEmpty(phoneModel)) {
						phoneModel = "android";
					}
					
					obj.put("phone_model",phoneModel );
					obj.put("phone_os",Build.VERSION.RELEASE+"" );
					
					// A single attempt with no retry, unlike the other server calls, and any
					// non-200 code posts fail.
					int code = httpToolkit.DoPost(obj);
				
					if (code == 200) {
						mHandler.post(new Runnable() {
							public void run() {

								lister.success();
							}
						});
						return;
					}else{
						mHandler.post(new Runnable() {
							public void run() {
								lister.fail();
							}
						});
					}
				} catch (JSONException e1) {
					
					// A JSONException while building the body posts fail without sending the
					// request.
					mHandler.post(new Runnable() {
						public void run() {
							lister.fail();
						}
					});
				}
				
			}
		}.start();

	}
}
