/*
 * Robolectric tests of timed messages, end to end. The add screen saves a row through
 * TimeSmsUtil's provider and sets an RTC_WAKEUP alarm; firing that alarm sends the message into
 * the phone's SMS store, marks the row and notifies. The row state is 0 while waiting, 1 once sent
 * and 2 once expired, and the circle is 0 for once, 1 for daily and 2 for weekly. setUp binds a
 * LocalService that is built but never created, so the add screen can reach it and tests can call
 * its TimeSmsTask directly without its periodic jobs. The helpers insert rows straight into the
 * provider and read back the rows, the sent messages and the list texts.
 */
package com.nd.sms.timesms;

import static com.nd.sms.plaza.PlazaTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.activity.ContactsListActivity;
import com.nd.sms.plaza.CategorySmsDetailActivity;
import com.nd.sms.plaza.SmsManageSelectCommonUseSms;
import com.nd.sms.service.LocalService;
import com.nd.sms.timesms.TimeSmsTable.TimeSms;
import com.nd.sms.ui.RecipientsEditor;
import com.nd.stub.server.ReplacementServer;
import com.nd.tms.phoneManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Timed messages: the list, adding and editing, the tools, and sending on time. */
@RunWith(RobolectricTestRunner.class)
public class TimeSmsTest {
  /**
   * Holds the folder given to the replacement server in the wish-picker test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Application app;
  private LocalService service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    // what the add screen binds to after a save (not created: its periodic jobs are not wanted)
    service = Robolectric.buildService(LocalService.class).get();
    // Any bindService call for LocalService gets this uncreated service's binder, so no onCreate
    // or onStartCommand runs.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, LocalService.class), service.onBind(null));
  }

  @After
  public void tearDown() {
    // The dual-SIM test changes the phone; clearing the static singleton keeps that state out of
    // the next test.
    ReflectionHelpers.setStaticField(phoneManager.class, "singleton", null);
  }

  @Test
  public void onceAMinuteAheadGetsItsAlarmAndFiringItSendsMarksAndNotifies() throws Exception {
    // Worked example: at 10:00:45 adding 90 s gives 10:02:15, then zeroing gives 10:02:00, 75 s
    // ahead; in every case the result lies more than 30 and at most 90 s in the future.
    Calendar at = Calendar.getInstance();
    at.add(Calendar.SECOND, 90);
    at.set(Calendar.SECOND, 0);
    at.set(Calendar.MILLISECOND, 0);
    TimeSmsAddActivity add = Robolectric.buildActivity(TimeSmsAddActivity.class).setup().get();
    ((RecipientsEditor) add.findViewById(R.id.recipients_editor)).setText("13800138000");
    ((EditText) add.findViewById(R.id.embedded_text_editor)).setText("会议改到三点");
    ((DatePicker) add.findViewById(R.id.datepicker_time)).updateDate(at.get(Calendar.YEAR),
        at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
    TimePicker time = add.findViewById(R.id.timepicker_time);
    time.setHour(at.get(Calendar.HOUR_OF_DAY));
    time.setMinute(at.get(Calendar.MINUTE));
    add.findViewById(R.id.send_button).performClick();
    assertTrue(add.isFinishing());
    idle();

    // the minute chosen (the screen zeroes the seconds only)
    long saved = TimeSmsUtil.getAllTimeSms(app).get(0).getActionTime();
    // Compared in whole seconds, because the saved time may keep milliseconds from the moment of
    // saving.
    assertEquals(at.getTimeInMillis() / 1000, saved / 1000);
    // State 0 (waiting) and circle 0 (once); the number is stored with a trailing ";".
    assertEquals("[13800138000;|会议改到三点|0|0|" + saved + "]", rows());
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    // The alarm is exact, at the saved send time.
    assertEquals(saved, alarm.triggerAtTime);
    assertEquals("", sent());

    // Firing the alarm starts the send; idling lets the main-thread part finish.
    alarms.fireAlarm(alarm);
    idle();
    assertEquals("13800138000:会议改到三点", sent());
    // Only the state changes, to 1 (sent); the time stays the same.
    assertEquals("[13800138000;|会议改到三点|1|0|" + saved + "]", rows());
    assertEquals("成功为您发送一条定时短信", shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(TimeSmsUtil.TIMESMS_NOTIFICATION_ID).tickerText);
    // Sending also vibrates for 1000 ms.
    assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
  }

  @Test
  public void onADualPhoneTheChosenSlotIsSavedAndSentFrom() throws Exception {
    HostSetup.becomeDualSimPhone();
    Calendar at = Calendar.getInstance();
    at.add(Calendar.MINUTE, 2);
    TimeSmsAddActivity add = Robolectric.buildActivity(TimeSmsAddActivity.class).setup().get();
    // On a dual phone the single send button is hidden and one button per SIM slot is shown
    // instead.
    assertEquals(View.GONE, add.findViewById(R.id.send_button).getVisibility());
    Button slot1 = add.findViewById(R.id.send_button1);
    assertEquals("GSM1", slot1.getText().toString());
    assertTrue(slot1.isEnabled());
    assertFalse(add.findViewById(R.id.send_button2).isEnabled()); // no card in slot 2
    ((RecipientsEditor) add.findViewById(R.id.recipients_editor)).setText("13800138000");
    ((EditText) add.findViewById(R.id.embedded_text_editor)).setText("用卡一发");
    TimePicker time = add.findViewById(R.id.timepicker_time);
    time.setHour(at.get(Calendar.HOUR_OF_DAY));
    time.setMinute(at.get(Calendar.MINUTE));
    ((DatePicker) add.findViewById(R.id.datepicker_time)).updateDate(at.get(Calendar.YEAR),
        at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
    slot1.performClick();
    idle();

    TimeSmsEntity saved = TimeSmsUtil.getAllTimeSms(app).get(0);
    // The slot of the button pressed and that card's subscriber id are saved with the message.
    assertEquals(1, saved.getSlot());
    assertEquals(HostSetup.SUBSCRIBER_ID, saved.getSimId());
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    idle();
    assertEquals("13800138000:用卡一发", sent());
    // Sent from the chosen slot, the row is marked 1 like a single-SIM send.
    assertEquals(1, TimeSmsUtil.getAllTimeSms(app).get(0).getState());
  }

  @Test
  public void weeklyOnSundayIsSavedForSundayAtItsTime() throws Exception {
    TimeSmsAddActivity add = Robolectric.buildActivity(TimeSmsAddActivity.class).setup().get();
    ((RecipientsEditor) add.findViewById(R.id.recipients_editor)).setText("13800138000");
    ((EditText) add.findViewById(R.id.embedded_text_editor)).setText("周末愉快");
    ((Spinner) add.findViewById(R.id.spinner_circle)).setSelection(2);
    // Lets the spinner's selection callback run, which swaps the date picker for the weekday
    // choices.
    idle();
    assertEquals(View.VISIBLE, add.findViewById(R.id.lay_timesms_week).getVisibility());
    assertEquals(View.GONE, add.findViewById(R.id.lay_timesms_date).getVisibility());
    add.findViewById(R.id.rad_week_sun).performClick();
    TimePicker time = add.findViewById(R.id.timepicker_time);
    time.setHour(8);
    time.setMinute(30);
    add.findViewById(R.id.send_button).performClick();
    idle();

    Calendar now = Calendar.getInstance();
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(TimeSmsUtil.getAllTimeSms(app).get(0).getActionTime());
    assertEquals(2, TimeSmsUtil.getAllTimeSms(app).get(0).getCircle());
    assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
    // The saved time falls in the current calendar week, not the next, at 08:30 with zero seconds.
    assertEquals(now.get(Calendar.WEEK_OF_YEAR), at.get(Calendar.WEEK_OF_YEAR));
    assertEquals("08:30:00", String.format("%tT", at));

    // opened again from the list, it shows its period and day
    TimeSmsActivity list = Robolectric.buildActivity(TimeSmsActivity.class).setup().get();
    ListView rows = list.findViewById(R.id.lv_timesms);
    assertEquals("每周", text(rows, 0, R.id.timesms_state));
    // A tap passes the row to a new add screen, started by the list, which is then built from that
    // intent.
    rows.performItemClick(rows.getChildAt(0), 0, 0);
    TimeSmsAddActivity edit = Robolectric.buildActivity(TimeSmsAddActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    idle();
    // The edit screen restores the weekday from the saved time.
    assertTrue(((RadioButton) edit.findViewById(R.id.rad_week_sun)).isChecked());
  }

  @Test
  public void overdueOnceExpiresWithoutResendAndIsSentWithIt() throws Exception {
    long hourAgo = System.currentTimeMillis() - 3600 * 1000L;
    // Two overdue once-messages: the first without resend (flag 0), the second with it (flag 1)
    // and a minute older.
    insert("13800000001;", "不补发", hourAgo, 0, 0, 0);
    insert("13800000002;", "补发", hourAgo - 60000, 0, 0, 1);

    service.TimeSmsTask();
    idle();
    // Newest time first: the one without resend becomes expired (2), the one with it is sent (1).
    assertEquals("[13800000001;|不补发|2|0|" + hourAgo + ", 13800000002;|补发|1|0|" + (hourAgo - 60000)
        + "]", rows());
    assertEquals("13800000002:补发", sent());
    assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(TimeSmsUtil.TIMESMS_NOTIFICATION_ID));
    // Nothing is left waiting, so no alarm is set.
    assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
  }

  @Test
  @Config(instrumentedPackages = "com.nd.sms.timesms.TimeSmsUtil") // it reads Robolectric's clock
  public void dailyLastSentOnNewYearsEveIsScheduledAgainOnNewYearsDay() throws Exception {
    Calendar at = Calendar.getInstance();
    // A daily message at 8:00 on the last day of the year, recorded below as last sent at that
    // moment.
    at.set(2025, Calendar.DECEMBER, 31, 8, 0, 0);
    at.set(Calendar.MILLISECOND, 0);
    insert("13800138000;", "早上好", at.getTimeInMillis(), 0, 1, 0);
    ContentValues lastSent = new ContentValues();
    lastSent.put(TimeSms.COL_LAST_TIME, at.getTimeInMillis());
    // No selection, so every row is updated; only the one just inserted exists.
    app.getContentResolver().update(TimeSms.CONTENT_URI, lastSent, null, null);
    at.set(2026, Calendar.JANUARY, 1, 7, 0, 0);
    // The clock moves to 7:00 on the first day of the new year, an hour before the next daily
    // send.
    SystemClock.setCurrentTimeMillis(at.getTimeInMillis());

    service.TimeSmsTask();
    idle();
    ShadowAlarmManager.ScheduledAlarm alarm =
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    assertNotNull("no alarm for the next send", alarm);
    at.set(Calendar.HOUR_OF_DAY, 8);
    // Expected at 8:00 on that same new day: the next run crosses the year boundary instead of
    // being skipped.
    assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
  }

  @Test
  public void aMessageWithoutRecipientIsRefused() throws Exception {
    TimeSmsAddActivity add = Robolectric.buildActivity(TimeSmsAddActivity.class).setup().get();
    ((EditText) add.findViewById(R.id.embedded_text_editor)).setText("没有收件人");
    add.findViewById(R.id.send_button).performClick();

    // With no recipient the screen shows a refusal dialog instead of saving.
    AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.cannot_send_message), shadowOf(refusal).getTitle());
    // The screen stays open and no row is written.
    assertFalse(add.isFinishing());
    assertEquals("[]", rows());
  }

  @Test
  public void listShowsStatesAndPeriodsSendsNowDeletesAndComesBack() throws Exception {
    long now = System.currentTimeMillis();
    // Rows in 1 h, 1 h ago (expired) and 2 h ago (daily with resend); the list orders them newest
    // first.
    insert("13800000001;", "等着", now + 3600 * 1000L, 0, 0, 1);
    insert("13800000002;", "过期了", now - 3600 * 1000L, 2, 0, 0);
    insert("13800000003;", "每天一条", now - 7200 * 1000L, 0, 1, 1);
    ActivityController<TimeSmsActivity> controller =
        Robolectric.buildActivity(TimeSmsActivity.class).setup();
    TimeSmsActivity list = controller.get();
    ListView rows = list.findViewById(R.id.lv_timesms);
    // The daily row shows its period in place of its state.
    assertEquals(Arrays.asList("等待发送", "已过期", "每天"), states(rows));
    assertEquals("13800000001", text(rows, 0, R.id.tv_from));

    // only a waiting message can be sent now; any can be deleted
    AlertDialog menu = contextMenu(rows, 1);
    // The expired row offers a single item, delete.
    assertEquals(1, menu.getListView().getAdapter().getCount());
    // Deletes the expired row; afterwards row 0 is still the waiting message.
    shadowOf(menu).clickOnItem(indexOf(menu, "删除"));
    contextMenu(rows, 0);
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(
        indexOf((AlertDialog) ShadowDialog.getLatestDialog(), "立即发送"));
    idle();
    // "Send now" hands the message to the SMS store at once, long before its time.
    assertEquals("13800000001:等着", sent());
    // The list refreshes: the sent row shows "已发送" and the deleted row is gone.
    assertEquals(Arrays.asList("已发送", "每天"), states(rows));

    // to the add screen and back
    list.findViewById(R.id.btn_add_timesms).performClick();
    assertEquals(TimeSmsAddActivity.class.getName(),
        shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    // A full stop and restart of the list must keep the same rows.
    controller.pause().stop().restart().start().resume();
    assertEquals(Arrays.asList("已发送", "每天"), states(rows));

    // edit: a tap opens the message in the add screen, which saves it in place
    rows.performItemClick(rows.getChildAt(1), 1, 1);
    TimeSmsAddActivity edit = Robolectric.buildActivity(TimeSmsAddActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    idle();
    assertEquals(Arrays.asList("13800000003"),
        ((RecipientsEditor) edit.findViewById(R.id.recipients_editor)).getNumbers());
    // The edit screen restores the daily period (position 1) and the resend box from the row.
    assertEquals(1, ((Spinner) edit.findViewById(R.id.spinner_circle)).getSelectedItemPosition());
    assertTrue(((CheckBox) edit.findViewById(R.id.cbx_resend)).isChecked());
    EditText body = edit.findViewById(R.id.embedded_text_editor);
    assertEquals("每天一条", body.getText().toString());
    body.setText("每天两条");
    edit.findViewById(R.id.send_button).performClick();
    idle();
    // Saving the edited message updates its row, so the count stays 2.
    assertEquals(2, rows.getCount());
    assertEquals("每天两条", text(rows, 1, R.id.tv_subject));
  }

  @Test
  public void recipientsFromContactsAndTextFromSmileysQuickRepliesAndWishes() throws Exception {
    TimeSmsAddActivity add = Robolectric.buildActivity(TimeSmsAddActivity.class).setup().get();
    RecipientsEditor recipients = add.findViewById(R.id.recipients_editor);
    add.findViewById(R.id.to_contacts_btn).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
    assertEquals(ContactsListActivity.class.getName(), pick.intent.getComponent().getClassName());
    // The contacts screen is opened with mode_key 1 and answers with a list of numbers under
    // "select_contact".
    assertEquals(1, pick.intent.getIntExtra("mode_key", 0));
    shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
        "select_contact", new ArrayList<String>(Arrays.asList("13800000001", "13800000002"))));
    assertEquals(Arrays.asList("13800000001", "13800000002"), recipients.getNumbers());

    EditText body = add.findViewById(R.id.embedded_text_editor);
    tool(add, R.id.tool_smiler);
    AlertDialog smileys = (AlertDialog) ShadowDialog.getLatestDialog();
    // The first smiley of the dialog is inserted as the text of default_smiley_texts[0].
    shadowOf(smileys).clickOnItem(0);
    String smiley = app.getResources().getStringArray(R.array.default_smiley_texts)[0];
    assertEquals(smiley, body.getText().toString());

    tool(add, R.id.tool_common_sms);
    ShadowActivity.IntentForResult replies = shadowOf(add).getNextStartedActivityForResult();
    assertEquals(SmsManageSelectCommonUseSms.class.getName(),
        replies.intent.getComponent().getClassName());
    // The quick-reply screen is opened to pick one message, which comes back in PARAM_COMMON_SMS.
    assertTrue(replies.intent.getBooleanExtra("SELECT_COMMONUSESMS", false));
    shadowOf(add).receiveResult(replies.intent, Activity.RESULT_OK,
        new Intent().putExtra("PARAM_COMMON_SMS", "马上到"));

    // the wish picker: greeting categories, then a category's messages, from the web service
    String wish;
    // The wish picker reads its categories and messages from this server on port 80; it is stopped
    // in finally, so it never outlives the test.
    ReplacementServer server = ReplacementServer.start(80, folder.newFolder("server"));
    try {
      wish = pickWish(add);
    } finally {
      server.stop();
    }
    // Each tool inserts at the cursor, so the texts follow in the order they were picked.
    assertEquals(smiley + "马上到" + wish, body.getText().toString());
  }

  /** Picks the first wish of the first greetings category; returns its text. */
  private String pickWish(TimeSmsAddActivity add) throws Exception {
    tool(add, R.id.tool_wish);
    ShadowActivity.IntentForResult wishes = shadowOf(add).getNextStartedActivityForResult();
    // Each screen in the chain is built from the intent the previous one asked to start, and its
    // result is handed back by hand with receiveResult.
    TimeSmsToolWishActivity picker =
        Robolectric.buildActivity(TimeSmsToolWishActivity.class, wishes.intent).setup().get();
    GridView grid = picker.findViewById(R.id.gridview);
    // The categories load in the background, so the grid is polled until it is filled.
    waitFor(() -> grid.getCount() > 0);
    grid.performItemClick(grid.getChildAt(0), 0, 0);
    ShadowActivity.IntentForResult category = shadowOf(picker).getNextStartedActivityForResult();
    // The category screen is told it serves a timed message, so tapping a message returns it
    // instead of acting on it.
    assertTrue(category.intent.getBooleanExtra("timesms", false));
    CategorySmsDetailActivity detail =
        Robolectric.buildActivity(CategorySmsDetailActivity.class, category.intent).setup().get();
    ListView messages = detail.findViewById(R.id.listview);
    // The category's messages also load in the background.
    waitFor(() -> messages.getChildCount() > 0);
    String wish = text(messages, 0, R.id.sms_content);
    // Tapping a message holder finishes the detail screen with that message as its result.
    messages.getChildAt(0).findViewById(R.id.lay_sms_item_holder).performClick();
    assertTrue(detail.isFinishing());
    shadowOf(picker).receiveResult(category.intent, Activity.RESULT_OK,
        shadowOf(detail).getResultIntent());
    assertTrue(picker.isFinishing());
    shadowOf(add).receiveResult(wishes.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    return wish;
  }

  /** Opens the tools popup of the add screen and taps one of its tools. */
  private void tool(TimeSmsAddActivity add, int id) {
    add.findViewById(R.id.more).performClick();
    // The tools sit in the latest popup window that the more button opened.
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
  }

  /**
   * Writes a row straight through the provider, bypassing the add screen; state, circle and resend
   * use the codes described above.
   */
  private void insert(String address, String body, long at, int state, int circle, int resend) {
    ContentValues values = new ContentValues();
    values.put(TimeSms.COL_ADDRESS, address);
    values.put(TimeSms.COL_BODY, body);
    values.put(TimeSms.COL_ACTIONC_TIME, at);
    values.put(TimeSms.COL_STATE, state);
    values.put(TimeSms.COL_CIRCLE, circle);
    values.put(TimeSms.COL_TIME_RESEND, resend);
    app.getContentResolver().insert(TimeSms.CONTENT_URI, values);
  }

  /** The stored messages, newest time first: address|body|state|circle|time. */
  private String rows() {
    ArrayList<String> rows = new ArrayList<String>();
    // Every saved message in the order TimeSmsUtil returns them, which the tests assert is newest
    // time first.
    for (TimeSmsEntity e : TimeSmsUtil.getAllTimeSms(app)) {
      rows.add(e.getAddress() + "|" + e.getBody() + "|" + e.getState() + "|" + e.getCircle() + "|"
          + e.getActionTime());
    }
    return rows.toString();
  }

  /** The messages handed to the phone's SMS store for sending, as number:text. */
  private String sent() {
    StringBuilder sb = new StringBuilder();
    // Reads every box of the SMS store in _id order and joins the rows with ", "; it is empty when
    // nothing was sent.
    try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"),
        new String[] {"address", "body"}, null, null, "_id")) {
      while (c.moveToNext()) {
        sb.append(sb.length() > 0 ? ", " : "").append(c.getString(0)).append(':').append(c.getString(1));
      }
    }
    return sb.toString();
  }

  private static ArrayList<String> states(ListView rows) {
    ArrayList<String> states = new ArrayList<String>();
    for (int i = 0; i < rows.getCount(); i++) {
      states.add(text(rows, i, R.id.timesms_state));
    }
    return states;
  }

  private static String text(ListView list, int position, int id) {
    // Builds each row fresh through the adapter, with no view to reuse, so positions that were
    // never laid out can be read too.
    View row = list.getAdapter().getView(position, null, list);
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static AlertDialog contextMenu(ListView list, int position) {
    // The context menu is shown as a dialog, so the latest dialog is taken as that menu.
    list.showContextMenuForChild(list.getChildAt(position));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static int indexOf(AlertDialog menu, String title) {
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Matches the item's text exactly; a missing title fails the test instead of returning an
      // index.
      if (title.equals(items.getItem(i).toString())) {
        return i;
      }
    }
    throw new AssertionError(title + " not in the menu");
  }

  private static void idle() {
    // Runs everything already posted to the main looper, such as UI callbacks, alarm-driven sends
    // and provider notifications.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
