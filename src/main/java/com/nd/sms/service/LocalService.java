/*
 * Runs in the background for the messaging app: it registers an SMS broadcast receiver and runs
 * periodic jobs on one scheduled thread. The jobs report the channel, check for a new app version,
 * fetch server-pushed and subscription messages into the inbox, send scheduled messages and
 * refresh the splash image. State passes between runs through preferences: daily timestamps, the
 * last fetch hour or day, a subscription flag and the list of message ids already received.
 * onStartCommand reloads that id list and, on a connection-change intent, reruns both fetch jobs
 * at once. The version-dialog path ends on the main thread through mHandler.
 */
package com.nd.sms.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.nd.sms.R;
import com.nd.sms.SmsApp;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.net.HttpDownloader;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.plaza.Category;
import com.nd.sms.plaza.SmsEntity;
import com.nd.sms.timesms.TimeSmsUtil;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.sms.transaction.PrivilegedSmsReceiver;
import com.nd.sms.util.ProcessesManager;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.sms.util.Tools;
import com.nd.sms.util.UpdateVersion;
import com.nd.util.Log;
import com.nd.ws.utils.ChanelUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/***********************************************************************************
 * 本地服务
 * 
 * 此服务主要负责：
 * 1、接收短信广播
 * 2、对获取到的系统短信进行排重，并将系统、订阅短信插入到短信数据库
 * 3、进行版本检查并更新，非最新版本提示dialog
 * 4、轮询系统短信并显示在短信列表
 * 5、轮询订阅短信并显示在短信列表
 * 6、循环定时短信的发送功能
 * 
 * ***************************************************************************/
public class LocalService extends Service {
	/**
	 * Also names the preferences file for the kill throttle in onCreate; it equals the
	 * "LocalService" name used by the update and splash tasks, so all these keys share one file.
	 */
	private final static String TAG = "LocalService";
	/**
	 * Sent as the cId parameter of the FindMessageList query.
	 */
	public final static int SMS_TYPE_ID = 63;
	private static final String PREF_KEY_LAST_KILL_COMPETING_TIMES = "pref_key_last_kill_competing_times";
	private static final String PREF_KEY_LAST_KILL_COMPETING_TIMESTAMP = "pref_key_last_kill_competing_timestamp";
	/**
	 * 已接收过的系统短信id
	 */
	private List<Integer> receiveIds = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * the service exists.
	 */
	private PrivilegedSmsReceiver mSmsReceiver = new PrivilegedSmsReceiver();

	/**
	 * An intent with this action makes onStartCommand queue both fetch tasks right away instead of
	 * waiting for their hourly turn.
	 */
	public final static String CONNECTION_CHANGE_ACTION = "com.nd.sms.action.CONNECTION_CHANGED";
	/**
	 * Holds the day of year of the last subscription message that was inserted, so that fetch runs
	 * at most once a day.
	 */
	public final static String RECEIVED_DAY_OF_YEAR = "RECEIVED_DAY_OF_YEAR";
	/**
	 * Used both as the preferences file name and as the key; the value is a comma-separated id
	 * string such as "12,15," that refreshReceiveIds parses.
	 */
	public final static String RECEIVE_IDS = "receiveIds";
	/**
	 * Holds the day-and-hour number built in mSmsSystemTask; it is 0 until the first successful
	 * fetch.
	 */
	public final static String RECEIVE_SYSTEM_DAYHOUR = "RECEIVE_SYSTEM_DAYHOUR";
	/**
	 * -1 (the default) means subscription status unknown and 100 means subscribed; nothing in this
	 * class writes any other value or clears 100.
	 */
	public final static String HAS_SUBSCRIPTION = "HASSUBSCRIPTION";
	/**
	 * 需要发送的定时短信队列
	 */
	private List<TimerTask> mNeedToSendTimeSmsList = new ArrayList<TimerTask>();

	/**
	 * onBind returns this single instance, so every bound client reaches the same LocalService.
	 */
	private TimeSmsBinder myBinder = new TimeSmsBinder();
	// 添加调度器
	public ScheduledExecutorService scheduExecSingle;

	/**
	 * Created in onCreate on the service's main thread; the update task posts to it so the upgrade
	 * dialog is shown from that thread, not from the scheduler thread.
	 */
	private Handler mHandler;

