/*
 * Wraps the SMS sync library so that backup, restore and fetching the latest server backup list
 * report to any number of registered listeners. backupSms and restoreSms set the shared static
 * state and start the library job with an anonymous listener. That listener forwards each event to
 * SMSHandler, which posts a Message whose what is the callback code. handleMessage then replays
 * the event to a copy of the listener list, tagged with SMS_BACKUP, SMS_RESOTRE or
 * SMS_LAST_BACKUP_INFO. requestLastSMSBackup fills the history list, and restoreSms searches that
 * same list for the backup to restore.
 */
package com.nd.cloudsync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nd.sync.android.listener.GetAllUploadDeviceLister;
import com.nd.sync.android.listener.NdSmsSynchronizerListener;
import com.nd.sync.android.manager.NdSmsSynchronizer;
import com.nd.sync.android.model.BackupHistoryItem;
import com.nd.sync.android.sync.NdSynchronizeResult;
import com.nd.sync.android.sync.NdSynchronizerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

public class SMSBusiness implements EventListener {
	private static final String TAG = "SMSBusiness";
	/**
	 * These values are stored in currentState and are also passed to listeners as the type
	 * argument, which tells backup events from restore events.
	 */
	public static final int SMS_DEFAULT = 0;
	public static final int SMS_BACKUP = 20;
	public static final int SMS_RESOTRE = 21;
	public static final int SMS_LAST_BACKUP_INFO = 22;

	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static SMSBusiness instance = null;
	private List<BackupHistoryItem> mBackupHistoryItemList = new ArrayList<BackupHistoryItem>();
	/**
	 * A synchronized list. handleMessage iterates a snapshot of it, so a listener may register or
	 * unregister from inside a callback.
	 */
	List<ISmsCallbackListener> mListenerList = Collections.synchronizedList(new ArrayList<ISmsCallbackListener>());
	/**
	 * Built when the singleton is constructed. A Handler made with no Looper argument binds to the
	 * Looper of the thread that creates it, so listener callbacks run on that thread.
	 */
	private SMSHandler mSMSHandler = new SMSHandler();
	private BackupHistoryItem backupHistoryItem;
	private static int currentState = SMS_DEFAULT;

	private SMSBusiness() {
	}

	public void init(Context context) {
		NdSmsSynchronizer.init(context);
	}

	public static SMSBusiness getInstance() {
		if (instance == null)
			instance = new SMSBusiness();
		return instance;
	}

	/**
	 * Codes 1 to 5 are for backup and 11 to 15 for restore. They travel as Message.what and never
	 * reach listeners; listeners get the state constant instead.
	 */
	public interface ISmsCallbackListener {
		public static final int SMS_BACKUP_START = 1;
		public static final int SMS_BACKUP_PROGRESS = 2;
		public static final int SMS_BACKUP_FINISH = 3;
		public static final int SMS_BACKUP_ERROR = 4;
		public static final int SMS_BACKUP_CANCEL = 5;

		public static final int SMS_RESOTRE_START = 11;
		public static final int SMS_RESOTRE_PROGRESS = 12;
		public static final int SMS_RESOTRE_FINISH = 13;
		public static final int SMS_RESOTRE_ERROR = 14;
		public static final int SMS_RESOTRE_CANCEL = 15;

		public void onStart(int type, int arg0);

		public void onNotify(int type, int arg0, int arg1);

		public void onFinish(int type, int arg0, int arg1);

		public void onError(int type, int arg0, String arg1);

		public void onCancel(int type, int arg0, Integer arg1);
	}

	public int getLocalSmsCount() {
		return NdSmsSynchronizer.getInstance().getSmsCount();
	}

	public BackupHistoryItem getLastSMSBackup() {
		return backupHistoryItem;
	}

