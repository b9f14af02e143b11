/*
 * Decides which contact-sync notification, if any, to show when the app starts. The constructor
 * takes a local contact count, the login id and the shared synchronizer. excute records the device
 * id, then asks the server for the cloud contact count. On the first entry for a user it goes
 * through newDeviceTips, otherwise through shiftDevice. Each async callback either posts a
 * notification through showNotifycation or falls through to showOtherTips. rootCheckDevice runs on
 * its own: it compares the saved device id with the current one and, on a change, asks whether the
 * SIM has sync history.
 */
package com.nd.cloudsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nd.cloudsync.constant.Constant;
import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.cloudsync.util.Tools;
import com.nd.commplatform.NdCommplatform;
import com.nd.sms.R;
import com.nd.sync.android.listener.ContactCheckResultLister;
import com.nd.sync.android.listener.GetLastImeiLister;
import com.nd.sync.android.listener.GetServiceContactCountLister;
import com.nd.sync.android.listener.GetgetServiceLastSyncLister;
import com.nd.sync.android.manager.NdAddressBookSynchronizer;
import com.nd.sync.android.model.ChangeContact;
import com.nd.sync.android.sync.ContactCheckResult;

/**
 * 同步相关的通知提示
 */
public class SyncTipBO {
	/**
	 * Singleton synchronizer taken in the constructor; shiftDevice and compareDataBetweenDeice
	 * fetch the same instance again into locals.
	 */
	NdAddressBookSynchronizer synch;
	/**
	 * Read once at construction; empty means not logged in, and the value suffixes the per-user
	 * preference keys below.
	 */
	String uin;
	Context context;
	/**
	 * Set only in the success callback of excute; until then it stays 0, which makes newDeviceTips
	 * and showOtherTips return without a notification.
	 */
	int cloudCount = 0;
	/**
	 * Snapshot from the constructor that is never refreshed later.
	 */
	int localCount = 0;
	
	public SyncTipBO(Context context){
		this.context = context;
		//初始化为最新的本地联系人数量
		synch = NdAddressBookSynchronizer
				.getInstance(context);
		uin = NdCommplatform.getInstance().getLoginUin();
		localCount = synch.getLocalContactCount();
	}
    /**
     * 执行入口
     */
	public void excute(){
		
		
		//记录当前设备
		String key = "PRE_NO_LOGIN_" + Constant.KEY_SYNC_LAST_DEVICE;
		// Written before the login check, so the device id is stored even without a login.
		// rootCheckDevice reads and overwrites this same key, so running excute first makes
		// rootCheckDevice see an unchanged device.
		SharedPreferencesUtil.getInstance(context).putString(key, 
				Tools.getInstance().getDeviceId(context));
		if (TextUtils.isEmpty(uin)) {
			//no login
			return;
		}
		
		//根据是否首次进入决定提示方式
		synch.getServiceContactCount(new GetServiceContactCountLister(){

			@Override
			public void success(int count) {
				cloudCount = count;
				String key = Constant.KEY_SYNC_FIRST_ENTER_APP + uin;
				// Default true treats a user with no stored flag as entering for the first time.
				// newDeviceTips clears the flag only when checkImei succeeds, so a failed check
				// keeps the first-entry path for the next start.
				boolean value = SharedPreferencesUtil.getInstance(
						context).getBoolean(key, true);
				if(value){
					newDeviceTips();
				}else{
					shiftDevice();
				}
			}

			@Override
			public void fail() {
				
			}
			
		});
	}
	
	/**
	 * 作为新设置时的处理方式
	 */
	private void newDeviceTips(){
		synch.checkImei(new ContactCheckResultLister(){
			@Override
			public void success(ContactCheckResult result) {
				//第一次后将不再提示
				String key = Constant.KEY_SYNC_FIRST_ENTER_APP + uin;
				SharedPreferencesUtil.getInstance(
						context).putBoolean(key, false);
				//云端联系人为空时不显示
				if(cloudCount != 0){
				    boolean hashistory = result.hashistory();
				    if(hashistory){
				    	shiftDevice();
				    }else{
				    	// Example: with cloudCount 35 and localCount 0 the tip offers to cover
				    	// local contacts; with localCount 12 it offers to add to them. cloudCount
				    	// is nonzero inside this block, so one branch always fills content.
				    	String tips = String.format(context.getString(R.string.sync_new_device),cloudCount);
				    	String content = "";
				    	if(localCount == 0 && cloudCount != 0){ 
				    		content = tips + context.getString(R.string.sync_new_device_cover_local);
				    	}else if(cloudCount != 0 && localCount != 0){
				    		
				    		content = tips + context.getString(R.string.sync_new_device_add_to_local);
				    	}
				    	showNotifycation(content,content);
				    }
				}
			}

			@Override
			public void fail() {
				showOtherTips();

			}
			
		});
	}
	
