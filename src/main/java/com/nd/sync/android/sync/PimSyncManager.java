/*
 * Runs an SMS or call-log backup or restore on the calling thread and reports to a listener
 * through a Handler, allowing one run per data type at a time. backup and restore follow the same
 * path: check login and network, claim the type's static busy flag under the class lock, load
 * items from a PimSource, then send or insert them one by one while a side thread posts progress.
 * Clearing the busy flag in finally frees the type for the next run and also ends the progress
 * thread. stop() sets an instance flag that the loops check between steps.
 */
package com.nd.sync.android.sync;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.sync.android.listener.NdPimSynchronizerListener;
import com.nd.sync.android.model.BackupHistoryItem;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.preferences.SyncPreferences;
import com.nd.sync.android.protocol.PimType;
import com.nd.sync.android.spds.PimCallSource;
import com.nd.sync.android.spds.PimSmsSource;
import com.nd.sync.android.spds.PimSource;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.Utils;

import java.util.ArrayList;

public class PimSyncManager {

	/**
	 * These flags are shared by every instance, so an SMS run and a call run can overlap but two
	 * runs of the same type cannot; the progress thread also reads them to know when to end.
	 */
	private static volatile boolean isSmsSyncIng = false;
	private static volatile boolean isCallSyncIng = false;
	/**
	 * Only stop() sets this and nothing here clears it, so after a stop every later run on this
	 * instance ends at its first check.
	 */
	private volatile boolean stop;
	private Handler handler;
	/**
	 * The run loop writes these and the progress thread reads them: utilNum is the step per tick,
	 * all is the item total, and begin and end bound the current 50-item block.
	 */
	private int utilNum, all, begin, end,lastProccess;
	private NdPimSynchronizerListener mlister;
	private long utilTime;
	public PimSyncManager() {
		stop = false;
	}
	