	/**
	 * 自升级任务
	 */
	private Runnable mUpdateTask = new Runnable() {

		@Override
		public void run() {
			// 需要判断是否有网
			if (HttpDownloader.hasConnectNet(getApplicationContext())) {
				final String kUpdateTimeId = "LocalService";
				final String kUpdateTimeKey = "lastUpdateTime";
				SharedPreferences sp = getSharedPreferences(kUpdateTimeId,
						Context.MODE_PRIVATE);
				long lastGetUpdateTime = sp.getLong(kUpdateTimeKey, 0);
				final long kMillisecondsPerDay = 24 * 60 * 60 * 1000;

				// Once-a-day gate. With the default 0, 0 + 86,400,000 is below the current time,
				// so the first run always passes. The new time is saved before the check, so a
				// failed or empty check still waits a full day.
				if (lastGetUpdateTime + kMillisecondsPerDay < System
						.currentTimeMillis()) {
					lastGetUpdateTime = System.currentTimeMillis();
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong(kUpdateTimeKey, lastGetUpdateTime);
					editor.commit();

					String version = UpdateVersion.check(getApplicationContext());
					
					if (version != null && !version.equals("")) {
						Log.v(TAG, "get version name:" + version);
						SharedPreferencesUtil spUtil = new SharedPreferencesUtil(
								getApplicationContext());

						boolean isEqualToVersion = false;
						// The stored value carries a "v" prefix, so a server version "2.1" matches
						// a stored "v2.1".
						String spVersion = spUtil.getString("spVersion");
						if (spVersion != null) {
							isEqualToVersion = ("v" + version)
									.equals(spVersion);
						}

						boolean isPop = true;
						// If the version is unchanged, the saved isPop choice decides; a new
						// version resets it to true so the prompt shows again.
						if (isEqualToVersion) {
							isPop = spUtil.getBoolean("isPop", true);
						} else {
							isPop = true;
							spUtil.putBoolean("isPop", isPop);
						}
						if (isPop) {
							Context context = getApplicationContext();
							// 判断当前界面是否可弹出升级窗
							ActivityManager am = (ActivityManager) LocalService.this
									.getSystemService(ACTIVITY_SERVICE);
							// Looks only at the top task: if its top activity belongs to this app,
							// the dialog is posted to mHandler; otherwise the update is shown as a
							// notification.
							List<ActivityManager.RunningTaskInfo> runningTaskInfo = am
									.getRunningTasks(1);
							if (runningTaskInfo != null
									&& runningTaskInfo.size() > 0) {
								ComponentName componentInfo = runningTaskInfo
										.get(0).topActivity;
								String packageName = context.getPackageName();
								if (packageName
										.equals(componentInfo
												.getPackageName())) {
									// 在当前程序中可弹出升级窗
									String ver_history = UpdateVersion
											.getVerHistoryInfo(context);
									Intent intent = new Intent();
									intent.putExtra("version", version);
									intent.putExtra("history", ver_history);
									Message msg = new Message();
									// Must match the case 112 in mHandler.handleMessage, which
									// unpacks the Intent.
									msg.what = 112;
									msg.obj = intent;

									mHandler.sendMessage(msg);
								} else {
									// 不在当前程序中则直接显示通知栏
									UpdateVersion.update(context, version);
								}
							} else {
								// 不在前台显示的程序则直接显示通知栏
								UpdateVersion.update(context, version);
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * 上报渠道任务（每天一次）
	 */
	private Runnable mChanelTask = new Runnable() {
		
		@Override
		public void run() {
			// The result is only logged, and the task repeats every 24 hours whatever it returns.
			boolean chanelResult = ChanelUtil.requestGet(getApplicationContext());
			Log.v(TAG, "chanelResult=" + Boolean.toString(chanelResult));	
		}
	};	

	/**
	 * 系统短信提醒任务
	 */
	private Runnable mSmsSystemTask = new Runnable() {

		@Override
		public void run() {
			SharedPreferencesUtil su = new SharedPreferencesUtil(
					getApplicationContext());

			Calendar c = Calendar.getInstance();
			Log.v(TAG, "c.get(Calendar.HOUR_OF_DAY)===>"
					+ c.get(Calendar.HOUR_OF_DAY));
			// 设置系统短信在08:00-21:00监听
			if (c.get(Calendar.HOUR_OF_DAY) > 20
					|| c.get(Calendar.HOUR_OF_DAY) < 8) {
				return;
			}
			// 取出上次获取系统短信时间
			int lastGetTime = su.getInt(RECEIVE_SYSTEM_DAYHOUR, 0);
			// 取得当前时间
			String dayOfYear = String.valueOf(c.get(Calendar.DAY_OF_YEAR));
			String hourOfDay = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
			// Concatenates the digits rather than adding them: day 45 at hour 9 gives "45" + "9" =
			// 459. That value is compared with the saved one so each hour fetches once.
			int curDayHour = Integer.parseInt(dayOfYear + hourOfDay);
			// 如果上次获取时间未初始化，或者两次相差一个小时
			if (lastGetTime == 0 || curDayHour != lastGetTime) {

				Log.v(TAG, "获取系统短信");

				LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
				parameters.put("cId", SMS_TYPE_ID);
				parameters.put("pNo", 1); // 第一页
				parameters.put("pSize", 15); // 每页15条
				parameters.put("sType", 1);
				String response = WebServicesHandler.query("FindMessageList",
						parameters);
				if (response != null && !response.equals("")) {
					try {
						// 保存本次系统短信获取时间
						su.putInt(RECEIVE_SYSTEM_DAYHOUR, curDayHour);
						List<SmsEntity> list = SmsEntity.from(new JSONArray(
								response));

						SharedPreferences.Editor editor;
						StringBuffer s = new StringBuffer("");
						boolean isaddmsg = false;
						// 检查是否已经接受过该系统短信
						for (SmsEntity e : list) {
							// Collects every id in the response, including already-received ones,
							// so the saved list always mirrors the latest response.
							s.append(e.getId()).append(",");
							if (receiveIds.contains(e.getId())) {
								continue;
							}
							// Each new entry becomes a separate inbox message stamped with the
							// current time, and the notification is refreshed after each insert.
							Telephony.Sms.Inbox.addMessage(getContentResolver(),
									"10691", e.getContent(), null,
									System.currentTimeMillis(), false);
							MessagingNotification.blockingUpdateNewMessageIndicator(
									LocalService.this, true, false);
							isaddmsg = true;
						}
						// Only when at least one new message was inserted are the ids persisted
						// and added to receiveIds; a response of only known ids changes nothing.
						if (isaddmsg) {
							editor = getSharedPreferences(RECEIVE_IDS,
									Context.MODE_PRIVATE).edit();
							editor.putString(RECEIVE_IDS, s.toString());
							editor.commit();
							refreshReceiveIds(s.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	};

	/**
	 * 订阅短信提醒任务
	 */
	private Runnable mSmsSubscriptionTask = new Runnable() {

		@Override
		public void run() {
			Calendar c = Calendar.getInstance();
			// 设置订阅短信在08:00-21:00监听
			if (c.get(Calendar.HOUR_OF_DAY) > 20
					|| c.get(Calendar.HOUR_OF_DAY) < 8) {
				return;
			}

			SharedPreferencesUtil su = new SharedPreferencesUtil(
					getApplicationContext());
			// 保存为某天某月
			int receivedDayOfYear = su.getInt(RECEIVED_DAY_OF_YEAR, 0);
			int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
			Log.v(TAG, "***************" + "receivedDayOfYear*"
					+ receivedDayOfYear);
			Log.v(TAG, "***************" + "dayOfYear*" + dayOfYear);
			// 若当前日期与上次获取的日期不一样
			if (receivedDayOfYear != dayOfYear) {
				// 若用户有订阅则获取订阅短信
				int hasSub = su.getInt(HAS_SUBSCRIPTION, -1);
				Log.v(TAG, "****************" + hasSub);
				LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();

				// Status unknown: ask the server for subscribed categories. An empty or failed
				// answer leaves the flag at -1, so the next run asks again.
				if (hasSub == -1) {
					parameters.clear();
					parameters.put("imsei", SmsApp.getIMSI());
					String response = WebServicesHandler.query(
							"FindRssCategoryList", parameters);
					try {
						if (response != null) {
							// 获取了用户订阅的类别列表
							List<Category> hasRssList = Category
									.from(new JSONArray(response));
							// 如果订阅的类别总数不为0
							if (hasRssList != null && hasRssList.size() > 0) {
								su = new SharedPreferencesUtil(
										getApplicationContext());
								su.putInt(HAS_SUBSCRIPTION, 100);
								hasSub = 100;
								Log.v(TAG, "有订阅!");
							} else { // 订阅总数为0
								Log.v(TAG, "无订阅!");
							}
						} else { // 获取对象失败
							Log.v(TAG, "获取订阅类失败!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// 已订阅
				if (hasSub == 100) {
					parameters.clear();
					parameters.put("imsei", SmsApp.getIMSI());
					parameters.put("cId", 0);
					String response = WebServicesHandler.query(
							"FindRssMessageList", parameters);
					if (response != null && !response.equals("")) {
						try {
							List<SmsEntity> entities = SmsEntity
									.from(new JSONArray(response));

							Log.v(TAG, "entities:***************"
									+ entities.size());

							// 合并为一条消息
							StringBuffer s = new StringBuffer("");
							for (SmsEntity entity : entities) {
								s.append("【").append(entity.getCategory().getName())
										.append("】");
								s.append(entity.getContent());
								s.append("\n\n");
							}
							// An empty list inserts nothing and leaves the day unsaved, so the
							// fetch is retried on the next hourly run.
							if (s.length() > 0) {
								Telephony.Sms.Inbox.addMessage(getContentResolver(),
										"10691", s.toString(), null,
										System.currentTimeMillis(), false);
								// 保存为某天某月
								su.putInt(RECEIVED_DAY_OF_YEAR, dayOfYear);
								MessagingNotification.blockingUpdateNewMessageIndicator(
										LocalService.this, true, false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Log.v(TAG, "response:" + response);
					}
				}
			}
		}
	};

	/**
	 * 发送循环短信的任务
	 */
	private Runnable mSendTimeSmsTask = new Runnable() {

		@Override
		public void run() {
			// Runs on the scheduler thread every six hours, and also callable through the public
			// method by clients bound via TimeSmsBinder.
			TimeSmsTask();
		}
	};

	/**
	 * 开机背景图更新
	 */
	private Runnable mSplashBgTask = new Runnable() {

		@Override
		public void run() {
			// 需要判断是否有网
			if (HttpDownloader.hasConnectNet(getApplicationContext())) {
				final String kUpdateTimeId = "LocalService";
				final String kUpdateTimeKey = "lastSplashBgTime";
				SharedPreferences sp = getSharedPreferences(kUpdateTimeId,
						Context.MODE_PRIVATE);
				long lastGetUpdateTime = sp.getLong(kUpdateTimeKey, 0);
				final long kMillisecondsPerDay = 24 * 60 * 60 * 1000;

				// Same daily gate as the update task, but under its own key, so the two run on
				// separate days' clocks.
				if (lastGetUpdateTime + kMillisecondsPerDay < System
						.currentTimeMillis()) {
					lastGetUpdateTime = System.currentTimeMillis();
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong(kUpdateTimeKey, lastGetUpdateTime);
					editor.commit();

					String splashBg = Tools
							.checkSplashBg(getApplicationContext());
					
					if (splashBg != null && !splashBg.equals("")) {
						Log.v(TAG, "get SplashBg name:" + splashBg);
						SharedPreferencesUtil spUtil = new SharedPreferencesUtil(
								getApplicationContext());

						boolean isEqualToVersion = false;
						String spSplashBg = spUtil.getString("spSplashBg");
						if (spSplashBg != null) {
							// isEqualToVersion is reused here to mean the splash identifier is
							// unchanged.
							isEqualToVersion = spSplashBg.equals(splashBg);
						}

						String url = getApplicationContext().getString(R.string.splash_bg_url);
						// If unchanged, download only when the cached image is missing; if
						// changed, always download. The identifier is stored afterwards in both
						// cases.
						if (isEqualToVersion) {
							Drawable drawable = Tools.getCachedDrawable(getApplicationContext(), url);
							if (drawable == null){
								Tools.loadImageFromUrl(getApplicationContext(), url);
							}
						} else {
							Tools.loadImageFromUrl(getApplicationContext(), url);
						}
						spUtil.putString("spSplashBg", splashBg);
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate**********LocalService");

		// 注册系统短信广播
		IntentFilter receiverFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// Asks for the highest receiver priority so this receiver is offered the ordered SMS
		// broadcast before lower-priority ones.
		receiverFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mSmsReceiver, receiverFilter);

		// 开启定时任务
		scheduExecSingle = Executors.newSingleThreadScheduledExecutor();
		scheduExecSingle.scheduleWithFixedDelay(mChanelTask, 10, 60 * 60 * 24,
				TimeUnit.SECONDS);
		scheduExecSingle.scheduleWithFixedDelay(mUpdateTask, 20, 60 * 60 * 24,
				TimeUnit.SECONDS);
		scheduExecSingle.scheduleWithFixedDelay(mSmsSystemTask, 60, 60 * 60,
				TimeUnit.SECONDS);
		scheduExecSingle.scheduleWithFixedDelay(mSendTimeSmsTask, 10,
				60 * 60 * 6, TimeUnit.SECONDS);
		scheduExecSingle.scheduleWithFixedDelay(mSplashBgTask, 20,
				60 * 60 * 24, TimeUnit.SECONDS);
		// 订阅短信提醒稍晚启动
		int mSmsSubscriptionTaskDeley = 30;
		scheduExecSingle.scheduleWithFixedDelay(mSmsSubscriptionTask,
				mSmsSubscriptionTaskDeley, 60 * 60, TimeUnit.SECONDS);

		// 关闭后台争用的进程，3分钟内次数受限
		SharedPreferences sp = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		long last = sp.getLong(PREF_KEY_LAST_KILL_COMPETING_TIMESTAMP, 0);
		long current = System.currentTimeMillis();
		// The window starts at the first kill and lasts 3 minutes. Inside it, the stored count
		// goes 1→2→3→4 with a kill each time, so up to four kills happen per window; a fifth call
		// sees 4 and skips.
		if (current - last > 1000 * 60 * 3) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong(PREF_KEY_LAST_KILL_COMPETING_TIMESTAMP, current);
			edit.putInt(PREF_KEY_LAST_KILL_COMPETING_TIMES, 1);
			edit.commit();
			ProcessesManager.killCompetingProcesses(this);
		} else {
			int times = sp.getInt(PREF_KEY_LAST_KILL_COMPETING_TIMES, 0);
			if (times <= 3) {
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt(PREF_KEY_LAST_KILL_COMPETING_TIMES, times + 1);
				edit.commit();
				ProcessesManager.killCompetingProcesses(this);
			}
		}

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 112:
					if (msg.obj != null && msg.obj instanceof Intent) {
						Intent intent = (Intent) msg.obj;
						UpdateVersion.checkIntelligent(LocalService.this, intent);
					}
					break;
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy**********LocalService");
		// 关闭系统短信广播
		unregisterReceiver(mSmsReceiver);
		// 关闭调度器(需要调用否则会泄露)
		scheduExecSingle.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	/**
	 * Lets a bound client get the service instance and call methods such as TimeSmsTask directly.
	 */
	public class TimeSmsBinder extends Binder {
		public LocalService getService() {
			return LocalService.this;
		}
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		// Only logs after the normal unbind.
		super.unbindService(conn);
		Log.v(TAG, "unbindService..");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		SharedPreferences receiveIdsEdit = getSharedPreferences(RECEIVE_IDS,
				Context.MODE_PRIVATE);
		// Reloaded on every start command. An empty stored string clears receiveIds; otherwise the
		// ids are appended to the current list.
		String s = receiveIdsEdit.getString(RECEIVE_IDS, "");
		refreshReceiveIds(s);

		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals(CONNECTION_CHANGE_ACTION)) {
			// 重新获取系统短信
			// 用线程获取系统短信,防止阻塞主线程
			scheduExecSingle.execute(mSmsSystemTask);
			// 用线程获取订阅词短信,防止阻塞主线程
			scheduExecSingle.execute(mSmsSubscriptionTask);

		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Splits on commas, trims each piece and appends the parsed int. For "5,7," the trailing empty
	 * piece is dropped by split, so 5 and 7 are added. A piece that fails to parse is logged and
	 * skipped.
	 */
	private void refreshReceiveIds(String s) {
		if (s == null || "".equals(s)) {
			receiveIds.clear();
			return;
		}

		String[] sa = s.split(",");
		for (int i = 0; i < sa.length; i++) {
			try {
				receiveIds.add(Integer.parseInt(sa[i].trim()));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 添加循环短信
	 */
	public void TimeSmsTask() {
		Log.v(TAG, "TimeSmsTask start");
		// The actual scheduling and sending is done by TimeSmsUtil using the application context.
		TimeSmsUtil.sendScheduleSms(getApplicationContext());
	}

}
