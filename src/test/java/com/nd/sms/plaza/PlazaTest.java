/*
 * Drives the plaza screens through Robolectric against the test server held by the ServerRule
 * field. Each test builds an activity, uses waitFor to let its background loads fill a list,
 * clicks rows and buttons, and checks both the views and what the server recorded, such as forward
 * counts and subscriptions. setUp installs HostSetup and TabHosting on the application before any
 * activity is built, and the shadows named in @Config take over the tab-hosting classes so the
 * tabbed plaza can host its screens. The helpers open the plaza at a tab, read the page the local
 * tab hosts, collect row texts, and run the quick-reply editor through its start-for-result round
 * trip.
 */
package com.nd.sms.plaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;
import com.nd.sms.ServerRule;
import com.nd.sms.SmsApp;
import com.nd.sms.TabHosting;
import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.database.CommonUseSmsDb;
import com.nd.sms.database.CommonUserCollectSmsDb;
import com.nd.sms.ui.ShareDialog;
import com.nd.sms.ui.TabSwitcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The SMS plaza, the local collection and phrase library, and the quick replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
    TabHosting.Group.class, TabHosting.SandboxName.class})
public class PlazaTest {
  // Tests read back what the screens sent through server.get().webService(): forwards(id) per
  // message and subscribed(imsi) per device key.
  @Rule public ServerRule server = new ServerRule();
  private Application app;

  @Before
  public void setUp() {
    // Runs before each test, so every activity built afterwards finds both installs on the same
    // application object.
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
    TabHosting.install(app);
  }

  @Test
  public void recommendedListPagesThroughTheServersMessages() throws Exception {
    // setup() runs the lifecycle up to resume, which starts the first server load; the list starts
    // empty and fills only as waitFor idles the main looper.
    RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
    ListView list = recommend.findViewById(R.id.listview);
    // The first page holds 15 of the server's 21 recommendations.
    waitFor(() -> list.getCount() == 15);
    // Selecting position 14, the last loaded row, is what requests the next page; the second load
    // appends the remaining 6, giving 21.
    list.setSelection(14);
    // the server recommends 21 messages: 15, then the last 6
    waitFor(() -> list.getCount() == 21);
    // Collecting the ids in a set checks that the pages don't overlap: 21 rows with 21 distinct
    // ids means no message was loaded twice, and every row must carry the recommend flag.
    Set<Integer> ids = new HashSet<Integer>();
    for (int i = 0; i < list.getCount(); i++) {
      SmsEntity sms = (SmsEntity) list.getItemAtPosition(i);
      assertTrue(sms.isRecommend());
      ids.add(sms.getId());
    }
    assertEquals(21, ids.size());

    // "random": the same messages, 50 a page
    ((TabSwitcher) recommend.findViewById(R.id.tabSwitcher)).getChildAt(1).performClick();
    // At 50 a page, one request brings all 21, but the order can differ from the first tab, so the
    // two id sets are compared instead of the lists.
    waitFor(() -> list.getCount() == 21);
    Set<Integer> random = new HashSet<Integer>();
    for (int i = 0; i < list.getCount(); i++) {
      random.add(((SmsEntity) list.getItemAtPosition(i)).getId());
    }
    assertEquals(ids, random);
  }

