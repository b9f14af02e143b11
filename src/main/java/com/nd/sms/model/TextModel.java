/*
 * Holds a slide's text part and decodes its bytes into a String on the first getText call, keeping
 * that result for every later call.
 */
package com.nd.sms.model;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;

/**
 * The text of a slide, decoded with the part's charset (UTF-8 when none is given).
 */
public class TextModel extends RegionMediaModel {
    /**
     * The charset code that, like 0, leaves the decoding at UTF-8 without a name lookup.
     */
    private static final int CHARSET_UTF8 = 106;

    private final int mCharset;
    private String mText;

    public TextModel(Context context, String contentType, String src, int charset, Uri uri,
            byte[] data, RegionModel region) {
        super(context, "text", contentType, src, uri, data, region);
        mCharset = charset;
    }

    public String getText() {
        // The decoded text is cached, so any later change to the underlying data is not reflected.
        if (mText == null) {
            byte[] data = getData();
            if (data == null) {
                mText = "";
            } else {
                String name = "UTF-8";
                // Any other code is turned into a charset name; a code CharacterSets cannot name
                // falls back to UTF-8.
                if (mCharset != 0 && mCharset != CHARSET_UTF8) {
                    try {
                        name = com.google.android.mms.pdu.CharacterSets.getMimeName(mCharset);
                    } catch (UnsupportedEncodingException e) {
                        name = "UTF-8";
                    }
                }
                try {
                    mText = new String(data, name);
                } catch (UnsupportedEncodingException e) {
                    // If the JVM rejects the name itself, the bytes are decoded with the platform
                    // default charset.
                    mText = new String(data);
                }
            }
        }
        return mText;
    }
}
