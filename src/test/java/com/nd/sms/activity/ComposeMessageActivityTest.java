/*
 * Drives the compose screen through its own buttons, menus and list rows, then checks the outcome
 * in three places: the recording SMS shadow, the SMS/MMS content provider, and the screen's views.
 * Each test starts from HostSetup's providers and SIM with the recorded sends cleared, and
 * afterwards drops phoneManager's static instance. Work that finishes after a click returns is
 * awaited with waitFor, which idles the main looper between checks; run steps the looper one task
 * at a time where idling would not end. A send counts as done only once the test fires its sent
 * PendingIntents with RESULT_OK, as the radio reports success.
 */
package com.nd.sms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Conversation;
import com.nd.sms.util.DraftCache;
import com.nd.sms.util.SmsBackgroundUtil;
import com.nd.tms.phoneManager;

import java.nio.charset.StandardCharsets;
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
  /**
   * The two recipients; getOrCreateThreadId on either number gives back the thread the app wrote
   * into, so the tests use it both to open a thread and to query its rows.
   */
  private static final String A = "13800138000";
  private static final String B = "13900139000";

  /** The radio: keeps every text handed to it, not only the last one. */
  @Implements(SmsManager.class)
  public static class RecordingSmsManager extends ShadowSmsManager {
    /**
     * Static so the shadow instance and the test read the same list; setUp clears it so each test
     * counts only its own sends.
     */
    static final List<TextMultipartParams> SENT = new ArrayList<TextMultipartParams>();

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress,
        ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
        ArrayList<PendingIntent> deliveryIntents) {
      // The super call makes ShadowSmsManager record this call as its last params, which are then
      // read back and appended; without it the value read back would not describe this send.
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
    // Clearing here rather than in tearDown means a test never starts with sends left from an
    // earlier one.
    RecordingSmsManager.SENT.clear();
  }

  @After
  public void tearDown() {
    // Resets phoneManager's cached static instance through reflection, so the next test builds one
    // for its own phone setup instead of reusing this one.
    ReflectionHelpers.setStaticField(phoneManager.class, "singleton", null);
  }

  @Test
  public void messageToTwoNumbersIsSentIntoEachThread() throws Exception {
    // MainActivity's compose button starts the screen with no extras.
    Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
        new Intent(app, ComposeMessageActivity.class)).setup().get();
    ((EditText) compose.findViewById(R.id.recipients_editor)).setText(A + ";" + B);
    ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("明天见");
    // The button is enabled only with a recipient and non-blank text; blankMessageIsNotSent checks
    // the disabled case.
    assertTrue(compose.findViewById(R.id.send_button).isEnabled());
    compose.findViewById(R.id.send_button).performClick();

    // "A;B" reaches the radio as two separate sends, one per number, so the list must reach
    // exactly 2.
    waitFor(() -> RecordingSmsManager.SENT.size() == 2);
    // The radio reports each text sent.
    for (ShadowSmsManager.TextMultipartParams p : RecordingSmsManager.SENT) {
      assertEquals("明天见", p.getParts().get(0));
      for (PendingIntent pi : p.getSentIntents()) {
        // Firing each part's sent PendingIntent with RESULT_OK is the radio's success report; the
        // app's handling of it runs when the main looper is next idled.
        pi.send(app, Activity.RESULT_OK, null);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();

    long threadA = Telephony.Threads.getOrCreateThreadId(app, A);
    long threadB = Telephony.Threads.getOrCreateThreadId(app, B);
    // Different ids show the two numbers were stored in two threads, not one group thread.
    assertNotEquals(threadA, threadB);
    // sentBody also asserts exactly one sent row in each thread.
    assertEquals("明天见", sentBody(threadA));
    assertEquals("明天见", sentBody(threadB));
    // Sent to two, the screen closes.
    waitFor(compose::isFinishing);
  }

  @Test
  public void draftLeftInComposeShowsInItsThreadAndOpensAgain() throws Exception {
    // A contact's "SMS" opens the screen with the number.
    Intent intent = ComposeMessageActivity.createIntent(app, 0);
    // The "address" extra carries the number the way a contact's SMS action does.
    intent.putExtra("address", A);
    ActivityController<ComposeMessageActivity> controller =
        Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup();
    ((EditText) controller.get().findViewById(R.id.embedded_text_editor)).setText("还没写完");
    // Leaving the screen through pause, stop and destroy is the path on which the unsent text is
    // saved as a draft.
    controller.pause().stop().destroy();

    long thread = Telephony.Threads.getOrCreateThreadId(app, A);
    waitFor(() -> DraftCache.getInstance().hasDraft(thread));
    // Exactly one draft row (type=3) in that thread, so leaving stored it once.
    assertEquals(1, count(Telephony.Sms.CONTENT_URI, "thread_id=" + thread + " AND type=3"));

    Activity reopened = Robolectric.buildActivity(ComposeMessageActivity.class,
        ComposeMessageActivity.createIntent(app, thread)).setup().get();
    assertEquals("还没写完",
        ((EditText) reopened.findViewById(R.id.embedded_text_editor)).getText().toString());
    // Saving a draft must not reach the radio.
    assertTrue(RecordingSmsManager.SENT.isEmpty());
  }

  @Test
  public void blankMessageIsNotSent() throws Exception {
    Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
        new Intent(app, ComposeMessageActivity.class)).setup().get();
    ((EditText) compose.findViewById(R.id.recipients_editor)).setText(A);
    ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("   ");
    // Three spaces count as blank, so the button is disabled; the click below still runs to show a
    // disabled button sends nothing.
    assertFalse(compose.findViewById(R.id.send_button).isEnabled());
    compose.findViewById(R.id.send_button).performClick();
    // A fixed pause instead of waitFor, because the check is for something not happening; it gives
    // any stray send time to begin.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(RecordingSmsManager.SENT.isEmpty());
    // No row at all, not even a draft or a failed message.
    assertEquals(0, count(Telephony.Sms.CONTENT_URI, null));
    assertFalse(compose.isFinishing());
  }

  @Test
  public void backgroundChosenForAConversationIsShownWhenItOpensAgain() throws Exception {
    Intent intent = ComposeMessageActivity.createIntent(app, 0);
    intent.putExtra("address", A);
    Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    // With no background chosen, the root shows a plain ColorDrawable.
    assertTrue(compose.findViewById(R.id.compose_root).getBackground() instanceof ColorDrawable);

    // The option menu item with id 1 opens the dialog holding bg_grid.
    shadowOf(compose).clickMenuItem(1);
    GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bg_grid);
    // The second built-in picture, "蓝色天空".
    grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

    // The choice is stored per address, so a later screen for A finds it.
    assertEquals("sms_background_blue_big", SmsBackgroundUtil.getConvBg(app, A).getPath());
    Activity again = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    // A drawable other than ColorDrawable means the stored picture was loaded.
    assertFalse(again.findViewById(R.id.compose_root).getBackground() instanceof ColorDrawable);
  }

  @Test
  public void threadOpenedFromTheListShowsItsMessagesAndTakesTheReply() throws Exception {
    // Dates 60 s and 30 s before now fix the order: received first, reply second.
    long now = System.currentTimeMillis();
    // The last argument is the read flag; false leaves this message unread for the check that
    // opening the thread marks it read.
    Telephony.Sms.Inbox.addMessage(app.getContentResolver(), A, "在吗？", null, now - 60000, false);
    Telephony.Sms.addMessageToUri(app.getContentResolver(), Telephony.Sms.Sent.CONTENT_URI, A,
        "在，什么事", null, now - 30000, true, false, -1L);
    long thread = Telephony.Threads.getOrCreateThreadId(app, A);

    // The first tab's activity; a tap on the thread's row opens the conversation.
    Activity list = Robolectric.buildActivity(ConversationList.class,
        new Intent(app, ConversationList.class)).setup().get();
    ListView threads = list.findViewById(R.id.lv_conversation);
    // Both messages share A's thread, so the list has one row.
    waitFor(() -> threads.getChildCount() == 1);
    threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
    // Robolectric records the started intent without launching it, so the test builds the screen
    // from it.
    Intent open = shadowOf(list).getNextStartedActivity();
    Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get();
    ListView history = compose.findViewById(R.id.history);
    waitFor(() -> history.getChildCount() == 2);
    // Oldest first: the received one on the left, the sent one on the right; now read.
    assertBubble(history.getChildAt(0), "在吗？", Gravity.LEFT);
    assertBubble(history.getChildAt(1), "在，什么事", Gravity.RIGHT);
    // Opening the thread marks its unread message read, asynchronously.
    waitFor(() -> count(Telephony.Sms.CONTENT_URI, "read=0") == 0);

    ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("晚上见");
    compose.findViewById(R.id.send_button).performClick();
    waitFor(() -> RecordingSmsManager.SENT.size() == 1);
    assertEquals(A, RecordingSmsManager.SENT.get(0).getDestinationAddress());
    for (PendingIntent pi : RecordingSmsManager.SENT.get(0).getSentIntents()) {
      pi.send(app, Activity.RESULT_OK, null);
    }
    // The reply's bubble appears once its sent report is handled.
    waitFor(() -> history.getChildCount() == 3);
    assertBubble(history.getChildAt(2), "晚上见", Gravity.RIGHT);
    // The earlier sent message plus the reply make two sent rows (type=2).
    assertEquals(2, count(Telephony.Sms.CONTENT_URI, "thread_id=" + thread + " AND type=2"));
    // The reply went into the existing thread, so there is still exactly one.
    assertEquals(1, count(Conversation.sAllThreadsUri, null));
    // Unlike a send to two numbers, a reply inside a thread keeps the screen open.
    assertFalse(compose.isFinishing());
  }

  @Test
  public void messageForwardedFromItsMenuIsSentToANewNumber() throws Exception {
    Telephony.Sms.Inbox.addMessage(app.getContentResolver(), A, "会议改到三点", null,
        System.currentTimeMillis(), true);
    Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
        ComposeMessageActivity.createIntent(app, Telephony.Threads.getOrCreateThreadId(app, A)))
        .setup().get();
    ListView history = compose.findViewById(R.id.history);
    waitFor(() -> history.getChildCount() == 1);
    // A long press on the bubble shows its menu as an AlertDialog.
    history.showContextMenuForChild(history.getChildAt(0));
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    for (int i = 0; i < menu.getListView().getCount(); i++) {
      // Forward is matched by its label, not a fixed position.
      if (menu.getListView().getItemAtPosition(i).toString()
          .equals(app.getString(R.string.menu_forward))) {
        shadowOf(menu).clickOnItem(i);
      }
    }

    Intent forward = shadowOf(compose).getNextStartedActivity();
    assertEquals(ForwardMessageActivity.class.getName(), forward.getComponent().getClassName());
    Activity fwd = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
    assertEquals("会议改到三点",
        ((EditText) fwd.findViewById(R.id.embedded_text_editor)).getText().toString());
    ((EditText) fwd.findViewById(R.id.recipients_editor)).setText(B);
    fwd.findViewById(R.id.send_button).performClick();

    waitFor(() -> RecordingSmsManager.SENT.size() == 1);
    assertEquals(B, RecordingSmsManager.SENT.get(0).getDestinationAddress());
    assertEquals("会议改到三点", RecordingSmsManager.SENT.get(0).getParts().get(0));
    waitFor(fwd::isFinishing);
    // B's new thread holds exactly the forwarded message.
    assertEquals(1, count(Telephony.Sms.CONTENT_URI,
        "thread_id=" + Telephony.Threads.getOrCreateThreadId(app, B)));
  }

  @Test
  public void threadOpenTwiceShowsAnMmsAndTheStoreFallsQuiet() throws Exception {
    Telephony.Sms.Inbox.addMessage(app.getContentResolver(), A, "在吗", null,
        System.currentTimeMillis() - 60000, true);
    // Open, and opened again as a new message's popup opens its thread.
    Intent open = ComposeMessageActivity.createIntent(app,
        Telephony.Threads.getOrCreateThreadId(app, A));
    // Two screens on the same thread, both kept alive.
    ListView first = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get()
        .findViewById(R.id.history);
    ListView second = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get()
        .findViewById(R.id.history);
    waitFor(() -> first.getChildCount() == 1 && second.getChildCount() == 1);

    // A single UTF-8 text part in a SendReq, persisted into the MMS sent box; each open screen
    // should then show it as a second row.
    SendReq mms = new SendReq();
    mms.addTo(new EncodedStringValue(A));
    PduPart text = new PduPart();
    text.setContentType("text/plain".getBytes());
    text.setCharset(CharacterSets.UTF_8);
    text.setContentLocation("text_0.txt".getBytes());
    text.setData("看看这张".getBytes(StandardCharsets.UTF_8));
    PduBody body = new PduBody();
    body.addPart(text);
    mms.setBody(body);
    PduPersister.getPduPersister(app).persist(mms, Telephony.Mms.Sent.CONTENT_URI, true, false,
        null);
    // Run step by step: two screens that reload each other would keep the looper busy for ever.
    run(() -> first.getChildCount() == 2 && second.getChildCount() == 2);
    assertEquals(2, first.getChildCount());
    assertEquals(2, second.getChildCount());
    // An array, so the anonymous observer can change the count.
    int[] changes = {0};
    // Watches the combined MMS/SMS URI and everything below it (true = descendants).
    app.getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true,
        new ContentObserver(null) {
          @Override
          public void onChange(boolean selfChange) {
            changes[0]++;
          }
        });
    // A condition that never holds runs all 300 steps; no change in that time means the two
    // screens' reloads wrote nothing back to the store.
    run(() -> false);
    assertEquals(0, changes[0]);
  }

  private static void assertBubble(View row, String text, int gravity) {
    assertEquals(text, ((TextView) row.findViewById(R.id.text_view)).getText().toString());
    // Masking keeps only horizontal gravity: LEFT marks received bubbles, RIGHT sent ones.
    assertEquals(gravity, ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
  }

  private String sentBody(long threadId) {
    // Sent rows (type=2) of one thread; the count assert makes sure there is exactly one.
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
    // A null where counts every row under the URI.
    Cursor c = app.getContentResolver().query(uri, null, where, null, null);
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }

  /** Runs the main looper's tasks one at a time, 300 at most, until the condition holds. */
  private static void run(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 300 && !condition.call(); i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      Thread.sleep(2);
    }
  }

  /**
   * Idles then checks, at most 300 rounds with 10 ms sleeps between them, so work on other threads
   * can post its results to the looper; throws AssertionError when the rounds run out.
   */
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