	/**
	 * 一些其他的同步提示
	 * 本地为空时提示一次；本地联系人的变化量超过上次记录数量的十分之一时提示一次
	 */
	private void showOtherTips(){
		String key = null;
		key = Constant.KEY_SYNC_LAST_TIME + uin;
		// 0 is the default when no sync time was stored for this uin, which the check below reads
		// as never synced.
		long lastTime = SharedPreferencesUtil.getInstance(context).getLong(key, 0l);
		//从未同步过或云端为空时不需要提示
		if(lastTime == 0l || cloudCount == 0){
			return;
		}
		//本地为空
		if(localCount == 0){
			// The local-empty tip has its own once-only flag, and the method returns here even
			// when that tip was already shown, so the change check below is skipped.
			String show_local_empty = Constant.KEY_SYNC_HAD_SHOW_LOCAL_EMPTY_TIPS + uin;
			boolean shown = SharedPreferencesUtil.getInstance(context).getBoolean(show_local_empty, false);
			if(!shown){
				String tips = context.getString(R.string.sync_local_empty_tip);
				showNotifycation(tips,tips);
				SharedPreferencesUtil.getInstance(context).putBoolean(show_local_empty, true);
			}
			return;
		}
		//取出值，如果该值存在，则将与本次的值进行比较
		String shown_tips = Constant.KEY_SYNC_HAD_SHOW_LARGE_TIPS + uin;
		boolean show = SharedPreferencesUtil.getInstance(context).getBoolean(shown_tips, false);
		if(!show){
			int lastlocalCount = SharedPreferencesUtil.getInstance(
					context).getInt(Constant.KEY_SYNC_LASTEST_LOCAL_COUNT, -1);
			// Example: a recorded count of 50 needs more than 5 changes, so 6 updates, adds and
			// deletes together trigger the tip. A count below 20, or none (-1), never does. The
			// count key has no uin suffix, unlike the flag.
			if(lastlocalCount != -1&&lastlocalCount>=20){
			    ChangeContact contacts = synch.getLocalChangeContact();
				int d = contacts.update+contacts.add+contacts.delete;
				if(d>lastlocalCount*0.1){
					String tips = String.format(context.getString(
							R.string.sync_contacts_local_changed),
							d);
					showNotifycation(tips,tips);
					// Set only after the tip is posted, so the large-change tip appears at most
					// once per uin.
					SharedPreferencesUtil.getInstance(context).putBoolean(shown_tips, true);
				}
			}
			
		}
	}
	
