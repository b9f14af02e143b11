package com.nd.cloudsync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.nd.sms.HostSetup;
import com.nd.sms.ServerRule;
import com.nd.sync.android.sync.NdSynchronizeResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ScratchCloudTest {
  @Rule public ServerRule server = new ServerRule();

  @org.junit.Before public void reset() {
    org.robolectric.util.ReflectionHelpers.setStaticField(com.nd.commplatform.NdCommplatform.class, "instance", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(NDCloudMgr.class, "instance", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.nd.sync.android.util.ConfigHelper.class, "sInstance", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.nd.cloudsync.util.SharedPreferencesUtil.class, "sInstance", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(SMSBusiness.class, "instance", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(CallBusiness.class, "instance", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.nd.sync.android.manager.NdSmsSynchronizer.class, "mContext", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.nd.sync.android.manager.NdSmsSynchronizer.class, "handler", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.nd.sync.android.manager.NdCallSynchronizer.class, "mContext", null);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.nd.sync.android.manager.NdCallSynchronizer.class, "handler", null);
  }

  static void waitFor(Callable<Boolean> c) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (c.call()) return;
      if (System.currentTimeMillis() > end) fail("timeout");
      Thread.sleep(20);
    }
  }

  @Test
  public void smsBackupRestore() throws Exception {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    HostSetup.install(a);
    for (int i = 0; i < 3; i++) {
      ContentValues v = new ContentValues();
      v.put("address", "1380000000" + i);
      v.put("body", "hello " + i);
      v.put("date", 1700000000000L + i * 1000);
      v.put("type", 1);
      v.put("read", 1);
      a.getContentResolver().insert(Uri.parse("content://sms"), v);
    }
    final boolean[] ok = new boolean[1];
    NDCloudMgr.getInstance().NdCloudLogin(a, new NDCloudMgr.LoginLister() {
      public void onSuccess() { ok[0] = true; }
      public void onFail() {}
      public void onCanle() {}
      public void onError(int e) {}
    });
    waitFor(() -> ok[0]);
    SMSBusiness.getInstance().init(a);
    final int[] fin = {-1, -1};
    SMSBusiness.getInstance().registerListener(new SMSBusiness.ISmsCallbackListener() {
      public void onStart(int t, int a0) {}
      public void onNotify(int t, int a0, int a1) {}
      public void onFinish(int t, int a0, int a1) { fin[0] = t; fin[1] = a0; }
      public void onError(int t, int a0, String m) { fin[0] = -2; System.out.println("ERR " + a0 + " " + m); }
      public void onCancel(int t, int a0, Integer a1) {}
    });
    assertEquals(3, SMSBusiness.getInstance().getLocalSmsCount());
    SMSBusiness.getInstance().backupSms();
    waitFor(() -> fin[0] != -1);
    assertEquals(20, fin[0]);
    List<Map<String, Object>> b = server.get().cloud().backups("10000001", "sms");
    System.out.println(b);
    assertEquals(1, b.size());
    a.getContentResolver().delete(Uri.parse("content://sms"), null, null);
    fin[0] = -1;
    SMSBusiness.getInstance().requestLastSMSBackup();
    waitFor(() -> !SMSBusiness.getInstance().isNerverBackup());
    SMSBusiness.getInstance().restoreSms(HostSetup.DEVICE_ID);
    waitFor(() -> fin[0] != -1);
    assertEquals(21, fin[0]);
    assertEquals(3, SMSBusiness.getInstance().getLocalSmsCount());
    fin[0] = -1;
    SMSBusiness.getInstance().restoreSms(HostSetup.DEVICE_ID);
    waitFor(() -> fin[0] != -1);
    assertEquals(3, SMSBusiness.getInstance().getLocalSmsCount());
  }

  @Test
  public void calls() throws Exception {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    HostSetup.install(a);
    for (int i = 0; i < 2; i++) {
      ContentValues v = new ContentValues();
      v.put("number", "1390000000" + i);
      v.put("date", 1700000000000L + i * 1000);
      v.put("type", 1 + i);
      v.put("duration", 30 + i);
      a.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, v);
    }
    final boolean[] ok = new boolean[1];
    NDCloudMgr.getInstance().NdCloudLogin(a, new NDCloudMgr.LoginLister() {
      public void onSuccess() { ok[0] = true; }
      public void onFail() {}
      public void onCanle() {}
      public void onError(int e) {}
    });
    waitFor(() -> ok[0]);
    final int[] fin = {-1, -1};
    CallBusiness.getInstance().registerListener(new CallBusiness.ICallRecordCallbackListener() {
      public void onStart(int t, int a0) {}
      public void onNotify(int t, int a0, int a1) {}
      public void onFinish(int t, int a0, int a1) { fin[0] = t; fin[1] = a0; }
      public void onError(int t, int a0, String m) { fin[0] = -2; System.out.println("ERR " + a0 + " " + m); }
      public void onCancel(int t, int a0, Integer a1) {}
    });
    assertEquals(2, CallBusiness.getInstance().getLocalCallRecordCount());
    CallBusiness.getInstance().backupCallRecord();
    waitFor(() -> fin[0] != -1);
    System.out.println("CALLS " + server.get().cloud().backups("10000001", "call_records"));
    a.getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, null, null);
    fin[0] = -1;
    CallBusiness.getInstance().requestLastCallRecordBackup();
    waitFor(() -> !CallBusiness.getInstance().isNerverBackup());
    CallBusiness.getInstance().restoreCallRecord(HostSetup.DEVICE_ID);
    waitFor(() -> fin[0] != -1);
    assertEquals(2, CallBusiness.getInstance().getLocalCallRecordCount());
    fin[0] = -1;
    CallBusiness.getInstance().restoreCallRecord(HostSetup.DEVICE_ID);
    waitFor(() -> fin[0] != -1);
    assertEquals(2, CallBusiness.getInstance().getLocalCallRecordCount());
  }
}
