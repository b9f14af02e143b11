/*
 * Starts the SMS app as the launcher does and checks its first screen, under Robolectric with
 * native graphics and a fixed Chinese, 360x640dp xhdpi configuration. The TabHosting shadows, with
 * TabHosting.install, let MainActivity host its first tab's activity, which the tests reach
 * through getCurrentActivity. Messages and contacts are written to the providers first; the thread
 * query and contact lookups run on workers, so waitFor idles the main looper and lays the window
 * out again until the expected text shows. The first test checks the rows, saves screenshots and
 * follows the list's taps. The second holds the contact loader to check that a name found during a
 * rebind still reaches the row.
 */
package com.nd.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.activity.ConversationBatchOperation;
import com.nd.sms.activity.ConversationList;
import com.nd.sms.activity.MainActivity;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, as a phone runs it: SmsApp from the manifest on the phone of TestSmsApp,
 * MainActivity from the launcher intent, hosting its first tab's activity through the intent the
 * tab uses (TabHosting). Pictures: target/app-start-main.png (the whole screen) and
 * target/app-start-conversations.png (the first tab's activity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi", shadows = {TabHosting.Host.class,
    TabHosting.Spec.class, TabHosting.Tabs.class, TabHosting.Group.class,
    TabHosting.SandboxName.class})
public class AppStartTest {

  @Test
  public void startsOnTheConversationList() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The application object must be the one the manifest names.
    assertTrue(app instanceof SmsApp);
    ContentResolver resolver = app.getContentResolver();
    // The phone's clock shows the time of day, so today's messages show their time.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

    // The phone already holds a contact and a few threads.
    addContact(resolver, "张三", "13912345678");
    // Messages at 3 h, 2 h, 1 h and 1 min before now; only the newest is unread.
    long now = System.currentTimeMillis();
    Telephony.Sms.Inbox.addMessage(resolver, "10086", "您本月话费余额为25.60元。", null,
        now - 3 * 3600 * 1000L, true);
    Telephony.Sms.addMessageToUri(resolver, Telephony.Sms.Sent.CONTENT_URI, "13600001111",
        "明天上午十点开会", null, now - 2 * 3600 * 1000L, true, false, -1L);
    Telephony.Sms.Inbox.addMessage(resolver, "13912345678", "你好，明天见", null,
        now - 60 * 60 * 1000L, true);
    Telephony.Sms.Inbox.addMessage(resolver, "13912345678", "晚上一起吃饭吗？", null,
        now - 60 * 1000L, false);

    // The launcher starts the activity the manifest names for it.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertNotNull(launch);
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    // Must run before MainActivity is built, so the first tab's activity can be hosted.
    TabHosting.install(app);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // All five tab buttons show, and the first is selected on start.
    for (int id : new int[] {R.id.btn_main_tab_1, R.id.btn_main_tab_2, R.id.btn_main_tab_3,
        R.id.btn_main_tab_4, R.id.btn_main_tab_5}) {
      assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }
    assertTrue(main.findViewById(R.id.btn_main_tab_1).isSelected());

    // The first tab, display model 0: the conversation list.
    ConversationList list = (ConversationList) main.getCurrentActivity();
    // The rows appear only after the worker query and name lookups, so the list is waited on until
    // the contact's name shows.
    ListView threads = list.findViewById(R.id.lv_conversation);
    waitFor(main, threads, "张三");
    // Three threads: the service number, the sent message and the contact's two messages.
    assertEquals(3, threads.getChildCount());
    // Newest first; a contact's number shows the contact's name.
    assertRow(threads.getChildAt(0), "张三 (2) ", "晚上一起吃饭吗？", true);
    assertRow(threads.getChildAt(1), "13600001111", "明天上午十点开会", false);
    assertRow(threads.getChildAt(2), "10086", "您本月话费余额为25.60元。", false);
    picture(main, "app-start-main.png");
    picture(list, "app-start-conversations.png");

