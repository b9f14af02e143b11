package com.nd.sms.place;

import static org.junit.Assert.assertEquals;

import com.nd.sms.data.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

  @Test
  public void numbersShowTheirPlaces() throws Exception {
    // SmsApp's start set the lookup up; PlaceSeeker opens pb_out.dat on a thread of its own.
    for (int i = 0; i < 500 && PlaceWrapper.findPlace("13800100000") == null; i++) {
      PlaceWrapper.findPlace(""); // matches no rule, so the next call looks up again
      Thread.sleep(10);
    }
    assertEquals("上海", location("13812345678"));
    assertEquals("广东深圳", location("075583765566"));
    assertEquals("福建福州", location("1795115959101234"));
    assertEquals("", location("18999999999"));
  }

  private static String location(String number) {
    return Contact.get(number, false).getLocation();
  }
}
