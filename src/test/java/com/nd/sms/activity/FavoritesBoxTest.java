/*
 * Drives the favourites flow end to end under Robolectric. An SMS inserted into the inbox is saved
 * from its conversation's context menu, then listed in the favourites box, opened in its detail
 * screen and deleted, after which the box shows its empty view. A second test taps the batch
 * button before the box's list has loaded. Each test calls HostSetup.install on the application
 * before building any activity, and uses waitFor to pump the main looper until asynchronous loads
 * settle.
 */
package com.nd.sms.activity;

import static com.nd.sms.plaza.PlazaTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The favourites box: a message saved from its conversation, listed, shown and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesBoxTest {

  @Test
  public void savedMessageShowsInTheBoxAndItsDetailAndDeletes() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    ContentValues sms = new ContentValues();
    sms.put("address", "13912345678");
    sms.put("body", "明天上午十点开会");
    sms.put("date", System.currentTimeMillis());
    // The insert returns the new row's uri, and its thread_id is read back so the compose screen
    // can be opened on exactly that conversation.
    Uri uri = app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
    long thread;
    try (Cursor c = app.getContentResolver().query(uri, new String[] {"thread_id"}, null, null, null)) {
      // moveToFirst's result is not checked: the row was just inserted, and getLong fails on an
      // empty cursor.
      c.moveToFirst();
      thread = c.getLong(0);
    }

    // the conversation's message menu: save to the favourites box
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
        ComposeMessageActivity.createIntent(app, thread)).setup().get();
    ListView history = compose.findViewById(R.id.history);
    // The history list fills asynchronously, and a single child means the one message is laid out
    // and can raise its context menu.
    waitFor(() -> history.getChildCount() == 1);
    history.showContextMenuForChild(history.getChildAt(0));
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    // Items are matched by their text against the string resource, not by position, so a reordered
    // menu still works; every matching item is clicked.
    for (int i = 0; i < items.getCount(); i++) {
      if (items.getItemAtPosition(i).toString().equals(app.getString(R.string.menu_add_to_favorites))) {
        shadowOf(menu).clickOnItem(i);
      }
    }

    SmsFavoritesBoxActivity box = Robolectric.buildActivity(SmsFavoritesBoxActivity.class).setup().get();
    ListView list = box.findViewById(R.id.lv_favorites);
    // The adapter stays null until the box's load delivers, so both conditions are needed before
    // counting.
    waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
    // A fresh row from the adapter is read rather than a list child, so it does not depend on
    // layout having run.
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("明天上午十点开会", ((TextView) row.findViewById(R.id.tv_subject)).getText().toString());

    list.performItemClick(row, 0, 0);
    // The box starts the detail screen for a result, and the shadow hands back that intent so the
    // detail can be built from it.
    ShadowActivity.IntentForResult open = shadowOf(box).getNextStartedActivityForResult();
    SmsFavoriteDetailActivity detail =
        Robolectric.buildActivity(SmsFavoriteDetailActivity.class, open.intent).setup().get();
    assertEquals("明天上午十点开会",
        ((TextView) detail.findViewById(R.id.tv_favorite_content)).getText().toString());
    assertTrue(((TextView) detail.findViewById(R.id.tv_send_time)).getText().toString().startsWith("接收时间"));

    // Delete finishes the detail with RESULT_OK. Robolectric does not route that result back, so
    // it is passed to the box by hand.
    detail.findViewById(R.id.btn_delete).performClick();
    waitFor(detail::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    shadowOf(box).receiveResult(open.intent, Activity.RESULT_OK, null);
    // On the result the box reloads, and an empty list brings up the empty-state layout.
    waitFor(() -> list.getCount() == 0);
    assertEquals(View.VISIBLE, box.findViewById(R.id.lay_null_favorite).getVisibility());
  }

  @Test
  public void batchButtonTappedBeforeTheListHasLoadedEntersBatchMode() throws Exception {
    HostSetup.install(RuntimeEnvironment.getApplication());
    // opened but not yet idled: the loader's list is not taken on the main thread before the tap
    SmsFavoritesBoxActivity box =
        Robolectric.buildActivity(SmsFavoritesBoxActivity.class).create().start().resume().get();
    // The tap reaches the box while its list is still unloaded, and the batch bar must show
    // anyway.
    box.findViewById(R.id.btn_batch_operation).performClick();
    assertEquals(View.VISIBLE, box.findViewById(R.id.batch_bottom).getVisibility());
    ListView list = box.findViewById(R.id.lv_favorites);
    // Loading then completes, and with no favourites saved the empty layout is visible.
    waitFor(() -> list.getAdapter() != null);
    assertEquals(View.VISIBLE, box.findViewById(R.id.lay_null_favorite).getVisibility());
  }
}
