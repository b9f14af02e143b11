/*
 * Wraps the address-book synchronizer singleton as a process-wide controller that starts, checks,
 * cancels and reports contact syncs. The entry methods (startSync, restart, uploadCover,
 * downloadCover, checkSync) store the application context and build the ThreadHelper handler if it
 * is absent. They copy the SIM, photo and Wi-Fi options from preferences onto the synchronizer and
 * pass this object to it as the listener. The synchronizer then calls the synchronize* methods,
 * which forward through ThreadHelper; it writes preferences and posts Messages so that registered
 * ISyncContactsListener instances are notified on the handler's thread. The syncing, canceling and
 * startCheckSync flags are shared by these paths and gate re-entry and progress delivery.
 */
package com.nd.cloudsync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.sync.android.listener.GetServiceContactCountLister;
import com.nd.sync.android.listener.NdAddressBookContactNeedUpdateListener;
import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.listener.PostAppLoginLogLister;
import com.nd.sync.android.manager.NdAddressBookSynchronizer;
import com.nd.sync.android.sync.NdSynchronizeResult;
import com.nd.sync.android.sync.NdSynchronizerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the listener for full syncs and for need-update checks; EventListener is only a marker
 * interface.
 */
public class SyncContacts implements
		NdAddressBookSynchronizerListener,
		NdAddressBookContactNeedUpdateListener, EventListener{

	/**
	 * Event ids double as Message.what in ThreadHelper, where 0 means success and 1 means error,
	 * so a new id must not be 0 or 1 and must not match a progress id.
	 */
	public static interface ISyncContactsListener {

		/**
		 * These plain event ids reach listeners through onSyncContactsEvent, and on the handler
		 * they reset the computed percentage to -1.
		 */
		public static final int EVENT_CANCEL_CHECK = 4;
		public static final int EVENT_ON_NEED_SYNC = 5;
		public static final int EVENT_CANCELED_SYNC = 6;
		public static final int EVENT_CANCEL_SYNC_ING = 7;
		public static final int EVENT_SYNC_PRE = 8;

		/**
		 * 服务器同步进度 [人为计算]
		 */
		public static final int EVENT_SYNC_SERVER = 31;
		/**
		 * 本地备份进度 [人为计算]
		 */
		public static final int EVENT_SYNC_LOCAL = 33;
		/**
		 * 本地遍历进度 [人为计算]
		 */
		public static final int EVENT_TRAVERSE_LOCAL = 34;

		/**
		 * 同步成功
		 * 
		 * @param r
		 */
		public void onSuccess(NdSynchronizeResult r);

		/**
		 * 同步错误
		 * 
		 * @param iErrorCode
		 * @param description
		 */
		public void onError(int iErrorCode, String description);

		/**
		 * 进度
		 * 
		 * @param index
		 * @param progress
		 * @param total
		 */
		public void onProgressChanged(int index, int progress, int total);

		/**
		 * @param eventId
		 */
		public void onSyncContactsEvent(int eventId);

	}

	/**
	 * 无wifi连接
	 */
	public static final int ERROR_WITHOUT_WIFI = 301;
	/**
	 * 未登录
	 */
	public static final int ERROR_LOGOUT = 302;
	/**
	 * 服务器其他错误
	 */
	public static final int ERROR_SERVER_BUSINESS = 303;
	/**
	 * 无网络
	 */
	public static final int ERROR_WITHOUT_NETWORK = 404;
    
    /**
     * 系统时间不正确
     */
    public static final int ERROR_TIME_INVAID = 400;

	/**
	 * Reset to 0 by resetData each time startSync begins a sync.
	 */
	public int retryTimes = 0;
	protected static final int MAX_RETRY_TIME = 3;

	/**
	 * Created lazily by getInstance and dropped by destroy; the public constructor still allows
	 * separate instances.
	 */
	private static SyncContacts mSingleInstance;
	/**
	 * Application context stored by each entry method; callbacks and preference writes read it, so
	 * one of those calls must come first.
	 */
	private Context context;

	/**
	 * True from a sync start until synchronizeDidFinish or ThreadHelper.onError; it blocks a
	 * second start, and while it is false progress is not delivered.
	 */
	private boolean syncing = false;
	/**
	 * Set only by checkSync, so synchronizeFinish reacts only to check results; synchronizeFinish
	 * clears it.
	 */
	private boolean startCheckSync = false;
	/**
	 * Set by cancel and cleared by resetData or when the canceled finish is reported; while it is
	 * set, progress is suppressed and the finish counts as canceled.
	 */
	private boolean canceling = false;

	/**
	 * Built by the entry methods on the calling thread, so the no-argument Handler posts to that
	 * thread's Looper; cancel and the callbacks expect it to exist.
	 */
	private ThreadHelper mHelper = null;
	/**
	 * Last need-update result from a check; every sync start clears it.
	 */
	private boolean mNeedUpdate = false;

	private int mCloudCount = 0;

	/**
	 * Set by setAutoSyncFlag; the next successful sync turns on key_sync_auto and clears this
	 * flag.
	 */
	private boolean mAutoSyncFlag = false;

	/**
	 * Synchronized list; the register methods also lock on this object, and handleMessage copies
	 * the list before iterating.
	 */
	List<ISyncContactsListener> mListenerList = Collections
			.synchronizedList(new ArrayList<SyncContacts.ISyncContactsListener>());

	private String tag = SyncContacts.class.getSimpleName();
	/**
	 * Turns synchronizer logging off at construction; doSyncContacts turns it on again for each
	 * full sync.
	 */
	public SyncContacts(Context ctx) {
		NdAddressBookSynchronizer synch = NdAddressBookSynchronizer
				.getInstance(ctx);
		synch.NdSynchronizerSetLogOpen(false);
		init(ctx);
	}

	public static SyncContacts getInstance(Context ctxt) {
		if (mSingleInstance == null) {
			mSingleInstance = new SyncContacts(ctxt);
		}
		return mSingleInstance;
	}

	public void init(Context ctx) {
		NdAddressBookSynchronizer.init(ctx);
	}
	/**
	 * Auto-sync period in days, refilled by initTime just before each use.
	 */
	private static long TIME_INTERVAL = 0;

	/**
	 * Maps the stored index to days: 0→1, 1→2 (also used when nothing is stored), 3→14, 4→30,
	 * 5→60; index 2 or any other value falls through to 7.
	 */
	private static void initTime(Context context) {
		int index = SharedPreferencesUtil.getInstance(context).getInt("key_sync_auto_time_index", 1);
		switch (index) {
		case 0:
			TIME_INTERVAL = 1;
			break;
		case 1:
			TIME_INTERVAL = 2;
			break;
		case 3:
			TIME_INTERVAL = 14;
			break;
		case 4:
			TIME_INTERVAL = 30;
			break;
		case 5:
			TIME_INTERVAL = 60;
			break;
		default:
			// weekly
			TIME_INTERVAL = 7;
			break;
		}
		
	}
	
	/**
	 * Starts SyncContactsService when auto sync is on, a sync user is stored and that user's last
	 * sync is at least one period old. For example, index 3 with a sync 15 days ago gives 15 ≥ 14
	 * days and starts the service. If the user has no recorded time, the service is started by its
	 * action instead.
	 */
	public static void checkSchedeled(Context context) {
		
		if (SharedPreferencesUtil.getInstance(context).getBoolean("key_sync_auto", false)) {
			//定期备份
			String user = SharedPreferencesUtil.getInstance(context).getString("key_sync_user", "");
			if (!TextUtils.isEmpty(user)) {
				// 已同步用户
				long lastTime = SharedPreferencesUtil.getInstance(context).getLong("key_sync_last_time" + user, 0);
				if (lastTime != 0) {
					long time = System.currentTimeMillis() - lastTime;
					initTime(context);
					// TIME_INTERVAL is in days, the elapsed time in milliseconds
					if (time >= TimeUnit.DAYS.toMillis(TIME_INTERVAL)) {
						Intent it = new Intent(context, SyncContactsService.class);
						context.startService(it);
					}
				} else {
					Intent intent = new Intent("COM.DRAGON.ANDROID.PANDASPACE.SYNC_SERVICE");
					// setPackage limits the implicit intent to components of this app.
					intent.setPackage(context.getPackageName());
					context.startService(intent);
				}
			}
		}
	}
	

	public void setAutoSyncFlag() {
		this.mAutoSyncFlag = true;
	}

	/**
	 * 同步
	 * 
	 * @param ctx
	 */
	public void startSync(Context ctx) {
		startSync(ctx, false);
	}

	/**
	 * Keeps the application context, which doSyncContacts and the finish callbacks read.
	 */
	public void startSync(Context ctx, boolean isEnterSyncActivity) {
		// Records agreement to cloud sync; doLoginAfterSuccess reads this flag to decide whether
		// to run an automatic check.
		SharedPreferencesUtil.getInstance(ctx).putBoolean("key_agree_cloud", true);
		this.context = ctx.getApplicationContext();
		if (mHelper == null) {
			mHelper = new ThreadHelper();
		}

		doStartSync();
	}

	/**
	 * The stored user keys the per-user last sync time and gates checkSchedeled.
	 */
	public void setSyncUser(Context ctx, String uin) {
		SharedPreferencesUtil.getInstance(ctx).putString("key_sync_user", uin);
	}

	/**
	 * 检测是否需要备份
	 * 
	 * @param ctx
	 */
	public void checkSync(Context ctx) {

		this.context = ctx.getApplicationContext();
		if (mHelper == null) {
			mHelper = new ThreadHelper();
		}
		startCheckSync = true;
		// Passes this object as the callback, so the check result arrives in synchronizeFinish.
		doCheckSync(this);
	}

	/**
	 * Applies the same three preference options as a full sync before asking whether contacts need
	 * updating; context must already be set.
	 */
	protected void doCheckSync(NdAddressBookContactNeedUpdateListener callBack) {
		NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
				.getInstance(context);
		synzer.setSynchronizerOptionSimBackup(SharedPreferencesUtil.getInstance(context).getBoolean(
				"key_sync_sim_uim", false));
		synzer.setSynchronizerOptionPhotoBackup(SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_head", false));
		synzer.setSynchronizerOptionWifi(SharedPreferencesUtil.getInstance(context).getBoolean(
				"key_sync_wifi", false));
		synzer.NdSynchronizerContactNeedUpdate(callBack);
	}

	protected void doStartSync() {
		// Only one sync runs at a time; a call made while syncing is ignored and no listener is
		// notified.
		if (!syncing) {
			syncing = true;
			resetData();
			doSyncContacts();
		}
	}

	private void resetData() {
		canceling = false;
		retryTimes = 0;
	}

	public boolean onSynchro() {
		return syncing && !canceling;
	}

	public int getServerCount() {
		return mCloudCount;
	}

	/**
	 * Runs a need-update check after login only if cloud sync was agreed to, then runs SyncTipBO
	 * and posts a login log whose outcome is ignored. It relies on context having been set by an
	 * earlier entry call.
	 */
	protected void doLoginAfterSuccess() {
		Boolean isAutoExcute = SharedPreferencesUtil.getInstance(context).getBoolean("key_agree_cloud", false);
		if (isAutoExcute) {
			checkSync(context);
		}
		SyncTipBO bo = new SyncTipBO(context);
		bo.excute();

		NdAddressBookSynchronizer.getInstance(context).postAppLoginLog(
				"102950", new PostAppLoginLogLister() {

					@Override
					public void success() {
					}

					@Override
					public void fail() {
					}
				});
	}

	public synchronized void registerListener(ISyncContactsListener listener) {
		// Skips duplicates, so each listener is notified once per event.
		if (!mListenerList.contains(listener))
			mListenerList.add(listener);
	}

	public synchronized void unregisterListener(ISyncContactsListener listener) {
		if (mListenerList.contains(listener))
			mListenerList.remove(listener);
	}

	/**
	 * Cancels any running sync and clears the listeners before dropping the instance, so the next
	 * getInstance builds a fresh one.
	 */
	public static void destroy() {
		if (mSingleInstance != null) {
			mSingleInstance.cancel();
			mSingleInstance.clear();
			mSingleInstance = null;
		}
	}

	private void clear() {
		mListenerList.clear();
	}

	/**
	 * Does nothing unless a sync is running and not already canceling. Listeners get
	 * EVENT_CANCEL_SYNC_ING at once, and EVENT_CANCELED_SYNC follows when the synchronizer reports
	 * its finish.
	 */
	public void cancel() {
		if (onSynchro()) {
			canceling = true;
			mHelper.onSyncContactsEvent(ISyncContactsListener.EVENT_CANCEL_SYNC_ING);
			NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
					.getInstance(context);
			synzer.cancel();
		}
	}
	
	/**
	 * Runs a two-way synchronize with options read fresh from preferences; EVENT_SYNC_PRE goes out
	 * first, and the handler also uses it to reset the percentage.
	 */
	protected void doSyncContacts() {
		mHelper.onSyncContactsEvent(ISyncContactsListener.EVENT_SYNC_PRE);
		NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
				.getInstance(context);
		synzer.NdSynchronizerSetLogOpen(true);
		synzer.setSynchronizerOptionSimBackup(SharedPreferencesUtil.getInstance(context).getBoolean(
				"key_sync_sim_uim", false));
		synzer.setSynchronizerOptionPhotoBackup(SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_head", false));
		synzer.setSynchronizerOptionWifi(SharedPreferencesUtil.getInstance(context).getBoolean(
				"key_sync_wifi", false));
		mNeedUpdate = false;
		synzer.synchronize(this);
	}

	/**
	 * Unlike startSync, neither calls resetData nor sends EVENT_SYNC_PRE; it resets the
	 * synchronizer with NdSynchronizerRestart, then runs the two-way synchronize.
	 */
	public void restart(Context context) {

		if (!syncing) {

			// start

			syncing = true;

			SharedPreferencesUtil.getInstance(context).putBoolean("key_agree_cloud", true);

			this.context = context.getApplicationContext();

			NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
					.getInstance(this.context);
			synzer.NdSynchronizerRestart();
			if (mHelper == null) {
				mHelper = new ThreadHelper();
			}

			initSyncValues(synzer);

			synzer.synchronize(this);

		}

	}

	/**
	 * upload to cloud 备份到云端
	 * 
	 * @param context
	 */
	public void uploadCover(Context context) {

		if (!syncing) {

			// start

			syncing = true;

			SharedPreferencesUtil.getInstance(context).putBoolean("key_agree_cloud", true);

			this.context = context.getApplicationContext();

			NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
					.getInstance(this.context);
			synzer.NdSynchronizerRestart();

			if (mHelper == null) {
				mHelper = new ThreadHelper();
			}

			initSyncValues(synzer);

			synzer.NdSynchronizerByLocal(this);

		}

	}

	/**
	 * download from cloud 从云端下载
	 * 
	 * @param context
	 */
	public void downloadCover(Context context) {

		if (!syncing) {

			// start

			syncing = true;

			SharedPreferencesUtil.getInstance(context).putBoolean("key_agree_cloud", true);
			this.context = context.getApplicationContext();

			NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
					.getInstance(this.context);
			synzer.NdSynchronizerRestart();

			if (mHelper == null) {
				mHelper = new ThreadHelper();
			}

			initSyncValues(synzer);

			synzer.NdSynchronizerByServer(this);

		}

	}

	/**
	 * Reads options through the context field, so callers set it first; like doSyncContacts, it
	 * also clears mNeedUpdate.
	 */
	private void initSyncValues(NdAddressBookSynchronizer synzer) {
		SharedPreferencesUtil.getInstance(context).putBoolean("key_agree_cloud", true);
		synzer.setSynchronizerOptionSimBackup(SharedPreferencesUtil.getInstance(context).getBoolean(
				"key_sync_sim_uim", false));
		synzer.setSynchronizerOptionPhotoBackup(SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_head", false));
		synzer.setSynchronizerOptionWifi(SharedPreferencesUtil.getInstance(context).getBoolean(
				"key_sync_wifi", false));
		mNeedUpdate = false;
	}
	
	/**
	 * Clears syncing first, then reports one outcome: canceled if a cancel was requested, an error
	 * when err is non-null with a code other than 200, and success otherwise. On success it resets
	 * the per-login tip flags and stores the current local contact count.
	 */
	@Override
	public void synchronizeDidFinish(NdSynchronizerError err,
			NdSynchronizeResult re) {
		syncing = false;
		if (canceling) {
			
			mHelper.onSyncContactsEvent(ISyncContactsListener.EVENT_CANCELED_SYNC);
			canceling = false;

		} else if (err != null && err.getErrorCode() != 200) {
			mHelper.onError(err.getErrorCode(), err.getLocalizedDescription());
		} else {

			String showTip = "key_sync_had_show_large_tips"
					+ ND91Mgr.getInstance().getLoginUin();
			SharedPreferencesUtil.getInstance(context).putBoolean(showTip, false);
			showTip = "key_sync_had_show_local_empty_tips"
					+ ND91Mgr.getInstance().getLoginUin();
			SharedPreferencesUtil.getInstance(context).putBoolean(showTip, false);
			
			SharedPreferencesUtil.getInstance(context).putInt("key_sync_lastest_local_count",
					getLocalContactCount(context));
			
			mHelper.onSuccess(re);
		}
	}

	/**
	 * Each progress callback is tagged with its phase id, so the handler can weight it in the
	 * combined percentage.
	 */
	@Override
	public void synchronizeDidSyncLocal(int pro, int total) {
		mHelper.onProgressChanged(ISyncContactsListener.EVENT_SYNC_LOCAL, pro, total);
	}

	@Override
	public void synchronizeDidSyncServer(int pro, int total) {
		mHelper.onProgressChanged(ISyncContactsListener.EVENT_SYNC_SERVER, pro, total);
	}

	@Override
	public void synchronizeDidTraverseLocal(int pro, int total) {
		mHelper.onProgressChanged(ISyncContactsListener.EVENT_TRAVERSE_LOCAL, pro, total);
	}

	/**
	 * The count arrives only through lister, asynchronously.
	 */
	public void getCloudContactCount(Context context,
			GetServiceContactCountLister lister) {
		NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
				.getInstance(context);
		synzer.getServiceContactCount(lister);

	}

	public int getLocalContactCount(Context context) {
		NdAddressBookSynchronizer synzer = NdAddressBookSynchronizer
				.getInstance(context);
		return synzer.getLocalContactCount();

	}

	/**
	 * Acts only when checkSync started the check. A reported need is ignored while a sync runs;
	 * otherwise it is stored and EVENT_ON_NEED_SYNC is sent. A canceled check that also reports a
	 * need sends both events.
	 */
	@Override
	public void synchronizeFinish(boolean canceled, boolean needUpdate) {
		if (startCheckSync) {

			if (canceled) {
				mHelper.onSyncContactsEvent(ISyncContactsListener.EVENT_CANCEL_CHECK);
			}
			if (needUpdate && !syncing) {
				mNeedUpdate = needUpdate;
				mHelper.onSyncContactsEvent(ISyncContactsListener.EVENT_ON_NEED_SYNC);
			}
			startCheckSync = false;
		}
	}

	public boolean isNeedUpdate() {
		return mNeedUpdate;
	}

	public boolean onCancel() {
		return this.canceling;
	}

	/**
	 * Turns each ISyncContactsListener call into a Message, so handleMessage delivers it to the
	 * listeners on the thread that created this Handler.
	 */
	private class ThreadHelper extends Handler implements ISyncContactsListener {

		public ThreadHelper() {
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println("SyncContacts ON EVENT CODE:" + msg.what);
			// Progress ids update the shared percentage only while an uncanceled sync runs; every
			// other message, success and error included, resets it to -1.
			switch (msg.what) {
			case ISyncContactsListener.EVENT_SYNC_SERVER:
			case ISyncContactsListener.EVENT_SYNC_LOCAL:
			case ISyncContactsListener.EVENT_TRAVERSE_LOCAL:
				if (!canceling && syncing) {
					SyncContactsHelper.computeProgress(msg.what, msg.arg1, msg.arg2);
				}
				break;
			default:
				SyncContactsHelper.resetPregress();
				break;
			}
			// Iterates over a copy, so listeners may register or unregister from inside their
			// callbacks.
			for (ISyncContactsListener mListener : new ArrayList<ISyncContactsListener>(mListenerList)) {
				switch (msg.what) {
				case ISyncContactsListener.EVENT_SYNC_SERVER:
				case ISyncContactsListener.EVENT_SYNC_LOCAL:
				case ISyncContactsListener.EVENT_TRAVERSE_LOCAL:
					if (!canceling && syncing) {
						
						mListener.onProgressChanged(msg.what, msg.arg1, msg.arg2);
					}
					break;
				// what 0 carries the result in obj; what 1 carries the error code in arg1 and the
				// description in obj.
				case 0:
					mListener.onSuccess((NdSynchronizeResult) msg.obj);
					break;
				case 1:
					mListener.onError(msg.arg1,
							(String) msg.obj);
					break;

				default:
					mListener
							.onSyncContactsEvent(msg.what);
					break;
				}
			}
		}

		/**
		 * 同步错误
		 */
		@Override
		public void onError(int errorCode, String desc) {

			// Clears syncing before posting, so listeners see no sync running.
			syncing = false;
			sendMessage(obtainMessage(1, errorCode, 0, desc));
		}

		@Override
		public void onSuccess(NdSynchronizeResult c) {

			// These side effects run on the callback thread before posting: auto sync is enabled
			// if requested, two tip flags are cleared, and the user's last sync time, which
			// checkSchedeled compares against, is stamped.
			if (mAutoSyncFlag) {
				SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_auto", true);
				mAutoSyncFlag = false;
			}
			SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_notification_flag", false);
			SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_shift_device_tips", false);
			// 记录同步完成的时间
			String user = SharedPreferencesUtil.getInstance(context).getString("key_sync_user", "");
			if (!TextUtils.isEmpty(user)) {
				SharedPreferencesUtil.getInstance(context).putLong("key_sync_last_time" + user, System.currentTimeMillis());
			}
			
			sendMessage(obtainMessage(0, c));
		}

		@Override
		public void onProgressChanged(int index, int progress, int total) {
			// what is the phase id, arg1 the count and arg2 the total.
			sendMessage(obtainMessage(index, progress, total));

		}

		@Override
		public void onSyncContactsEvent(int eventId) {
			sendMessage(obtainMessage(eventId));
		}

	}

}
