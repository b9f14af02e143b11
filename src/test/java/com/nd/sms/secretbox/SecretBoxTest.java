package com.nd.sms.secretbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.secretbox.lockpattern.ChooseLockPattern;
import com.nd.sms.secretbox.lockpattern.ConfirmLockPattern;
import com.nd.sms.secretbox.lockpattern.LockPatternUtils;
import com.nd.sms.secretbox.lockpattern.LockPatternView;
import com.nd.util.Md5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecretBoxTest {
  private static final String NUMBER = "13912345678";
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
  }

  @Test
  public void passwordSetThenWrongIsRefusedAndRightOpensTheList() {
    Activity set = start(SecretPwdSettingActivity.class, new Intent());
    type(set, R.id.pwd1, "1234");
    type(set, R.id.pwd2, "1234");
    press(set, 10);
    assertStarted(set, SecretPwdAnswerSettingActivity.class);

    Activity check = start(SecretPwdValidationActivity.class, validateTo(1));
    type(check, R.id.pwd1, "4321");
    press(check, 10);
    assertEquals("密码有误,请重新输入!", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(check).getNextStartedActivity());
    assertTrue(SecretBoxUtil.getHasLock(app));

    type(check, R.id.pwd1, "1234");
    press(check, 10);
    Intent list = assertStarted(check, SecretConversationList.class);
    assertEquals("0", list.getStringExtra("SECRET_TYPE"));
    assertFalse(SecretBoxUtil.getHasLock(app));
  }

  @Test
  public void afterTheLockTimeTheBoxAsksAgain() throws Exception {
    SecretBoxUtil.saveSecretPwd(app, "1234");
    Activity settings = start(SecretBoxSettingActivity.class, new Intent());
    // Opening the settings leaves the box locked.
    assertTrue(SecretBoxUtil.getHasLock(app));
    ((Spinner) settings.findViewById(R.id.sp_lock_time)).setSelection(4); // 立即锁定
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, SecretBoxUtil.getSecretLockTime(app));

    Activity check = start(SecretPwdValidationActivity.class, validateTo(1));
    type(check, R.id.pwd1, "1234");
    press(check, 10);
    assertStarted(check, SecretConversationList.class);
    for (int i = 0; i < 200 && !SecretBoxUtil.getHasLock(app); i++) {
      Thread.sleep(10);
    }
    assertTrue(SecretBoxUtil.getHasLock(app));
  }

  @Test
  public void validationWithoutPasswordRefusesAndStartLockCancelGoesBack() {
    Activity check = start(SecretPwdValidationActivity.class, validateTo(1));
    type(check, R.id.pwd1, "1");
    press(check, 10);
    assertEquals("密码有误,请重新输入!", ShadowToast.getTextOfLatestToast());

    Activity soft = start(SecretPwdValidationActivity.class,
        validateTo(SecretPwdValidationActivity.VALIDATE_2_IN_SOFT));
    soft.findViewById(R.id.btn_no).performClick();
    assertTrue(soft.isFinishing());
    assertEquals(SecretPwdValidationActivity.RESULT_CODE_BACK, shadowOf(soft).getResultCode());
  }

  @Test
  public void recoveryWithTheRightAnswerLeadsToANewPassword() {
    SecretBoxUtil.saveSecretPwd(app, "1234");
    Activity qa = start(SecretPwdAnswerSettingActivity.class, validateTo(0));
    ((EditText) qa.findViewById(R.id.pwd_safe_answer)).setText(" 小明 ");
    qa.findViewById(R.id.btn_yes).performClick();

    Activity check = start(SecretPwdValidationActivity.class, validateTo(1));
    check.findViewById(R.id.forget_pwd).performClick();
    Activity reget = start(assertStarted(check, SecretRegetPwd.class));
    ((EditText) reget.findViewById(R.id.pwd1)).setText("小明 ");
    reget.findViewById(R.id.btn_yes).performClick();

    Activity set = start(assertStarted(reget, SecretPwdSettingActivity.class));
    type(set, R.id.pwd1, "5678");
    type(set, R.id.pwd2, "5678");
    press(set, 10);
    assertEquals(Md5.getMD5Str32("5678"), SecretBoxUtil.getSecretPwd(app));
    assertStarted(set, SecretConversationList.class);
  }

  @Test
  public void aPatternSetTwiceOpensTheBox() {
    Activity choose = start(ChooseLockPattern.class, new Intent());
    draw(choose, 0, 1, 2, 5);
    assertEquals("再次绘制图案进行确认", header(choose));
    draw(choose, 0, 1, 2, 5);
    assertStarted(choose, SecretPwdAnswerSettingActivity.class);
    assertEquals(1L, LockPatternUtils.getSecretLockType(app, 0L));

    Activity confirm = start(ConfirmLockPattern.class, validateTo(1));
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
    Activity contacts = start(SecretContactListActivity.class, secretType("0"));
    contacts.findViewById(R.id.btn_secret_to_contact).performClick();
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_hand_input)
        .performClick();
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((EditText) dialog.findViewById(R.id.et_input_phone_number)).setText(NUMBER);
    dialog.findViewById(R.id.custom_dialog_positive).performClick();
    awaitMoves();

    assertEquals(0, count("content://sms"));
    assertEquals(3, count("content://nd-sms"));
    ListView list = start(SecretConversationList.class, secretType("0"))
        .findViewById(R.id.lv_secret_conversation);
    assertEquals(1, list.getCount());

    ListView numbers = contacts.findViewById(R.id.lv_secret_contact);
    View row = numbers.getAdapter().getView(0, null, numbers);
    row.findViewById(R.id.btn_delete).performClick();
    ShadowDialog.getLatestDialog().getWindow().getDecorView()
        .findViewById(R.id.custom_dialog_positive).performClick();
    awaitMoves();

    assertEquals(3, count("content://sms"));
    assertEquals(0, count("content://nd-sms"));
    assertEquals(1, count("content://mms-sms/conversations?simple=true"));
  }

  // ---- helpers ----

  private static Intent validateTo(int to) {
    return new Intent().putExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO, to);
  }

  private static Intent secretType(String type) {
    return new Intent().putExtra("SECRET_TYPE", type);
  }

  private Activity start(Class<? extends Activity> cls, Intent intent) {
    return start(intent.setClass(app, cls));
  }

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

  private static Intent assertStarted(Activity from, Class<?> cls) {
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(cls.getName(), next.getComponent().getClassName());
    return next;
  }

  /** Focuses the field and taps the digits on the screen's keypad. */
  private static void type(Activity a, int field, String digits) {
    a.findViewById(field).requestFocus();
    for (char c : digits.toCharArray()) {
      press(a, c - '0');
    }
  }

  private static void press(Activity a, int code) {
    KeyboardView kv = a.findViewById(R.id.pwdKeyView);
    for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
      if (k.codes[0] == code) {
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
    float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
    long t = SystemClock.uptimeMillis();
    for (int i = 0; i < dots.length; i++) {
      float x = cell * (dots[i] % 3 + 0.5f);
      float y = cell * (dots[i] / 3 + 0.5f);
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

  private int count(String uri) {
    Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }

  /** Waits for the move threads, then lets the screens take their messages. */
  private static void awaitMoves() throws InterruptedException {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof MoveMmsSmsThread) {
        t.join(10000);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
