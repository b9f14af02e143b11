/*
 * Drives the cloud backup screens end to end under Robolectric, checking results in both the
 * phone's content providers and the replacement server's stored cloud data. Each test opens
 * activities, clicks views and answers dialogs. Each helper that clicks or answers then idles the
 * main looper so posted work and new dialogs appear before the next step. setUp clears the static
 * state of the cloud code and installs a network picture in which mobile is connected and active
 * while wifi is present but disconnected. Background cloud work is awaited with waitUntil, which
 * keeps idling the looper and polling a condition (a business state of 0, an enabled button, a
 * server count) until it holds or 30 seconds pass.
 */
package com.nd.cloudsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.TextView;

import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.commplatform.NdCommplatform;
import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.ServerRule;
import com.nd.stub.server.ReplacementServer;
import com.nd.stub.server.Request;
import com.nd.stub.server.Service;
import com.nd.sync.android.manager.NdAddressBookSynchronizer;
import com.nd.sync.android.manager.NdCallSynchronizer;
import com.nd.sync.android.manager.NdSmsSynchronizer;
import com.nd.sync.android.protocol.SyncType;
import com.nd.sync.android.util.ConfigHelper;
import com.nd.sync.android.util.oauth.GlobalUserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Cloud backup (toolbox item 13) from its first screen: sign-in, SMS and call-log backup and
 * restore, contacts sync, its settings and the scheduled sync, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
  /**
   * The account id every server-side lookup below is keyed by; the tests expect the signed-in
   * account to store its backups and contacts under it.
   */
  private static final String UIN = NdCommplatform.LOCAL_UIN;

  /**
   * JUnit applies this rule around each test; its server is reached through server.get(), which
   * the tests use to seed and read cloud data, stop the server or reroute its hosts.
   */
  @Rule public ServerRule server = new ServerRule();

  private Application app;

  /**
   * Runs before every test, so each one starts unsigned, with empty managers and with the same
   * network state.
   */
  @Before
  public void setUp() {
    // The cloud code keeps its state in singletons, which outlive a test under Robolectric.
    for (Object[] f : new Object[][] {{NdCommplatform.class, "instance"}, {NDCloudMgr.class, "instance"},
        {ND91Mgr.class, "instance"}, {ConfigHelper.class, "sInstance"},
        {SharedPreferencesUtil.class, "sInstance"}, {SMSBusiness.class, "instance"},
        {CallBusiness.class, "instance"}, {SyncContacts.class, "mSingleInstance"},
        {NdSmsSynchronizer.class, "mContext"}, {NdSmsSynchronizer.class, "handler"},
        {NdCallSynchronizer.class, "mContext"}, {NdCallSynchronizer.class, "handler"},
        {NdAddressBookSynchronizer.class, "sNdAddressBookSynchronizer"}, {GlobalUserInfo.class, "IMEI"}}) {
      // Nulls each listed static field, so the cloud code meets these singletons, contexts and
      // handlers as unset, as on a fresh process; otherwise a sign-in or sync left by an earlier
      // test would leak into the next one.
      ReflectionHelpers.setStaticField((Class<?>) f[0], (String) f[1], null);
    }
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    // A phone's networks have type names; the code looks WIFI up by name.
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The mobile network is built as connected and is made the active one below, so code that only
    // asks for any connection sees one.
    NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED);
    // The type name is written straight onto the instance because the code under test finds
    // networks by their name; without it the name lookups would not match.
    ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
    // Wifi exists but is disconnected, so any check that wants wifi fails while the mobile check
    // passes.
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    // Must come after both setNetworkInfo calls, and it points at the same mobile instance, so the
    // active network and the by-type lookup agree.
    shadowOf(cm).setActiveNetworkInfo(mobile);
  }

  @Test
  public void signInAndOut() throws Exception {
    // Tapping the nickname row is what signs in; the nickname text then changes to the local
    // nickname.
    CloudDataMainActivity main = open(CloudDataMainActivity.class, null);
    click(main, R.id.tv_91_nick);
    assertTrue(NDCloudMgr.getInstance().isLogin());
    // Sign-in must also leave OAuth info for contacts sync, not just set the login flag.
    assertTrue(GlobalUserInfo.hasOauthInfo(SyncType.Contact));
    assertEquals(NdCommplatform.LOCAL_NICKNAME, text(main, R.id.tv_91_nick));

    click(main, R.id.btn_cancel);
    // Sign-out goes through a confirm dialog; the positive button is the one that clears the
    // login, the contacts OAuth info and the nickname, which falls back to the hint string.
    answer(DialogInterface.BUTTON_POSITIVE);
    assertFalse(ND91Mgr.getInstance().isLogin());
    assertFalse(GlobalUserInfo.hasOauthInfo(SyncType.Contact));
    assertEquals(app.getString(R.string.cloud_nick_hint), text(main, R.id.tv_91_nick));
    click(main, R.id.common_back);
    // The back button finishes the main cloud screen rather than only hiding it.
    assertTrue(main.isFinishing());
  }

  @Test
  public void smsBackedUpAndRestoredWithoutDuplicates() throws Exception {
    // Three inbox messages, each read, from three distinct numbers.
    for (int i = 0; i < 3; i++) {
      ContentValues v = new ContentValues();
      v.put("address", "1380013800" + i);
      v.put("body", "短信" + i);
      // Times 60000 ms apart, so i = 2 adds 120000 ms; every message has its own date.
      v.put("date", 1700000000000L + i * 60000);
      v.put("type", 1);
      v.put("read", 1);
      app.getContentResolver().insert(Uri.parse("content://sms"), v);
    }
    SMSActivity sms = startFromMain(R.id.rl_sms_backup, SMSActivity.class);
    click(sms, R.id.sms_backup);
    answer(DialogInterface.BUTTON_POSITIVE);
    final View restore = sms.findViewById(R.id.sms_restore);
    // State 0 is taken as idle; the restore button turning enabled marks that the screen has seen
    // the finished backup.
    waitUntil(() -> SMSBusiness.getInstance().getState() == 0 && restore.isEnabled());
    // Exactly one backup must exist, tagged with this device's id and holding all three messages.
    List<Map<String, Object>> backups = server.get().cloud().backups(UIN, "sms");
    assertEquals(1, backups.size());
    assertEquals(HostSetup.DEVICE_ID, backups.get(0).get("device_id"));
    assertEquals(3, ((List<?>) backups.get(0).get("items")).size());

    // Empties the inbox so the restore is the only source of messages.
    app.getContentResolver().delete(Uri.parse("content://sms"), null, null);
    // Two restore rounds: the second runs while the messages are already back, and the list must
    // still hold each body once.
    for (int round = 0; round < 2; round++) {
      click(sms, R.id.sms_restore);
      answer(DialogInterface.BUTTON_POSITIVE);
      waitUntil(() -> SMSBusiness.getInstance().getState() == 0);
      // column sorts by body, so the expected list is fixed whatever order the restore inserts in.
      assertEquals(Arrays.asList("短信0", "短信1", "短信2"), column(Uri.parse("content://sms"), "body"));
    }
  }

  @Test
  public void callLogBackedUpAndRestoredWithoutDuplicates() throws Exception {
    for (int i = 0; i < 2; i++) {
      ContentValues v = new ContentValues();
      v.put(CallLog.Calls.NUMBER, "1390013900" + i);
      v.put(CallLog.Calls.DATE, 1700000000000L + i * 60000);
      // INCOMING_TYPE + i gives an incoming call for i = 0 and an outgoing call for i = 1
      // (INCOMING_TYPE 1, OUTGOING_TYPE 2); durations are 30 and 31 seconds.
      v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE + i);
      v.put(CallLog.Calls.DURATION, 30 + i);
      app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }
    CallActivity calls = startFromMain(R.id.rl_callrecord_backup, CallActivity.class);
    click(calls, R.id.callrecord_backup);
    answer(DialogInterface.BUTTON_POSITIVE);
    final View restore = calls.findViewById(R.id.callrecord_restore);
    waitUntil(() -> CallBusiness.getInstance().getState() == 0 && restore.isEnabled());
    List<Map<String, Object>> backups = server.get().cloud().backups(UIN, "call_records");
    assertEquals(1, backups.size());
    // Both calls must be in the single backup.
    assertEquals(2, ((List<?>) backups.get(0).get("items")).size());
    // the finished backup leaves no "backup started" tip behind
    assertEquals("", text(calls, R.id.progress_tip));

    app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
    // As with SMS, restoring twice over the same records must not double them.
    for (int round = 0; round < 2; round++) {
      click(calls, R.id.callrecord_restore);
      answer(DialogInterface.BUTTON_POSITIVE);
      waitUntil(() -> CallBusiness.getInstance().getState() == 0);
      // Sorted by number, so 13900139000 comes before 13900139001.
      assertEquals(Arrays.asList("13900139000", "13900139001"), column(CallLog.Calls.CONTENT_URI, "number"));
    }
  }

  @Test
  public void mergeSendsLocalContactsUpAndBringsDownTheServerOnes() throws Exception {
    // Two local contacts, plus one only on the server.
    addContact("张", "三", "13800000001");
    addContact("李", "四", "13800000002");
    server.get().cloud().putContact(UIN, serverContact("王", "五", "13800000003"));
    // Merge must push both local contacts up and bring the server contact down.
    sync(R.id.merge);
    assertEquals(Arrays.asList("13800000001", "13800000002", "13800000003"), serverNumbers());
    // localNames joins given name then family name and sorts, so the contact with family 张 and
    // given 三 reads 三张.
    assertEquals(Arrays.asList("三张", "五王", "四李"), localNames());
  }

  @Test
  public void cloudOverwritesLocal() throws Exception {
    // One local contact that the server lacks; after the overwrite it must be gone locally.
    addContact("张", "三", "13800000001");
    server.get().cloud().putContact(UIN, serverContact("王", "五", "13800000003"));
    server.get().cloud().putContact(UIN, serverContact("赵", "六", "13800000004"));
    sync(R.id.download_cover);
    // The server set is left as it was: the overwrite only goes from cloud to phone.
    assertEquals(Arrays.asList("13800000003", "13800000004"), serverNumbers());
    // Only the two server contacts remain; the local one is deleted, and localNames skips deleted
    // raw contacts.
    assertEquals(Arrays.asList("五王", "六赵"), localNames());
  }

  @Test
  public void backupWithoutNetworkReportsFailure() throws Exception {
    addInboxSms("13800138000", "短信");
    SMSActivity sms = startFromMain(R.id.rl_sms_backup, SMSActivity.class);
    // The server is stopped only after the screen has opened, so just the backup request meets the
    // dead network.
    server.get().stop();
    click(sms, R.id.sms_backup);
    answer(DialogInterface.BUTTON_POSITIVE);
    waitUntil(() -> SMSBusiness.getInstance().getState() == 0);
    // The failure is reported as a toast, and the backup button goes back to its own label and is
    // enabled again, so the user can retry.
    assertEquals("请检查当前网络", ShadowToast.getTextOfLatestToast());
    assertEquals(app.getString(R.string.sms_backup), text(sms, R.id.sms_backup));
    assertTrue(sms.findViewById(R.id.sms_backup).isEnabled());
  }

  @Test
  public void restoreAnsweredWithServerErrorReportsFailure() throws Exception {
    addInboxSms("13800138000", "短信");
    SMSActivity sms = startFromMain(R.id.rl_sms_backup, SMSActivity.class);
    click(sms, R.id.sms_backup);
    answer(DialogInterface.BUTTON_POSITIVE);
    final View restore = sms.findViewById(R.id.sms_restore);
    // A first backup succeeds, so the restore below has a backup to fetch.
    waitUntil(() -> SMSBusiness.getInstance().getState() == 0 && restore.isEnabled());
    // From here the cloud API is up but answers every call with 503.
    Service unavailable = new Service(server.get(), "unavailable") {
      @Override
      protected void seed() { }

      @Override
      protected boolean serve(Request r) throws IOException {
        r.text(503, "service unavailable");
        return true;
      }
    };
    // Every cloud host is routed to it, so no cloud call can reach the real handlers.
    for (String host : ReplacementServer.CLOUD_HOSTS) {
      server.get().route(host, unavailable);
    }
    click(sms, R.id.sms_restore);
    answer(DialogInterface.BUTTON_POSITIVE);
    waitUntil(() -> SMSBusiness.getInstance().getState() == 0);
    // A server error shows a different toast text from the no-network case.
    assertEquals("网络中断", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void restoreWithoutLoadedHistoryReportsFailure() throws Exception {
    // Opens the SMS screen but makes no backup and clicks nothing before the restore.
    startFromMain(R.id.rl_sms_backup, SMSActivity.class);
    // restoreSms is called directly with this device's id; it must still end in state 0 and report
    // the failure with the no-network toast.
    SMSBusiness.getInstance().restoreSms(HostSetup.DEVICE_ID);
    waitUntil(() -> SMSBusiness.getInstance().getState() == 0);
    assertEquals("请检查当前网络", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void settingsTurnAutoSyncOnWithItsInterval() throws Exception {
    // Signs in directly, with a callback that ignores the result code.
    NdCommplatform.getInstance().ndLogin(app, code -> { });
    SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(app);
    // Records a sync as having just happened, so turning auto sync on does not ask about a first
    // sync (the next test shows that prompt).
    prefs.putLong("key_sync_last_time" + UIN, System.currentTimeMillis());
    Activity settings = open(SyncContactsSettingActivity.class, new Intent(app, SyncContactsSettingActivity.class)
        .putExtra(SyncContactsSettingActivity.AGREEMENTCHECK, true));
    click(settings, R.id.relativeLayout5);
    // Picks the first entry of the interval list; the stored index must be 0, and the default of 1
    // passed to getInt shows whether it was written.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(0, prefs.getInt("key_sync_auto_time_index", 1));
    // Taken before the toggle, so it is a lower bound for when the alarm was set.
    long before = System.currentTimeMillis();
    click(settings, R.id.relativeLayout1);
    assertTrue(prefs.getBoolean("key_sync_auto"));
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
    // Entry 0 is expected to be one day: the alarm must fall in [before + 24 h, before + 25 h), so
    // 86400000 to 89999999 ms after before.
    assertTrue(at >= before + 24 * 3600 * 1000L && at < before + 25 * 3600 * 1000L);
  }

  @Test
  public void autoSyncAskedBeforeAnySyncOpensTheSyncScreenAsASyncRequest() throws Exception {
    // Signed in, but with no last sync time, unlike the test above.
    NdCommplatform.getInstance().ndLogin(app, code -> { });
    Activity settings = open(SyncContactsSettingActivity.class, new Intent(app, SyncContactsSettingActivity.class)
        .putExtra(SyncContactsSettingActivity.AGREEMENTCHECK, true));
    click(settings, R.id.relativeLayout1);
    // With no sync yet, turning auto sync on asks first; the neutral button is the one that leads
    // to the sync screen.
    answer(DialogInterface.BUTTON_NEUTRAL);
    Intent request = shadowOf(app).getNextStartedActivity();
    assertEquals(SyncContactsMainActivity.class.getName(), request.getComponent().getClassName());
    // The screen is built from the very intent it was started with, so any extras that mark a sync
    // request reach it.
    Activity main = open(SyncContactsMainActivity.class, request);
    // Read as a sync request, not as a plain visit: the agreement row gives way.
    assertEquals(View.GONE, main.findViewById(R.id.protocol).getVisibility());
  }

  @Test
  public void scheduledSyncSendsUpANewContact() throws Exception {
    // Signs in through the nickname row of the main cloud screen.
    open(CloudDataMainActivity.class, null).findViewById(R.id.tv_91_nick).performClick();
    addContact("张", "三", "13800000001");
    // A first sync sends the first contact up and must end before the second contact is added.
    SyncContacts.getInstance(app).restart(app);
    waitUntil(() -> !SyncContacts.getInstance(app).onSynchro());
    // The contact the scheduled run must pick up.
    addContact("李", "四", "13800000002");
    // Auto sync must be on for the scheduled path to act.
    SharedPreferencesUtil.getInstance(app).putBoolean("key_sync_auto", true);

    // Clears earlier service starts so the next started service is the receiver's.
    shadowOf(app).clearStartedServices();
    // Delivers the scheduled broadcast straight to the receiver with the service action.
    new SyncContactsReceiver().onReceive(app, new Intent(SyncContactsService.ACTION));
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(SyncContactsService.class.getName(), start.getComponent().getClassName());
    // Robolectric only records startService calls, so the service is built from that intent and
    // its start command run here.
    Robolectric.buildService(SyncContactsService.class, start).create().startCommand(0, 1);
    // Waits on both the server count and the end of the sync, so the check below sees the finished
    // upload.
    waitUntil(() -> serverNumbers().size() == 2 && !SyncContacts.getInstance(app).onSynchro());
    assertEquals(Arrays.asList("13800000001", "13800000002"), serverNumbers());
    // The service arms the next run.
    assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
  }

  // ---- the screens ----

  private <T extends Activity> T startFromMain(int row, Class<T> screen) throws Exception {
    // Opens the main cloud screen, taps the given row, checks the row started the expected screen,
    // and builds that screen from the very same intent so its extras carry over.
    CloudDataMainActivity main = open(CloudDataMainActivity.class, null);
    click(main, row);
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(screen.getName(), next.getComponent().getClassName());
    return open(screen, next);
  }

  /** Signs in, and runs the first sync of the contacts screen the chosen way. */
  private void sync(int way) throws Exception {
    // The contacts row of the main screen leads to the sync screen.
    SyncContactsMainActivity main = startFromMain(R.id.rl_contacts_backup, SyncContactsMainActivity.class);
    // The cloud contact count appears only after the screen has loaded it, and the sync button
    // needs that first.
    waitUntil(() -> text(main, R.id.cloud_num).length() > 0);
    click(main, R.id.sync_btn);
    // The sync button starts the first-sync screen for a result.
    Intent firstIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    SyncFirstActivity first = open(SyncFirstActivity.class, firstIntent);
    // The choice buttons appear only after the first-sync screen has loaded.
    waitUntil(() -> first.findViewById(R.id.action_layout).getVisibility() == View.VISIBLE);
    click(first, way);
    // Picking a way opens a confirm screen, also for a result.
    Intent confirmIntent = shadowOf(first).getNextStartedActivityForResult().intent;
    SyncFirstConfirmActivity confirm = open(SyncFirstConfirmActivity.class, confirmIntent);
    click(confirm, R.id.action);
    // Robolectric does not hand results between activities, so each is passed back by hand,
    // innermost first: confirm to first-sync, then first-sync to the sync screen.
    shadowOf(first).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
    shadowOf(main).receiveResult(firstIntent, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
    // The sync must be running right after the sync screen receives its result, and the completion
    // toast shows once it ends.
    assertTrue(SyncContacts.getInstance(app).onSynchro());
    waitUntil(() -> !SyncContacts.getInstance(app).onSynchro());
    assertEquals(app.getString(R.string.sync_contacts_compeleted), ShadowToast.getTextOfLatestToast());
  }

  private static <T extends Activity> T open(Class<T> screen, Intent intent) {
    // setup drives the activity through create, start and resume and makes it visible.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    // Idles the main looper so work posted by the click, such as a dialog, exists before the next
    // step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void answer(int button) {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Runs the main looper until the condition holds: the cloud work ends there. */
  private static void waitUntil(Callable<Boolean> condition) throws Exception {
    // A 30 second deadline; with a 20 ms sleep per pass that is at most about 1500 passes.
    long end = System.currentTimeMillis() + 30000;
    do {
      // Idles before each check, so results that the background work posts to the main thread are
      // seen.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
    // Reached only when the deadline passes without the condition holding.
    fail("timed out");
  }

  // ---- the phone's and the server's data ----

  private List<String> column(Uri uri, String column) {
    List<String> values = new ArrayList<String>();
    // The column is also the sort order, so values come back ascending.
    Cursor c = app.getContentResolver().query(uri, new String[] {column}, null, null, column);
    while (c.moveToNext()) {
      values.add(c.getString(0));
    }
    c.close();
    return values;
  }

  /**
   * An inbox message with no date, read flag or thread given.
   */
  private void addInboxSms(String address, String body) {
    ContentValues v = new ContentValues();
    v.put("address", address);
    v.put("body", body);
    v.put("type", 1);
    app.getContentResolver().insert(Uri.parse("content://sms"), v);
  }

  private void addContact(String family, String given, String number) throws Exception {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    // Three inserts in one batch: the raw contact, then its name row and its mobile number row.
    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
    // The back reference 0 puts the id of the raw contact made by the first operation into each
    // data row.
    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
        .withValue(StructuredName.FAMILY_NAME, family).withValue(StructuredName.GIVEN_NAME, given).build());
    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
        .withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
    app.getContentResolver().applyBatch("com.android.contacts", ops);
  }

  /** given + family name of each local contact, sorted. */
  private List<String> localNames() {
    List<String> names = new ArrayList<String>();
    // Name rows only, and only those whose raw contact is not marked deleted, so contacts removed
    // by a sync are not counted.
    Cursor c = app.getContentResolver().query(Data.CONTENT_URI,
        new String[] {StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
        Data.MIMETYPE + "=? AND " + RawContacts.DELETED + "=0", new String[] {StructuredName.CONTENT_ITEM_TYPE},
        null);
    while (c.moveToNext()) {
      // Given name first, then family name, e.g. 四 + 李 gives 四李.
      names.add(c.getString(0) + c.getString(1));
    }
    c.close();
    // Sorted in natural order, so comparisons do not depend on the provider's order.
    names.sort(null);
    return names;
  }

  private static Map<String, Object> serverContact(String family, String given, String number) {
    // The contact shape the server stores: family and given names and a list of phones, each a map
    // with a type and a value.
    Map<String, Object> tel = new LinkedHashMap<String, Object>();
    tel.put("type", "cell");
    tel.put("value", number);
    Map<String, Object> contact = new LinkedHashMap<String, Object>();
    contact.put("family_name", family);
    contact.put("given_name", given);
    // Wrapped in an ArrayList so the list can be changed later, which Arrays.asList would not
    // allow.
    contact.put("tels", new ArrayList<Object>(Arrays.asList(tel)));
    return contact;
  }

  private List<String> serverNumbers() {
    List<String> numbers = new ArrayList<String>();
    // Flattens the numbers of every contact stored on the server under this account, one entry per
    // phone.
    for (Map<String, Object> c : server.get().cloud().contacts(UIN)) {
      for (Object tel : (List<?>) c.get("tels")) {
        numbers.add(String.valueOf(((Map<?, ?>) tel).get("value")));
      }
    }
    // Sorted so the assertions do not depend on the server's order.
    numbers.sort(null);
    return numbers;
  }
}