  @Test
  public void dayRankingChangesAfterForwards() throws Exception {
    PopTopActivity top = Robolectric.buildActivity(PopTopActivity.class).setup().get();
    ListView list = top.findViewById(R.id.listview);
    // The day ranking's first page is 15 rows; the row at 14 must not already lead, or the check
    // after forwarding would prove nothing.
    waitFor(() -> list.getCount() == 15);
    SmsEntity last = (SmsEntity) list.getItemAtPosition(14);
    assertNotEquals(last.getId(), ((SmsEntity) list.getItemAtPosition(0)).getId());
    // Forward count before any click, so the wait below can expect exactly two more.
    long forwards = server.get().webService().forwards(last.getId());

    // The row is built through the adapter with no recycled view, so its buttons are bound to
    // position 14 even though it isn't on screen.
    View row = list.getAdapter().getView(14, null, list);
    // Clicking the holder first opens the row's toolbar, which carries the forward button.
    row.findViewById(R.id.lay_sms_item_holder).performClick();
    row.findViewById(R.id.forword_button).performClick();
    // The first forward starts the forward screen with the message text as its sms_body extra.
    Intent forward = shadowOf(app).getNextStartedActivity();
    assertEquals("com.nd.sms.activity.ForwardMessageActivity", forward.getComponent().getClassName());
    assertEquals(last.getContent(), forward.getStringExtra("sms_body"));
    // A second click forwards again; each click counts once on the server, hence forwards + 2.
    row.findViewById(R.id.forword_button).performClick();
    waitFor(() -> server.get().webService().forwards(last.getId()) == forwards + 2);

    // the day's ranking again: now led by the twice forwarded message
    ((TabSwitcher) top.findViewById(R.id.tabSwitcher)).getChildAt(1).performClick();
    // Switching tabs reloads the day ranking from the server, where the twice-forwarded message
    // now ranks highest.
    waitFor(() -> list.getCount() == 15);
    assertEquals(last.getId(), ((SmsEntity) list.getItemAtPosition(0)).getId());
  }

  @Test
  public void subscriptionsAreKeptOnTheServerAndShown() throws Exception {
    // Tab 2 of the plaza hosts the category grid, which the server fills with four categories.
    CategoryActivity categories = openPlazaTab(2);
    GridView grid = categories.findViewById(R.id.gridview);
    waitFor(() -> grid.getCount() == 4);
    // The subscribe button brings up a bottom panel; while it shows, the item clicks below mark
    // categories for subscription rather than open them.
    categories.findViewById(R.id.btn_subscription).performClick();
    View panel = categories.findViewById(R.id.bottom_panel);
    waitFor(() -> panel.getVisibility() == View.VISIBLE);
    // Positions 0 and 2 become category ids 1 and 3, recorded on the server in click order once
    // the yes button closes the panel.
    for (int i : new int[] {0, 2}) {
      grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
    }
    categories.findViewById(R.id.btn_yes).performClick();
    waitFor(() -> panel.getVisibility() == View.GONE);
    // Subscriptions are read under the device IMSI, with an empty string when there is none.
    String imsi = SmsApp.getIMSI() == null ? "" : SmsApp.getIMSI();
    assertEquals(Arrays.asList(1L, 3L), server.get().webService().subscribed(imsi));

    // a later visit marks the two from the server
    CategoryActivity again = openPlazaTab(2);
    GridView grid2 = again.findViewById(R.id.gridview);
    // A second visit marks positions 0 and 2 from the server's record, shown by the
    // bg_sms_subscibe marker; position 1 stays unmarked.
    waitFor(() -> grid2.getCount() == 4 && subscribed(grid2, 0) && subscribed(grid2, 2));
    assertFalse(subscribed(grid2, 1));

    // a category's messages: subscribing from one of them adds its category
    grid2.performItemClick(grid2.getAdapter().getView(1, null, grid2), 1, 1);
    // Clicking the unmarked category starts its detail screen; Robolectric only records the start,
    // so the intent is built into an activity here.
    Intent open = shadowOf(app).getNextStartedActivity();
    CategorySmsDetailActivity detail =
        Robolectric.buildActivity(CategorySmsDetailActivity.class, open).setup().get();
    ListView list = detail.findViewById(R.id.listview);
    waitFor(() -> list.getCount() == 5);
    // Subscribing from a message row adds that message's category, id 2, which the server appends
    // after 1 and 3.
    list.getAdapter().getView(0, null, list).findViewById(R.id.subscription_button).performClick();
    waitFor(() -> server.get().webService().subscribed(imsi).size() == 3);
    assertEquals(Arrays.asList(1L, 3L, 2L), server.get().webService().subscribed(imsi));
  }

