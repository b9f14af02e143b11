package com.nd.sms.secretbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.activity.ToolBoxActivity;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.ui.ImageTextShowActivityTest;
import com.nd.sms.secretbox.lockpattern.ChooseLockPattern;
import com.nd.sms.secretbox.lockpattern.ConfirmLockPattern;
import com.nd.sms.secretbox.lockpattern.LockPatternUtils;
import com.nd.sms.secretbox.lockpattern.LockPatternView;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Md5;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecretBoxTest {
  /**
   * The number made secret or blacklisted; messages are inserted from it so the moves have
   * something to carry.
   */
  private static final String NUMBER = "13912345678";
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Installed before each test so every screen built afterwards finds it on the application.
    HostSetup.install(app);
  }

  /**
   * Every entry ends with a tap on the key whose code is 10, after which the screen acts on the
   * digits.
   */
  @Test
  public void passwordSetThenWrongIsRefusedAndRightOpensTheList() {
    Activity set = start(SecretPwdSettingActivity.class, new Intent());
    type(set, R.id.pwd1, "1234");
    type(set, R.id.pwd2, "1234");
    // Matching digits in both fields save the password and continue to the security question
    // screen.
    press(set, 10);
    assertStarted(set, SecretPwdAnswerSettingActivity.class);

    // validateTo(1) is the target these tests use for checks that lead into the conversation list.
    // A wrong password shows the error toast, starts nothing and leaves the box locked.
    Activity check = start(SecretPwdValidationActivity.class, validateTo(1));
    type(check, R.id.pwd1, "4321");
    press(check, 10);
    assertEquals("密码有误,请重新输入!", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(check).getNextStartedActivity());
    assertTrue(SecretBoxUtil.getHasLock(app));

    type(check, R.id.pwd1, "1234");
    press(check, 10);
    // The right password opens the list with SECRET_TYPE "0" and clears the lock flag.
    Intent list = assertStarted(check, SecretConversationList.class);
    assertEquals("0", list.getStringExtra("SECRET_TYPE"));
    assertFalse(SecretBoxUtil.getHasLock(app));
  }

  /**
   * The settings screen stores the lock time chosen in its spinner; with a time of 0 the box locks
   * again soon after being opened.
   */
  @Test
  public void afterTheLockTimeTheBoxAsksAgain() throws Exception {
    SecretBoxUtil.saveSecretPwd(app, "1234");
    Activity settings = start(SecretBoxSettingActivity.class, new Intent());
    // Opening the settings leaves the box locked.
    assertTrue(SecretBoxUtil.getHasLock(app));
    ((Spinner) settings.findViewById(R.id.sp_lock_time)).setSelection(4); // 立即锁定
    // Idling runs the spinner's selection callback, which stores 0 for position 4.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, SecretBoxUtil.getSecretLockTime(app));

    Activity check = start(SecretPwdValidationActivity.class, validateTo(1));
    type(check, R.id.pwd1, "1234");
    press(check, 10);
    assertStarted(check, SecretConversationList.class);
    // The relock happens off the test thread, so it is polled for up to two seconds (200 × 10 ms).
    for (int i = 0; i < 200 && !SecretBoxUtil.getHasLock(app); i++) {
      Thread.sleep(10);
    }
    assertTrue(SecretBoxUtil.getHasLock(app));
  }

  /**
   * No password was saved in this test, so even the one-digit entry is refused.
   */
  @Test
  public void validationWithoutPasswordRefusesAndStartLockCancelGoesBack() {
    Activity check = start(SecretPwdValidationActivity.class, validateTo(1));
    type(check, R.id.pwd1, "1");
    press(check, 10);
    assertEquals("密码有误,请重新输入!", ShadowToast.getTextOfLatestToast());

    // Opened with VALIDATE_2_IN_SOFT, the cancel button finishes the check with RESULT_CODE_BACK.
    Activity soft = start(SecretPwdValidationActivity.class,
        validateTo(SecretPwdValidationActivity.VALIDATE_2_IN_SOFT));
    soft.findViewById(R.id.btn_no).performClick();
    assertTrue(soft.isFinishing());
    assertEquals(SecretPwdValidationActivity.RESULT_CODE_BACK, shadowOf(soft).getResultCode());
  }

  /**
   * The answer is saved with spaces around it and the recovery entry has only a trailing space;
   * the saved answer is trimmed and the entry still matches, so recovery goes through.
   */
  @Test
  public void recoveryWithTheRightAnswerLeadsToANewPassword() {
    SecretBoxUtil.saveSecretPwd(app, "1234");
    Activity qa = start(SecretPwdAnswerSettingActivity.class, validateTo(0));
    ((EditText) qa.findViewById(R.id.pwd_safe_answer)).setText(" 小明 ");
    qa.findViewById(R.id.btn_yes).performClick();

    Activity check = start(SecretPwdValidationActivity.class, validateTo(1));
    check.findViewById(R.id.forget_pwd).performClick();
    // The forget link starts the recovery screen; the right answer then leads to setting a new
    // password.
    Activity reget = start(assertStarted(check, SecretRegetPwd.class));
    ((EditText) reget.findViewById(R.id.pwd1)).setText("小明 ");
    reget.findViewById(R.id.btn_yes).performClick();

    Activity set = start(assertStarted(reget, SecretPwdSettingActivity.class));
    type(set, R.id.pwd1, "5678");
    type(set, R.id.pwd2, "5678");
    press(set, 10);
    // The password is stored as its 32-character MD5 string, not as the digits.
    assertEquals(Md5.getMD5Str32("5678"), SecretBoxUtil.getSecretPwd(app));
    assertStarted(set, SecretConversationList.class);
  }

  /**
   * The first draw of dots 0, 1, 2, 5 only changes the header to ask for a confirmation; the
   * second, identical draw saves the pattern and moves on to the question screen.
   */
  @Test
  public void aPatternSetTwiceOpensTheBox() {
    Activity choose = start(ChooseLockPattern.class, new Intent());
    draw(choose, 0, 1, 2, 5);
    assertEquals("再次绘制图案进行确认", header(choose));
    draw(choose, 0, 1, 2, 5);
    assertStarted(choose, SecretPwdAnswerSettingActivity.class);
    // Lock type 1 marks the pattern lock; 0L is only the default returned when nothing is stored.
    assertEquals(1L, LockPatternUtils.getSecretLockType(app, 0L));

    Activity confirm = start(ConfirmLockPattern.class, validateTo(1));
    // A pattern differing in its last dot is refused with a header message and starts nothing.
    draw(confirm, 0, 1, 2, 4);
    assertEquals("图案错误，请重试", header(confirm));
    assertNull(shadowOf(confirm).getNextStartedActivity());
    draw(confirm, 0, 1, 2, 5);
    assertStarted(confirm, SecretConversationList.class);
    assertFalse(SecretBoxUtil.getHasLock(app));
  }

  @Test
  public void aSecretNumbersMessagesMoveIntoTheSecretListAndBack() throws Exception {
    for (int i = 0; i < 3; i++) {
      ContentValues values = new ContentValues();
      values.put("address", NUMBER);
      values.put("body", "悄悄话" + i);
      values.put("date", 1000L + i);
      app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }
    Activity contacts = addSecretNumber();

    // The counts are taken after awaitMoves, which addSecretNumber runs.
    assertEquals(0, count("content://sms"));
    assertEquals(3, count("content://nd-sms"));
    ListView list = start(SecretConversationList.class, secretType("0"))
        .findViewById(R.id.lv_secret_conversation);
    assertEquals(1, list.getCount());

    ListView numbers = contacts.findViewById(R.id.lv_secret_contact);
    View row = numbers.getAdapter().getView(0, null, numbers);
    row.findViewById(R.id.btn_delete).performClick();
    // Deleting a number needs the confirm dialog's positive button; only then do its messages move
    // back.
    ShadowDialog.getLatestDialog().getWindow().getDecorView()
        .findViewById(R.id.custom_dialog_positive).performClick();
    awaitMoves();

    assertEquals(3, count("content://sms"));
    assertEquals(0, count("content://nd-sms"));
    // Moved back, the three messages form one thread in the system's conversation list.
    assertEquals(1, count("content://mms-sms/conversations?simple=true"));
  }


  /**
   * Besides the sender, the MMS gets a second addr row with type 130; after the move, the nd-mms
   * copy's addr rows must still hold that number under type 130.
   */
  @Test
  public void anMmsMovedIntoTheBoxKeepsItsCopiedRecipient() throws Exception {
    Uri mms = ImageTextShowActivityTest.receiveMms(app, NUMBER, "合照");
    ContentValues cc = new ContentValues();
    cc.put("address", "13800000002");
    cc.put("type", 130);
    cc.put("charset", 106);
    // The extra address goes in under the MMS's own addr path, so it belongs to that message.
    app.getContentResolver().insert(Uri.withAppendedPath(mms, "addr"), cc);
    addSecretNumber();

    assertEquals(0, count("content://mms"));
    Cursor c = app.getContentResolver().query(Uri.parse("content://nd-mms"), null, null, null, null);
    assertTrue(c.moveToFirst());
    Uri moved = Uri.parse("content://nd-mms/" + c.getLong(c.getColumnIndexOrThrow("_id")) + "/addr");
    c.close();
    c = app.getContentResolver().query(moved, new String[] {"address"}, "type=130", null, null);
    assertTrue(c.moveToFirst());
    assertEquals("13800000002", c.getString(0));
    c.close();
  }

  /**
   * Walks the settings screen from the secret list: a lock-type change each way, the security
   * question, the help page and the notification name.
   */
  @Test
  public void settingsSwitchLockTypeBothWaysSetQuestionOpenHelpAndNameTheNotification() {
    SecretBoxUtil.saveSecretPwd(app, "1234");
    SecretBoxUtil.saveHasLock(app, false);
    // Toolbox position 7 starts the secret list; clearing the lock flag above lets it open without
    // a check.
    Activity list = start(toolboxItem(7));
    list.findViewById(R.id.btn_set).performClick();
    Activity settings = start(assertStarted(list, SecretBoxSettingActivity.class));
    // With only a password set, the settings name the numeric lock and show the setpwd_safe text.
    assertEquals(app.getString(R.string.secretbox_numeric_lock), text(settings, R.id.tv_lock_type_name));
    assertEquals(app.getString(R.string.setpwd_safe), text(settings, R.id.set_pwd_safe_tv));

    // numeric -> pattern: the password is asked, then the pattern is drawn twice
    lockTypeMenu(settings, R.id.tv_pattern_lock);
    // Switching to the pattern first asks for the current password, then has the pattern drawn
    // twice, then asks for the security question.
    Activity check = start(assertStarted(settings, SecretPwdValidationActivity.class));
    type(check, R.id.pwd1, "1234");
    press(check, 10);
    Activity choose = start(assertStarted(check, ChooseLockPattern.class));
    draw(choose, 0, 3, 6, 7);
    draw(choose, 0, 3, 6, 7);
    assertEquals(1L, LockPatternUtils.getSecretLockType(app, 0L));
    Activity qa = start(assertStarted(choose, SecretPwdAnswerSettingActivity.class));
    ((Spinner) qa.findViewById(R.id.pwd_safe_question)).setSelection(2);
    ((EditText) qa.findViewById(R.id.pwd_safe_answer)).setText(" 蓝色 ");
    qa.findViewById(R.id.btn_yes).performClick();
    // The stored question is the spinner's item text at position 2, and the stored answer is
    // trimmed.
    String question = ((Spinner) qa.findViewById(R.id.pwd_safe_question)).getItemAtPosition(2).toString();
    assertEquals(question, SecretBoxUtil.getSecretPwdQuestion(app));
    assertEquals("蓝色", SecretBoxUtil.getSecretPwdAnswer(app));
    assertNull(shadowOf(qa).getNextStartedActivity()); // back to the settings, not the list

    // A fresh settings screen reads the stored state: pattern lock, and modify_password_protected
    // since a question now exists.
    settings = start(SecretBoxSettingActivity.class, new Intent());
    assertEquals(app.getString(R.string.secretbox_pattern_lock), text(settings, R.id.tv_lock_type_name));
    assertEquals(app.getString(R.string.modify_password_protected), text(settings, R.id.set_pwd_safe_tv));
    settings.findViewById(R.id.set_pwd_safe).performClick();
    qa = start(assertStarted(settings, SecretPwdAnswerSettingActivity.class));
    // Reopening the question screen selects the saved question and shows the saved answer as the
    // field's hint.
    assertEquals(2, ((Spinner) qa.findViewById(R.id.pwd_safe_question)).getSelectedItemPosition());
    assertEquals("蓝色", ((EditText) qa.findViewById(R.id.pwd_safe_answer)).getHint().toString());

    // pattern -> numeric: the pattern is asked, then a new password
    lockTypeMenu(settings, R.id.tv_numeric_lock);
    // Going back to numeric confirms the pattern first, then sets a new password; the lock type
    // returns to 0, the new MD5 is stored, and no further screen starts.
    Activity confirm = start(assertStarted(settings, ConfirmLockPattern.class));
    draw(confirm, 0, 3, 6, 7);
    Activity set = start(assertStarted(confirm, SecretPwdSettingActivity.class));
    type(set, R.id.pwd1, "5678");
    type(set, R.id.pwd2, "5678");
    press(set, 10);
    assertEquals(0L, LockPatternUtils.getSecretLockType(app, 1L));
    assertEquals(Md5.getMD5Str32("5678"), SecretBoxUtil.getSecretPwd(app));
    assertNull(shadowOf(set).getNextStartedActivity());

    settings.findViewById(R.id.lay_secret_help).performClick();
    Activity help = start(assertStarted(settings, SecretBoxHelp.class));
    help.findViewById(R.id.btn_secret_back).performClick();
    assertTrue(help.isFinishing());

    // The notification name is trimmed before it is stored under secret_sms_name.
    settings.findViewById(R.id.relay_secret_name).performClick();
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((EditText) dialog.findViewById(R.id.secret_notify_edit)).setText(" 天气 ");
    dialog.findViewById(R.id.custom_dialog_positive).performClick();
    assertEquals("天气", new SharedPreferencesUtil(app).getString("secret_sms_name", null));
    settings.findViewById(R.id.btn_complete).performClick();
    assertTrue(settings.isFinishing());
  }

  /**
   * Toolbox position 12 opens the same list screen as the blacklist: its own title, no settings
   * button, and an add-blacklist label on the contacts screen.
   */
  @Test
  public void blacklistNumbersAreTypedCheckedPickedAndDeleted() throws Exception {
    // This inbox message gives the blacklist list one conversation once NUMBER joins it.
    ContentValues values = new ContentValues();
    values.put("address", NUMBER);
    values.put("body", "推销");
    app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    Activity list = start(toolboxItem(12));
    assertEquals(app.getString(R.string.black_box_name), text(list, R.id.title));
    assertEquals(View.GONE, list.findViewById(R.id.btn_set).getVisibility());
    list.findViewById(R.id.btn_secret_contacts).performClick();
    Activity contacts = start(assertStarted(list, SecretContactListActivity.class));
    assertEquals(app.getString(R.string.add_black_contact), text(contacts, R.id.btn_add_first));

    contacts.findViewById(R.id.btn_secret_to_contact).performClick();
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_hand_input)
        .performClick();
    Dialog input = ShadowDialog.getLatestDialog();
    EditText number = input.findViewById(R.id.et_input_phone_number);
    // Each malformed number shows number_not_spot and leaves the dialog open; the first argument
    // of assertEquals names the case that failed.
    for (String bad : new String[] {"123", "12a45", "1--23", "010-1234-5678"}) {
      number.setText(bad);
      input.findViewById(R.id.custom_dialog_positive).performClick();
      assertEquals(bad, app.getString(R.string.number_not_spot), ShadowToast.getTextOfLatestToast());
      assertTrue(input.isShowing());
    }
    // An empty field gets its own number_not_null message.
    number.setText("");
    input.findViewById(R.id.custom_dialog_positive).performClick();
    assertEquals(app.getString(R.string.number_not_null), ShadowToast.getTextOfLatestToast());
    // Surrounding spaces are accepted, as is a single dash between the area code and the number,
    // and the dialog closes once the number is saved.
    number.setText(" 010-12345678 ");
    input.findViewById(R.id.custom_dialog_positive).performClick();
    assertFalse(input.isShowing());
    awaitMoves();

    contacts.findViewById(R.id.btn_secret_to_contact).performClick();
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_from_address_book)
        .performClick();
    ShadowActivity.IntentForResult pick = shadowOf(contacts).getNextStartedActivityForResult();
    // The address-book option starts the contact picker with mode_key 1 and takes the chosen
    // numbers back in the select_contact list.
    assertEquals(1, pick.intent.getIntExtra("mode_key", 0));
    ArrayList<String> picked = new ArrayList<String>();
    picked.add(NUMBER);
    shadowOf(contacts).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra("select_contact", picked));
    awaitMoves();

    // Both numbers are stored with type "1"; NUMBER's conversation shows in the type "1" list and
    // not in the type "0" list.
    SecretContactDbUtil db = new SecretContactDbUtil(app);
    assertEquals(2, db.getAllSecretPhoneNumber("1").size());
    assertEquals("1", db.getSecretType(NUMBER));
    ListView numbers = contacts.findViewById(R.id.lv_secret_contact);
    assertEquals(2, numbers.getCount());
    assertEquals(1, ((ListView) start(SecretConversationList.class, secretType("1"))
        .findViewById(R.id.lv_secret_conversation)).getCount());
    assertEquals(0, ((ListView) start(SecretConversationList.class, secretType("0"))
        .findViewById(R.id.lv_secret_conversation)).getCount());
    // Adding a number already listed is refused with the exsist_black message.
    contacts.findViewById(R.id.btn_secret_to_contact).performClick();
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_hand_input)
        .performClick();
    input = ShadowDialog.getLatestDialog();
    ((EditText) input.findViewById(R.id.et_input_phone_number)).setText(NUMBER);
    input.findViewById(R.id.custom_dialog_positive).performClick();
    assertEquals(app.getString(R.string.exsist_black), ShadowToast.getTextOfLatestToast());
    // Deleting the first row after confirming removes its number from both the database and the
    // list.
    View row = numbers.getAdapter().getView(0, null, numbers);
    String first = ((TextView) row.findViewById(R.id.tv_number)).getText().toString();
    row.findViewById(R.id.btn_delete).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
    awaitMoves();
    assertEquals(1, numbers.getCount());
    assertFalse(db.isExistsPhoneNumber(first));
  }

  // ---- helpers ----

  private static Intent toolboxItem(int position) {
    // Builds a fresh toolbox, clicks the grid item at position, and returns the intent it started
    // for start(Intent) to build.
    Activity toolbox = Robolectric.setupActivity(ToolBoxActivity.class);
    GridView grid = toolbox.findViewById(R.id.toolbox_gridview);
    grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    return shadowOf(toolbox).getNextStartedActivity();
  }

  /**
   * Opens the lock-type popup and clicks the entry with the given id in it.
   */
  private void lockTypeMenu(Activity settings, int item) {
    settings.findViewById(R.id.rl_setting_lock_type).performClick();
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static Intent validateTo(int to) {
    return new Intent().putExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO, to);
  }

  private static Intent secretType(String type) {
    return new Intent().putExtra("SECRET_TYPE", type);
  }

  /**
   * setClass fills in the component, so start(Intent) can load the class from its name.
   */
  private Activity start(Class<? extends Activity> cls, Intent intent) {
    return start(intent.setClass(app, cls));
  }

  /**
   * Builds whatever activity the intent names, which lets a test follow an intent Robolectric only
   * recorded; a missing class fails the test as an AssertionError.
   */
  private static Activity start(Intent intent) {
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> cls =
          (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(cls, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Takes the next recorded start of from, so successive calls see successive starts; when nothing
   * was started, next is null and the call throws.
   */
  private static Intent assertStarted(Activity from, Class<?> cls) {
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(cls.getName(), next.getComponent().getClassName());
    return next;
  }

  /** Focuses the field and taps the digits on the screen's keypad. */
  private static void type(Activity a, int field, String digits) {
    // The focused field is the one the keypad writes into.
    a.findViewById(field).requestFocus();
    for (char c : digits.toCharArray()) {
      // A digit character becomes the key code of the same value: '7' gives 7.
      press(a, c - '0');
    }
  }

  private static void press(Activity a, int code) {
    // Finds the key by its first code and taps its centre; key coordinates don't include the
    // view's padding, so it is added. A key at x 100 and width 60 with left padding 8 is touched
    // at 8 + 100 + 30 = 138.
    KeyboardView kv = a.findViewById(R.id.pwdKeyView);
    for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
      if (k.codes[0] == code) {
        // DOWN and UP 40 ms apart at the same point make a tap, not a drag.
        float x = kv.getPaddingLeft() + k.x + k.width / 2f;
        float y = kv.getPaddingTop() + k.y + k.height / 2f;
        long t = SystemClock.uptimeMillis();
        kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        return;
      }
    }
    throw new AssertionError("no key " + code);
  }

  /** Drags a finger over the dots, numbered 0-8 row by row. */
  private static void draw(Activity a, int... dots) {
    LockPatternView v = a.findViewById(R.id.lockPattern);
    // One cell is a third of the view's shorter side, and each dot sits at the centre of its cell.
    float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
    long t = SystemClock.uptimeMillis();
    for (int i = 0; i < dots.length; i++) {
      // Dot n is at column n % 3 and row n / 3, so dot 5 is at (2.5 × cell, 1.5 × cell).
      float x = cell * (dots[i] % 3 + 0.5f);
      float y = cell * (dots[i] / 3 + 0.5f);
      // The first point presses down and the rest move 20 ms apart; an UP 10 ms after the last
      // point ends the pattern.
      int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
      v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
      if (i == dots.length - 1) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
      }
    }
  }

  private static String header(Activity a) {
    return ((TextView) a.findViewById(R.id.headerText)).getText().toString();
  }

  /**
   * The cursor is closed in finally, so it is released even when getCount throws.
   */
  private int count(String uri) {
    Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }

  /** Adds NUMBER to the secret box by hand and waits for its messages to move in. */
  private Activity addSecretNumber() throws InterruptedException {
    // Types NUMBER into the hand-input dialog of the type "0" contact list, the same path the
    // blacklist test takes under type "1".
    Activity contacts = start(SecretContactListActivity.class, secretType("0"));
    contacts.findViewById(R.id.btn_secret_to_contact).performClick();
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_hand_input)
        .performClick();
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((EditText) dialog.findViewById(R.id.et_input_phone_number)).setText(NUMBER);
    dialog.findViewById(R.id.custom_dialog_positive).performClick();
    awaitMoves();
    return contacts;
  }

  /** Waits for the move threads, then lets the screens take their messages. */
  private static void awaitMoves() throws InterruptedException {
    // Joins every live MoveMmsSmsThread for up to ten seconds each, so the providers hold the
    // moved rows before the test counts them.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof MoveMmsSmsThread) {
        t.join(10000);
      }
    }
    // Idling the main looper then lets the screens apply the results the threads posted to it.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
