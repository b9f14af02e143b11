package com.nd.cloudsync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.nd.sms.HostSetup;
import com.nd.sms.ServerRule;
import com.nd.sync.android.listener.NdAddressBookSynchronizerListener;
import com.nd.sync.android.manager.NdAddressBookSynchronizer;
import com.nd.sync.android.sync.NdSynchronizeResult;
import com.nd.sync.android.sync.NdSynchronizerError;

import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ScratchContactsTest {
  @Rule public ServerRule server = new ServerRule();

  static void waitFor(Callable<Boolean> c) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (c.call()) return;
      if (System.currentTimeMillis() > end) fail("timeout");
      Thread.sleep(20);
    }
  }

  static void addContact(Activity a, String given, String family, String phone) throws Exception {
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given)
        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family).build());
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 2).build());
    a.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
  }

  static List<String> names(Activity a) {
    List<String> out = new ArrayList<>();
    Cursor c = a.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id", "display_name"}, "deleted=0", null, "_id");
    while (c.moveToNext()) out.add(c.getString(1));
    c.close();
    return out;
  }

  @Test
  public void merge() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    com.nd.sync.android.util.Log.logFlag = true;
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    HostSetup.install(a);
    android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, 0, 13, true, android.net.NetworkInfo.State.CONNECTED);
    org.robolectric.util.ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
    android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, android.net.NetworkInfo.State.DISCONNECTED);
    org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
    shadowOf(cm).setNetworkInfo(0, mobile); shadowOf(cm).setNetworkInfo(1, wifi); shadowOf(cm).setActiveNetworkInfo(mobile);
    addContact(a, "三", "张", "13800000001");
    addContact(a, "四", "李", "13800000002");
    Map<String, Object> sc = new LinkedHashMap<>();
    sc.put("given_name", "五"); sc.put("family_name", "王");
    List<Object> tels = new ArrayList<>(); Map<String,Object> t = new LinkedHashMap<>(); t.put("type","cell"); t.put("value","13800000003"); t.put("pref", false); tels.add(t);
    sc.put("tels", tels);
    server.get().cloud().putContact("10000001", sc);
    try { new com.nd.sync.android.contact20.Contact20(a).loadAllFields(1, a.getContentResolver()); } catch (Exception e) { e.printStackTrace(System.out); }
    Cursor dc = a.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "raw_contact_id=1", null, null);
    while (dc.moveToNext()) System.out.println("ROW " + android.database.DatabaseUtils.dumpCurrentRowToString(dc));
    final boolean[] ok = new boolean[1];
    NDCloudMgr.getInstance().NdCloudLogin(a, new NDCloudMgr.LoginLister() {
      public void onSuccess() { ok[0] = true; }
      public void onFail() {}
      public void onCanle() {}
      public void onError(int e) {}
    });
    waitFor(() -> ok[0]);
    NdAddressBookSynchronizer s = NdAddressBookSynchronizer.getInstance(a);
    assertEquals(2, s.getLocalContactCount());
    s.setSynchronizerOptionWifi(false); s.setSynchronizerOptionPhotoBackup(false);
    s.NdSynchronizerRestart();
    final Object[] res = new Object[2];
    NdAddressBookSynchronizerListener l = new NdAddressBookSynchronizerListener() {
      public void synchronizeDidFinish(NdSynchronizerError e, NdSynchronizeResult r) { res[0] = e; res[1] = r; }
      public void synchronizeDidSyncLocal(int p, int t) {}
      public void synchronizeDidSyncServer(int p, int t) {}
      public void synchronizeDidTraverseLocal(int p, int t) {}
    };
    s.synchronize(l);
    waitFor(() -> res[0] != null);
    System.out.println("ERR " + ((NdSynchronizerError) res[0]).getErrorCode() + " normal " + ((NdSynchronizeResult) res[1]).getNormalOver());
    System.out.println("LOCAL " + names(a));
    System.out.println("SERVER " + server.get().cloud().contacts("10000001"));
    // second: download cover
    res[0] = null;
    s.NdSynchronizerRestart();
    s.NdSynchronizerByServer(l);
    waitFor(() -> res[0] != null);
    System.out.println("ERR2 " + ((NdSynchronizerError) res[0]).getErrorCode() + " normal " + ((NdSynchronizeResult) res[1]).getNormalOver());
    System.out.println("LOCAL2 " + names(a));
  }
}
