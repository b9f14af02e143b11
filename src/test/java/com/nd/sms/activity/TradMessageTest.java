/*
 * Tests the home screen's traditional display and its batch screens under Robolectric. Each test
 * seeds messages with sms() at strictly increasing dates, launches MainActivity through start()
 * with display_model stored in preferences, and takes the tab_1 activity. Other screens are
 * reached by taking the intent just started and building it with open(). Context menus are driven
 * by showMenu, indexOf, menuIndex and menuPick, and batch screens by tick and deleteTicked.
 * Outcomes are read back from the providers with bodies and count. The local waitFor idles the
 * main looper between polls, so posted work and loads finish before assertions.
 */
package com.nd.sms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.TabHosting;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.secretbox.MoveMmsSmsThread;
import com.nd.sms.secretbox.SecretBoxUtil;
import com.nd.sms.ui.TabSwitcher;
import com.nd.sms.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The traditional display (first tab when display_model is 1): its box tabs and search, the
 * unread list and the draft box of its menu, a message's context menu (view or add the contact,
 * move the number to the secret box), and batch delete of messages, drafts and conversations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
    TabHosting.Group.class, TabHosting.SandboxName.class})
public class TradMessageTest {
  // The numbers A, B and C give each seeded message its own conversation unless a test reuses one.
  private static final String A = "13800138000";
  private static final String B = "13900139000";
  private static final String C = "13700137000";
  /** A contact's number, used by no other test: the contact cache outlives a test. */
  private static final String D = "13600136000";

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    TabHosting.install(app);
  }

  @Test
  public void tabsSplitReceivedAndSentMessages() throws Exception {
    // The arguments after the body are read and locked, so this inbox message is unread and
    // unlocked.
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "明天开会", 0, 0);
    sms(Telephony.Sms.Inbox.CONTENT_URI, B, "收到了", 1, 0);
    sms(Telephony.Sms.Sent.CONTENT_URI, C, "好的", 1, 0);
    Activity trad = start(1);
    ListView list = trad.findViewById(R.id.lv_tradmessage);
    // The inbox tab lists only the two inbox messages, newest first, so B's later message comes on
    // top.
    waitFor(() -> list.getAdapter().getCount() == 2);
    assertEquals("收到了", text(list, 0, R.id.tv_subject));
    assertEquals("明天开会", text(list, 1, R.id.tv_subject));

    ((TabSwitcher) trad.findViewById(R.id.tabSwitcher)).getChildAt(1).performClick();
    waitFor(() -> list.getAdapter().getCount() == 1);
    assertEquals("好的", text(list, 0, R.id.tv_subject));

    // Switched to bubbles and back, the screen is made anew on its inbox tab, and lists the inbox.
    ListView again = start(1).findViewById(R.id.lv_tradmessage);
    waitFor(() -> again.getAdapter().getCount() == 2);
  }

  @Test
  public void searchFindsAWordInAMessageBody() throws Exception {
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "明天下午开会", 1, 0);
    sms(Telephony.Sms.Sent.CONTENT_URI, B, "收到了", 1, 0);
    Activity trad = start(1);

    ((EditText) trad.findViewById(R.id.search_text)).setText("开会");
    ListView results = trad.findViewById(R.id.search_list);
    waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
    assertEquals(View.VISIBLE, results.getVisibility());
    assertEquals(View.GONE, trad.findViewById(R.id.lv_tradmessage).getVisibility());
    assertEquals("明天下午开会", text(results, 0, R.id.tv_subject));
    assertEquals(A, text(results, 0, R.id.tv_from));

    // Clearing the search brings the main list back.
    trad.findViewById(R.id.image_clean_search).performClick();
    assertEquals(View.VISIBLE, trad.findViewById(R.id.lv_tradmessage).getVisibility());
  }

  @Test
  public void deletingALockedMessageAsksWhetherToDeleteIt() throws Exception {
    // locked is 1, so deleting this message raises the "delete locked" box.
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "锁住的", 1, 1);
    Activity trad = start(1);
    ListView list = trad.findViewById(R.id.lv_tradmessage);
    waitFor(() -> list.getChildCount() == 1);

    // Left unticked, the locked message stays; ticked, it goes.
    for (boolean tick : new boolean[] {false, true}) {
      // Each pass opens the context menu afresh and chooses delete.
      AlertDialog menu = showMenu(list, 0);
      shadowOf(menu).clickOnItem(indexOf(menu, trad.getString(R.string.menu_delete)));
      Dialog confirm = ShadowDialog.getLatestDialog();
      CheckBox locked = confirm.findViewById(R.id.cb_delete_locked);
      assertEquals(View.VISIBLE, locked.getVisibility());
      if (tick) {
        locked.performClick();
      }
      confirm.findViewById(R.id.custom_dialog_positive).performClick();
      // Unticked, the body survives; ticked, nothing is left and bodies() returns "".
      assertEquals(tick ? "" : "锁住的", bodies());
    }
  }

  @Test
  public void unreadListShowsExactlyTheUnreadMessages() throws Exception {
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "还没看", 0, 0);
    sms(Telephony.Sms.Inbox.CONTENT_URI, B, "看过了", 1, 0);
    sms(Telephony.Sms.Sent.CONTENT_URI, C, "发出去了", 1, 0);
    Activity trad = start(1);

    // clickMenuItem selects the menu item with id 3, which opens the unread list.
    shadowOf(trad).clickMenuItem(3);
    Activity unread = open(trad, UnReadSmsActivity.class);
    ListView list = unread.findViewById(R.id.lv_unreadsms);
    // Only A's unread inbox message is listed; the read one and the sent one are left out.
    waitFor(() -> list.getAdapter().getCount() == 1);
    assertEquals("还没看", text(list, 0, R.id.tv_subject));
  }

  @Test
  public void draftShowsInTheDraftBoxAndOpensInCompose() throws Exception {
    sms(Telephony.Sms.Inbox.CONTENT_URI, B, "在吗", 1, 0);
    sms(Telephony.Sms.Draft.CONTENT_URI, A, "还没写完", 1, 0);
    Activity trad = start(1);

    // The menu item with id 1 opens the draft box, which lists only the draft.
    shadowOf(trad).clickMenuItem(1);
    Activity box = open(trad, DraftBoxActivity.class);
    ListView list = box.findViewById(R.id.lv_conversation);
    waitFor(() -> list.getAdapter().getCount() == 1);
    assertEquals("还没写完", text(list, 0, R.id.tv_subject));

    // Clicking the draft opens compose with its text in the editor.
    list.performItemClick(list.getChildAt(0), 0, 0);
    Activity compose = open(box, ComposeMessageActivity.class);
    assertEquals("还没写完", ((EditText) compose.findViewById(R.id.embedded_text_editor))
        .getText().toString());
  }

  @Test
  public void conversationBatchDeleteKeepsTheUntickedAndTheLocked() throws Exception {
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "锁住的", 1, 1);
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "没锁的", 1, 0);
    sms(Telephony.Sms.Inbox.CONTENT_URI, B, "删掉", 1, 0);
    sms(Telephony.Sms.Inbox.CONTENT_URI, C, "留着", 1, 0);
    // start(0) opens the conversation display, whose batch screen lists conversations.
    Activity conversations = start(0);

    conversations.findViewById(R.id.btn_batch_operation).performClick();
    Activity batch = open(conversations, ConversationBatchOperation.class);
    // The three rows are A, B and C, and only A and B are ticked.
    tick(batch, 3, A, B);
    // The locked message's box is offered and left unticked.
    deleteTicked(batch, true, false);

    // Bodies come in id order: the locked message was inserted first and C's last.
    assertEquals("锁住的,留着", bodies());
    // Conversation A is kept for its locked message; C was not ticked.
    assertEquals(2, count(Telephony.Threads.CONTENT_URI));
  }

  @Test
  public void messageBatchDeleteWithTheLockedBoxTickedDeletesTheLockedToo() throws Exception {
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "锁住的", 1, 1);
    sms(Telephony.Sms.Inbox.CONTENT_URI, B, "没锁的", 1, 0);
    sms(Telephony.Sms.Sent.CONTENT_URI, C, "发件箱的", 1, 0);
    Activity trad = start(1);

    // The inbox tab is shown: its batch screen lists the inbox only.
    trad.findViewById(R.id.btn_batch_operation).performClick();
    Activity batch = open(trad, TradMessageBatchOperation.class);
    // Two inbox rows, A and B, are both ticked; the locked box is then ticked too, so only the
    // sent message is left.
    tick(batch, 2, A, B);
    deleteTicked(batch, true, true);

    assertEquals("发件箱的", bodies());
  }

  @Test
  public void draftBatchDeleteCopesWithDraftsWithoutRecipient() throws Exception {
    sms(Telephony.Sms.Draft.CONTENT_URI, A, "留下的草稿", 1, 0);
    // A draft whose thread has no recipient yet.
    ContentValues v = new ContentValues();
    v.put("thread_id", 99);
    v.put("body", "没有收件人");
    app.getContentResolver().insert(Telephony.Sms.Draft.CONTENT_URI, v);
    // And an MMS draft there, without a "to" address.
    v = new ContentValues();
    v.put("thread_id", 99);
    v.put("m_type", 128);
    v.put("sub", "照片");
    app.getContentResolver().insert(Telephony.Mms.Draft.CONTENT_URI, v);
    Activity trad = start(1);
    shadowOf(trad).clickMenuItem(1);
    Activity box = open(trad, DraftBoxActivity.class);

    box.findViewById(R.id.btn_batch_operation).performClick();
    Activity batch = open(box, DraftBoxBatchOperation.class);
    // Three rows are expected, and those labelled with the anonymous-recipient string are ticked,
    // so A's draft stays.
    tick(batch, 3, app.getString(R.string.anonymous_recipient));
    deleteTicked(batch, false, false);

    // The delete may still run after the screen has closed, so the remaining body is awaited.
    waitFor(() -> "留下的草稿".equals(bodies()));
  }

  @Test
  public void menuViewsASavedContactAndAddsAnUnsavedNumber() throws Exception {
    // addContact returns the aggregated contact id that the view intent must carry.
    long contact = addContact("张三", D);
    sms(Telephony.Sms.Inbox.CONTENT_URI, D, "我是张三", 1, 0);
    sms(Telephony.Sms.Inbox.CONTENT_URI, B, "陌生人", 1, 0);
    Activity trad = start(1);
    ListView list = trad.findViewById(R.id.lv_tradmessage);
    waitFor(() -> list.getChildCount() == 2);

    // Newest first: B's row offers "add to contacts" only, D's row "view contact" only.
    Intent add = menuPick(trad, list, 0, R.string.menu_add_to_contacts, R.string.menu_view_contact);
    assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
    assertEquals(B, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    Intent view = menuPick(trad, list, 1, R.string.menu_view_contact, R.string.menu_add_to_contacts);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact), view.getData());
  }

  @Test
  public void moveToTheSecretBoxTakesTheNumbersMessagesIntoTheSecretStore() throws Exception {
    sms(Telephony.Sms.Inbox.CONTENT_URI, A, "悄悄话", 1, 0);
    sms(Telephony.Sms.Sent.CONTENT_URI, A, "回复", 1, 0);
    sms(Telephony.Sms.Inbox.CONTENT_URI, B, "留着", 1, 0);
    Activity trad = start(1);
    ListView list = trad.findViewById(R.id.lv_tradmessage);
    waitFor(() -> list.getChildCount() == 2);
    // Offered only once a secret password is set.
    assertEquals(-1, menuIndex(trad, list, 1, R.string.move_secret));
    SecretBoxUtil.saveSecretPwd(app, "1234");

    AlertDialog menu = showMenu(list, 1);
    shadowOf(menu).clickOnItem(indexOf(menu, trad.getString(R.string.move_secret)));
    ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
    // The move runs on MoveMmsSmsThread; each live one is joined for up to 10 s so the providers
    // have changed before the checks.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof MoveMmsSmsThread) {
        t.join(10000);
      }
    }
    assertEquals("留着", bodies());
    // Both of A's messages, inbox and sent, are in the secret store, while B's stays.
    assertEquals(2, count(SecretBoxUtil.ND_SMS_URI));
    assertTrue(new SecretContactDbUtil(app).isExistsPhoneNumber(A));
    waitFor(() -> list.getAdapter().getCount() == 1);
  }

  /** The home screen as a phone starts it, in the given display model; its first tab. */
  private Activity start(int displayModel) {
    // The display model is stored before the home screen is built.
    new SharedPreferencesUtil(app).putInt("display_model", displayModel);
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, MainActivity.class);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // Returns the first tab's activity from the home screen's local activity manager.
    return main.getLocalActivityManager().getActivity("tab_1");
  }

  /** Starts the activity that from has just asked for, with the intent it gave. */
  private <T extends Activity> T open(Activity from, Class<T> type) {
    // Idling first lets any posted startActivity run, so the intent is there to take.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(from).getNextStartedActivity();
    // Fails at once when the screen started is not the one the test expects.
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Waits for the batch list to hold rows, then ticks those whose first line is in names. */
  private void tick(Activity batch, int rows, String... names) throws Exception {
    ListView list = batch.findViewById(R.id.lv_messages);
    // Waits until the adapter exists and exactly rows children are laid out, so each index reads a
    // real row.
    waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows);
    for (int i = 0; i < rows; i++) {
      String from = ((TextView) list.getChildAt(i).findViewById(R.id.tv_address)).getText()
          .toString();
      for (String name : names) {
        // A prefix match is used. A row matched by two names is clicked twice, which would tick
        // and then untick it.
        if (from.startsWith(name)) {
          list.performItemClick(list.getChildAt(i), i, i);
        }
      }
    }
  }

  /** Deletes the ticked rows, ticking the "delete locked" box if asked; the screen then closes. */
  private void deleteTicked(Activity batch, boolean lockedOffered, boolean deleteLocked)
      throws Exception {
    batch.findViewById(R.id.btn_delete).performClick();
    // The confirm dialog may come from posted work, so it is polled until it shows.
    waitFor(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    CheckBox locked = dialog.findViewById(R.id.cb_delete_locked);
    // The locked box's visibility must match whether the ticked rows hold a locked message.
    assertEquals(lockedOffered, locked.getVisibility() == View.VISIBLE);
    // setChecked is applied even when the box is hidden, so an unoffered box carries its default.
    locked.setChecked(deleteLocked);
    dialog.findViewById(R.id.custom_dialog_positive).performClick();
    waitFor(batch::isFinishing);
  }

  private static AlertDialog showMenu(ListView list, int row) {
    // The row's context menu appears as the latest AlertDialog.
    list.showContextMenuForChild(list.getChildAt(row));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** The position of title in the row's context menu, -1 when it is not offered. */
  private static int menuIndex(Activity a, ListView list, int row, int title) {
    AlertDialog menu = showMenu(list, row);
    try {
      return indexOf(menu, a.getString(title));
    } catch (AssertionError e) {
      return -1;
    } finally {
      menu.dismiss();
    }
  }

  /** Picks pick from the row's menu, which lacks absent; returns the activity it starts. */
  private static Intent menuPick(Activity a, ListView list, int row, int pick, int absent) {
    assertEquals(-1, menuIndex(a, list, row, absent));
    AlertDialog menu = showMenu(list, row);
    shadowOf(menu).clickOnItem(indexOf(menu, a.getString(pick)));
    // Idling lets the click's startActivity run before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a).getNextStartedActivity();
  }

  private long addContact(String name, String number) throws Exception {
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    // The raw contact has no account; index 0 of ops is its insert.
    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
        .withValue(RawContacts.ACCOUNT_NAME, null).build());
    // The back reference fills RAW_CONTACT_ID from the result of operation 0.
    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
        .withValue(StructuredName.DISPLAY_NAME, name).build());
    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
        .withValue(Phone.NUMBER, number).build());
    // The first result's uri holds the raw contact's id.
    long raw = ContentUris.parseId(
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
    // The aggregated contact id is looked up, because the view intent carries that id and not the
    // raw id.
    Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI,
        new String[] {RawContacts.CONTACT_ID}, RawContacts._ID + "=?",
        new String[] {String.valueOf(raw)}, null);
    try {
      c.moveToFirst();
      return c.getLong(0);
    } finally {
      c.close();
    }
  }

  private static int indexOf(AlertDialog menu, String title) {
    ListAdapter items = menu.getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      // Items are compared by toString against the title, and the first match wins.
      if (title.equals(items.getItem(i).toString())) {
        return i;
      }
    }
    throw new AssertionError(title + " not in the menu");
  }

  private static String text(ListView list, int position, int id) {
    // A fresh view from the adapter is read, so the row need not be laid out.
    View row = list.getAdapter().getView(position, null, list);
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** Each message a second newer than the one before, so "newest first" has one order. */
  private long date = System.currentTimeMillis() - 60000;

  private Uri sms(Uri box, String address, String body, int read, int locked) {
    ContentValues v = new ContentValues();
    // The date is advanced before it is stored, so no two messages share a date.
    v.put("date", date += 1000);
    v.put("address", address);
    v.put("body", body);
    v.put("read", read);
    v.put("locked", locked);
    return app.getContentResolver().insert(box, v);
  }

  /** The bodies of all SMS left, in id order, joined by ",". */
  private String bodies() {
    Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] {"body"},
        null, null, "_id");
    StringBuilder sb = new StringBuilder();
    try {
      while (c.moveToNext()) {
        // A comma goes before each body after the first, giving for example "锁住的,留着"; with no rows
        // the result is "".
        sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
      }
    } finally {
      c.close();
    }
    return sb.toString();
  }

  private int count(Uri uri) {
    Cursor c = app.getContentResolver().query(uri, null, null, null, null);
    try {
      // The cursor is closed even when getCount throws.
      return c.getCount();
    } finally {
      c.close();
    }
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Makes up to 300 attempts with 10 ms sleeps, about 3 s plus idle time, before AssertionError.
    // An exception thrown by the condition ends the wait at once.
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
