/*
 * Runs call-log backup and restore through the NdCallSynchronizer singleton and relays their
 * progress to registered listeners. backupCallRecord and restoreCallRecord set the shared static
 * state and start the synchronizer with a callback. That callback forwards each begin, progress
 * and finish event to CallRecordHandler, which posts it as a Message and, on its own Looper
 * thread, hands it to every listener in mListenerList. requestLastCallRecordBackup loads the cloud
 * backup list into mBackupHistoryItemList and picks the entry for this device. restoreCallRecord
 * looks up its item in that list, so the list must be loaded first; cancelAndReset returns
 * everything to idle.
 */
package com.nd.cloudsync;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nd.sync.android.listener.GetAllUploadDeviceLister;
import com.nd.sync.android.listener.NdCallSynchronizerListener;
import com.nd.sync.android.manager.NdCallSynchronizer;
import com.nd.sync.android.model.BackupHistoryItem;
import com.nd.sync.android.sync.NdSynchronizeResult;
import com.nd.sync.android.sync.NdSynchronizerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

public class CallBusiness implements EventListener {
	/**
	 * Created lazily in getInstance without locking, so the first call should come from one
	 * thread. Building the instance also builds CallRecordHandler, so that thread needs a Looper.
	 */
	private static CallBusiness instance = null;

	/**
	 * Holds one of the CALLRECORD_ constants. Backup and restore set it when they start, and every
	 * finish path puts it back to CALLRECORD_DEFAULT.
	 */
	private static int currentState = CallBusiness.CALLRECORD_DEFAULT;

	/**
	 * These values, not the per-event codes of ICallRecordCallbackListener, are what listeners
	 * receive as type. The value 22 is also posted as a Message what and lands in the default
	 * branch of handleMessage.
	 */
	public static final int CALLRECORD_DEFAULT = 0;
	public static final int CALLRECORD_BACKUP = 20;
	public static final int CALLRECORD_RESOTRE = 21;
	public static final int CALLRECORD_LAST_BACKUP_INFO = 22;

	private static final String TAG = "CallRecordBusiness";
	/**
	 * Replaced as a whole by the list delivered to requestLastCallRecordBackup. An empty list
	 * means not loaded, failed or no backups, and isNerverBackup reports all three alike.
	 */
	private List<BackupHistoryItem> mBackupHistoryItemList = new ArrayList<BackupHistoryItem>();
	private BackupHistoryItem backupHistoryItem;
	List<ICallRecordCallbackListener> mListenerList = Collections
			.synchronizedList(new ArrayList<ICallRecordCallbackListener>());

	/**
	 * Created during field initialisation, so this Handler binds to the Looper of the thread that
	 * first calls getInstance. All listener callbacks run on that thread.
	 */
	private CallRecordHandler mCallRecordHandler = new CallRecordHandler();

	public void init() {
	}

	private CallBusiness() {
	}

	public static CallBusiness getInstance() {
		if (instance == null) {
			instance = new CallBusiness();
		}
		return instance;
	}

	public int getLocalCallRecordCount() {
		return NdCallSynchronizer.getInstance().getCallCount();
	}

	/**
	 * 
	 * @return null返回表示没获取到，外面统一处理
	 */
	public BackupHistoryItem getLastCallRecordBackup() {
		// Stays null until a history request succeeds and contains an entry for NDCloudMgr.imei.
		// It is set to null again at the start of every request.
		return backupHistoryItem;
	}

