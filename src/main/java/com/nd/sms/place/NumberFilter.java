/*
 * Sorts a phone number string into a type and cuts out the prefix used as its lookup key. Rules
 * are kept in an ordered list, and doFilter asks each rule's isMatch in turn; the first match
 * builds a FilterResult with a TYPE_ constant and the key. FilterFactoryMethod registers
 * phone-book, IP-prefix, cell and fixed rules in that order. A number in the phone book therefore
 * wins over prefix patterns, and IP-dialled numbers are handled before the plain cell and fixed
 * checks. When no rule matches, the result is null.
 */
package com.nd.sms.place;

import android.content.Context;

import com.nd.sms.data.PhoneBook;

import java.util.ArrayList;
import java.util.List;

public class NumberFilter {

    public static final int TYPE_FIXED = 0;
    public static final int TYPE_CELL = 1;
    public static final int TYPE_OCS = 2;

    /**
     * Each rule's doFilter is only called after its own isMatch accepted the string, and relies on
     * the lengths isMatch checked to keep its substring calls in bounds.
     */
    public interface NumberFilterRule {
        FilterResult doFilter(String toFilter);

        boolean isMatch(String toFilter);
    }

    /**
     * Matches only when the whole string is a key in the PhoneBook map; the number passes through
     * unchanged as the key.
     */
    public static final NumberFilterRule RULE_OCS = new NumberFilterRule() {

        @Override
        public FilterResult doFilter(String toFilter) {
            FilterResult result = new FilterResult();
            result.phoneType = TYPE_OCS;
            result.filtered = toFilter;
            return result;
        }

        @Override
        public boolean isMatch(String toFilter) {
            return PhoneBook.getPhoneBooks().containsKey(toFilter);
        }

    };

    public static final NumberFilterRule RULE_IP = new NumberFilterRule() {

        @Override
        public FilterResult doFilter(String toFilter) {
            FilterResult result = new FilterResult();
            result.filtered = "";
            // Drops the five-character dialling prefix that isMatch found; for
            // "17951"+"13812345678", temp is "13812345678".
            String temp = toFilter.substring(5);
            // Cell case: skips the leading 1 and keeps the next six digits, so "13812345678" gives
            // "381234".
            if (temp.length() == 11 && temp.charAt(0) == '1') {
                result.phoneType = TYPE_CELL;
                result.filtered = temp.substring(1, 7);
            } else if (temp.length() >= 4) {
                result.phoneType = TYPE_FIXED;
                result.filtered = temp.substring(0, 4);
                if (result.filtered.startsWith("010")) {
                    result.filtered = result.filtered.substring(0, 3);
                } else if (result.filtered.startsWith("02")) {
                    result.filtered = result.filtered.substring(0, 3);
                }
            }

            return result;
        }

        @Override
        public boolean isMatch(String toFilter) {
            String[] ip_prefix = {
                "17951",
                "17909", "92233",
                "12593",
                "17911",
                "96139"
            };

            // Any one of the listed five-digit prefixes at the start is enough.
            for (int i = 0; i < ip_prefix.length; i++) {
                if (toFilter.startsWith(ip_prefix[i])) {
                    return true;
                }
            }

            return false;
        }

    };

    public static final NumberFilterRule RULE_CELL = new NumberFilterRule() {

        @Override
        public FilterResult doFilter(String toFilter) {
            FilterResult result = new FilterResult();
            result.phoneType = TYPE_CELL;
            result.filtered = "";
            // Each branch skips the country code and the leading 1 and keeps six digits;
            // "+8613812345678" yields substring(4,10) = "381234".
            if (toFilter.startsWith("+861")) {
                result.filtered = toFilter.substring(4, 10);
            } else if (toFilter.startsWith("861")) {
                result.filtered = toFilter.substring(3, 9);
            } else if (toFilter.startsWith("1")) {
                result.filtered = toFilter.substring(1, 7);
            }

            return result;
        }

        @Override
        public boolean isMatch(String toFilter) {
            // The exact lengths allow only an 11-digit national cell number after the optional +86
            // or 86.
            return ((toFilter.startsWith("+861") && toFilter.length() == 14)
                    || (toFilter.startsWith("861") && toFilter.length() == 13)
                    || (toFilter.startsWith("1") && toFilter.length() == 11));
        }
    };

    public static final NumberFilterRule RULE_FIXED = new NumberFilterRule() {

        @Override
        public FilterResult doFilter(String toFilter) {
            FilterResult result = new FilterResult();
            result.phoneType = TYPE_FIXED;
            result.filtered = "";
            // The offsets keep the leading 0 of the area code: "+8601012345678" gives
            // substring(3,7) = "0101".
            if (toFilter.startsWith("+860")) {
                result.filtered = toFilter.substring(3, 7);
            } else if (toFilter.startsWith("860")) {
                result.filtered = toFilter.substring(2, 6);
            } else if (toFilter.startsWith("0")) {
                // A bare 0-prefixed number of exactly three characters is taken whole; isMatch
                // rules out anything shorter.
                if (toFilter.length() > 3) {
                    result.filtered = toFilter.substring(0, 4);
                } else {
                    result.filtered = toFilter.substring(0, 3);
                }
            }
            // Beijing 010 and all 02x codes are three digits long, so "0101" becomes "010" and
            // "0211" becomes "021"; other codes such as "0755" keep four.
            if (result.filtered.startsWith("010")) {
                result.filtered = result.filtered.substring(0, 3);
            } else if (result.filtered.startsWith("02")) {
                result.filtered = result.filtered.substring(0, 3);
            }

            return result;
        }

        @Override
        public boolean isMatch(String toFilter) {
            // The minimum lengths match the substring ends used in doFilter: seven characters for
            // "+860", six for "860", three for "0".
            return ((toFilter.startsWith("+860") && toFilter.length() >= 7)
                    || (toFilter.startsWith("860") && toFilter.length() >= 6) || (toFilter
                    .startsWith("0") && toFilter.length() >= 3));
        }

    };

    /**
     * The order of addFilterRule calls sets rule priority, because doFilter stops at the first
     * match.
     */
    public static NumberFilter FilterFactoryMethod(Context context) {
        NumberFilter filter = new NumberFilter();
        filter.addFilterRule(RULE_OCS);
        filter.addFilterRule(RULE_IP);
        filter.addFilterRule(RULE_CELL);
        filter.addFilterRule(RULE_FIXED);
        return filter;
    }

    String toFilter = null;

    List<NumberFilterRule> rules = new ArrayList<NumberFilterRule>();

    public void setFilterString(String toFilter) {
        this.toFilter = toFilter;
    }

    public void addFilterRule(NumberFilterRule aRule) {
        rules.add(aRule);
    }

    /**
     * Rules are tried in insertion order; the first isMatch hit decides the result, and null is
     * returned when none match.
     */
    public FilterResult doFilter(String toFilter) {
        FilterResult res = null;
        NumberFilterRule rule;
        int len = rules.size();

        for (int i = 0; i < len; ++i) {
            rule = rules.get(i);
            if (rule.isMatch(toFilter)) {
                res = rule.doFilter(toFilter);
                break;
            }
        }

        return res;
    }

    /**
     * phoneType holds one of the TYPE_ constants and filtered holds the key passed to the place
     * lookups.
     */
    public static class FilterResult {
        public short phoneType;

        public String filtered;
    }

}
