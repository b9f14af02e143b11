package com.nd.sms;

/**
 * The application Robolectric starts for every test: the manifest's SmsApp, on a phone whose host
 * parts (HostSetup: the SMS/MMS, contacts and call-log providers, permissions, SIM) are in place
 * before the app's own start runs, as a phone has them before any app starts. Robolectric takes a
 * class named Test + the manifest application's name, in its package, in its stead.
 */
public class TestSmsApp extends SmsApp {
  @Override
  public void onCreate() {
    HostSetup.install(this);
    super.onCreate();
  }
}
