package com.nd.sms.tmpskins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpSkinsDebugTest {
  @Test
  public void dbg() {
    com.nd.sms.util.FeedBackModel m = new com.nd.sms.util.FeedBackModel(RuntimeEnvironment.getApplication(), "", "robolectric", "1.0", "x", "y");
    System.out.println("DBG isEmpty=" + android.text.TextUtils.isEmpty("") + " account=" + m.getAccount() + " imsi=" + m.getImsi() + " imei=" + m.getImei() + " sign=" + m.getSign() + " item=" + m.getItemcode());
  }
}