	private void showNotifycation(String titile,String content){
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        // Auto-cancel removes the notification when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL
                | Notification.FLAG_SHOW_LIGHTS;
        notification.icon = R.drawable.icon_notify;
        notification.tickerText = titile;

        Intent pintent = new Intent(context,
                SyncContactsMainActivity.class);
        // The extra tells SyncContactsMainActivity that it was opened from this tip.
        pintent.putExtra("SYNC_FROM_NOTIFICATION", true);
        // FLAG_ONE_SHOT lets the intent be sent only once; request code 0 is the same for every
        // tip.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, pintent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        notification.setLatestEventInfo(context,
        		context.getString(R.string.sync_contacts_tips_title), content,
                pendingIntent);
        // A fixed id makes each new tip replace the previous one instead of stacking.
        notificationManager.notify(R.string.sync_contacts_title, notification);
	}
	
	/**
	 * 对比设备，是判断哪些数据较新的方法
	 */
	void compareDataBetweenDeice(){
		final NdAddressBookSynchronizer synch = NdAddressBookSynchronizer
				.getInstance(context);
		synch.getServiceLastSync(new GetgetServiceLastSyncLister(){

			@Override
			public void success(long time) {
				//看是否有本地数据最新
				Context ctx = context;
				ChangeContact contact = synch.getLocalChangeContact();
				// Unsynced local changes take priority over the server's time, so any pending add,
				// delete or update reports local data as newest.
				int localChangeCount = contact.add+contact.delete+contact.update;
				String tips = null;
				if(localChangeCount != 0){
					tips = ctx.getString(
							R.string.sync_device_changed_local_newest);
					showNotifycation(tips,tips);
					SharedPreferencesUtil.getInstance(ctx)
					.putBoolean(Constant.KEY_SYNC_SHIFT_DEVICE_TIPS, true);
				}else{
					//看看其时间是否比本地新
					long localtime = SharedPreferencesUtil.getInstance(ctx).
							getLong(Constant.KEY_SYNC_LAST_TIME+uin, 0l);
					time /= 1;
					localtime /= 1;
					// Compares the server's last sync with the locally stored last-sync time for
					// this uin; a stored 0 lets any positive server time win.
					if(time>localtime){
						tips = String.format(ctx.getString(
								R.string.sync_device_changed_cloud_newest),cloudCount);
						showNotifycation(tips,tips);
						SharedPreferencesUtil.getInstance(ctx)
						.putBoolean(Constant.KEY_SYNC_SHIFT_DEVICE_TIPS, true);
					}else{
						//走其他方式提示
						showOtherTips();
					}
				}
			}

			@Override
			public void fail() {
				showOtherTips();
			}
			
		});
	}
	
	/**
	 * 机器变换
	 */
	private void shiftDevice(){
		final NdAddressBookSynchronizer synch = NdAddressBookSynchronizer
				.getInstance(context);
		synch.getLastImei(String.valueOf(102950), new GetLastImeiLister(){
			@Override
			public void success(String imei) {
				if(TextUtils.isEmpty(Tools.getInstance().getDeviceId(context))){
					showOtherTips();
				}else{
					// A different server-side device id means the account was last synced
					// elsewhere, so the data comparison runs. A matching id falls back to the
					// general tips.
					if(!Tools.getInstance().getDeviceId(context).equals(imei)){
						compareDataBetweenDeice();
					}else{
						//走其他方式提示
						showOtherTips();
					}
				}
			}

			@Override
			public void fail() {
				showOtherTips();
			}
			
		});
	}
	
	/**
	 * 开机自检
	 */
	public void rootCheckDevice(){
		// Without a device id the saved key is left untouched and nothing is checked.
		if(TextUtils.isEmpty(Tools.getInstance().getDeviceId(context))){
			return;
		}
		String key = "PRE_NO_LOGIN_" + Constant.KEY_SYNC_LAST_DEVICE;
		String savedimei = SharedPreferencesUtil.getInstance(context).getString(key, null);
		//根据IMEI判断是否换机
		boolean issame = false;
		if(!TextUtils.isEmpty(savedimei)){
			if(savedimei.equals(Tools.getInstance().getDeviceId(context))){
				issame = true;
			}
		}else{
			// No saved id, as on the first run, counts as the same device, so no change is
			// reported.
			issame = true;
		}
		// The current id is saved before the async check, so a change is detected only on the
		// first start after it.
		SharedPreferencesUtil.getInstance(context).
				putString(key, Tools.getInstance().getDeviceId(context));
		
		if(!issame){
			//设备变化时检查IMSI是否有同步历史
			synch.checkImsi("102950", new ContactCheckResultLister(){
				@Override
				public void success(ContactCheckResult result) {
					boolean issame = result.hashistory();
					if(issame){
						//提示恢复数据
						int contact = localCount;
						String tips = null;
						// An empty local book gets the recovery text; otherwise the restore text
						// is used.
						if(contact == 0){
							tips = context.getString(
									R.string.sync_device_recovery);
						}else{
							tips = context.getString(
									R.string.sync_device_restore);
						}
						showNotifycation(tips, tips);
					}
				}

				@Override
				public void fail() {
					
				}
				
			});
		}
	}
}
