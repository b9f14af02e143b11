package com.nd.sms.plaza;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchLamTest {
  public static class Child extends Activity {
    @Override protected void onCreate(Bundle b) { super.onCreate(b); TextView t = new TextView(this); t.setText("child"); setContentView(t); }
  }
  public static class Host extends Activity {
    LocalActivityManager lam;
    @Override protected void onCreate(Bundle b) { super.onCreate(b); lam = new LocalActivityManager(this, false); lam.dispatchCreate(b); }
  }
  @Test public void lam() {
    Host h = Robolectric.buildActivity(Host.class).setup().get();
    try {
      Window w = h.lam.startActivity("x", new Intent(h, Child.class));
      System.out.println("LAM OK decor=" + w.getDecorView());
    } catch (Throwable t) { t.printStackTrace(System.out); }
  }
}
