/*
 * Checks that ImageTextShowActivity lays out a received MMS. receiveMms writes a message row, its
 * sender address and two parts, a PNG image and a text, through the content resolver, and the test
 * then starts the activity on the returned message uri and inspects the views under R.id.content.
 */
package com.nd.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.sms.HostSetup;
import com.nd.sms.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A received MMS of a picture and a text, shown slide by slide. */
@RunWith(RobolectricTestRunner.class)
public class ImageTextShowActivityTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    HostSetup.install(app);
  }

  @Test
  public void showsThePictureAndTheTextOfTheMessage() throws Exception {
    Uri mms = receiveMms(app, "13912345678", "生日快乐");

    ImageTextShowActivity activity = Robolectric.buildActivity(ImageTextShowActivity.class,
        new Intent(app, ImageTextShowActivity.class).setData(mms)).setup().get();

    LinearLayout content = (LinearLayout) activity.findViewById(R.id.content);
    // Two children, image first: the image part was stored with seq 0 and the text part with seq
    // 1.
    assertEquals(2, content.getChildCount());
    assertTrue(content.getChildAt(0) instanceof ImageView);
    assertEquals("生日快乐", ((TextView) content.getChildAt(1)).getText().toString());
  }

  /** Stores a retrieved MMS (m-retrieve-conf) in the inbox as the phone's MMS service does. */
  public static Uri receiveMms(Context app, String from, String text) throws Exception {
    ContentResolver cr = app.getContentResolver();
    ContentValues pdu = new ContentValues();
    pdu.put("address", from);
    pdu.put("m_type", 132);
    // The date is stored in seconds, not milliseconds.
    pdu.put("date", System.currentTimeMillis() / 1000);
    pdu.put("ct_t", "application/vnd.wap.multipart.related");
    pdu.put("v", 18);
    // The returned uri ends in the new message's row id, which addresses its addr and part rows
    // below.
    Uri uri = cr.insert(Uri.parse("content://mms/inbox"), pdu);
    String id = uri.getLastPathSegment();

    ContentValues addr = new ContentValues();
    addr.put("address", from);
    addr.put("type", 137);
    addr.put("charset", 106);
    cr.insert(Uri.parse("content://mms/" + id + "/addr"), addr);

    ContentValues image = new ContentValues();
    image.put("ct", "image/png");
    image.put("cl", "image.png");
    image.put("seq", 0);
    Uri imagePart = cr.insert(Uri.parse("content://mms/" + id + "/part"), image);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // An 8 by 8 bitmap; PNG is lossless, so the quality argument of 100 has no effect.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    // The image bytes go into the part's data through the provider's output stream, which needs
    // the part row inserted just above.
    try (OutputStream os = cr.openOutputStream(imagePart)) {
      os.write(png.toByteArray());
    }

    ContentValues part = new ContentValues();
    part.put("ct", "text/plain");
    part.put("cl", "text_0.txt");
    part.put("chset", 106);
    part.put("seq", 1);
    // The text part keeps its words in the text column, so no stream is written for it.
    part.put("text", text);
    cr.insert(Uri.parse("content://mms/" + id + "/part"), part);
    return uri;
  }
}
