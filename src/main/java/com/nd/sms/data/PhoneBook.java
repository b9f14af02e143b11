/*
 * Loads a fixed phone directory from a bundled XML resource into two static collections:
 * categories in document order, and entries keyed by number. init parses under the sCache lock
 * while sPhoneBookLoading is true. getPhoneBooks and getPhoneCategory wait on that same lock until
 * the flag drops, so other threads never see a half-filled directory. Each entry builds a
 * space-joined search key when it is constructed, and isMatch tests user input against that key.
 */
package com.nd.sms.data;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.nd.sms.R;
import com.nd.util.HanziToPinyin;
import com.nd.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PhoneBook
{
    private static final String TAG = "PhoneBook";
    
    /**
     * True only while an init call is parsing. A second init that arrives in that window returns
     * at once instead of loading twice.
     */
    private static boolean sPhoneBookLoading = false;
    private String mType;
    private String mName;
    private String mNumber;
    private String mSearchKey;

    /**
     * Keyed by number, so a later item with the same number replaces the earlier one. The map is
     * also the lock and the wait/notify monitor for all static state.
     */
    private static HashMap<String, PhoneBook> sCache = new HashMap<String, PhoneBook>();
    private static List<Category> sPhoneCategory = new ArrayList<Category>();
    
    public static void init(Context context) {
        synchronized(sCache) {
            if (sPhoneBookLoading) {
                return;
            } else {
                sPhoneBookLoading = true;
            }
        }
        XmlResourceParser parser = context.getResources().getXml(R.xml.common_phonebook);
        try {
            int token = parser.next();
            // Each item takes the name of the most recent category tag. Any item before the first
            // category gets an empty type.
            String type = "";
            synchronized(sCache) {
                while (token != XmlPullParser.END_DOCUMENT) {
                    switch (token) {
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if(tagName.equals("category")) {
                                type = parser.getAttributeValue(null, "name");
                                String iconRes = parser.getAttributeValue(null, "iconRes");
                                Category c = new Category();
                                c.categoryName = type;
                                c.iconRes = iconRes;
                                sPhoneCategory.add(c);
                            } else if(tagName.equals("item")) {
                                String name = parser.getAttributeValue(null, "name");
                                String number = parser.getAttributeValue(null, "number");
                                PhoneBook phonebook = new PhoneBook(type, name, number);
                                sCache.put(number, phonebook);
                            }
                    }
                    token = parser.next();
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "init error", e);
        } catch (IOException e) {
            Log.e(TAG, "init error", e);
        } finally {
            // Runs even when parsing fails, so waiting readers are released and see whatever was
            // parsed before the error.
            synchronized(sCache) {
                sPhoneBookLoading = false;
                sCache.notifyAll();
            }
            parser.close();
        }
    }
    
    public static class Category {
        public String categoryName;
        public String iconRes;
    }
    
    /**
     * The search key joins four space-separated parts: getPinYin of the name, getPinYinFirstChar
     * of the name, the raw name, and the number.
     */
    public PhoneBook(String type, String name, String number){
        mType = type;
        mName = name;
        mNumber = number;
        mSearchKey = HanziToPinyin.getPinYin(name).concat(" ")
                     .concat(HanziToPinyin.getPinYinFirstChar(name)).concat(" ")
                     .concat(name).concat(" ")
                     .concat(number);
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getSearchKey() {
        return mSearchKey;
    }
    
    /**
     * Matches when the whole key starts with the input, or when any single space-separated word
     * contains it. For a key "ab cd ef 5550", the input "cd" matches through the word scan and "ab
     * c" matches through the prefix test. "cd e" fails, because no single word contains a space.
     * An empty input always matches.
     */
    public boolean isMatch(String key) {
        boolean result = false;
        if(!mSearchKey.startsWith(key)) {
            String[] words = mSearchKey.split(" ");
            for(String word : words) {
                if(word.contains(key)) {
                    result = true;
                    break;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Blocks while a load is running; an interrupt is swallowed and the wait resumes. Returns the
     * shared map itself, not a copy.
     */
    public static HashMap<String, PhoneBook> getPhoneBooks() {
        synchronized(sCache) {
            while (sPhoneBookLoading) {
                try {
                    sCache.wait();
                } catch (InterruptedException e) {
                }
            }
            return sCache;
        }
    }

    /**
     * Uses the same waiting rule as getPhoneBooks and returns the shared category list in XML
     * order.
     */
    public static List<Category> getPhoneCategory() {
        synchronized(sCache) {
            while (sPhoneBookLoading) {
                try {
                    sCache.wait();
                } catch (InterruptedException e) {
                }
            }
            return sPhoneCategory;
        }
    }
}
