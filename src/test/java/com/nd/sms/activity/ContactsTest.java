/*
 * Exercises the contacts screens through their views: the sorted list with its side bar and pinyin
 * filter, picking numbers for a message, group members, the avatar card's actions, the built-in
 * phonebook search, and naming and choosing SIM slots on a dual-SIM phone. Contacts go into the
 * contacts provider through addContact before an activity is built; lists fill asynchronously, so
 * waitFor idles the main looper in 20 ms steps until a condition holds or 20 s pass. Started
 * activities are read back as recorded intents and checked by class, extras or tel: data.
 */
package com.nd.sms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.sms.data.PhoneBook;
import com.nd.sms.database.SimCardDb;
import com.nd.sms.ui.TabSwitcher;
import com.nd.sms.view.SideBar;
import com.nd.tms.SimCardUtil;
import com.nd.tms.phoneManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The contacts tab and picker, the avatar card, the common phonebook and the dual-SIM settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
  }

  @After
  public void forgetPhoneKind() {
    // The next test's start picks the SIM manager for its own phone again.
    ReflectionHelpers.setStaticField(phoneManager.class, "singleton", null);
  }

  @Test
  public void contactsShowSortedWithSideBarLettersAndFilter() throws Exception {
    // Twenty-one names plus a number-only contact make the 22 rows expected below.
    String[] names = {"张三", "李四", "王五", "安琪", "白雪", "陈晨", "丁一", "方圆", "高山", "黄河",
        "金星", "孔明", "马克", "宁静", "潘多", "钱多", "任我", "孙悟", "唐僧", "许仙", "杨过"};
    for (int i = 0; i < names.length; i++) {
      addContact(names[i], "1380000" + (1000 + i));
    }
    // With no name row, the contact is listed by its number.
    addContact(null, "10086");
    ContactsListActivity a = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
    ListView list = a.findViewById(android.R.id.list);
    waitFor(() -> list.getAdapter().getCount() == 22);

    // Ordered by pinyin of the first character (an, bai, chen … zhang), with the number-only entry
    // first.
    assertEquals(Arrays.asList("10086", "安琪", "白雪", "陈晨", "丁一", "方圆", "高山", "黄河", "金星",
        "孔明", "李四", "马克", "宁静", "潘多", "钱多", "任我", "孙悟", "唐僧", "王五", "许仙", "杨过",
        "张三"), shownNames(list));
    // The count text includes the number-only contact.
    assertEquals("共22位联系人", text(a, R.id.tv_contact_count));

    // Touching L on the side bar brings 李四 to the top; E has nobody, so it goes on to F.
    touchSideBar(a, 'L');
    // 李四 sits at index 10: 10086 is 0, 安琪 1, and so on up to 孔明 at 9.
    assertEquals(10, list.getFirstVisiblePosition());
    touchSideBar(a, 'E');
    // 方圆 is at index 5, after 10086, 安琪, 白雪, 陈晨 and 丁一.
    assertEquals(5, list.getFirstVisiblePosition());

    ((EditText) a.findViewById(R.id.edt_filter)).setText("wu");
    waitFor(() -> list.getAdapter().getCount() == 2);
    assertEquals(Arrays.asList("孙悟", "王五"), shownNames(list));
  }

  @Test
  public void pickerReturnsTheTickedNumbersAndHidesSecretOnes() throws Exception {
    addContact("安琪", "13900000001");
    addContact("白雪", "13900000002");
    addContact("陈晨", "13900000003");
    // select_contact lists a number already chosen, one no contact has; secret_contact_phone_key
    // lists 白雪's number, so 白雪 is left out.
    Intent intent = new Intent(app, ContactsListActivity.class)
        .putExtra(ContactsListActivity.MODE_KEY, ContactsListActivity.MODE_SELETE_CONTACT)
        .putStringArrayListExtra("select_contact", new ArrayList<>(Arrays.asList("13700000000")))
        .putStringArrayListExtra("secret_contact_phone_key",
            new ArrayList<>(Arrays.asList("13900000002")));
    ContactsListActivity a = Robolectric.buildActivity(ContactsListActivity.class, intent).setup().get();
    ListView list = a.findViewById(android.R.id.list);
    // Waiting for both the adapter and the drawn rows, since the click below needs a child view.
    waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
    assertEquals(Arrays.asList("安琪", "陈晨"), shownNames(list));

    // Position 1 is 陈晨 once 白雪 is hidden.
    list.performItemClick(list.getChildAt(1), 1, 1);
    // The count is the one number passed in plus the one ticked.
    assertEquals("确定(2)", text(a, R.id.btn_yes));
    a.findViewById(R.id.btn_yes).performClick();

    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    // The numbers passed in come first, then the newly ticked one.
    assertEquals(Arrays.asList("13700000000", "13900000003"),
        shadowOf(a).getResultIntent().getStringArrayListExtra("select_contact"));
    assertTrue(a.isFinishing());
  }

  @Test
  public void groupShowsANumberSharedByTwoMembersOnce() throws Exception {
    // Two raw contacts with the same number, both put into one group below.
    long ann = addContact("安琪", "13600000001");
    long annAtWork = addContact("安琪公司", "13600000001");
    ContentValues group = new ContentValues();
    group.put(ContactsContract.Groups.TITLE, "同学");
    long groupId = ContentUris.parseId(
        app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group));
    for (long raw : new long[] {ann, annAtWork}) {
      ContentValues member = new ContentValues();
      member.put(Data.RAW_CONTACT_ID, raw);
      member.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
      member.put(GroupMembership.GROUP_ROW_ID, groupId);
      app.getContentResolver().insert(Data.CONTENT_URI, member);
    }
    ContactsListActivity a = Robolectric.buildActivity(ContactsListActivity.class).setup().get();

    ((TabSwitcher) a.findViewById(R.id.tabSwitcher)).getChildAt(2).performClick();
    ExpandableListView groups = a.findViewById(R.id.ex_list_view);
    // Waits until the group has been filled, then checks that the shared number appears only once.
    waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 1
        && groups.getExpandableListAdapter().getChildrenCount(0) > 0);
    assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(0));
  }

  @Test
  public void avatarCardSendsTheCallingCardAMessageAndCalls() throws Exception {
    addContact("李四", "13500000001");
    ContactsListActivity a = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
    ListView list = a.findViewById(android.R.id.list);
    waitFor(() -> list.getChildCount() == 1);

    // Tapping the avatar opens the contact card as a popup window.
    list.getChildAt(0).findViewById(R.id.iv_avatar).performClick();
    PopupWindow card = shadowOf(app).getLatestPopupWindow();
    assertTrue(card.isShowing());
    assertEquals("查看联系人", ((TextView) card.getContentView().findViewById(R.id.iv_contact_detail)).getText());
    // iv_contact forwards the contact's name and number as a message body.
    card.getContentView().findViewById(R.id.iv_contact).performClick();
    Intent forward = shadowOf(a).getNextStartedActivity();
    assertEquals(ForwardMessageActivity.class.getName(), forward.getComponent().getClassName());
    assertEquals("姓名：李四\n电话：13500000001", forward.getStringExtra("sms_body"));

    // The avatar is tapped again before each action, since each action is expected to close the
    // card.
    list.getChildAt(0).findViewById(R.id.iv_avatar).performClick();
    card.getContentView().findViewById(R.id.iv_sms).performClick();
    Intent sms = shadowOf(a).getNextStartedActivity();
    assertEquals(ComposeMessageActivity.class.getName(), sms.getComponent().getClassName());
    assertEquals("13500000001", sms.getStringExtra("address"));

    list.getChildAt(0).findViewById(R.id.iv_avatar).performClick();
    card.getContentView().findViewById(R.id.iv_call).performClick();
    Intent call = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals(Uri.parse("tel:13500000001"), call.getData());
    // The card closes after the call starts.
    assertFalse(card.isShowing());
  }

  @Test
  public void phonebookFindsAnEntryByItsInitialsAndCallsIt() throws Exception {
    waitFor(() -> !PhoneBook.getPhoneBooks().isEmpty()); // read by the app's start, off the main thread
    CommonPhonebook a = Robolectric.buildActivity(CommonPhonebook.class).setup().get();
    ListView found = a.findViewById(R.id.list_telephone_detail);

    ((EditText) a.findViewById(R.id.searchEdit_commontelephone)).setText("zgyd");
    waitFor(() -> found.getChildCount() == 1);
    assertEquals(1, found.getAdapter().getCount());
    View row = found.getChildAt(0);
    assertEquals("中国移动", ((PhoneBook) found.getAdapter().getItem(0)).getName());
    // The detail text ends with the number, whatever comes before it.
    assertTrue(text(row, R.id.telephone_detail_text).endsWith("10086"));

    // Tapping the row opens its options box, which holds the call button.
    row.findViewById(R.id.lay_telephone_holder).performClick();
    waitFor(() -> found.getChildAt(0).findViewById(R.id.telephone_detail_list_option_box)
        .getVisibility() == View.VISIBLE);
    found.getChildAt(0).findViewById(R.id.btn_called).performClick();
    Intent call = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals(Uri.parse("tel:10086"), call.getData());
  }

  @Test
  public void simNameEditedIsStoredAndShownAndLongNamesAreRefused() throws Exception {
    // A dual-SIM setup has to be in place before the manager screen is built.
    HostSetup.becomeDualSimPhone();
    ActivityController<DualSimCardsManagerActivity> manager =
        Robolectric.buildActivity(DualSimCardsManagerActivity.class).setup();
    DualSimCardsManagerActivity m = manager.get();
    assertEquals("GSM1", text(m, R.id.txt_sms_display)); // no name given yet: type and slot

    m.findViewById(R.id.ll_setting_dual_change).performClick();
    Intent edit = shadowOf(m).getNextStartedActivity();
    DualSimCardEdit e = Robolectric.buildActivity(DualSimCardEdit.class, edit).setup().get();
    EditText name = e.findViewById(R.id.slot1_name);
    assertEquals("GSM1", name.getText().toString());
    // "GSM1" is 4 characters, so 4 more reach the limit of 8; the fifth is refused and a toast is
    // shown.
    for (char c : "工作卡二三".toCharArray()) {
      type(name, c);
    }
    assertEquals("GSM1工作卡二", name.getText().toString());
    assertEquals("名称不能超过8个字", ShadowToast.getTextOfLatestToast());

    // Going back saves the name and closes the editor.
    e.onBackPressed();
    assertTrue(e.isFinishing());
    // The name is stored under HostSetup's subscriber id.
    assertEquals("GSM1工作卡二",
        new SimCardDb(app).getSimCards(HostSetup.SUBSCRIBER_ID).getCardName());
    // Pausing and resuming makes the manager read the stored name again.
    manager.pause().resume();
    assertEquals("GSM1工作卡二", text(m, R.id.txt_sms_display));
  }

  @Test
  public void simChooserDialsWithTheChosenSlot() throws Exception {
    HostSetup.becomeDualSimPhone();
    DualSimCardsManagerActivity m =
        Robolectric.buildActivity(DualSimCardsManagerActivity.class).setup().get();

    SimCardUtil.showSimCardDialog(m, "10086");
    ListView sims = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    // Row 0 of the chooser is slot 1, sent as simnum 1.
    sims.performItemClick(sims.getAdapter().getView(0, null, sims), 0, 0);

    Intent call = shadowOf(m).getNextStartedActivity();
    assertEquals(Uri.parse("tel:10086"), call.getData());
    assertEquals(1, call.getIntExtra("simnum", -1));
  }

  @Test
  public void dualPhoneCallsFromTheAvatarCardAndThePhonebookWithThePickedSlot() throws Exception {
    HostSetup.becomeDualSimPhone();
    addContact("李四", "13500000001");
    ContactsListActivity a = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
    ListView list = a.findViewById(android.R.id.list);
    waitFor(() -> list.getChildCount() == 1);
    list.getChildAt(0).findViewById(R.id.iv_avatar).performClick();
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.iv_call).performClick();
    View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertEquals("13500000001", text(chooser, R.id.call_number));
    // Slot 1's button shows the card's name, here still the default.
    assertEquals("GSM1", text(chooser, R.id.simcard1)); // the card in slot 1 by its name
    chooser.findViewById(R.id.simcard1).performClick();
    Intent call = shadowOf(a).getNextStartedActivity();
    assertEquals(Uri.parse("tel:13500000001"), call.getData());
    assertEquals(1, call.getIntExtra("simnum", -1));
    // The chooser closes once a slot is picked.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    waitFor(() -> !PhoneBook.getPhoneBooks().isEmpty());
    CommonPhonebook p = Robolectric.buildActivity(CommonPhonebook.class).setup().get();
    ListView found = p.findViewById(R.id.list_telephone_detail);
    ((EditText) p.findViewById(R.id.searchEdit_commontelephone)).setText("zgyd");
    waitFor(() -> found.getChildCount() == 1);
    found.getChildAt(0).findViewById(R.id.lay_telephone_holder).performClick();
    waitFor(() -> found.getChildAt(0).findViewById(R.id.telephone_detail_list_option_box)
        .getVisibility() == View.VISIBLE);
    found.getChildAt(0).findViewById(R.id.btn_called).performClick();
    // The second slot's button dials with simnum 2.
    ShadowDialog.getLatestDialog().findViewById(R.id.simcard2).performClick();
    call = shadowOf(p).getNextStartedActivity();
    assertEquals(Uri.parse("tel:10086"), call.getData());
    assertEquals(2, call.getIntExtra("simnum", -1));
  }

  private long addContact(String name, String number) throws Exception {
    // One batch: a raw contact with a null account, then its data rows.
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
        .withValue(RawContacts.ACCOUNT_NAME, null).build());
    if (name != null) {
      // withValueBackReference(…, 0) takes the raw contact id from the batch's first insert; with
      // no name, the name row is skipped.
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
          .withValueBackReference(Data.RAW_CONTACT_ID, 0)
          .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
          .withValue(StructuredName.DISPLAY_NAME, name).build());
    }
    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
        .withValue(Phone.NUMBER, number)
        .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
    // Result 0 is the raw contact's insert, so its id is returned, e.g. for group membership rows.
    return ContentUris.parseId(
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
  }

  private static List<String> shownNames(ListView list) {
    List<String> names = new ArrayList<>();
    // Reads adapter items rather than child views, so rows that are not drawn are counted too.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      names.add(((Contact) list.getAdapter().getItem(i)).getName());
    }
    return names;
  }

  private static void touchSideBar(Activity a, char letter) {
    SideBar bar = a.findViewById(R.id.vw_side_bar);
    // 27 equal bands down the bar: '#' first, then A to Z, so 'L' is band 12.
    int index = letter == '#' ? 0 : letter - 'A' + 1;
    // The band's centre: for 'L', y = height × 12.5 / 27.
    float y = bar.getHeight() * (index + 0.5f) / 27;
    long now = SystemClock.uptimeMillis();
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    // Advancing the clock 100 ms lets work the touch posted with a delay run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** As the keyboard types: the character goes in at the cursor. */
  private static void type(EditText field, char c) {
    // Inserting into the Editable runs the field's input filters and text watchers, as a keystroke
    // does, so the length limit and its toast apply.
    field.getText().insert(field.getSelectionStart(), String.valueOf(c));
  }

  /**
   * Depth-first search for the first ListView in a dialog's view tree; returns null if there is
   * none.
   */
  private static ListView findListView(View v) {
    if (v instanceof ListView) {
      return (ListView) v;
    }
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        ListView found = findListView(g.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Fails after 20 s of wall-clock time.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // idleFor also advances the looper's clock 20 ms, so delayed posts run as well as queued
      // ones.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.call()) {
        return;
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Sleeping gives work on other threads, such as the phonebook load, time to post its
      // results.
      Thread.sleep(20);
    }
  }
}
