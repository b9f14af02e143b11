package com.nd.sms;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets an activity host others as on a phone (TabActivity's intent tabs, ActivityGroup's
 * LocalActivityManager). Robolectric's own TabHost, TabActivity and ActivityGroup keep tabs as
 * specs and start no activity: the shadows below put the real ones back. And on SDK 35
 * ActivityThread.startActivityNow asks the system context's package manager for the SDK sandbox
 * package, where Robolectric has no system context and no such answer. Use
 * {@code @Config(shadows = {TabHosting.Host.class, TabHosting.Spec.class, TabHosting.Tabs.class,
 * TabHosting.Group.class, TabHosting.SandboxName.class})} and call {@link #install(Context)}
 * before starting the host.
 */
public final class TabHosting {
  private TabHosting() {}

  @Implements(TabHost.class)
  public static class Host extends ShadowViewGroup {}

  @Implements(TabHost.TabSpec.class)
  public static class Spec {}

  @Implements(TabActivity.class)
  public static class Tabs extends ShadowActivity {}

  @Implements(ActivityGroup.class)
  public static class Group extends ShadowActivity {}

  /** The package manager's answer a phone gives: the SDK sandbox's package name. */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class SandboxName extends ShadowApplicationPackageManager {
    @Implementation
    protected String getSdkSandboxPackageName() {
      return "com.android.sdksandbox";
    }
  }

  /**
   * Gives the ActivityThread the app's context as its system context, unless it has one, and the
   * activities it hosts the app's telephony manager: each gets a context of its own, whose own
   * manager lacks HostSetup's SIM, where a phone's all read the one SIM.
   */
  public static void install(Context context) {
    final Application app = (Application) context.getApplicationContext();
    final Object telephony = app.getSystemService(Context.TELEPHONY_SERVICE);
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        ShadowContextImpl own = Shadow.extract(activity.getBaseContext());
        own.setSystemService(Context.TELEPHONY_SERVICE, telephony);
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

      @Override
      public void onActivityStarted(Activity activity) {}

      @Override
      public void onActivityResumed(Activity activity) {}

      @Override
      public void onActivityPaused(Activity activity) {}

      @Override
      public void onActivityStopped(Activity activity) {}

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

      @Override
      public void onActivityDestroyed(Activity activity) {}
    });
    Object thread = ReflectionHelpers.callStaticMethod(
        ReflectionHelpers.loadClass(TabHosting.class.getClassLoader(), "android.app.ActivityThread"),
        "currentActivityThread");
    if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
      Context base = app.getBaseContext();
      ReflectionHelpers.setField(thread, "mSystemContext", base);
    }
  }
}
