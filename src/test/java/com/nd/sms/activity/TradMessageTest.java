package com.nd.sms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.TabHosting;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.ui.TabSwitcher;
import com.nd.sms.util.SharedPreferencesUtil;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The traditional display: its box tabs, search, the unread list, the draft box, batch delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
    TabHosting.Group.class, TabHosting.SandboxName.class})
public class TradMessageTest {
  private static final String A = "13800138000";
  private static final String B = "13900139000";
  private static final String C = "13700137000";

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    TabHosting.install(app);
  }

  @Test
  public void tabsSplitReceivedAndSentMessages() throws Exception {
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "明天开会", 0);
    sms(Telephony.Sms.Inbox.CONTENT_URI, B, "收到了", 1);
    sms(Telephony.Sms.Sent.CONTENT_URI, C, "好的", 1);
    Activity trad = startTrad();
    ListView list = trad.findViewById(R.id.lv_tradmessage);
    waitFor(() -> list.getAdapter().getCount() == 2);

    ((TabSwitcher) trad.findViewById(R.id.tabSwitcher)).getChildAt(1).performClick();
    waitFor(() -> list.getAdapter().getCount() == 1);
    assertEquals("好的", subjectOf(list, 0));
  }

  /** The home screen in the traditional display, as a phone starts it; its first tab. */
  private Activity startTrad() {
    new SharedPreferencesUtil(app).putInt("display_model", 1);
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, MainActivity.class);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    Activity tab = main.getLocalActivityManager().getActivity("tab_1");
    assertTrue(tab instanceof TradMessageActivity);
    return tab;
  }

  private static String subjectOf(ListView list, int position) {
    android.view.View row = list.getAdapter().getView(position, null, list);
    return ((TextView) row.findViewById(R.id.tv_subject)).getText().toString();
  }

  private Uri sms(Uri box, String address, String body, int read) {
    ContentValues v = new ContentValues();
    v.put("address", address);
    v.put("body", body);
    v.put("read", read);
    return app.getContentResolver().insert(box, v);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }
}
