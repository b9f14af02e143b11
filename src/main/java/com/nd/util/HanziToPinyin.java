package com.nd.util;

import android.icu.text.Transliterator;

/**
 * Pinyin of Chinese names, for sorting and searching. Han characters become their upper-case
 * pinyin without tones, other characters stay as they are (upper-cased), and spaces are dropped,
 * so each result is one word.
 */
public class HanziToPinyin {

    private static final String TAG = "HanziToPinyin";

    private static Transliterator sToPinyin;
    private static boolean sUnavailable;

    private static synchronized Transliterator getTransliterator() {
        if (sToPinyin == null && !sUnavailable) {
            try {
                sToPinyin = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Any-Upper");
            } catch (RuntimeException e) {
                Log.e(TAG, "no Han-Latin transliterator", e);
                sUnavailable = true;
            }
        }
        return sToPinyin;
    }

    /** Full pinyin, e.g. "中国移动" gives "ZHONGGUOYIDONG". */
    public static String getPinYin(String name) {
        return convert(name, false);
    }

    /** The first letter of each character's pinyin, e.g. "中国移动" gives "ZGYD". */
    public static String getPinYinFirstChar(String name) {
        return convert(name, true);
    }

    private static String convert(String name, boolean firstCharOnly) {
        if (name == null) {
            return "";
        }
        Transliterator t = getTransliterator();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp)) {
                continue;
            }
            String s = new String(Character.toChars(cp));
            if (t != null && Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                String py = t.transliterate(s).trim();
                if (py.length() > 0 && !py.equals(s)) {
                    sb.append(firstCharOnly ? py.substring(0, 1) : py.replace(" ", ""));
                    continue;
                }
            }
            sb.append(s.toUpperCase());
        }
        return sb.toString();
    }
}
