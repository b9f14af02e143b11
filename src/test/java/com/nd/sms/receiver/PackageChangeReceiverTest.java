/*
 * Checks that a skin package joins and then leaves the theme selector's grid. The test installs
 * the package in Robolectric's package manager, hands PackageChangeReceiver the added broadcast
 * directly, and polls until the grid shows the skin under its label; it then deletes the package,
 * sends the removed broadcast and polls until the skin is gone.
 */
package com.nd.sms.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeSelector;
import com.nd.sms.skin.Skin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
  /**
   * The package name the grid's Skin entries are matched against through getName().
   */
  private static final String SKIN = "com.nd.sms.style.blue";

  @Test
  public void skinPackageJoinsAndLeavesTheSkinList() throws Exception {
    GridView list = Robolectric.setupActivity(ThemeSelector.class).findViewById(R.id.skinlist);
    PackageInfo pkg = new PackageInfo();
    pkg.packageName = SKIN;
    pkg.versionName = "1.0";
    pkg.applicationInfo = new ApplicationInfo();
    pkg.applicationInfo.packageName = SKIN;
    pkg.applicationInfo.nonLocalizedLabel = "蓝色海洋";
    // The package must be installed before the added broadcast, so the receiver can find it;
    // nonLocalizedLabel is the text the grid shows as its display name.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);

    assertEquals("蓝色海洋", change(Intent.ACTION_PACKAGE_ADDED, list, true));
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(SKIN);
    // The package is deleted first, so the removed broadcast finds it gone and the grid drops it.
    assertEquals(null, change(Intent.ACTION_PACKAGE_REMOVED, list, false));
  }

  /**
   * The system's package broadcast, handed to the receiver itself (Robolectric's manifest filters
   * keep only the actions, so a package: intent matches none); returns the skin's name in the
   * list once it shows or has left.
   */
  private static String change(String action, GridView list, boolean shows) throws Exception {
    new PackageChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
        new Intent(action, Uri.parse("package:" + SKIN)));
    String shown = null;
    // Up to 500 rounds 10 ms apart, about five seconds: each round idles the main looper and
    // rereads the adapter, stopping once the skin's presence matches shows. On timeout it returns
    // the last reading, so the caller's assertion fails.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      shown = shown(list.getAdapter());
      if ((shown != null) == shows) {
        break;
      }
      Thread.sleep(10);
    }
    return shown;
  }

  private static String shown(ListAdapter adapter) {
    // The null check covers a grid whose adapter isn't set yet; it returns the display name of the
    // first skin named SKIN, or null when there is none.
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      Skin skin = (Skin) adapter.getItem(i);
      if (SKIN.equals(skin.getName())) {
        return skin.getDisplayName();
      }
    }
    return null;
  }
}
