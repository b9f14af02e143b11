package com.nd.sms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.GridView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.util.DraftCache;
import com.nd.sms.util.SmsBackgroundUtil;
import com.nd.tms.phoneManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** Writing and sending an SMS in the compose screen, its draft and its background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeMessageActivityTest.RecordingSmsManager.class)
public class ComposeMessageActivityTest {
  private static final String A = "13800138000";
  private static final String B = "13900139000";

  /** The radio: keeps every text handed to it, not only the last one. */
  @Implements(SmsManager.class)
  public static class RecordingSmsManager extends ShadowSmsManager {
    static final List<TextMultipartParams> SENT = new ArrayList<TextMultipartParams>();

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress,
        ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
        ArrayList<PendingIntent> deliveryIntents) {
      super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents,
          deliveryIntents);
      SENT.add(getLastSentMultipartTextMessageParams());
    }
  }

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    RecordingSmsManager.SENT.clear();
  }

  @After
  public void tearDown() {
    ReflectionHelpers.setStaticField(phoneManager.class, "singleton", null);
  }

  @Test
  public void messageToTwoNumbersIsSentIntoEachThread() throws Exception {
    // MainActivity's compose button starts the screen with no extras.
    Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
        new Intent(app, ComposeMessageActivity.class)).setup().get();
    ((EditText) compose.findViewById(R.id.recipients_editor)).setText(A + ";" + B);
    ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("明天见");
    assertTrue(compose.findViewById(R.id.send_button).isEnabled());
    compose.findViewById(R.id.send_button).performClick();

    waitFor(() -> RecordingSmsManager.SENT.size() == 2);
    // The radio reports each text sent.
    for (ShadowSmsManager.TextMultipartParams p : RecordingSmsManager.SENT) {
      assertEquals("明天见", p.getParts().get(0));
      for (PendingIntent pi : p.getSentIntents()) {
        pi.send(app, Activity.RESULT_OK, null);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();

    long threadA = Telephony.Threads.getOrCreateThreadId(app, A);
    long threadB = Telephony.Threads.getOrCreateThreadId(app, B);
    assertNotEquals(threadA, threadB);
    assertEquals("明天见", sentBody(threadA));
    assertEquals("明天见", sentBody(threadB));
    // Sent to two, the screen closes.
    waitFor(compose::isFinishing);
  }

  @Test
  public void draftLeftInComposeShowsInItsThreadAndOpensAgain() throws Exception {
    // A contact's "SMS" opens the screen with the number.
    Intent intent = ComposeMessageActivity.createIntent(app, 0);
    intent.putExtra("address", A);
    ActivityController<ComposeMessageActivity> controller =
        Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup();
    ((EditText) controller.get().findViewById(R.id.embedded_text_editor)).setText("还没写完");
    controller.pause().stop().destroy();

    long thread = Telephony.Threads.getOrCreateThreadId(app, A);
    waitFor(() -> DraftCache.getInstance().hasDraft(thread));
    assertEquals(1, count(Telephony.Sms.CONTENT_URI, "thread_id=" + thread + " AND type=3"));

    Activity reopened = Robolectric.buildActivity(ComposeMessageActivity.class,
        ComposeMessageActivity.createIntent(app, thread)).setup().get();
    assertEquals("还没写完",
        ((EditText) reopened.findViewById(R.id.embedded_text_editor)).getText().toString());
    assertTrue(RecordingSmsManager.SENT.isEmpty());
  }

  @Test
  public void blankMessageIsNotSent() throws Exception {
    Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
        new Intent(app, ComposeMessageActivity.class)).setup().get();
    ((EditText) compose.findViewById(R.id.recipients_editor)).setText(A);
    ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("   ");
    assertFalse(compose.findViewById(R.id.send_button).isEnabled());
    compose.findViewById(R.id.send_button).performClick();
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(RecordingSmsManager.SENT.isEmpty());
    assertEquals(0, count(Telephony.Sms.CONTENT_URI, null));
    assertFalse(compose.isFinishing());
  }

  @Test
  public void backgroundChosenForAConversationIsShownWhenItOpensAgain() throws Exception {
    Intent intent = ComposeMessageActivity.createIntent(app, 0);
    intent.putExtra("address", A);
    Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    assertTrue(compose.findViewById(R.id.compose_root).getBackground() instanceof ColorDrawable);

    shadowOf(compose).clickMenuItem(1);
    GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bg_grid);
    // The second built-in picture, "蓝色天空".
    grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

    assertEquals("sms_background_blue_big", SmsBackgroundUtil.getConvBg(app, A).getPath());
    Activity again = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    assertFalse(again.findViewById(R.id.compose_root).getBackground() instanceof ColorDrawable);
  }

  private String sentBody(long threadId) {
    Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] {"body"},
        "thread_id=? AND type=2", new String[] {String.valueOf(threadId)}, null);
    try {
      assertEquals(1, c.getCount());
      c.moveToFirst();
      return c.getString(0);
    } finally {
      c.close();
    }
  }

  private int count(Uri uri, String where) {
    Cursor c = app.getContentResolver().query(uri, null, where, null, null);
    try {
      return c.getCount();
    } finally {
      c.close();
    }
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