	/**
	 * 异步获取短信备份信息
	 */
	public void requestLastSMSBackup() {
		// Clearing first means isNerverBackup returns true and getLastSMSBackup returns null until
		// a reply arrives.
		mBackupHistoryItemList.clear();
		backupHistoryItem = null;
		// Moves the library's reply onto this thread's Looper. On failure the message carries null
		// and is ignored, so the list stays cleared and no listener hears anything.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					mBackupHistoryItemList = (List<BackupHistoryItem>) msg.obj;
					// Selects the backup made by the device whose id is in NDCloudMgr.imei; the
					// result is null if no entry matches.
					backupHistoryItem = getCurNsSmsBackupInfo(NDCloudMgr.imei);
					mSMSHandler.onNotify(SMS_LAST_BACKUP_INFO, 0, 0);
				}
			}
		};
		NdSmsSynchronizer.getInstance().getLatestHistory(new GetAllUploadDeviceLister() {
			@Override
			public void success(List<BackupHistoryItem> list) {
				Message msg = handler.obtainMessage(0, list);
				handler.sendMessage(msg);
			}

			@Override
			public void fail() {
				Message msg = handler.obtainMessage(0, null);
				handler.sendMessage(msg);
			}
		});
	}

	// ==============短信备份============
	public void backupSms() {
		setState(SMS_BACKUP);
		NdSmsSynchronizer.getInstance().backupSms(new NdSmsSynchronizerListener() {
			@Override
			public void synchronizeRestore(int arg0, int arg1) {

			}

			@Override
			public void synchronizeDidFinish(NdSynchronizerError arg0, NdSynchronizeResult arg1) {
				try {
					// A normal end is checked first, then a cancel. Anything else is treated as an
					// error and described by arg0.
					if (arg1.getNormalOver()) {
						// Backup reports the server-side added and total counts. It then refreshes
						// the history so that getLastSMSBackup shows the new backup.
						mSMSHandler.onFinish(ISmsCallbackListener.SMS_BACKUP_FINISH, arg1.getServerAdd(), arg1.getServerAll());
						requestLastSMSBackup();
					} else if (arg1.isCannel()) {
						mSMSHandler.onCancel(ISmsCallbackListener.SMS_BACKUP_CANCEL, 0, 0);
					} else {
						int error = arg0.getErrorCode();
						String errorInfo = arg0.getLocalizedDescription();
						mSMSHandler.onError(ISmsCallbackListener.SMS_BACKUP_ERROR, error, errorInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Placed after the catch, so the state returns to SMS_DEFAULT even if reporting
				// the outcome throws.
				setState(SMS_DEFAULT);
			}

			@Override
			public void synchronizeBackup(int arg0, int arg1) {
				mSMSHandler.onNotify(ISmsCallbackListener.SMS_BACKUP_PROGRESS, arg0, arg1);
			}

			@Override
			public void synchronizeBegin(int arg0) {
				mSMSHandler.onStart(ISmsCallbackListener.SMS_BACKUP_START, arg0);
			}
		});
	}

	public void cancelBackupSms() {
		NdSmsSynchronizer.getInstance().cancel();
	}

	// ===========短信恢复===========
	public void restoreSms(String imei) {
		setState(SMS_RESOTRE);
		// Depends on the list loaded by requestLastSMSBackup. If the list is empty or has no
		// matching device, bi is null and is passed on as it is.
		BackupHistoryItem bi = SMSBusiness.getInstance().getCurNsSmsBackupInfo(imei);
		NdSmsSynchronizer.getInstance().restoreSms(bi, false, new NdSmsSynchronizerListener() {
			@Override
			public void synchronizeRestore(int arg0, int arg1) {
				mSMSHandler.onNotify(ISmsCallbackListener.SMS_RESOTRE_PROGRESS, arg0, arg1);

			}

			@Override
			public void synchronizeDidFinish(NdSynchronizerError arg0, NdSynchronizeResult arg1) {
				try {
					if (arg1.getNormalOver()) {
						// Restore reports local counts, unlike backup, which reports server
						// counts.
						mSMSHandler.onFinish(ISmsCallbackListener.SMS_RESOTRE_FINISH, arg1.getLocalAdd(), arg1.getLocalAll());
					} else if (arg1.isCannel()) {
						mSMSHandler.onCancel(ISmsCallbackListener.SMS_RESOTRE_CANCEL, 0, 0);
					} else {
						int error = arg0.getErrorCode();
						String errorInfo = arg0.getLocalizedDescription();
						mSMSHandler.onError(ISmsCallbackListener.SMS_RESOTRE_ERROR, error, errorInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				setState(SMS_DEFAULT);
			}

			@Override
			public void synchronizeBackup(int arg0, int arg1) {
			}

			@Override
			public void synchronizeBegin(int arg0) {
				mSMSHandler.onStart(ISmsCallbackListener.SMS_RESOTRE_START, arg0);

			}
		});
	}

	public void cancelRestoreSms() {
		NdSmsSynchronizer.getInstance().cancel();
	}

	public boolean isNerverBackup() {
		return mBackupHistoryItemList.isEmpty();
	}

	/**
	 * Searches linearly and returns the first match. For example, with items for "dev1" and
	 * "dev2", the id "dev2" returns the second item. An empty id or an empty list returns null
	 * straight away.
	 */
	public BackupHistoryItem getCurNsSmsBackupInfo(String imei) {
		if (TextUtils.isEmpty(imei) || mBackupHistoryItemList.isEmpty())
			return null;
		int size = mBackupHistoryItemList.size();
		for (int i = 0; i < size; i++) {
			BackupHistoryItem temp = mBackupHistoryItemList.get(i);
			if (imei.equals(temp.getDeviceId())) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * 服务器最新短信列表
	 */
	public List<BackupHistoryItem> getSmsBackupList() {
		return mBackupHistoryItemList;
	}

	/**
	 * The contains check keeps duplicates out, so a listener registered twice still gets each
	 * event once.
	 */
	public synchronized void registerListener(ISmsCallbackListener listener) {
		if (!mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}

	public synchronized void unregisterListener(ISmsCallbackListener listener) {
		if (mListenerList.contains(listener)) {
			mListenerList.remove(listener);
		}
	}

	private void clearListener() {
		mListenerList.clear();
	}

	/**
	 * 取消任务和清空临时数据
	 */
	public void cancelAndReset() {
		// Both cancel methods make the same library cancel call. The history and listeners are
		// then cleared, so any later events reach no one.
		instance.setState(SMS_DEFAULT);
		instance.cancelBackupSms();
		instance.cancelRestoreSms();
		mBackupHistoryItemList.clear();
		backupHistoryItem = null;
		clearListener();
	}

	public class SMSHandler extends Handler implements ISmsCallbackListener {
		public void handleMessage(Message msg) {
			try {
				if (mListenerList != null) {
					// The null check cannot fail, because the field is assigned at construction.
					for (ISmsCallbackListener mListener : new ArrayList<ISmsCallbackListener>(mListenerList)) {
						// The message code picks which listener method to call and is swapped for
						// the state constant. For example, what 2 with arg1 5 and arg2 100 becomes
						// onNotify(20, 5, 100).
						switch (msg.what) {
						case SMS_BACKUP_START:
							mListener.onStart(SMS_BACKUP, msg.arg1);
							break;
						case SMS_BACKUP_PROGRESS:
							mListener.onNotify(SMS_BACKUP, msg.arg1, msg.arg2);
							break;
						case SMS_BACKUP_FINISH:
							mListener.onFinish(SMS_BACKUP, msg.arg1, msg.arg2);
							break;
						case SMS_BACKUP_ERROR:
							mListener.onError(SMS_BACKUP, msg.arg1, (String) msg.obj);
							break;
						case SMS_BACKUP_CANCEL:
							mListener.onCancel(SMS_BACKUP, msg.arg1, msg.arg2);
							break;
						case SMS_RESOTRE_START:
							mListener.onStart(SMS_RESOTRE, msg.arg1);
							break;
						case SMS_RESOTRE_PROGRESS:
							mListener.onNotify(SMS_RESOTRE, msg.arg1, msg.arg2);
							break;
						case SMS_RESOTRE_FINISH:
							mListener.onFinish(SMS_RESOTRE, msg.arg1, msg.arg2);
							break;
						case SMS_RESOTRE_ERROR:
							mListener.onError(SMS_RESOTRE, msg.arg1, (String) msg.obj);
							break;
						case SMS_RESOTRE_CANCEL:
							mListener.onCancel(SMS_RESOTRE, msg.arg1, msg.arg2);
							break;
						case SMS_LAST_BACKUP_INFO:
							// The history refresh reuses onNotify, with zeros in both count
							// arguments.
							mListener.onNotify(SMS_LAST_BACKUP_INFO, msg.arg1, msg.arg2);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStart(int type, int arg0) {
			// handleMessage reads the start value from arg1
			sendMessage(obtainMessage(type, arg0, 0));
		}

		@Override
		public void onNotify(int type, int arg0, int arg1) {
			sendMessage(obtainMessage(type, arg0, arg1));
		}

		@Override
		public void onFinish(int type, int arg0, int arg1) {
			sendMessage(obtainMessage(type, arg0, arg1));
		}

		@Override
		public void onError(int type, int arg0, String arg1) {
			// The error code fills both arg1 and arg2, and the description travels in obj, which
			// handleMessage casts back to String.
			sendMessage(obtainMessage(type, arg0, arg0, arg1));
		}

		@Override
		public void onCancel(int type, int arg0, Integer arg1) {
			// The Integer is unboxed into the int arg2 of the message.
			sendMessage(obtainMessage(type, arg0, arg1));
		}
	}

	/**
	 * The state is static, so every caller of getState sees it. It returns to SMS_DEFAULT only in
	 * a finish callback, in cancelAndReset or through another call to setState.
	 */
	public void setState(int state) {
		currentState = state;
	}

	public int getState() {
		return currentState;
	}
}
