package com.nd.sync.android.util;

import java.util.ArrayList;

public class StringUtil {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Replaces every occurrence of the literal from with to. null stays null.
     */
    public static String replaceAll(String source, String from, String to) {
        if (source == null || isNullOrEmpty(from)) {
            return source;
        }
        return source.replace(from, to);
    }

    /**
     * Splits s at each occurrence of the literal separator, keeping empty fields. null gives one
     * empty field.
     */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return new String[] { "" };
        }
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int idx;
        while (!isNullOrEmpty(separator) && (idx = s.indexOf(separator, start)) != -1) {
            parts.add(s.substring(start, idx));
            start = idx + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
