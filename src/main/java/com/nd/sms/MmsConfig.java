/*
 * Keeps MMS settings in static fields. init saves the application context and parses the XML
 * resource once, replacing a default only for names it recognizes. The auto-unlock and auto-bright
 * flags are read from preferences fresh on each call. init must run before those two getters,
 * because they use the saved context.
 */
package com.nd.sms;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * 彩信配置: 启动时从 res/xml/mms_config.xml 读入; 新消息到达时是否点亮、解锁屏幕取自设置界面写入的
 * SharedPreferencesUtil 键 autounlock / autobright (默认开启)。
 */
public class MmsConfig {
  private static final String TAG = "MmsConfig";

  private static final String KEY_AUTO_UNLOCK = "autounlock";
  private static final String KEY_AUTO_BRIGHT = "autobright";

  private static final String DEFAULT_USER_AGENT = "Android-Mms/2.0";

  private static Context sContext;
  /**
   * These defaults stay in effect for any name the XML omits, and for every name when parsing
   * fails before reaching it.
   */
  private static String sUserAgent = DEFAULT_USER_AGENT;
  private static int sDefaultSMSMessagesPerThread = 500;
  private static int sDefaultMMSMessagesPerThread = 50;

  public static void init(Context context) {
    sContext = context.getApplicationContext();
    loadMmsSettings(context);
  }

  public static String getUserAgent() {
    return sUserAgent;
  }

  public static int getDefaultSMSMessagesPerThread() {
    return sDefaultSMSMessagesPerThread;
  }

  public static int getDefaultMMSMessagesPerThread() {
    return sDefaultMMSMessagesPerThread;
  }

  /**
   * 新消息到达时是否解锁屏幕。
   */
  public static boolean getNewMessageAutoUnlockEnabled() {
    // True until the settings screen has stored a value under this key.
    return new SharedPreferencesUtil(sContext).getBoolean(KEY_AUTO_UNLOCK, true);
  }

  /**
   * 新消息到达时是否点亮屏幕。
   */
  public static boolean getNewMessageAutoBrightEnabled() {
    return new SharedPreferencesUtil(sContext).getBoolean(KEY_AUTO_BRIGHT, true);
  }

  /**
   * 读取 mms_config.xml: 根元素 mms_config 下的 &lt;int|bool|string name="..."&gt;值&lt;/...&gt;。
   */
  private static void loadMmsSettings(Context context) {
    XmlResourceParser parser = context.getResources().getXml(R.xml.mms_config);
    try {
      int eventType = parser.next();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          String tag = parser.getName();
          String name = parser.getAttributeValue(null, "name");
          if (name != null) {
            // nextText moves the parser to the element's end tag, so the next() at the bottom of
            // the loop resumes after this element. Names are matched without regard to case, and
            // tags or names the code does not know are skipped.
            String text = parser.nextText();
            if (text != null) {
              text = text.trim();
            }
            if ("string".equals(tag)) {
              if ("userAgent".equalsIgnoreCase(name)) {
                sUserAgent = text;
              }
            } else if ("int".equals(tag)) {
              if ("defaultSMSMessagesPerThread".equalsIgnoreCase(name)) {
                // Text that is not a number throws NumberFormatException and ends parsing. Values
                // read before that point are kept; later entries are never read.
                sDefaultSMSMessagesPerThread = Integer.parseInt(text);
              } else if ("defaultMMSMessagesPerThread".equalsIgnoreCase(name)) {
                sDefaultMMSMessagesPerThread = Integer.parseInt(text);
              }
            }
          }
        }
        eventType = parser.next();
      }
    } catch (XmlPullParserException e) {
      Log.e(TAG, "loadMmsSettings caught ", e);
    } catch (NumberFormatException e) {
      Log.e(TAG, "loadMmsSettings caught ", e);
    } catch (IOException e) {
      Log.e(TAG, "loadMmsSettings caught ", e);
    } finally {
      // The parser is closed on every path, including after a caught exception.
      parser.close();
    }
  }
}