	/**
	 * Every 200 ms while the type's busy flag holds, this adds utilNum to a local count and clamps
	 * it into the current block, so the bar creeps inside a block and jumps to its start when the
	 * loop reaches the next one. Each posted callback checks the flag and stop again on the
	 * handler thread, so no progress arrives after a finish or cancel.
	 */
	private void startCountThread(final PimType pimtpye,final boolean backup){		
		Thread testthread = new Thread() {
			private int proccess;
			public void run() {
				try {
					while ((pimtpye==PimType.Sms && isSmsSyncIng)|| (pimtpye==PimType.Call && isCallSyncIng)) {			
						sleep(200);	
						proccess+= utilNum;
						if(proccess <begin)
							proccess = begin;
						if(proccess >end)
							proccess = end;
						if(mlister!=null)
						{					
							handler.post(new Runnable() {
								@Override
								public void run() {							
									if (((pimtpye==PimType.Sms && isSmsSyncIng)|| (pimtpye==PimType.Call && isCallSyncIng))&&!getStop()) {
										if(backup)
											mlister.synchronizeBackup(proccess, all);
										else
											mlister.synchronizeRestore(proccess, all);
									}
								}
							});
						}						
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		testthread.start();
	}
	

	/**
	 * 备份
	 * */
	public void backup(final Context mContext,final PimType pimtpye, final boolean backupAll,final NdPimSynchronizerListener lister,final Handler handler) {
		// The progress thread posts through these fields, so they are set before it starts.
		this.handler = handler;
		this.mlister = lister;
		PimSource pimSouce = null;
		int backupSucess = 0;
		boolean syncStarted = false;
		final NdSynchronizerError ndSynchronizerError = new NdSynchronizerError();
		final NdSynchronizeResult result = new NdSynchronizeResult();
		try {
			if (TextUtils.isEmpty(SettingPreferences.getUser(mContext))) {
				ndSynchronizerError.setErrorCode(302);// 没有登录
				return;
			}
			if (!Utils.checkNetwork(mContext)) {
				ndSynchronizerError.setErrorCode(401215);// 网络不给力
				return;
			}
			
			// The busy check and the claim of the flag sit under one class-wide lock, so two
			// callers cannot both start the same type.
			synchronized (PimSyncManager.class) {
			if ((isSmsSyncIng && pimtpye == PimType.Sms)
					|| (isCallSyncIng && pimtpye == PimType.Call)) {
				ndSynchronizerError.setErrorCode(202);// 正在同步
				return;
			}
			
			if (pimtpye == PimType.Sms) {
				isSmsSyncIng = true;
				// This records that the call owns the flag, so finally clears only a flag it set
				// and never one held by a run that was rejected with 202.
				syncStarted = true;
				pimSouce = new PimSmsSource(mContext,handler);
			} else if (pimtpye == PimType.Call) {
				isCallSyncIng = true;
				syncStarted = true;
				pimSouce = new PimCallSource(mContext,handler);
			}
			}
			
			if(getStop())
			{
				// The return value of the cancel notice becomes the added count, or -1, which
				// finally turns into 401215.
				backupSucess= pimSouce.sendCannel();
				return;
			}
			if(backupAll)
			{
				pimSouce.getAllList(null,lister);
			}
			else
			{
				
				// An incremental backup passes the ids from the last backup, stored comma
				// separated, to the source; when none are stored, no list is loaded here.
				String lastbackList = "";
				if (pimtpye == PimType.Sms) {
					lastbackList =  SyncPreferences.getLastSmsBackup(mContext);
				} else if (pimtpye == PimType.Call) {
					lastbackList =  SyncPreferences.getLastCallBackup(mContext);
				}
				if(!TextUtils.isEmpty(lastbackList))
				{
					String[] last = lastbackList.split(",");
					ArrayList<String> lastList = new ArrayList<String>();
					for(String i : last)
					{
						lastList.add(i);
					}
					pimSouce.getAllList(lastList,lister);
				}
			}
			if(getStop())
			{
				backupSucess= pimSouce.sendCannel();
				return;
			}
			
			int count = pimSouce.backupSize();
			all = count;

			result.setServerAll(count);
			// The thread is started after all is set, so progress uses the right total.
			startCountThread(pimtpye, true);
			for (int i = 0; i < count; i++) {				
				if(getStop())
				{
					backupSucess= pimSouce.sendCannel();
					return;
				}
				if (!Utils.checkNetwork(mContext)) {
					ndSynchronizerError.setErrorCode(600);// 网络异常退出
					return;
				}

				int code = pimSouce.backup(i);
				utilNum = pimSouce.getUtilNum();
				// A reply of 600 is kept as a network loss, and any other reply that is not 200 is
				// reported as 404.
				if (code == 600) {
					ndSynchronizerError.setErrorCode(600);// 网络异常退出
					return;
				} else if (code != 200) {
					ndSynchronizerError.setErrorCode(404);
					return;
				}
				// For example, with i = 120 and 130 items, begin is 100 and end is 150, cut to
				// 130.
				begin = (i/50)*50;
				end = begin + 50;
				if(end > all)
					end = all;
			}
			if(getStop())
			{
				backupSucess= pimSouce.sendCannel();
				return;
			}
			Log.e("发送完成指令");
			backupSucess= pimSouce.sendSuccess();
			result.setNormalOver(true);
		} catch (Exception e) {
			Log.e("" + e.toString());
			ndSynchronizerError.setErrorCode(404);
		}
		finally
		{	
			// Cleared on every exit of a run that set it, which also lets the progress thread end.
			if (syncStarted && pimtpye == PimType.Sms) {
				isSmsSyncIng = false;
			} else if (syncStarted && pimtpye == PimType.Call) {
				isCallSyncIng = false;
			}
			result.setCannel(getStop());
			if(pimSouce!=null)
				result.setFlow(pimSouce.getFlow());
			// A return of -1 from sendCannel or sendSuccess marks a failed final exchange.
			if(backupSucess==-1)
			{
				ndSynchronizerError.setErrorCode(401215);
			}
			else
			{
				result.setServerAdd(backupSucess);
			}
			// Exits that set no code, including a cancel, report 200, and the cancel flag in the
			// result tells them apart.
			if(ndSynchronizerError.getErrorCode()==-1)
				ndSynchronizerError.setErrorCode(200);
			
			// This is posted on every exit, even the early ones before a source exists, so a
			// non-null listener hears once per call.
			if (lister != null) {
				handler.post(new Runnable() {
					public void run() {
						lister.synchronizeDidFinish(ndSynchronizerError,result);
					}
				});
			}
			// The source is released only after its flow and counts have been read above.
			if(pimSouce!=null)
				pimSouce.clear();
		}
	}

	public void restore(final Context mContext,final PimType pimtpye,final BackupHistoryItem device, final boolean coverAll,
			final NdPimSynchronizerListener lister,final Handler handler ) {
		this.handler = handler;
		PimSource pimSouce = null;
		boolean syncStarted = false;
		final NdSynchronizerError ndSynchronizerError = new NdSynchronizerError();
		final NdSynchronizeResult result = new NdSynchronizeResult();
		try {
			if (TextUtils.isEmpty(SettingPreferences.getUser(mContext))) {
				ndSynchronizerError.setErrorCode(302);// 没有登录
				return;
			}
			if (!Utils.checkNetwork(mContext)) {
				ndSynchronizerError.setErrorCode(404);// 网络异常退出
				return;
			}
			synchronized (PimSyncManager.class) {
			if ((isSmsSyncIng && pimtpye == PimType.Sms)
					|| (isCallSyncIng && pimtpye == PimType.Call)) {
				ndSynchronizerError.setErrorCode(202);// 正在同步
				return;
			}
			// No backup to restore from: the backup list has not loaded (it failed or is still on
			// its way), so the network is what to check.
			if (device == null) {
				ndSynchronizerError.setErrorCode(404);
				return;
			}
			// Unlike backup, the listener is stored only after every early check passes.
			mlister = lister;
			
			
			if(pimtpye == PimType.Sms){
				isSmsSyncIng = true;
				syncStarted = true;
				pimSouce = new PimSmsSource(mContext,handler);
			}else if(pimtpye == PimType.Call){
				isCallSyncIng = true;
				syncStarted = true;
				pimSouce = new PimCallSource(mContext,handler);
			}
			}
			if(lister != null) {
				handler.post(new Runnable() {
					public void run() {				
						// The total comes from the chosen backup entry, before any items are
						// loaded.
						if(!getStop())
							lister.synchronizeBegin(device.getBackupTotal());
					}
				});
			}
			// The source must be given the chosen backup before getAllList loads that backup's
			// items.
			pimSouce.setBackupHistoryItem(device);
			long time = System.currentTimeMillis();
			pimSouce.getAllList(null,lister);
			Log.e("获取数据耗时"+(System.currentTimeMillis()-time));
			if(getStop())
			{
				// Unlike backup, a cancelled restore sends no cancel notice.
				return;
			}
			int count = pimSouce.restoreSize();		
			all = count;
			result.setLocalAll(count);
			startCountThread(pimtpye, false);
			for (int i = 0; i < count; i++) {		
				if(getStop())
				{		
					return;
				}
				if (!Utils.checkNetwork(mContext)) {
					ndSynchronizerError.setErrorCode(600);// 网络异常退出
					return;
				}
				int code = pimSouce.insert(i, coverAll);
				// A return of -1 from insert is reported as 600, and any other code lets the loop
				// continue.
				if (code == -1) {
					ndSynchronizerError.setErrorCode(600);
					return;
				}		
				utilNum = pimSouce.getUtilNum();		
				begin = (i/50)*50;
				end = begin + 50;
				if(end > all)
					end = all;
			}
			// Old entries are deleted only after every item has been inserted, so a restore that
			// stops, fails or throws keeps them.
			if (coverAll) {
				pimSouce.deletePrevious();
			}
			result.setNormalOver(true);
		} catch (Exception e) {
			Log.e("" + e.toString());
			ndSynchronizerError.setErrorCode(404);
		}
		finally
		{	
			if (syncStarted && pimtpye == PimType.Sms) {
				isSmsSyncIng = false;
			} else if (syncStarted && pimtpye == PimType.Call) {
				isCallSyncIng = false;
			}
			result.setCannel(getStop());
			if(pimSouce!=null)
			{
				// The restored count is read on every exit, so a partial restore still reports how
				// many items were added.
				result.setLocalAdd(pimSouce.getSuccessRestore());
				result.setFlow(pimSouce.getFlow());
			}
			if(ndSynchronizerError.getErrorCode()==-1)
				ndSynchronizerError.setErrorCode(200);
			
			if (lister != null) {
				handler.post(new Runnable() {
					public void run() {
						lister.synchronizeDidFinish(ndSynchronizerError,result);
					}
				});
			}	
			if(pimSouce!=null)
				pimSouce.clear();
		}
	}


	private boolean getStop() {
		return stop;
	}

	/**
	 * This only sets the flag: a running backup or restore notices it at its next check between
	 * items, not in the middle of one.
	 */
	public void stop() {
		stop = true;
	}

}
