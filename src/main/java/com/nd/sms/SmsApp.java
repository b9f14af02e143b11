/*
 * Sets up the messaging app's process-wide state when the process starts and hands it out through
 * static getters. onCreate first runs analytics, skins, crash handling, default preferences and
 * MMS config on the calling thread, then starts a background thread that reads saved parcelable
 * data, records the subscriber ID (or the device ID when that is empty), checks whether the SMS
 * and MMS inbox providers expose a "seen" column, sets up the phone book and starts the local
 * service. Meanwhile the other singletons are set up on the calling thread. Until that thread
 * finishes, getIMSI can return null and both seen flags keep their default of true.
 */
package com.nd.sms;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nd.analytics.NdAnalytics;
import com.nd.analytics.NdAnalyticsSettings;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Contact;
import com.nd.sms.data.Conversation;
import com.nd.sms.data.PhoneBook;
import com.nd.sms.drm.DrmUtils;
import com.nd.sms.layout.LayoutManager;
import com.nd.sms.net.http.HttpUtils;
import com.nd.sms.place.PlaceWrapper;
import com.nd.sms.res.SmsResources;
import com.nd.sms.service.LocalService;
import com.nd.sms.skin.SkinManager;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.sms.util.CrashHandler;
import com.nd.sms.util.DownloadManager;
import com.nd.sms.util.DraftCache;
import com.nd.sms.util.RateController;
import com.nd.sms.util.ReadWriteParcelableUtils;
import com.nd.sms.util.SmileyParser;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;
import com.umeng.analytics.MobclickAgent;

public class SmsApp extends Application {
  private static final int APP_ID = 0; // 小广告分配的APP ID
  private static final String APP_KEY = "YOUR_APP_KEY"; // 小广告分配的APP KEY
  private final static String TAG = "SmsApp";
  private TelephonyManager mTelephonyManager;
  private SearchRecentSuggestions mRecentSuggestions;
  /**
   * Start as true and are overwritten by the background check in onCreate; volatile so other
   * threads see the value it writes.
   */
  public static volatile boolean sHasSeenProjection = true;
  public static volatile boolean sHasSeenMMSProjection = true;

  /**
   * Set only by the background thread, so it can still be null (or empty) when read, and stays
   * null if reading the subscriber ID throws SecurityException.
   */
  private static String sIMSI;
  private static boolean sDebuggable;
  private static SmsApp sSmsApp = null;

  @Override
  public void onCreate() {
    super.onCreate();
    initNdAnalytics(this);
    // Must be set before the thread below starts, because that thread passes sSmsApp to
    // hasSeenProjection.
    sSmsApp = this;
    sDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    SkinManager.init(this);
    CrashHandler crashHandler = CrashHandler.getInstance();
    crashHandler.init(getApplicationContext());
    MobclickAgent.onError(this); // 友盟
    // With readAgain false, the defaults from R.xml.preferences are written only if they have not
    // been applied before, so user choices are kept.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    MmsConfig.init(this);
    new Thread(new Runnable() {
      @Override
      public void run() {
        ReadWriteParcelableUtils ro = new ReadWriteParcelableUtils(SmsApp.this);
        ro.readParcelableData();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        try {
          sIMSI = tm.getSubscriberId();
          if (TextUtils.isEmpty(sIMSI)) {
            sIMSI = tm.getDeviceId();
          }
        } catch (SecurityException e) {
          // Without the phone permission the IMSI stays null and the start-up goes on.
          Log.w(TAG, "no phone permission");
        }
        
        // Each flag ends up true only if the provider's column list contains "seen"; any query
        // failure leaves it false.
        sHasSeenProjection = hasSeenProjection(sSmsApp, Telephony.Sms.Inbox.CONTENT_URI, null);
        sHasSeenMMSProjection = hasSeenProjection(sSmsApp, Telephony.Mms.Inbox.CONTENT_URI, null);    
        PhoneBook.init(SmsApp.this);
        DrmUtils.cleanupStorage(SmsApp.this);
        // Starts the service.
        startService(new Intent(getApplicationContext(), LocalService.class));
      }
    }).start();
    // These run on the calling thread alongside the background thread, so their order relative to
    // PhoneBook.init and the service start is not fixed.
    Contact.init(this);
    DraftCache.init(this);
    Conversation.init(this,false);
    DownloadManager.init(this);
    RateController.init(this);
    LayoutManager.init(this);
    SmileyParser.init(this);
    MessagingNotification.init(this);
    PlaceWrapper.initPlaceWrapper(this);
    phoneManager.getInstance(getApplicationContext());

  }

  public static SmsApp getApplication() {
    return sSmsApp;
  }

  public static String getIMSI() {
    return sIMSI;
  }

  public static boolean getDebuggable() {
    return sDebuggable;
  }

  /**
   * Every resource lookup through the application goes through SmsResources, built from the
   * platform resources' assets, metrics and configuration; getSuperResources returns the unwrapped
   * ones.
   */
  @Override
  public Resources getResources() {
    Resources r = super.getResources();
    return SmsResources.getResources(r, r.getAssets(), r.getDisplayMetrics(),
            r.getConfiguration(), 0);
  }

  public Resources getSuperResources() {
    return super.getResources();
  }

  @Override
  public void onTerminate() {
    DrmUtils.cleanupStorage(this);
    HttpUtils.shutdownConnection();
    Log.v(TAG, "终止应用,释放资源");
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    HttpUtils.shutdownConnection();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    LayoutManager.getInstance().onConfigurationChanged(newConfig);
  }

  public TelephonyManager getTelephonyManager() {

    // Fetched once, then cached for later calls.
    if (mTelephonyManager == null) {
      mTelephonyManager = (TelephonyManager)getApplicationContext().getSystemService(
              Context.TELEPHONY_SERVICE);
    }
    return mTelephonyManager;
  }

  public SearchRecentSuggestions getRecentSuggestions() {
    return mRecentSuggestions;
  }


  /**
   * The selection "(1=0)" matches no rows, so the query returns only the column names. A null
   * projection asks for all columns. Any exception during the query or the scan yields false, and
   * the cursor is closed on every path.
   */
  private static boolean hasSeenProjection(Context context, Uri uri, String[] projects) {
    Cursor c = null;
    try {
    	c = NdCursorWrapper.createCursor(context.getContentResolver().query(
          uri, projects, "(1=0)", null, null));
      if (c != null) {
        String[] columnNames = c.getColumnNames();
        for (String columnName : columnNames) {
          if (columnName.equals("seen")) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "no seen column");
      return false;
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return false;
  }

  /**
   * 初始化小广告
   * @param context
   */
  private void initNdAnalytics(Context context) {
	  NdAnalyticsSettings cfg = new NdAnalyticsSettings();
	  cfg.setAppId(APP_ID);
	  cfg.setAppKey(APP_KEY);
	  // 30 * 1000L is 30,000 ms, so switching between apps within 30 seconds counts as one
	  // session.
	  NdAnalytics.setContinuousSessionMillis(30 * 1000L); // 在30秒内的应用间切换会视为同一个session
	  NdAnalytics.initialize(context, cfg);
  }
}