    // A tap opens the conversation; the batch button opens the batch delete.
    threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
    // Built the app's own way for the contact's number; getOrCreateThreadId gives the thread the
    // messages above already made.
    Intent expected = ComposeMessageActivity.createIntent(list,
        Telephony.Threads.getOrCreateThreadId(app, "13912345678"));
    Intent opened = shadowOf((Activity) main).getNextStartedActivity();
    assertEquals(expected.getComponent(), opened.getComponent());
    // Intent has no value equality, so the extras are compared key by key.
    for (String key : expected.getExtras().keySet()) {
      assertEquals(expected.getExtras().get(key), opened.getExtras().get(key));
    }
    // The batch button starts the batch delete screen.
    list.findViewById(R.id.btn_batch_operation).performClick();
    assertEquals(ConversationBatchOperation.class.getName(),
        shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void rowShowsTheNameFoundWhileTheRowIsBound() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ContentResolver resolver = app.getContentResolver();
    // One message from a number that is not yet a contact.
    Telephony.Sms.Inbox.addMessage(resolver, "13912345678", "你好", null,
        System.currentTimeMillis(), true);
    TabHosting.install(app);
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    ListView threads = main.getCurrentActivity().findViewById(R.id.lv_conversation);
    // The row first shows the bare number.
    waitFor(main, threads, "13912345678");

    // The number is now a contact's. The row, bound again, looks the name up; the lookup is held
    // until the row has shown the number, and ends before bind returns.
    addContact(resolver, "张三", "13912345678");
    // Drops cached contacts so the next bind looks the number up again.
    Contact.invalidateCache();
    // getLoader is private, so the loader is fetched by reflection.
    ExecutorService loader = ReflectionHelpers.callStaticMethod(Contact.class, "getLoader");
    CountDownLatch held = new CountDownLatch(1);
    // A task that blocks on the latch goes onto the loader ahead of any lookup the bind submits.
    loader.execute(() -> {
      try {
        held.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    View row = threads.getChildAt(0);
    ((TextView) row.findViewById(R.id.tv_from)).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // Only the first text change acts; later ones, such as the name arriving, pass through.
        if (held.getCount() > 0) {
          held.countDown();
          try {
            loader.submit(() -> {}).get();
          } catch (Exception e) {
            // get throws checked exceptions, which afterTextChanged cannot declare, so they are
            // wrapped.
            throw new AssertionError(e);
          }
        }
      }
    });
    CursorAdapter adapter = (CursorAdapter) threads.getAdapter();
    // The cursor must point at the first thread, the one row 0 shows.
    adapter.getCursor().moveToFirst();
    // Binds row 0 again by hand, which sets the text and starts the name lookup.
    adapter.bindView(row, main.getCurrentActivity(), adapter.getCursor());
    // Opens the latch in case the watcher never fired, so the blocked task cannot hold the loader;
    // if it is already open this does nothing.
    held.countDown();
    // The name found during the bind must end up in the row.
    waitFor(main, threads, "张三");
  }

  private static void assertRow(View row, String from, String snippet, boolean unread) {
    assertEquals(from, text(row, R.id.tv_from));
    assertEquals(snippet, text(row, R.id.tv_subject));
    // The date text depends on the clock, so it is only required to be non-empty.
    assertTrue(text(row, R.id.tv_date).length() > 0);
    assertEquals(unread ? View.VISIBLE : View.GONE,
        row.findViewById(R.id.iv_unread).getVisibility());
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static void addContact(ContentResolver resolver, String name, String number) {
    // Inserts an empty raw contact and reads its id back from the returned uri, for the data rows
    // below.
    long rawId = ContentUris.parseId(
        resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
    ContentValues values = new ContentValues();
    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
    values.put(ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
    // The name is written as a display name only, unlike the family and given names used in the
    // cloud tests.
    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
    resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    values = new ContentValues();
    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
    values.put(ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
    values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
    resolver.insert(ContactsContract.Data.CONTENT_URI, values);
  }

  /**
   * Runs the main looper and lays the window out until the list shows the text: the threads
   * query and the contact lookups run on workers.
   */
  private static void waitFor(Activity window, ListView list, String text) throws Exception {
    // At most 500 passes, each sleeping 10 ms, so at least 5 seconds before giving up.
    for (int i = 0; i < 500; i++) {
      idle();
      View decor = window.getWindow().getDecorView();
      // Measures and lays out the window at its current size, so the list builds child rows for
      // whatever its adapter now holds.
      decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
      decor.layout(0, 0, decor.getWidth(), decor.getHeight());
      for (int j = 0; j < list.getChildCount(); j++) {
        // startsWith, because a row can show more than the name, such as the message count.
        if (text(list.getChildAt(j), R.id.tv_from).startsWith(text)) {
          return;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("the list never showed " + text);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Draws the activity's window into target/NAME. */
  private static void picture(Activity activity, String name) throws Exception {
    View decor = activity.getWindow().getDecorView();
    // The bitmap takes the window's laid-out size, so the window must have been laid out before
    // this is called.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
        Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File dir = new File("target");
    // Makes the target directory if it does not exist yet.
    dir.mkdirs();
    OutputStream out = new FileOutputStream(new File(dir, name));
    try {
      // The PNG format is lossless, so the quality of 100 does not change the output; compress
      // must report success.
      assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
    } finally {
      // The stream is closed even when the assertion fails.
      out.close();
    }
  }
}
