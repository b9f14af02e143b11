/*
 * Drives the SMS receiver end to end under Robolectric. Each test hands
 * PrivilegedSmsReceiver.onReceive an intent carrying a hand-built delivery PDU, then checks what
 * landed in the content providers, the notification manager and the queue of started activities.
 * The popup tests give the captured start intent to MessagePopup and poll with waitFor, which
 * idles the main looper between checks so that posted and background work can finish. setUp clears
 * the shadow SmsManager's record of sent messages, and tearDown clears the phoneManager singleton,
 * so that no test sees another test's state.
 */
package com.nd.sms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.activity.MessagePopup;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.tms.phoneManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** A new SMS: stored, notified, shown in the popup, and answered from there. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegedSmsReceiverTest {
  private static final String SENDER = "13912345678";

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    // Without this, the wait for a sent reply at the end of the first test could be met by a
    // message recorded before that test ran.
    shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
  }

  @After
  public void tearDown() {
    // The static field keeps its instance from one test to the next, so it is nulled to make the
    // next test build its own.
    ReflectionHelpers.setStaticField(phoneManager.class, "singleton", null);
  }

  @Test
  public void receivedSmsIsStoredNotifiedAndAnsweredFromThePopup() throws Exception {
    Intent sms = new Intent(PrivilegedSmsReceiver.SMS_RECEIVED_ACTION);
    sms.putExtra("pdus", new Object[] {deliverPdu(SENDER, "晚上一起吃饭吗？")});
    sms.putExtra("format", "3gpp");
    // The assertions that follow read the provider without waiting, so they rely on onReceive
    // storing the message before it returns.
    new PrivilegedSmsReceiver().onReceive(app, sms);

    Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
        new String[] {"_id", "address", "body", "read"}, null, null, null);
    assertEquals(1, c.getCount());
    c.moveToFirst();
    long id = c.getLong(0);
    assertEquals(SENDER, c.getString(1));
    assertEquals("晚上一起吃饭吗？", c.getString(2));
    assertEquals(0, c.getInt(3));
    c.close();

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(nm).getAllNotifications().size());

    Intent popupIntent = shadowOf(app).getNextStartedActivity();
    assertNotNull(popupIntent);
    assertEquals(MessagePopup.class.getName(), popupIntent.getComponent().getClassName());
    // The popup learns which stored rows to show from their ids, here the single row read above.
    assertEquals(id, popupIntent.getLongArrayExtra("sms_message_ids")[0]);

    MessagePopup popup = Robolectric.buildActivity(MessagePopup.class, popupIntent).setup().get();
    EditText reply = (EditText) popup.findViewById(R.id.edt_message);
    // The message text appears only after setup, so the test polls for it instead of reading it at
    // once.
    waitFor(() -> "晚上一起吃饭吗？".contentEquals(
        ((android.widget.TextView) popup.findViewById(R.id.tv_message)).getText().toString()));
    reply.setText("好的");
    popup.findViewById(R.id.btn_send).performClick();

    ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
    // The reply is sent after the click returns, so the test polls until the shadow records it.
    waitFor(() -> radio.getLastSentMultipartTextMessageParams() != null);
    assertEquals(SENDER, radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
    assertEquals("好的", radio.getLastSentMultipartTextMessageParams().getParts().get(0));
    assertTrue(popup.isFinishing());
  }

  @Test
  public void markingTheFirstOfThreeNewMessagesReadShowsTheSecond() throws Exception {
    String[] from = {SENDER, "13700001111", "13600002222"};
    String[] text = {"第一条", "第二条", "第三条"};
    Intent[] popupIntents = new Intent[3];
    for (int i = 0; i < 3; i++) {
      Intent sms = new Intent(PrivilegedSmsReceiver.SMS_RECEIVED_ACTION);
      sms.putExtra("pdus", new Object[] {deliverPdu(from[i], text[i])});
      sms.putExtra("format", "3gpp");
      new PrivilegedSmsReceiver().onReceive(app, sms);
      popupIntents[i] = shadowOf(app).getNextStartedActivity();
    }

    ActivityController<MessagePopup> controller =
        Robolectric.buildActivity(MessagePopup.class, popupIntents[0]).setup();
    MessagePopup popup = controller.get();
    waitFor(() -> "第一条".equals(textOf(popup, R.id.tv_message)));
    // newIntent hands the next start intent to the popup that is already showing, and the page
    // index then reads 1/2, page one of two.
    controller.newIntent(popupIntents[1]);
    waitFor(() -> "1/2".equals(textOf(popup, R.id.tv_page_index)));
    controller.newIntent(popupIntents[2]);
    waitFor(() -> "1/3".equals(textOf(popup, R.id.tv_page_index)));

    // Marking the first message seen drops it from the pages, so the second message moves to page
    // one of the two that are left.
    popup.findViewById(R.id.btn_seen).performClick();
    assertEquals("第二条", textOf(popup, R.id.tv_message));
    assertEquals("1/2", textOf(popup, R.id.tv_page_index));
    // marked read in the background, after which the notification counts the two still unread
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1
        && shadowOf(nm).getAllNotifications().get(0).number == 2);
  }

  @Test
  public void smsFromASecretOrBlacklistedNumberGoesToTheSecretStoreUnannounced() {
    SecretContactDbUtil secret = new SecretContactDbUtil(app);
    secret.addSecretPhoneNumber(SENDER, "0");
    secret.addSecretPhoneNumber("13700001111", "1");
    for (String from : new String[] {SENDER, "13700001111"}) {
      Intent sms = new Intent(PrivilegedSmsReceiver.SMS_RECEIVED_ACTION);
      sms.putExtra("pdus", new Object[] {deliverPdu(from, "悄悄话")});
      new PrivilegedSmsReceiver().onReceive(app, sms);
    }

    assertEquals(0, count("content://sms"));
    assertEquals(2, count("content://nd-sms/inbox"));
    assertEquals(2, count("content://nd-mms-sms/conversations"));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(nm).getAllNotifications().size());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  private static String textOf(MessagePopup popup, int id) {
    return ((TextView) popup.findViewById(id)).getText().toString();
  }

  /**
   * This assumes the uri reaches a provider that returns a cursor; the finally closes it even if
   * getCount throws.
   */
  private int count(String uri) {
    Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }

  /** An SMS-DELIVER PDU from a national number, text in UCS-2, as the radio hands it over. */
  private static byte[] deliverPdu(String from, String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x00); // no SMSC
    out.write(0x04); // SMS-DELIVER, no more messages
    // The address length counts digits, not bytes: 11 for SENDER, though the digits pack into 6
    // bytes.
    out.write(from.length());
    out.write(0x81);
    // Digits are packed two to a byte, with the second digit in the high nibble, and an odd count
    // is padded with F. So 13912345678 becomes 13912345678F, the pair 13 gives 0x31 and the pair
    // 8F gives 0xF8.
    String digits = from.length() % 2 == 0 ? from : from + "F";
    for (int i = 0; i < digits.length(); i += 2) {
      out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
    }
    out.write(0x00); // PID
    out.write(0x08); // UCS-2
    byte[] scts = {0x42, 0x01, 0x12, 0x21, 0x43, 0x65, 0x23};
    out.write(scts, 0, scts.length);
    // UTF-16BE gives two bytes per character, and the length byte counts bytes: the 8 characters
    // of 晚上一起吃饭吗？ give 16. out.write keeps only the low 8 bits, so the text must stay under 128
    // characters.
    byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
    out.write(ud.length);
    out.write(ud, 0, ud.length);
    return out.toByteArray();
  }

  /**
   * Tries up to 300 times. Each try idles the main looper so posted tasks run, then sleeps 10 ms
   * so other threads can progress, which comes to about 3 s of sleep before the AssertionError.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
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
