/*
 * Converts a decimal digit string to an int by multiplying by ten per character; empty input gives
 * 0.
 */
package com.nd.sms.place;

public class CommonHelper {
    public static int parseToInt(String toParse) {
        int res = 0;
        int len = toParse.length();
        for (int i = 0; i < len; ++i) {
            res *= 10;
            res += toParse.charAt(i) - '0';
        }
        return res;
    }
}
