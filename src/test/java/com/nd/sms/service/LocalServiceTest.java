/*
 * Robolectric tests of LocalService, run against a local test server held by the rule field. Each
 * test first waits until the app's start thread has started the service. connect() moves the
 * default time zone so the local clock reads a chosen hour, broadcasts a connectivity change and
 * runs the resulting service start until its single-thread executor has finished the queued
 * message tasks. runTask() takes a timed task out of a private field by reflection and runs it on
 * that same executor. The tests then check the SMS inbox, the server's records, started
 * activities, notifications and the cached splash file.
 */
package com.nd.sms.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.nd.sms.HostSetup;
import com.nd.sms.ServerRule;
import com.nd.sms.SmsApp;
import com.nd.sms.activity.UpdateActivity;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.sms.net.WebServicesHandler;
import com.nd.stub.server.FileService;
import com.nd.ws.utils.ChanelUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {
  /** A phone that gives the app no phone state (its IMSI). */
  public static class NoPhoneStateApp extends SmsApp {
    @Override
    public void onCreate() {
      // Everything is set up before super.onCreate, so the app's own start code already finds the
      // phone-state permission denied.
      HostSetup.install(this);
      shadowOf(this).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
      shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
          .setReadPhoneStatePermission(false);
      super.onCreate();
    }
  }

  /**
   * Gives each test its server; the tests read its channel reports and read and write its files.
   */
  @Rule public ServerRule server = new ServerRule();
  /**
   * Captured before any test runs, because connect() replaces the JVM-wide default zone and
   * restoreZone puts this one back.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private Application app;

  @Before
  public void waitForStart() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // the last step of SmsApp's start thread
    assertEquals(LocalService.class.getName(), nextStartedService().getComponent().getClassName());
  }

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  @Test
  @Config(application = NoPhoneStateApp.class)
  public void systemMessagesArriveOnceEach() throws Exception {
    // Two connections an hour apart on a phone with no readable IMSI must still deliver each
    // system message exactly once.
    connect(12);
    connect(13);
    List<String> inbox = inbox();
    // Sorted so the check does not depend on which message was inserted first.
    Collections.sort(inbox);
    assertEquals("[【短信】欢迎使用短信客户端，工具箱里有更多好玩的功能。, 【短信】短信广场上线订阅功能，每天为你推送喜欢的短信。]",
        inbox.toString());
  }

  @Test
  public void systemMessagesArriveAfterAFetchOnTheLastEveningOfTheYear() throws Exception {
    // the last fetch was on day 366 (a leap year's Dec 31) at 20 h; every later day joins to a smaller number
    new SharedPreferencesUtil(app).putInt(LocalService.RECEIVE_SYSTEM_DAYHOUR, 36620);
    // Today joins to day*100+hour, at most 36623, so for example day 45 at 12 h gives 4512, which
    // is below the stored 36620; both system messages must still arrive.
    connect(12);
    assertEquals(2, inbox().size());
  }

  @Test
  public void subscribedCategoriesArriveAsOneMessage() throws Exception {
    // Subscribes this phone, keyed by its IMSI, to categories 2 and 4 through the web service
    // before the service fetches.
    for (int cid : new int[] {2, 4}) {
      LinkedHashMap<String, Object> p = new LinkedHashMap<String, Object>();
      p.put("imsei", SmsApp.getIMSI());
      p.put("cid", cid);
      assertTrue(WebServicesHandler.execute("AddRssMessage", p));
    }
    connect(12);
    List<String> inbox = inbox();
    assertEquals(3, inbox.size()); // the two system messages and the subscription one
    // The inbox comes back in _id order, so the subscription message, inserted after the two
    // system ones, is the third.
    String merged = inbox.get(2);
    assertTrue(merged, merged.startsWith("【爱情短信】") && merged.contains("\n\n【励志短信】"));
  }

  @Test
  public void channelReportIsTaken() {
    assertTrue(ChanelUtil.requestGet(app));
    // The server counts the reports it received for the test device id; one call must give exactly
    // one.
    assertEquals(1, server.get().channel().reports(HostSetup.DEVICE_ID));
  }

  @Test
  public void updateCheckOffersVersionOnceADay() throws Exception {
    // the app on top: the update screen opens
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(app, UpdateActivity.class);
    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    // The shadow's task list decides whether the app counts as on top: UpdateActivity here, an
    // empty list further down.
    shadowOf(am).setTasks(Arrays.asList(task));
    runTask("mUpdateTask");
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(UpdateActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("v1.1", open.getStringExtra("version"));
    assertTrue(open.getStringExtra("ver_history").startsWith("v1.1 更新内容"));
    // the same day: no second check
    shadowOf(am).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
    // Still within a day of the first check, so neither an activity nor a notification may follow.
    runTask("mUpdateTask");
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(nm).size());
    // a day later, the app not on top: the notification
    app.getSharedPreferences("LocalService", Context.MODE_PRIVATE).edit()
        .putLong("lastUpdateTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
    runTask("mUpdateTask");
    Notification n = shadowOf(nm).getNotification(com.nd.sms.R.string.update_ticker_text);
    assertEquals("发现新版本1.1", n.tickerText.toString());
    Intent notified = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(UpdateActivity.class.getName(), notified.getComponent().getClassName());
    assertEquals("v1.1", notified.getStringExtra("version"));
    // With the app not on top, only the notification is given and no screen is opened.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void splashBackgroundIsFetchedForANewVersionAndKept() throws Exception {
    FileService files = server.get().files();
    String host = com.nd.stub.server.ReplacementServer.UPDATE_HOST;
    File cached = new File(app.getCacheDir(), "splash_bg.png");
    // The bytes the server holds now, to compare with what the first run caches.
    byte[] first = Files.readAllBytes(files.file(host, FileService.SPLASH_PATH).toPath());
    runTask("mSplashBgTask");
    assertArrayEquals(first, Files.readAllBytes(cached.toPath()));
    assertEquals("splash_2", new SharedPreferencesUtil(app).getString("spSplashBg"));
    // a day later: the same version keeps the cached picture, a newer one replaces it
    byte[] second = FileService.png(240, 400, 0xBF3F3F);
    files.write(host, FileService.SPLASH_PATH, second);
    // "splash_2" is the version already cached, so the old bytes must stay; "splash_3" is newer,
    // so the new bytes must replace them.
    for (String version : new String[] {"splash_2", "splash_3"}) {
      files.write(host, FileService.SPLASH_VERSION_PATH, version.getBytes("UTF-8"));
      app.getSharedPreferences("LocalService", Context.MODE_PRIVATE).edit()
          .putLong("lastSplashBgTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
      runTask("mSplashBgTask");
      assertArrayEquals(version.equals("splash_2") ? first : second, Files.readAllBytes(cached.toPath()));
    }
    assertEquals("splash_3", new SharedPreferencesUtil(app).getString("spSplashBg"));
  }

  /** Runs one of the service's timed tasks (the started service schedules them 20 s on) now. */
  private void runTask(String name) throws Exception {
    ServiceController<LocalService> service =
        Robolectric.buildService(LocalService.class, new Intent(app, LocalService.class)).create();
    java.lang.reflect.Field f = LocalService.class.getDeclaredField(name);
    f.setAccessible(true);
    // Runs on the service's own single-thread executor, waiting at most 60 s for the task to
    // finish.
    service.get().scheduExecSingle.submit((Runnable) f.get(service.get())).get(60, TimeUnit.SECONDS);
    // Lets main-thread work that the task posted, such as opening a screen or a notification,
    // happen before the asserts.
    shadowOf(Looper.getMainLooper()).idle();
    service.destroy();
  }

  /**
   * A network comes up with the local clock at the given hour (the message tasks run from 8 to
   * 21 h): ConnectChangeReceiver starts the service, which runs its message tasks at once.
   */
  private void connect(int hour) throws Exception {
    // Worked example: for hour 12 with the UTC hour at 3 the zone is "GMT+09:00"; with the UTC
    // hour at 20 it is "GMT-08:00".
    int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hour - utcHour)));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Intent start = nextStartedService();
    assertEquals(LocalService.CONNECTION_CHANGE_ACTION, start.getAction());
    ServiceController<LocalService> service =
        Robolectric.buildService(LocalService.class, start).create().startCommand(0, 1);
    // the executor runs one task at a time: this one comes after the message tasks
    service.get().scheduExecSingle.submit(new Runnable() {
      public void run() {}
    }).get(30, TimeUnit.SECONDS);
    service.destroy();
  }

  private Intent nextStartedService() throws InterruptedException {
    // Polls up to 1000 times with 10 ms sleeps, about 10 s in all, idling the main looper each
    // round because the start can be posted from a background thread.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        return intent;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no service started");
  }

  /** The bodies of the inbox messages from 10691, oldest first. */
  private List<String> inbox() {
    List<String> bodies = new ArrayList<String>();
    // Only messages from sender 10691 count; other inbox rows are ignored.
    Cursor c = app.getContentResolver().query(Uri.parse("content://sms/inbox"),
        new String[] {"body"}, "address=?", new String[] {"10691"}, "_id");
    while (c.moveToNext()) {
      bodies.add(c.getString(0));
    }
    // Closes the cursor after all rows have been copied out.
    c.close();
    return bodies;
  }
}
