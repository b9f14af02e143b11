package com.nd.sms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.IInterface;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;
import com.nd.sms.activity.TradMessageActivity;
import com.nd.sms.data.Contact;
import com.nd.sms.data.Conversation;
import com.nd.sms.data.PhoneBook;
import com.nd.sms.net.http.HttpUtils;
import com.nd.stub.host.CallLogProvider;
import com.nd.stub.host.ContactsProvider;
import com.nd.stub.host.MediaProvider;
import com.nd.stub.host.MmsSmsProvider;
import com.nd.tms.phoneManager;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes the Robolectric device a phone as the app expects one: registers the host stand-ins of
 * stubs/com/nd/stub/host (the system SMS/MMS provider for sms, mms and mms-sms, the contacts
 * provider for com.android.contacts, the call log for call_log, the audio tables of media, and
 * the media scanner), grants the app's permissions and gives the telephony manager a ready SIM
 * (GSM, China Mobile) with device and subscriber ids, and an SMS service (without which
 * SmsManager finds SMS not supported).
 * Call {@link #install(Context)} before the code under test touches them; once per test is
 * enough, further calls only refresh the permissions and the telephony state. Robolectric forgets
 * the registered providers between tests, and each test starts with empty databases.
 */
public final class HostSetup {
  public static final String SMS_AUTHORITIES = "sms;mms;mms-sms";
  public static final String CONTACTS_AUTHORITY = "com.android.contacts";
  public static final String CALL_LOG_AUTHORITY = "call_log";

  public static final String DEVICE_ID = "860000000000001";
  public static final String SUBSCRIBER_ID = "460001234567890";
  public static final String LINE1_NUMBER = "13800000000";

  /** What a phone grants this app from its manifest. */
  public static final String[] PERMISSIONS = {
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.READ_SMS,
    Manifest.permission.SEND_SMS,
    Manifest.permission.RECEIVE_SMS,
    Manifest.permission.RECEIVE_MMS,
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS,
    Manifest.permission.READ_CALL_LOG,
    Manifest.permission.WRITE_CALL_LOG,
    Manifest.permission.CALL_PHONE,
    Manifest.permission.INTERNET,
    Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.VIBRATE,
    Manifest.permission.WAKE_LOCK,
    Manifest.permission.DISABLE_KEYGUARD,
    Manifest.permission.GET_TASKS,
    Manifest.permission.KILL_BACKGROUND_PROCESSES,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.POST_NOTIFICATIONS,
  };

  /** The stand-ins of the last install; the next test's install closes their databases. */
  private static final List<ContentProvider> sInstalled = new ArrayList<>();

  /** The services that {@link #becomeDualSimPhone} replaced, as they were; the next install puts them back. */
  private static final Map<String, Object> sReplacedServices = new HashMap<>();

  private HostSetup() {}

  /**
   * Registers the stand-ins (unless already registered) and readies permissions and telephony.
   * May be called from an Application's onCreate before the app's own code, e.g. a test
   * application extending the app's one, so the app's start finds the phone complete.
   */
  public static void install(Context context) {
    Application app = (Application) context.getApplicationContext();
    if (ShadowContentResolver.getProvider(Uri.parse("content://sms")) == null) {
      for (ContentProvider old : sInstalled) {
        old.shutdown();
      }
      sInstalled.clear();
      register(app, new MmsSmsProvider(), SMS_AUTHORITIES);
      register(app, new ContactsProvider(), CONTACTS_AUTHORITY);
      register(app, new CallLogProvider(), CALL_LOG_AUTHORITY);
      register(app, new MediaProvider(), MediaStore.AUTHORITY);
      IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      scan.addDataScheme("file");
      app.registerReceiver(new MediaProvider.Scanner(), scan, Context.RECEIVER_EXPORTED);
      // A test is a fresh start of the app, so what a phone makes once per process is made again:
      // the framework's default SmsManager (its shadow is bound when it is made, so one made under
      // an earlier test's shadows would outlive them), phoneManager's singleton (which holds that
      // SmsManager and the earlier test's application) and HttpUtils' client (whose pooled
      // connections lead to the earlier test's server), the contacts cache with its listeners, and
      // the common phonebook that the start loads (loaded again into the same lists, it would grow
      // under an open screen), the conversation caches and the traditional list's box.
      ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE",
          SmsManager.getSmsManagerForContextAndSubscriptionId(null,
              SubscriptionManager.DEFAULT_SUBSCRIPTION_ID));
      ReflectionHelpers.setStaticField(phoneManager.class, "singleton", null);
      for (Map.Entry<String, Object> saved : sReplacedServices.entrySet()) {
        if (saved.getValue() == null) {
          services().remove(saved.getKey());
        } else {
          services().put(saved.getKey(), saved.getValue());
        }
      }
      sReplacedServices.clear();
      HttpUtils.shutdownConnection();
      ReflectionHelpers.setStaticField(HttpUtils.class, "sHttpClient", null);
      Map<?, ?> contacts = ReflectionHelpers.getStaticField(Contact.class, "sCache");
      synchronized (contacts) {
        contacts.clear();
      }
      Set<?> listeners = ReflectionHelpers.getStaticField(Contact.class, "sListeners");
      synchronized (listeners) {
        listeners.clear();
      }
      ReflectionHelpers.setStaticField(PhoneBook.class, "sCache", new HashMap<String, PhoneBook>());
      ReflectionHelpers.setStaticField(PhoneBook.class, "sPhoneCategory",
          new ArrayList<PhoneBook.Category>());
      for (String name : new String[] {"sCache", "sSecretCache", "sRecipientIds",
          "sSecretRecipientIds"}) {
        Map<?, ?> cache = ReflectionHelpers.getStaticField(Conversation.class, name);
        synchronized (cache) {
          cache.clear();
        }
      }
      ReflectionHelpers.setStaticField(TradMessageActivity.class, "smsBoxFlag",
          ReflectionHelpers.getStaticField(TradMessageActivity.class, "TOKEN_QUERY_INBOX_OUTBOX"));
    }
    shadowOf(app).grantPermissions(PERMISSIONS);
    // Robolectric hands every context of the app the same telephony manager (and TabHosting the
    // activities that the app hosts).
    ShadowTelephonyManager tm =
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    tm.setReadPhoneStatePermission(true);
    tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    tm.setSimState(TelephonyManager.SIM_STATE_READY);
    tm.setDeviceId(DEVICE_ID);
    tm.setImei(DEVICE_ID);
    tm.setSubscriberId(SUBSCRIBER_ID);
    tm.setLine1Number(LINE1_NUMBER);
    tm.setSimOperator("46000");
    tm.setSimOperatorName("中国移动");
    tm.setNetworkOperator("46000");
    tm.setNetworkOperatorName("中国移动");
    tm.setSimCountryIso("cn");
    tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    tm.setDataState(TelephonyManager.DATA_CONNECTED);
    ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
    ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms",
        ReflectionHelpers.createNullProxy(ISms.class));
  }

  /** As a phone's package manager would: the provider created and answering its authorities. */
  private static void register(Application app, ContentProvider provider, String authorities) {
    ProviderInfo info = new ProviderInfo();
    info.authority = authorities;
    info.name = provider.getClass().getName();
    info.packageName = app.getPackageName();
    info.exported = true;
    provider.attachInfo(app, info);
    sInstalled.add(provider);
    for (String authority : authorities.split(";")) {
      ShadowContentResolver.registerProviderInternal(authority, provider);
    }
  }

  /** What the phone service answers that the app asks; anything else gets a blank answer. */
  public static class GsmPhone {
    public int getActivePhoneType() {
      return TelephonyManager.PHONE_TYPE_GSM;
    }
  }

  /**
   * Makes the device a Samsung dual-standby model of MobilFactory's list, with the telephony
   * services such a phone has: a GSM phone and an SMS service (Robolectric has the first only as
   * a blank and lacks the second). phoneManager is made anew for it; the next test's install
   * puts the services back.
   */
  public static void becomeDualSimPhone() {
    ShadowBuild.setManufacturer("samsung");
    ShadowBuild.setModel("SCH-I909");
    replaceService("phone", ITelephony.class,
        ReflectionHelpers.createDelegatingProxy(ITelephony.class, new GsmPhone()));
    replaceService("isms", ISms.class, ReflectionHelpers.createNullProxy(ISms.class));
    ReflectionHelpers.setStaticField(phoneManager.class, "singleton", null);
  }

  private static Map<String, Object> services() {
    return ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
  }

  private static <T extends IInterface> void replaceService(String name, Class<T> type,
      IInterface impl) {
    if (!sReplacedServices.containsKey(name)) {
      sReplacedServices.put(name, services().get(name));
    }
    ShadowServiceManager.addBinderService(name, type, impl);
  }
}
