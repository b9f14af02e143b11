/*
 * Exercises the toolbox's ring manager under Robolectric, against a ring server from ServerRule
 * and with the TabHosting shadows hosting the tab activities. openRingManager opens the third
 * toolbox item and returns the current tab's activity. addAudio plants external media rows as the
 * media scanner would. soundOfTheNextMessage inserts an unread SMS and reads the sound of the
 * notification that MessagingNotification posts. The chosen message ring is kept under "music_uri"
 * in SharedPreferencesUtil, and several tests check that this value and the notification's sound
 * agree.
 */
package com.nd.sms.activity;

import static com.nd.sms.plaza.PlazaTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.ServerRule;
import com.nd.sms.TabHosting;
import com.nd.sms.netring.NetRingItem;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.sms.ui.TabSwitcher;
import com.nd.sms.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The ring manager of the toolbox: local, storage and system rings, and the ring server's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
    TabHosting.Group.class, TabHosting.SandboxName.class})
public class RingsTest {
  // Provides the ring server for each test; server.get().rings() reads its per-ring download
  // counts.
  @Rule public ServerRule server = new ServerRule();
  private Application app;
  private SharedPreferencesUtil prefs;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    TabHosting.install(app);
    // Storage is reported as mounted so the download directory and the storage ring lists are
    // usable.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    prefs = new SharedPreferencesUtil(app);
  }

  @Test
  public void onlineRingsPageAndADownloadIsScannedAndChosenAsTheMessageRing() throws Exception {
    NetRingListActivity net = openRingManager(1);
    ListView list = net.findViewById(R.id.listview);
    // featured: the server's 10 featured rings are one page
    waitFor(() -> list.getCount() == 10);
    // tv_top switches to the top list, whose first page of 10 is awaited before paging.
    net.findViewById(R.id.tv_top).performClick();
    waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 10);
    // Selecting the last of the first 10 rows loads the next page, and 14 rows means that page
    // added 4.
    list.setSelection(9);
    waitFor(() -> list.getCount() == 14);
    Set<Integer> ids = new HashSet<Integer>();
    for (int i = 0; i < list.getCount(); i++) {
      ids.add(((NetRingItem) list.getItemAtPosition(i)).getId());
    }
    // Fourteen distinct ids prove the second page repeats none of the first.
    assertEquals(14, ids.size());

    NetRingItem ring = (NetRingItem) list.getItemAtPosition(13);
    // The count is read before the click, so the later +1 belongs to this download alone.
    long downloads = server.get().rings().downloads(ring.getId());
    View row = list.getAdapter().getView(13, null, list);
    row.findViewById(R.id.download_button).performClick();
    File file = new File(Environment.getExternalStorageDirectory(), "AndSms/music/" + ring.getName() + ".mp3");
    TextView button = row.findViewById(R.id.download_button);
    // The button's label turning into re_download marks the end of the download, after which the
    // file must have the ring's full size.
    waitFor(() -> app.getString(R.string.re_download).equals(button.getText().toString()));
    assertEquals(ring.getSize(), file.length());
    assertEquals(downloads + 1, server.get().rings().downloads(ring.getId()));

    // The media scanner lists it among the downloaded rings; chosen, it sounds for a new message.
    ExpandableListView rings = openRingManager(0).findViewById(R.id.ex_list_view);
    ExpandableListAdapter adapter = rings.getExpandableListAdapter();
    // Group 1 holds the downloaded rings and gains one child once the file is scanned.
    waitFor(() -> adapter.getChildrenCount(1) == 1);
    assertEquals(ring.getName(), name(adapter, 1, 0));
    // Flat position 3 counts group 0's header, its one child and group 1's header, which makes it
    // the downloaded ring.
    rings.performItemClick(null, 3, rings.getItemIdAtPosition(3));
    assertEquals(ring.getName(), name(adapter, 0, 0));
    // The stored uri must be the sound a newly arrived message actually plays.
    assertEquals(prefs.getString("music_uri", null), soundOfTheNextMessage().toString());
  }

  @Test
  public void onlineRingsAreListedWhereTheDecimalSeparatorIsAComma() throws Exception {
    // The default locale is saved and restored in finally so that later tests keep theirs.
    Locale old = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      NetRingListActivity net = openRingManager(1);
      ListView list = net.findViewById(R.id.listview);
      // the rows are laid out while the first page is awaited; each shows its ring's size in KB
      waitFor(() -> list.getCount() == 10);
      View row = list.getAdapter().getView(0, null, list);
      String size = ((TextView) row.findViewById(R.id.tv_size)).getText().toString();
      assertTrue(size, size.endsWith("KB"));
      NetRingItem ring = (NetRingItem) list.getItemAtPosition(0);
      // Double.parseDouble accepts only a dot, so this passes only if the size was written with a
      // dot despite the German default. For example, a 20480-byte ring must read 20.0 within 0.01.
      assertEquals(ring.getSize() / 1024.0, Double.parseDouble(size.replace("KB", "")), 0.01);
    } finally {
      Locale.setDefault(old);
    }
  }

  @Test
  public void categoryWithoutFeaturedListShowsItsOtherLists() throws Exception {
    NetRingListActivity net = openRingManager(1);
    net.findViewById(R.id.tv_catgory).performClick();
    ListView categories = net.findViewById(R.id.listview_category);
    waitFor(() -> categories.getCount() == 3);
    // the third category, 自然, has newest and top lists but no featured one
    categories.performItemClick(categories.getAdapter().getView(2, null, categories), 2, 3);
    // The detail screen is started through the application, so its intent is taken from the
    // application's shadow.
    Intent open = shadowOf(app).getNextStartedActivity();
    NetRingCategoryDetailActivity detail =
        Robolectric.buildActivity(NetRingCategoryDetailActivity.class, open).setup().get();
    assertEquals("自然", ((TextView) detail.findViewById(R.id.title)).getText().toString());
    // The error page shows first because this category has no featured list.
    waitFor(() -> detail.findViewById(R.id.error_page).getVisibility() == View.VISIBLE);

    detail.findViewById(R.id.tv_new).performClick();
    ListView list = detail.findViewById(R.id.listview);
    waitFor(() -> list.getCount() == 5);
    assertEquals(View.GONE, detail.findViewById(R.id.error_page).getVisibility());
    for (int i = 0; i < 5; i++) {
      assertTrue(((NetRingItem) list.getItemAtPosition(i)).getName().startsWith("自然之声 "));
    }
  }

  @Test
  public void ringFromStorageIsWhatANewMessagePlays() throws Exception {
    // Zebra is inserted before Apple, and its uri is kept to compare with the stored choice.
    Uri zebra = addAudio("/Music/Zebra.mp3");
    addAudio("/Music/Apple.mp3");
    LocalRingListActivity local = openRingManager(0);
    local.findViewById(R.id.add_locale_ring).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(local).getNextStartedActivityForResult();
    RingtoneFileActivity files = Robolectric.buildActivity(RingtoneFileActivity.class, pick.intent).setup().get();
    ListView list = files.findViewById(R.id.list_smsringtone);
    // Apple, inserted second, is listed first, so the list is not in insert order, and position 1
    // is Zebra.
    assertEquals("Apple", title(list, 0));
    shadowOf(list).performItemClick(1);
    // Picking a ring stores it at once, before the result reaches the ring manager.
    assertEquals(zebra.toString(), prefs.getString("music_uri", null));
    // The picker's result code is passed to the ring manager by hand, after which its current ring
    // is Zebra.
    shadowOf(local).receiveResult(pick.intent, shadowOf(files).getResultCode(), null);
    ExpandableListView rings = local.findViewById(R.id.ex_list_view);
    assertEquals("Zebra", name(rings.getExpandableListAdapter(), 0, 0));
    assertEquals(zebra, soundOfTheNextMessage());
  }

  @Test
  public void systemRingIsChosenAndADownloadedRingDeleted() throws Exception {
    addAudio("/Music/Zebra.mp3"); // media id 1, the place of Beryllium among the system sounds
    addAudio("/Music/Apple.mp3");
    File downloaded = new File(Environment.getExternalStorageDirectory(), "AndSms/music/小雨 清晨.mp3");
    downloaded.getParentFile().mkdirs();
    // An empty file stands on disk so that the later delete has a file to remove.
    new FileOutputStream(downloaded).close();
    // The media row is kept to check that the delete also removes it from the media store.
    Uri row = addAudio("/AndSms/music/小雨 清晨.mp3");

    LocalRingListActivity local = openRingManager(0);
    ExpandableListView rings = local.findViewById(R.id.ex_list_view);
    ExpandableListAdapter adapter = rings.getExpandableListAdapter();
    // current (the phone's default), downloaded, the system notification sounds
    assertEquals("Argon", name(adapter, 0, 0));
    assertEquals("小雨 清晨", name(adapter, 1, 0));
    assertEquals(4, adapter.getChildrenCount(2));
    // the second system sound: flat position 6 (3 groups, 1 current, 1 downloaded, then 2 on)
    rings.performItemClick(null, 6, rings.getItemIdAtPosition(6));
    assertEquals("Beryllium", name(adapter, 0, 0));
    // A system choice is stored as an internal media uri, here id 2.
    assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 2).toString(),
        prefs.getString("music_uri", null));
    // a system ring's place in its list is no storage file's id: the storage list keeps its order
    RingtoneFileActivity files = Robolectric.buildActivity(RingtoneFileActivity.class).setup().get();
    assertEquals("Apple", title(files.findViewById(R.id.list_smsringtone), 0));

    View child = adapter.getChildView(1, 0, false, null, rings);
    // The delete icon asks for confirmation, and only the positive button removes the file, its
    // media row and its list entry.
    child.findViewById(R.id.delete_icon).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
    assertFalse(downloaded.exists());
    Cursor c = app.getContentResolver().query(row, null, null, null, null);
    assertEquals(0, c.getCount());
    c.close();
    assertEquals(0, adapter.getChildrenCount(1));
  }

  @Test
  public void systemNotificationSoundIsSaved() {
    // A storage ring is stored first; choosing a system sound must clear it.
    prefs.putString("music_uri", "content://media/external/audio/media/1");
    RingtoneSystemActivity system = Robolectric.buildActivity(RingtoneSystemActivity.class).setup().get();
    ListView list = system.findViewById(R.id.list_smsringtone);
    // the storage button, then the notification sounds
    assertEquals(5, list.getCount());
    // Position 3 is the third notification sound, because position 0 is the storage button.
    shadowOf(list).performItemClick(3);
    system.findViewById(R.id.btn_ringtone_select).performClick();
    // Helium, the third of the phone's own sounds
    assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 3),
        RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    assertEquals(null, prefs.getString("music_uri", null));
    // The screen finishes once the sound is saved.
    assertTrue(system.isFinishing());
  }

  /** The toolbox's ring manager (item 2), at its local (0) or online (1) tab; that tab's screen. */
  private <T extends Activity> T openRingManager(int tab) {
    ToolBoxActivity toolbox = Robolectric.buildActivity(ToolBoxActivity.class).setup().get();
    GridView grid = toolbox.findViewById(R.id.toolbox_gridview);
    // Grid item 2 is the ring manager, which is started through the application, so its intent
    // comes from the application's shadow.
    grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
    RingSetMainActivity manager = Robolectric.buildActivity(RingSetMainActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get();
    if (tab == 1) {
      ((TabSwitcher) manager.findViewById(R.id.tabSwitcher)).getChildAt(1).performClick();
    }
    @SuppressWarnings("unchecked")
    T current = (T) manager.getCurrentActivity();
    return current;
  }

  /** The sound of the notification of an SMS that arrives now. */
  private Uri soundOfTheNextMessage() {
    ContentValues sms = new ContentValues();
    sms.put("address", "13912345678");
    sms.put("body", "到了吗");
    // read 0 makes the message count as unread for the notification update.
    sms.put("read", 0);
    app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
    MessagingNotification.blockingUpdateNewMessageIndicator(app, true, false);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The first notification the shadow recorded is taken as the one for this message.
    Notification shown = shadowOf(nm).getAllNotifications().get(0);
    return shown.sound;
  }

  /** A file on the storage card as the media scanner lists it: a row of external audio. */
  private Uri addAudio(String path) {
    ContentValues v = new ContentValues();
    // DATA is the full path under external storage, so the media row points at that file.
    v.put(MediaStore.MediaColumns.DATA, Environment.getExternalStorageDirectory() + path);
    v.put(MediaStore.Audio.Media.DURATION, 3000);
    return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
  }

  // Reads the ring name from a fresh row view of a flat list.
  private static String title(ListView list, int i) {
    return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_ring_name)).getText().toString();
  }

  private static String name(ExpandableListAdapter adapter, int group, int child) {
    // The row is built with no parent view, and only its ring name is read.
    View row = adapter.getChildView(group, child, false, null, null);
    return ((TextView) row.findViewById(R.id.tv_ring_name)).getText().toString();
  }
}
