/*
 * Drives the sharing screens, the toolbox banner and the new-year intro as a user would, against
 * the replacement server that ServerRule starts before each test. setUp takes the application and
 * installs TabHosting, whose shadows the class-level @Config turns on for every test here. Results
 * are read where the app leaves them: toasts, started intents, dialog state and
 * SharedPreferencesUtil. Work done off the main thread is awaited with waitFor, which alternates a
 * real sleep with running the main looper.
 */
package com.nd.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.nd.sms.activity.MainActivity;
import com.nd.sms.activity.NewsYearActivity;
import com.nd.sms.activity.PreferenceSettingActivity;
import com.nd.sms.activity.SharePlatformActivity;
import com.nd.sms.activity.ToolBoxActivity;
import com.nd.sms.activity.WebActivity;
import com.nd.sms.plaza.CategorySmsDetailActivity;
import com.nd.sms.plaza.SmsEntity;
import com.nd.sms.ui.ShareDialog;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.sms.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseResp;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing (dialog, platforms, WeChat callback), the toolbox banner and the new-year intro. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
    TabHosting.Group.class, TabHosting.SandboxName.class})
public class ShareBannerTest {
  // A fresh server and data folder for each test; the banner URL checked below points to one of
  // its .example hosts.
  @Rule public ServerRule server = new ServerRule();
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Run before each test because the TabHosting shadows of @Config are active for every test in
    // the class.
    TabHosting.install(app);
  }

  @Test
  public void plazaShareDialogWithoutWeixinOrAccountsLeadsToThePlatformScreen() throws Exception {
    // The cid extra picks the category, and waitFor then expects exactly five entries once its
    // list has loaded.
    CategorySmsDetailActivity detail = Robolectric.buildActivity(CategorySmsDetailActivity.class,
        new Intent(app, CategorySmsDetailActivity.class).putExtra("cid", 5)).setup().get();
    ListView list = detail.findViewById(R.id.listview);
    // The list fills asynchronously, so reading it at once could find it empty.
    waitFor(() -> list.getCount() == 5);
    SmsEntity sms = (SmsEntity) list.getItemAtPosition(0);
    // A null convertView makes the adapter build a new row for position 0, so this share button
    // belongs to the entry held in sms.
    View share = list.getAdapter().getView(0, null, list).findViewById(R.id.share_button);

    // WeChat (chat and timeline) is not installed; QQ reports its error to a listener that ignores it
    for (int button : new int[] {R.id.dialog_share_weixin_friend, R.id.dialog_share_weixin_friends,
        R.id.dialog_share_tencent_friend}) {
      // Cleared each round, so the toast compared below can only come from this click.
      ShadowToast.reset();
      // Each click closes the dialog, as the next assertion checks, so every button gets a newly
      // opened dialog.
      Dialog dialog = openShareDialog(share);
      dialog.findViewById(button).performClick();
      assertFalse(dialog.isShowing());
      if (button != R.id.dialog_share_tencent_friend) {
        assertEquals(app.getString(R.string.weixin_install_warning), ShadowToast.getTextOfLatestToast());
      }
    }
    // The remaining button leaves the dialog for SharePlatformActivity; the intent is captured so
    // that screen can be built from it.
    openShareDialog(share).findViewById(R.id.dialog_share_other).performClick();
    Intent open = shadowOf(detail).getNextStartedActivity();
    assertEquals(SharePlatformActivity.class.getName(), open.getComponent().getClassName());

    // no platform is authorised: publishing is refused, and authorising one fails
    SharePlatformActivity platforms = Robolectric.buildActivity(SharePlatformActivity.class, open).setup().get();
    assertEquals(sms.getContent(), ((EditText) platforms.findViewById(R.id.share_plat_edit)).getText().toString());
    platforms.findViewById(R.id.share_plat_releasse).performClick();
    assertEquals(app.getString(R.string.share_cant_nobody), ShadowToast.getTextOfLatestToast());
    platforms.findViewById(R.id.share_plat_sina).performClick();
    assertEquals(app.getString(R.string.authorize_fail), ShadowToast.getTextOfLatestToast());
    // Back closes the screen; isFinishing shows it has finished.
    platforms.onBackPressed();
    assertTrue(platforms.isFinishing());
  }

  @Test
  public void settingsShareAccountRowsAskMainActivityToAuthorise() {
    // Started with the launcher intent so MainActivity begins as it would from the home screen.
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    main.findViewById(R.id.btn_main_tab_5).performClick();
    // Running the looper lets the fifth tab create its activity before getCurrentActivity is read.
    shadowOf(Looper.getMainLooper()).idle();
    PreferenceSettingActivity settings = (PreferenceSettingActivity) main.getCurrentActivity();
    Activity general = settings.getLocalActivityManager().getActivity("tab_1");
    // Each of the three account rows must produce the authorize_fail toast on its own, hence the
    // reset before every click.
    for (int row : new int[] {R.id.authorize_sina, R.id.authorize_qzone, R.id.authorize_tencent}) {
      ShadowToast.reset();
      general.findViewById(row).performClick();
      assertEquals(app.getString(R.string.authorize_fail), ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void weixinResultIsToldAndTheCallbackScreenCloses() {
    WXEntryActivity entry = Robolectric.setupActivity(WXEntryActivity.class);
    // An empty anonymous subclass gives a response object whose errCode alone is set.
    BaseResp resp = new BaseResp() {};
    resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    entry.onResp(resp);
    assertTrue(entry.isFinishing());
    assertEquals("发送取消", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void toolboxBannerShowsTheServersNewestBannerOpensItAndStaysClosed() throws Exception {
    // The banner's first child is the frame that becomes visible once the newest banner has
    // arrived.
    ToolBoxActivity toolbox = Robolectric.setupActivity(ToolBoxActivity.class);
    ViewGroup banner = toolbox.findViewById(R.id.ads_banner);
    View frame = banner.getChildAt(0);
    waitFor(frame::isShown);

    // Clicking the image opens WebActivity with the banner's URL and title, then hides the frame
    // and stores 2 under adsId.
    frame.findViewById(R.id.ads_img).performClick();
    Intent web = shadowOf(toolbox).getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
    assertEquals("http://events.example/i/index.shtml", web.getStringExtra("url"));
    assertEquals("活动专区", web.getStringExtra("title"));
    waitFor(() -> frame.getVisibility() == View.GONE);
    assertEquals(2, new SharedPreferencesUtil(app).getInt("adsId", -1));
  }

  @Test
  public void newYearIntroPlaysOnlyInsideItsWindowAndClosesItself() throws Exception {
    // Stored before MainActivity starts, so its start reads the flag as already true.
    new SharedPreferencesUtil(app).putBoolean("first_help", true);
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    // today lies outside 2013-01-30..2013-02-15
    assertNull(shadowOf(app).getNextStartedActivity());
    assertFalse(main.isFinishing());

    // Started directly, the intro still shows its content and then finishes without any input.
    NewsYearActivity intro = Robolectric.setupActivity(NewsYearActivity.class);
    waitFor(() -> intro.findViewById(R.id.dialog_content).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, intro.findViewById(R.id.snake_tv).getVisibility());
    waitFor(intro::isFinishing);
  }

  // Clicks the share button and returns the newest dialog, failing unless it is a ShareDialog.
  private Dialog openShareDialog(View share) {
    share.performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof ShareDialog);
    return dialog;
  }

  /** Lets the main looper run until the condition holds. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // A 15-second limit; passing it fails the test with "timed out" rather than looping forever.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertFalse("timed out", System.currentTimeMillis() > end);
      // The sleep gives background threads real time, and idleFor advances the main looper 20 ms
      // so posted and delayed tasks run; a condition already true returns without either.
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }
}