  @Test
  public void messageActionsAndTheLocalCollection() throws Exception {
    // Category 5 is opened directly through its cid extra; its five messages include one with a
    // link.
    CategorySmsDetailActivity detail = Robolectric.buildActivity(CategorySmsDetailActivity.class,
        new Intent(app, CategorySmsDetailActivity.class).putExtra("cid", 5)).setup().get();
    ListView list = detail.findViewById(R.id.listview);
    waitFor(() -> list.getCount() == 5);
    int withLink = -1;
    for (int i = 0; i < list.getCount(); i++) {
      if (((SmsEntity) list.getItemAtPosition(i)).getContent().contains("http://")) {
        withLink = i;
      }
    }
    SmsEntity sms = (SmsEntity) list.getItemAtPosition(withLink);
    View row = list.getAdapter().getView(withLink, null, list);
    // The holder click opens the toolbar; the open button then sends ACTION_VIEW with the link
    // taken from the message text.
    row.findViewById(R.id.lay_sms_item_holder).performClick();
    row.findViewById(R.id.plaza_open_button).performClick();
    Intent browse = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browse.getAction());
    assertEquals("http://events.example/i/index.shtml", browse.getDataString());
    row.findViewById(R.id.share_button).performClick();
    assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    // Favouring saves the message to the local collection and shows the success toast once the
    // save completes.
    row.findViewById(R.id.favor_button).performClick();
    waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
    // a collection older than the "newest" week
    new CommonUserCollectSmsDb(app).save("999", "旧年的祝福", "新年祝福", "2000年01月01日");

    // Tab 3 is the local collection. It first lists only the newest week, so the entry dated in
    // the year 2000 is hidden and only the message just collected shows.
    Activity local = openPlazaTab(3);
    ListView types = page(local).findViewById(R.id.typelist);
    ListView messages = page(local).findViewById(R.id.smsdetaillist);
    assertEquals(Arrays.asList(sms.getContent()), texts(messages, R.id.favor_sms_content));
    // One type row, because both entries share the same category name.
    assertEquals(1, types.getCount());
    // Choosing the type lists all its entries whatever their date, the fresh one before the old
    // one.
    types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
    assertEquals(Arrays.asList(sms.getContent(), "旧年的祝福"), texts(messages, R.id.favor_sms_content));
    View collected = messages.getAdapter().getView(0, null, messages);
    assertEquals("新年祝福", ((TextView) collected.findViewById(R.id.favor_category_name)).getText().toString());
    // The collected copy keeps the open action, starting the same URL as the original row.
    collected.findViewById(R.id.plaza_open_button).performClick();
    assertEquals("http://events.example/i/index.shtml", shadowOf(app).getNextStartedActivity().getDataString());

