/*
 * Reads an XML document of number/description pairs into a Hashtable. fromXml builds a new pull
 * parser over a stream, while fromXmlResource uses an Android resource parser as is. Both then
 * call parse, which walks events up to END_DOCUMENT. For every start tag named "des", parse stores
 * that tag's "num" attribute as the key and its "des" attribute as the value. Each parse call
 * starts a new table, so results never build up across calls.
 */
package com.nd.sms.place;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlaceParser {
    private XmlPullParser mXpp;
    private Hashtable<String, String> mNumInfos;

    public PlaceParser() {
    }

    public Hashtable<String, String> fromXml(InputStream in) throws XmlPullParserException,
            IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        mXpp = factory.newPullParser();
        // InputStreamReader without a charset decodes with the platform default encoding.
        mXpp.setInput(new InputStreamReader(in));

        return parse();
    }

    public Hashtable<String, String> fromXmlResource(XmlResourceParser in)
            throws XmlPullParserException, IOException {

        mXpp = in;

        return parse();
    }

    public Hashtable<String, String> parse() throws XmlPullParserException,
            IOException {

        String name;
        mNumInfos = new Hashtable<String, String>();
        int eventType = mXpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = mXpp.getName();
            if (eventType == XmlPullParser.START_TAG) {
                // getName is null for text events, so it is only compared inside the START_TAG
                // branch; "num" tags are skipped.
                if (!name.equals("num")) {
                    if (name.equals("des")) {
                        addNumInfoStart();
                    }
                }
            }

            eventType = mXpp.next();
        }

        return mNumInfos;
    }

    private void addNumInfoStart() {
        String num = mXpp.getAttributeValue(null, "num");
        String des = mXpp.getAttributeValue(null, "des");

        // Hashtable rejects null keys and values, so a "des" tag missing either attribute makes
        // put throw; a repeated num keeps the later description.
        mNumInfos.put(num, des);
    }
}
