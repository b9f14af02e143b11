/*
 * Tests the theme selector and online themes, the settings toggles, font size and display mode,
 * the update check, feedback and the toolbox, through the app's own screens with a replacement
 * server per test. The tests that host tabs turn on the TabHosting shadows with their own @Config
 * and call TabHosting.install first. Each check reads the state where the app's other code reads
 * it: SkinManager, MmsConfig, Recycler, SharedPreferencesUtil, the next screen's theme, or the
 * server's counters and stored reports. Asynchronous loads are awaited with waitFor, which sleeps
 * briefly and runs the main looper until its condition holds or 15 seconds pass.
 */
package com.nd.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.activity.AboutActivity;
import com.nd.sms.activity.FeedBackActivity;
import com.nd.sms.activity.MainActivity;
import com.nd.sms.activity.MessagingPreferenceActivity;
import com.nd.sms.activity.NetWorkTheme;
import com.nd.sms.activity.PreferenceGeneralSetting;
import com.nd.sms.activity.PreferenceSettingActivity;
import com.nd.sms.activity.ThemeSelector;
import com.nd.sms.activity.ToolBoxActivity;
import com.nd.sms.activity.TradMessageActivity;
import com.nd.sms.activity.UpdateActivity;
import com.nd.sms.activity.WebActivity;
import com.nd.sms.skin.Skin;
import com.nd.sms.skin.SkinManager;
import com.nd.sms.util.Recycler;
import com.nd.sms.util.SharedPreferencesUtil;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Theme manager, settings, update check, feedback and toolbox, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SkinsSettingsTest {
  /**
   * Started before and stopped after each test; the feedback test that expects no answer stops it
   * early.
   */
  @Rule public ServerRule server = new ServerRule();

  private Application app;

  @Before
  public void setUp() {
    // The same application object serves the activities, preferences and started-intent checks of
    // a test.
    app = RuntimeEnvironment.getApplication();
  }

  @Test
  public void builtinSkinAppliedIsTakenByTheNextScreenAndKeptAcrossRestart() throws Exception {
    // The 0 passed here is the index later given to SkinManager.getSkin to read the applied skin
    // back.
    ThemeSelector selector =
        Robolectric.buildActivity(ThemeSelector.class, ThemeSelector.createIntent(app, 0)).setup().get();
    GridView grid = selector.findViewById(R.id.skinlist);
    // Waits until the adapter exists and every item has a child view, so getChildAt below finds
    // the cell by its position.
    waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
    // Stays -1 when no skin is named ocean; getChildAt(-1) then returns null and the test fails at
    // cell.findViewById.
    int ocean = -1;
    for (int i = 0; i < grid.getAdapter().getCount(); i++) {
      if ("ocean".equals(((Skin) grid.getAdapter().getItem(i)).getName())) ocean = i;
    }
    View cell = grid.getChildAt(ocean);
    // The item is selected first, then its apply button is pressed.
    grid.performItemClick(cell, ocean, ocean);
    cell.findViewById(R.id.apply_button).performClick();

    // The next screen's windowBackground resolves to ocean's color, showing the applied skin
    // reached a new activity.
    assertEquals(R.color.ocean_window_bg, windowBackground(Robolectric.setupActivity(AboutActivity.class)));
    // Initialising SkinManager again acts as a restart, so the skin must come back from what was
    // stored, not from memory.
    SkinManager.init(app); // the app starting again
    assertEquals("ocean", SkinManager.getInstance().getSkin(0).getName());
    assertEquals(R.color.ocean_window_bg, windowBackground(Robolectric.setupActivity(AboutActivity.class)));
  }

  @Test
  public void onlineThemesArePagedFromTheServerAndADownloadIsInstalledAndCounted() throws Exception {
    // Themes are fetched page by page from the server.
    NetWorkTheme net =
        Robolectric.buildActivity(NetWorkTheme.class, NetWorkTheme.createIntent(app, 0)).setup().get();
    GridView grid = net.findViewById(R.id.skinlist);
    // page 1 holds 8 skins; scrolling to its end loads the 2 of page 2
    waitFor(() -> grid.getAdapter().getCount() == 8);
    // Selecting the last item of page 1, position 7, is what triggers the load of page 2, taking
    // the count from 8 to 10.
    grid.setSelection(7);
    waitFor(() -> grid.getAdapter().getCount() == 10);
    // Scrolling back to the top makes child 0 show item 0, so the cell clicked matches skinId.
    grid.setSelection(0);
    waitFor(() -> grid.getFirstVisiblePosition() == 0);
    long skinId = grid.getAdapter().getItemId(0);
    // The server's download count before the click, so the check below can require an increase of
    // exactly one.
    long before = server.get().webService().skinDownloads(skinId);

    View cell = grid.getChildAt(0);
    grid.performItemClick(cell, 0, skinId);
    cell.findViewById(R.id.download_button).performClick();
    waitFor(() -> server.get().webService().skinDownloads(skinId) == before + 1);

    // A completed download is handed over for installation as a package archive with a non-empty
    // file.
    Intent install = shadowOf(net).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
  }

  @Test
  @Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
      TabHosting.Group.class, TabHosting.SandboxName.class})
  public void eachSettingsToggleIsStoredUnderItsReadersKey() {
    TabHosting.install(app);
    // The general settings page is the activity hosted under tab_1.
    PreferenceSettingActivity host = Robolectric.setupActivity(PreferenceSettingActivity.class);
    Activity general = host.getLocalActivityManager().getActivity("tab_1");
    // row -> key its readers use (MessagingNotification, MessagePopup, MainActivity), default
    Map<Integer, Object[]> rows = new LinkedHashMap<>();
    rows.put(R.id.setting_notify_popwindow, new Object[] {"popwindow", true});
    rows.put(R.id.setting_auto_unlock, new Object[] {"autounlock", true});
    rows.put(R.id.setting_auto_bright, new Object[] {"autobright", true});
    rows.put(R.id.ll_random_skip_pop, new Object[] {"random_skip_pop", false});
    rows.put(R.id.setting_notify_status, new Object[] {"status", true});
    rows.put(R.id.setting_status_sms, new Object[] {"status_sms", true});
    rows.put(R.id.setting_vibrate_status, new Object[] {"vibrate", true});
    rows.put(R.id.setting_ringtone_status, new Object[] {"ringtone", true});
    rows.put(R.id.ll_shake_change_skin, new Object[] {"shake_change_skin", false});
    SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
    // One click flips each toggle from its default; contains proves the value was written, not a
    // default returned. Example: autounlock defaults to true and must read false afterwards.
    for (Map.Entry<Integer, Object[]> row : rows.entrySet()) {
      String key = (String) row.getValue()[0];
      boolean def = (Boolean) row.getValue()[1];
      general.findViewById(row.getKey()).performClick();
      assertTrue(key, prefs.contains(key));
      assertEquals(key, !def, prefs.getBoolean(key, def));
    }
    // MmsConfig reads the same keys, so the two toggles flipped from true above now read false.
    assertFalse(MmsConfig.getNewMessageAutoUnlockEnabled());
    assertFalse(MmsConfig.getNewMessageAutoBrightEnabled());

    // the second tab: the messaging preferences, read by Recycler
    ((ViewGroup) host.findViewById(R.id.tabSwitcher)).getChildAt(1).performClick();
    // Running the looper lets the second tab create its activity before it is looked up as tab_2.
    shadowOf(Looper.getMainLooper()).idle();
    MessagingPreferenceActivity messaging =
        (MessagingPreferenceActivity) host.getLocalActivityManager().getActivity("tab_2");
    ListView list = messaging.getListView();
    // Scans the adapter for the auto-delete preference; clicking its row turns it on, which
    // Recycler then reports.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Preference && "pref_key_auto_delete".equals(((Preference) item).getKey())) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
      }
    }
    assertTrue(Recycler.isAutoDeleteEnabled(app));
  }

  @Test
  @Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
      TabHosting.Group.class, TabHosting.SandboxName.class})
  public void fontSizeAndDisplayModeTakeEffect() {
    TabHosting.install(app);
    PreferenceGeneralSetting settings = Robolectric.setupActivity(PreferenceGeneralSetting.class);
    // Picking the large font updates SkinManager and starts MainActivity again; a new screen's
    // theme then resolves the large message text style.
    settings.findViewById(R.id.setting_display_font).performClick();
    popup().findViewById(R.id.large_font).performClick();
    assertEquals(SkinManager.FontSize.LARGE, SkinManager.getInstance().getFontSize());
    Intent restart = shadowOf(settings).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    TypedValue v = new TypedValue();
    Robolectric.setupActivity(AboutActivity.class).getTheme()
        .resolveAttribute(R.attr.messageFromTextAppearance, v, true);
    assertEquals(R.style.MessageFromTextAppearance_Large, v.resourceId);

    // Choosing the second display mode shows entry 1 of display_model, and MainActivity rebuilt
    // from the restart intent hosts TradMessageActivity in tab_1.
    settings.findViewById(R.id.setting_display_model).performClick();
    popup().findViewById(R.id.trad_display).performClick();
    assertEquals(app.getResources().getStringArray(R.array.display_model)[1],
        ((TextView) settings.findViewById(R.id.txt_model_display)).getText().toString());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    assertTrue(main.getLocalActivityManager().getActivity("tab_1") instanceof TradMessageActivity);
  }

  @Test
  public void updateCheckFindsTheServersNewerVersionAndOpensUpdateActivity() throws Exception {
    PreferenceGeneralSetting settings = Robolectric.setupActivity(PreferenceGeneralSetting.class);
    settings.findViewById(R.id.setting_update).performClick();
    // A one-element array lets the lambda keep the intent it finds.
    Intent[] started = new Intent[1];
    // Assigning inside the condition keeps the first started intent, since getNextStartedActivity
    // removes what it returns.
    waitFor(() -> (started[0] = shadowOf(settings).getNextStartedActivity()) != null);
    assertEquals(UpdateActivity.class.getName(), started[0].getComponent().getClassName());
    // v1.1 is the version the server reports as newer.
    assertEquals("v1.1", started[0].getStringExtra("version"));

    UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, started[0]).setup().get();
    // The release history shown opens with the version announced.
    assertTrue(((TextView) update.findViewById(R.id.history)).getText().toString().startsWith("v1.1"));
  }

  @Test
  public void updateCheckStillOpensUpdateActivityAfterLowMemory() throws Exception {
    PreferenceGeneralSetting settings = Robolectric.setupActivity(PreferenceGeneralSetting.class);
    Intent[] started = new Intent[1];
    // a first check (it opens the app's HTTP client), the phone low on memory, a second check
    for (boolean lowMemory : new boolean[] {false, true}) {
      if (lowMemory) app.onLowMemory();
      settings.findViewById(R.id.setting_update).performClick();
      waitFor(() -> (started[0] = shadowOf(settings).getNextStartedActivity()) != null);
      assertEquals(UpdateActivity.class.getName(), started[0].getComponent().getClassName());
      assertEquals("v1.1", started[0].getStringExtra("version"));
    }
  }

  @Test
  public void feedbackWithABadEmailIsRefusedAndAGoodOneReachesTheServer() throws Exception {
    PreferenceGeneralSetting settings = Robolectric.setupActivity(PreferenceGeneralSetting.class);
    settings.findViewById(R.id.setting_feedback).performClick();
    Intent open = shadowOf(settings).getNextStartedActivity();
    FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, open).setup().get();
    ((EditText) feedback.findViewById(R.id.bugContent)).setText("弹窗有时不显示");
    ((EditText) feedback.findViewById(R.id.email)).setText("user@mail");
    feedback.findViewById(R.id.sendBugBtn).performClick();
    // The bad address is refused with a toast; the later count of exactly one report shows it was
    // never sent.
    assertEquals(app.getString(R.string.toast_emailfalse), ShadowToast.getTextOfLatestToast());

    ((EditText) feedback.findViewById(R.id.email)).setText("user@mail.example");
    feedback.findViewById(R.id.sendBugBtn).performClick();
    waitFor(feedback::isFinishing);
    assertEquals(1, server.get().feedback().reports().size());
    Map<String, Object> report = server.get().feedback().reports().get(0);
    assertEquals("弹窗有时不显示", report.get("bugcontent"));
    // The server receives the contact as "email:" plus the address and a closing semicolon.
    assertEquals("email:user@mail.example;", report.get("usercontact"));
  }

  @Test
  public void feedbackThatGetsNoAnswerIsKeptAndCanBeSentAgain() throws Exception {
    // Stopped before the screen opens, so the send gets no answer.
    server.get().stop();
    FeedBackActivity feedback = Robolectric.setupActivity(FeedBackActivity.class);
    ((EditText) feedback.findViewById(R.id.bugContent)).setText("收不到短信");
    ((EditText) feedback.findViewById(R.id.qq)).setText("12345");
    View send = feedback.findViewById(R.id.sendBugBtn);
    send.performClick();
    // The button is enabled again once the failed attempt ends, which is the moment to check the
    // toast and the saved text.
    waitFor(send::isEnabled);
    assertEquals(app.getString(R.string.toast_bugsendfalse), ShadowToast.getTextOfLatestToast());
    // The unsent text is kept under bugContent so it can be sent again.
    assertEquals("收不到短信", new SharedPreferencesUtil(app).getString("bugContent"));
  }

  @Test
  @Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
      TabHosting.Group.class, TabHosting.SandboxName.class})
  public void everyToolboxItemOpensItsScreen() throws Exception {
    TabHosting.install(app);
    // Expected screens in grid order; some repeat, since two items open ThemeMainActivity and two
    // open WebActivity.
    String[] screens = {"activity.ThemeMainActivity", "activity.ThemeMainActivity",
        "activity.RingSetMainActivity", "activity.WebActivity", "plaza.PlazaMainActivity",
        "activity.WebActivity", "activity.DraftBoxActivity", "secretbox.SecretPwdSettingActivity",
        "timesms.TimeSmsActivity", "activity.SmsFavoritesBoxActivity", "activity.CommonPhonebook",
        "plaza.SmsManageSelectCommonUseSms", "secretbox.SecretConversationList",
        "cloudsync.CloudDataMainActivity"};
    ToolBoxActivity toolbox = Robolectric.setupActivity(ToolBoxActivity.class);
    GridView grid = toolbox.findViewById(R.id.toolbox_gridview);
    assertEquals(screens.length, grid.getAdapter().getCount());
    for (int i = 0; i < screens.length; i++) {
      grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
      Intent intent = shadowOf(toolbox).getNextStartedActivity();
      // Cloud sync screens sit under com.nd and all others under com.nd.sms.
      String name = screens[i].startsWith("cloudsync") ? "com.nd." + screens[i] : "com.nd.sms." + screens[i];
      assertEquals(name, intent.getComponent().getClassName());
      @SuppressWarnings("unchecked")
      Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
      // Built from the very intent the item started, each screen must come up without finishing
      // itself.
      Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
      assertFalse(name, opened.isFinishing());
      if (opened instanceof WebActivity) {
        // the events page carries the SIM's identity, so it goes over https
        assertTrue(i != 3 || intent.getStringExtra("url").startsWith("https://"));
        WebView page = opened.findViewById(R.id.web_view);
        // The web view must have loaded exactly the URL the item passed.
        assertEquals(intent.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
      }
    }
  }

  private View popup() {
    // The content of the popup the last click opened, where the font or display choice is made.
    return shadowOf(app).getLatestPopupWindow().getContentView();
  }

  private static int windowBackground(Activity activity) {
    TypedValue v = new TypedValue();
    // With references resolved, resourceId is the resource behind windowBackground, such as
    // ocean's color.
    activity.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
    return v.resourceId;
  }

  /** Lets the main looper run (frames included) until the condition holds. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Same 15-second limit as elsewhere: a condition that never holds fails with "timed out".
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertFalse("timed out", System.currentTimeMillis() > end);
      // Real sleep for background threads, then 20 ms of main-looper time, so posted work and
      // frames can run.
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }
}