    // the built-in phrase library: a phrase collected there joins the collection
    local.findViewById(R.id.local_sms_storage).performClick();
    // The library button replaces the hosted page, so page(local) must be read again to find the
    // new list.
    ListView phrases = page(local).findViewById(R.id.local_commom_smsdetaillist);
    // The library first shows the common_smstype9 phrases; the count must match, but the order may
    // differ, so only membership of the first phrase is checked.
    List<String> templates = Arrays.asList(app.getResources().getStringArray(R.array.common_smstype9));
    assertEquals(templates.size(), phrases.getCount());
    View phrase = phrases.getAdapter().getView(0, null, phrases);
    String text = ((TextView) phrase.findViewById(R.id.localsmstext)).getText().toString();
    assertTrue(templates.contains(text));
    phrase.findViewById(R.id.favor_button).performClick();
    // Back in the collection, the phrase adds a second type row; choosing it lists just that
    // phrase.
    local.findViewById(R.id.my_favorite).performClick();
    ListView types2 = page(local).findViewById(R.id.typelist);
    assertEquals(2, types2.getCount());
    types2.performItemClick(types2.getAdapter().getView(1, null, types2), 1, 1);
    assertEquals(Arrays.asList(text), texts(page(local).findViewById(R.id.smsdetaillist), R.id.favor_sms_content));
  }

  @Test
  public void phrasesAtTheSameIndexOfTwoCategoriesAreBothCollected() {
    // Each favour button's tag is a map whose id is the phrase's index in its category's array.
    // Index 0 exists in both categories, and both saves must be kept, so the store ends with 2
    // entries.
    LocalSmsActivity local = Robolectric.buildActivity(LocalSmsActivity.class).setup().get();
    ListView types = local.findViewById(R.id.local_commom_typelist);
    ListView phrases = local.findViewById(R.id.local_commom_smsdetaillist);
    for (int t = 0; t < 2; t++) {
      types.performItemClick(types.getAdapter().getView(t, null, types), t, t);
      // the first phrase of the category's array, wherever the shuffle shows it
      for (int i = 0; i < phrases.getCount(); i++) {
        View favor = phrases.getAdapter().getView(i, null, phrases).findViewById(R.id.favor_button);
        // Finds index 0 wherever the shuffled list placed it, and clicks only that row.
        if ("0".equals(((Map<?, ?>) favor.getTag()).get("id"))) {
          favor.performClick();
        }
      }
      // Each category's save must show the success toast, not a duplicate refusal.
      assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }
    assertEquals(2, new CommonUserCollectSmsDb(app).getCount());
  }

  @Test
  public void theCollectionPageClosesWithItsScreen() {
    ActivityController<FavoriteMainActivity> controller =
        Robolectric.buildActivity(FavoriteMainActivity.class).setup();
    // The collection page is a separate activity hosted inside the screen; the context of its type
    // list gives that activity.
    Activity page = (Activity) page(controller.get()).findViewById(R.id.typelist).getContext();
    controller.pause().stop().destroy();
    assertTrue(page.isDestroyed());
  }

  // Clicking the holder animates the toolbar's top margin to 0 (open); clicking again animates it
  // to minus the toolbar's measured height (shut). Idling the looper for a second lets each
  // animation finish.
  @Test
  @Config(qualifiers = "tvdpi")
  public void aMessagesToolbarSlidesFullyOpenAndShut() throws Exception {
    CategorySmsDetailActivity detail = Robolectric.buildActivity(CategorySmsDetailActivity.class,
        new Intent(app, CategorySmsDetailActivity.class).putExtra("cid", 5)).setup().get();
    ListView list = detail.findViewById(R.id.listview);
    waitFor(() -> list.getCount() == 5);
    View row = list.getAdapter().getView(0, null, list);
    // The params are read again after each animation, so the test relies on the animation changing
    // this same object.
    LinearLayout.LayoutParams toolbar = (LinearLayout.LayoutParams) row.findViewById(R.id.toolbar).getLayoutParams();
    row.findViewById(R.id.lay_sms_item_holder).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(0, toolbar.topMargin);
    row.findViewById(R.id.lay_sms_item_holder).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(-row.findViewById(R.id.toolbar).getMeasuredHeight(), toolbar.topMargin);
  }

  @Test
  public void quickRepliesAreStoredAndPickedFromCompose() throws Exception {
    SmsManageSelectCommonUseSms replies =
        Robolectric.buildActivity(SmsManageSelectCommonUseSms.class).setup().get();
    ListView list = replies.findViewById(R.id.listview_commomsms);
    // Baseline count, since the list may already hold entries before the test adds one.
    int count = list.getCount();

    replies.findViewById(R.id.btn_new).performClick();
    // The new-reply button starts the editor with an empty field; the saved reply shows first in
    // the list.
    edit(replies, null, "七点到楼下");
    assertEquals(count + 1, list.getCount());
    assertEquals("七点到楼下", texts(list, R.id.text1).get(0));

    View row = list.getAdapter().getView(0, null, list);
    row.findViewById(R.id.text1).performClick();
    row.findViewById(R.id.btn_edit).performClick();
    // Selecting the top row and pressing edit starts the editor filled with the old text.
    edit(replies, "七点到楼下", "七点半到楼下");
    CommonUseSmsDb db = new CommonUseSmsDb(app);
    // A query on the shared substring finds one row holding the new text, so editing replaced the
    // entry instead of adding another.
    assertEquals(1, db.loadSms(8, "到楼下").size());
    assertEquals("七点半到楼下", db.loadSms(8, "到楼下").get(0).get("sms"));

    // Delete acts without a confirmation dialog: the row leaves the store and the list returns to
    // the baseline count.
    list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
    assertEquals(0, db.loadSms(8, "到楼下").size());
    assertEquals(count, list.getCount());

    // The compose screen opens the same list for a result; the picked reply's text comes back into
    // its editor.
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();
    compose.findViewById(R.id.btn_common_sms).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
    SmsManageSelectCommonUseSms picker =
        Robolectric.buildActivity(SmsManageSelectCommonUseSms.class, pick.intent).setup().get();
    ListView choices = picker.findViewById(R.id.listview_commomsms);
    String first = texts(choices, R.id.text1).get(0);
    // A plain item click in picker mode finishes the list right away with the chosen reply as its
    // result.
    shadowOf(choices).performItemClick(0);
    assertTrue(picker.isFinishing());
    shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    assertEquals(first, ((EditText) compose.findViewById(R.id.embedded_text_editor)).getText().toString());
  }

  /** Runs the editor the list just started: checks its text, types the new one and saves. */
  private void edit(SmsManageSelectCommonUseSms replies, String old, String text) {
    // Takes the next start-for-result of the list, so it must be called straight after the click
    // that opened the editor.
    ShadowActivity.IntentForResult started = shadowOf(replies).getNextStartedActivityForResult();
    SmsManageEditCommonUseSms editor =
        Robolectric.buildActivity(SmsManageEditCommonUseSms.class, started.intent).setup().get();
    EditText content = editor.findViewById(R.id.txt_content);
    // A new reply (old == null) opens with an empty field.
    assertEquals(old == null ? "" : old, content.getText().toString());
    content.setText(text);
    editor.findViewById(R.id.btn_saved).performClick();
    assertTrue(editor.isFinishing());
    // Passing the editor's result code back lets the list refresh; no data intent is needed for
    // the count checks above.
    shadowOf(replies).receiveResult(started.intent, shadowOf(editor).getResultCode(), null);
  }

  /** The plaza from the toolbox, opened at one of its tabs; that tab's screen. */
  private <T extends Activity> T openPlazaTab(int tab) {
    // The TAB extra picks the tab the plaza opens at; the plaza's current activity is that tab's
    // screen, cast to whatever type the caller expects.
    PlazaMainActivity plaza = Robolectric.buildActivity(PlazaMainActivity.class,
        new Intent(app, PlazaMainActivity.class).putExtra(PlazaMainActivity.TAB, tab)).setup().get();
    @SuppressWarnings("unchecked")
    T current = (T) plaza.getCurrentActivity();
    return current;
  }

  /** The page the local tab hosts (my collection or the phrase library). */
  private static View page(Activity local) {
    // The local tab keeps its current page as the first child of its content view, and switching
    // pages changes that child.
    return ((ViewGroup) local.findViewById(R.id.content)).getChildAt(0);
  }

  // A category counts as subscribed when its cell shows the bg_sms_subscibe marker.
  private static boolean subscribed(GridView grid, int i) {
    return grid.getAdapter().getView(i, null, grid).findViewById(R.id.bg_sms_subscibe).getVisibility()
        == View.VISIBLE;
  }

  // Builds each row through the adapter with no recycled view, so rows off screen are read too.
  private static List<String> texts(ListView list, int id) {
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < list.getCount(); i++) {
      texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
    }
    return texts;
  }

  /** Lets the screens' threads and the main looper run until the condition holds. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 20 ms for up to 15 s: sleep gives the background threads real time, and idling
    // the shadow main looper runs the work they posted, such as list updates.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      // Fails with "timed out" once the deadline passes while the condition is still false.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }
}