	/**
	 * 获取91云信息
	 */
	public void requestLastCallRecordBackup() {
		// Clearing before the request means that while it is in flight, and after a failed one,
		// isNerverBackup returns true and lookups return null.
		mBackupHistoryItemList.clear();
		backupHistoryItem = null;

		// Bound to the calling thread's Looper, so the synchronizer's callback is handed back to
		// that thread before the shared fields change.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// A failure posts a null obj, so this branch is skipped: the list stays empty and
				// listeners get no notification.
				if (msg.obj != null) {
					mBackupHistoryItemList = (List<BackupHistoryItem>) msg.obj;
					BackupHistoryItem info = getCurNsCallRecordBackupInfo(NDCloudMgr.imei);
					backupHistoryItem = info;
					// Posts what = 22 through CallRecordHandler. It matches no per-event case, so
					// listeners receive onNotify(CALLRECORD_LAST_BACKUP_INFO, 0, 0).
					mCallRecordHandler
							.onNotify(CALLRECORD_LAST_BACKUP_INFO, 0, 0);
				}

			}
		};
		NdCallSynchronizer.getInstance().getLatestHistory(
				new GetAllUploadDeviceLister() {

					@Override
					public void success(List<BackupHistoryItem> ImeiList) {
						Message msg = handler.obtainMessage(0, ImeiList);
						handler.sendMessage(msg);

					}

					@Override
					public void fail() {
						Message msg = handler.obtainMessage(0, null);
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * 备份通话记录
	 */
	public void backupCallRecord() {
		setState(CallBusiness.CALLRECORD_BACKUP);
		NdCallSynchronizer.getInstance().backupCall(
				new NdCallSynchronizerListener() {

					@Override
					public void synchronizeRestore(int current, int total) {
					}

					@Override
					public void synchronizeDidFinish(NdSynchronizerError error,
							NdSynchronizeResult result) {
						// Any exception, including one from a null result or error, is printed and
						// dropped, so the state reset after the try still runs.
						try {
							if (result.getNormalOver()) {// 备份成功
								// Backup reports server-side counts: getServerAdd goes to arg1 and
								// getServerAll to arg2.
								mCallRecordHandler.onFinish(
										ICallRecordCallbackListener.CallRecord_BACKUP_FINISH, result.getServerAdd(),
										result.getServerAll());
								// Reloads the history so getLastCallRecordBackup reflects the
								// backup just made. Listeners get a separate LAST_BACKUP_INFO
								// notification when it arrives.
								requestLastCallRecordBackup();
							} else if (result.isCannel()) {// 备份取消
								mCallRecordHandler.onCancel(
										ICallRecordCallbackListener.CallRecord_BACKUP_CANCEL, 0, 0);
							} else {// 备份错误
								int errorCode = error.getErrorCode();
								String errorInfo = error.getLocalizedDescription();
								mCallRecordHandler.onError(
										ICallRecordCallbackListener.CallRecord_BACKUP_ERROR, errorCode, errorInfo);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						setState(CALLRECORD_DEFAULT);
					}

					@Override
					public void synchronizeBackup(int current, int total) {
						// Example: current 30 of total 200 posts what 2 with arg1 30 and arg2 200,
						// delivered as onNotify(CALLRECORD_BACKUP, 30, 200).
						mCallRecordHandler.onNotify(
								ICallRecordCallbackListener.CallRecord_BACKUP_PROGRESS, current, total);
					}

					@Override
					public void synchronizeBegin(int total) {
						mCallRecordHandler.onStart(
								ICallRecordCallbackListener.CallRecord_BACKUP_START, total);
					}

				});
	}

	/**
	 * 取消备份
	 */
	public void cancelBackupCallRecord() {
		NdCallSynchronizer.getInstance().cancel();
	}

	/**
	 * 从云端恢复通话记录
	 */
	public void restoreCallRecord(String IMEI) {
		setState(CallBusiness.CALLRECORD_RESOTRE);
		// The item comes from the cached history list, so requestLastCallRecordBackup must have
		// completed first. With no list or no matching device id, the item is null and is passed
		// on as is.
		BackupHistoryItem item = getInstance().getCurNsCallRecordBackupInfo(
				IMEI);
		NdCallSynchronizer.getInstance().restoreCall(item, false,
				new NdCallSynchronizerListener() {
					@Override
					public void synchronizeBackup(int current, int total) {
					}

					@Override
					public void synchronizeDidFinish(NdSynchronizerError error,
							NdSynchronizeResult result) {
						try {
							if (result.getNormalOver()) {// 恢复成功
								// Unlike backup, restore reports local counts: records added and
								// total on the device.
								mCallRecordHandler.onFinish(
										ICallRecordCallbackListener.CallRecord_RESOTRE_FINISH,
										result.getLocalAdd(), result.getLocalAll());
							} else if (result.isCannel()) {
								mCallRecordHandler.onCancel(
										ICallRecordCallbackListener.CallRecord_RESOTRE_CANCEL, 0, 0);
							} else {// 恢复错误
								int errorCode = error.getErrorCode();
								String errorInfo = error.getLocalizedDescription();
								mCallRecordHandler.onError(
										ICallRecordCallbackListener.CallRecord_RESOTRE_ERROR, errorCode, errorInfo);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						setState(CALLRECORD_DEFAULT);
					}

					@Override
					public void synchronizeRestore(int current, int total) {
						mCallRecordHandler.onNotify(
								ICallRecordCallbackListener.CallRecord_RESOTRE_PROGRESS, current, total);
					}

					@Override
					public void synchronizeBegin(int total) {
						mCallRecordHandler.onStart(
								ICallRecordCallbackListener.CallRecord_RESOTRE_START, total);
					}
				});
	}

	/**
	 * 取消恢复
	 */
	public void cancelRestoreCallRecord() {
		NdCallSynchronizer.getInstance().cancel();
	}

	/**
	 * True whenever the history list is empty, which also covers a request still pending or one
	 * that failed.
	 */
	public boolean isNerverBackup() {
		return mBackupHistoryItemList.isEmpty();
	}

	/**
	 * 获取当前IMEI的云端信息
	 * 
	 * @param IMEI
	 */
	public BackupHistoryItem getCurNsCallRecordBackupInfo(String IMEI) {
		// A null or empty IMEI and an empty list both return null. Otherwise the first entry whose
		// device id equals IMEI exactly is returned, so later duplicates are never picked.
		if (TextUtils.isEmpty(IMEI) || mBackupHistoryItemList.isEmpty())
			return null;
		int size = mBackupHistoryItemList.size();
		for (int i = 0; i < size; i++) {
			BackupHistoryItem temp = mBackupHistoryItemList.get(i);
			if (IMEI.equals(temp.getDeviceId())) {
				return temp;
			}
		}
		return null;
	}

	public List<BackupHistoryItem> getCallRecordBackupList() {
		return mBackupHistoryItemList;
	}

	public synchronized void registerListener(
			ICallRecordCallbackListener listener) {
		// The contains check makes registration idempotent: a listener added twice is still called
		// once per event.
		if (!mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}

	public synchronized void unregisterListener(
			ICallRecordCallbackListener listener) {
		if (mListenerList.contains(listener)) {
			mListenerList.remove(listener);
		}
	}

	private void clearListener() {
		mListenerList.clear();
	}

	/**
	 * Both cancel methods call the same synchronizer cancel, so it is issued twice. All listeners
	 * are removed, so screens must register again afterwards.
	 */
	public void cancelAndReset() {
		getInstance().setState(CALLRECORD_DEFAULT);
		getInstance().cancelBackupCallRecord();
		getInstance().cancelRestoreCallRecord();
		mBackupHistoryItemList.clear();
		clearListener();
	}

	public void setState(int state) {
		currentState = state;
	}

	public int getState() {
		return currentState;
	}

	/**
	 * Codes 1 to 5 and 11 to 15 are Message what values used for posting. handleMessage turns them
	 * into callbacks whose type is CALLRECORD_BACKUP or CALLRECORD_RESOTRE.
	 */
	public interface ICallRecordCallbackListener {
		int CallRecord_BACKUP_START = 1;
		int CallRecord_BACKUP_PROGRESS = 2;
		int CallRecord_BACKUP_FINISH = 3;
		int CallRecord_BACKUP_ERROR = 4;
		int CallRecord_BACKUP_CANCEL = 5;

		int CallRecord_RESOTRE_START = 11;
		int CallRecord_RESOTRE_PROGRESS = 12;
		int CallRecord_RESOTRE_FINISH = 13;
		int CallRecord_RESOTRE_ERROR = 14;
		int CallRecord_RESOTRE_CANCEL = 15;

		void onStart(int type, int arg0);

		void onNotify(int type, int arg0, int arg1);

		void onFinish(int type, int arg0, int arg1);

		void onError(int type, int arg0, String arg1);

		void onCancel(int type, int arg0, Integer arg1);
	}

	/**
	 * Plays both roles. Synchronizer callbacks call its on methods, which only post messages, and
	 * handleMessage later delivers those messages to listeners on the Handler's thread.
	 */
	public class CallRecordHandler extends Handler implements
			ICallRecordCallbackListener {
		@Override
		public void handleMessage(Message msg) {
			// An exception from a listener is caught here, which also ends delivery of that
			// message to the listeners after it in the list.
			try {
				if (mListenerList != null) {
					for (ICallRecordCallbackListener mListener : mListenerList) {
						switch (msg.what) {
						case CallRecord_BACKUP_PROGRESS:
							mListener.onNotify(
									CallBusiness.CALLRECORD_BACKUP, msg.arg1, msg.arg2);
							break;
						case CallRecord_BACKUP_START:
							mListener.onStart(CallBusiness.CALLRECORD_BACKUP,
									msg.arg1);
							break;
						case CallRecord_BACKUP_FINISH:
							mListener.onFinish(
									CallBusiness.CALLRECORD_BACKUP, msg.arg1, msg.arg2);
							break;
						case CallRecord_BACKUP_ERROR:
							mListener.onError(CallBusiness.CALLRECORD_BACKUP,
									msg.arg1, (String) msg.obj);
							break;
						case CallRecord_BACKUP_CANCEL:
							mListener.onCancel(
									CallBusiness.CALLRECORD_BACKUP, msg.arg1, msg.arg2);
							break;

						case CallRecord_RESOTRE_PROGRESS:
							mListener.onNotify(
									CallBusiness.CALLRECORD_RESOTRE, msg.arg1, msg.arg2);
							break;
						case CallRecord_RESOTRE_START:
							mListener.onStart(CallBusiness.CALLRECORD_RESOTRE,
									msg.arg1);
							break;
						case CallRecord_RESOTRE_FINISH:
							mListener.onFinish(
									CallBusiness.CALLRECORD_RESOTRE, msg.arg1, msg.arg2);
							break;
						case CallRecord_RESOTRE_ERROR:
							mListener.onError(CallBusiness.CALLRECORD_RESOTRE,
									msg.arg1, (String) msg.obj);
							break;
						case CallRecord_RESOTRE_CANCEL:
							mListener.onCancel(
									CallBusiness.CALLRECORD_RESOTRE, msg.arg1, msg.arg2);
							break;
						// Reached by what = 22 from requestLastCallRecordBackup and by any other
						// code no case matches.
						default:
							mListener.onNotify(
									CallBusiness.CALLRECORD_LAST_BACKUP_INFO,
									msg.arg1, msg.arg2);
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
			// The error code goes into both arg1 and arg2 and the text into obj, which the ERROR
			// cases cast back to String.
			sendMessage(obtainMessage(type, arg0, arg0, arg1));
		}

		@Override
		public void onCancel(int type, int arg0, Integer arg1) {
			// arg1 is unboxed into the int Message field; every caller shown passes 0.
			sendMessage(obtainMessage(type, arg0, arg1));
		}

	}
}
