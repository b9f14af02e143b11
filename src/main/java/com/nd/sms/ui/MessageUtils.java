package com.nd.sms.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Carriers;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.nd.sms.model.MediaModel;
import com.nd.sms.model.SlideModel;
import com.nd.sms.model.SlideshowModel;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

/**
 * Message helpers: time stamps, opening an MMS attachment, and the APN and mobile-data switches
 * that an MMS download needs (APN 0 is the WAP one, 1 the net one).
 */
public class MessageUtils {
    private static final String TAG = "MessageUtils";

    private static final String[] APN_NAMES = { "ctwap", "ctnet" };

    /**
     * Today's messages show their time, this year's their month and day, older ones the full
     * date.
     */
    public static String formatTimeStampString(Context context, long when) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_CAP_AMPM;
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, formatFlags);
    }

    /**
     * A message of pictures and text opens in ImageTextShowActivity; a video or sound (or a
     * single picture when no message is given) opens in the viewer the phone has for its type.
     */
    public static void viewMmsMessageAttachment(Context context, Uri msgUri,
            SlideshowModel slideshow) {
        MediaModel media = null;
        boolean hasPlayable = false;
        if (slideshow != null) {
            for (SlideModel slide : slideshow) {
                for (MediaModel m : slide) {
                    if (m.isVideo() || m.isAudio()) {
                        hasPlayable = true;
                        if (media == null || media.isImage()) {
                            media = m;
                        }
                    } else if (m.isImage() && media == null) {
                        media = m;
                    }
                }
            }
        }
        Intent intent;
        if (msgUri != null && !hasPlayable) {
            intent = new Intent(context, ImageTextShowActivity.class);
            intent.setData(msgUri);
        } else if (media != null && media.getUri() != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(media.getUri(), media.getContentType());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            return;
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No viewer for " + intent, e);
        }
    }

    /**
     * The index of the preferred APN's name in the known names, -1 when it is none of them or
     * can't be read.
     */
    public static int getCurrentApn(Context context) {
        Cursor c = null;
        try {
            c = NdCursorWrapper.createCursor(context.getContentResolver().query(
                    Carriers.PREFERRED_APN_URI, new String[] { Carriers.APN }, null, null, null));
            if (c != null && c.moveToFirst()) {
                String apn = c.getString(0);
                for (int i = 0; i < APN_NAMES.length; i++) {
                    if (APN_NAMES[i].equalsIgnoreCase(apn)) {
                        return i;
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getCurrentApn", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    public static String getApnName(int apn) {
        return apn >= 0 && apn < APN_NAMES.length ? APN_NAMES[apn] : "unknown";
    }

    /**
     * Makes the carrier entry of the named APN the preferred one. Throws when there is no such
     * entry or the phone refuses the change.
     */
    public static void changeApn(Context context, int apn) throws Exception {
        String name = getApnName(apn);
        Cursor c = NdCursorWrapper.createCursor(context.getContentResolver().query(
                Carriers.CONTENT_URI, new String[] { Carriers._ID }, Carriers.APN + "=?",
                new String[] { name }, null));
        long id = -1;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        if (id == -1) {
            throw new Exception("APN not found: " + name);
        }
        ContentValues values = new ContentValues(1);
        values.put("apn_id", id);
        if (context.getContentResolver().update(Carriers.PREFERRED_APN_URI, values, null, null) <= 0) {
            throw new Exception("APN not changed: " + name);
        }
    }

    public static boolean getMobileDataEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.isDataEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void setMobileDataEnabled(Context context, boolean enabled) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            tm.setDataEnabled(enabled);
        } catch (RuntimeException e) {
            Log.e(TAG, "setMobileDataEnabled", e);
        }
    }
}
