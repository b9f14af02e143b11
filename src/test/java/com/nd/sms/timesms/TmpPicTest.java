package com.nd.sms.timesms;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
public class TmpPicTest {
  @Test
  public void pics() throws Exception {
    com.nd.sms.HostSetup.install(RuntimeEnvironment.getApplication());
    ContentValues v = new ContentValues();
    v.put("address", "13800000001;13800000002;"); v.put("body", "生日快乐，天天开心！"); v.put("action_time", System.currentTimeMillis() + 3600000L); v.put("state", 0); v.put("circle", 0);
    RuntimeEnvironment.getApplication().getContentResolver().insert(TimeSmsTable.TimeSms.CONTENT_URI, v);
    v.put("circle", 2); v.put("body", "周末愉快");
    RuntimeEnvironment.getApplication().getContentResolver().insert(TimeSmsTable.TimeSms.CONTENT_URI, v);
    pic(Robolectric.buildActivity(TimeSmsActivity.class).setup().get(), "/tmp/b-timesms/list.png");
    TimeSmsAddActivity add = Robolectric.buildActivity(TimeSmsAddActivity.class).setup().get();
    add.findViewById(com.nd.sms.R.id.to_contacts_btn);
    pic(add, "/tmp/b-timesms/add.png");
  }
  static void pic(Activity a, String f) throws Exception {
    View d = a.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
    d.draw(new Canvas(b));
    b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(f)));
  }
}
