/*
 * Offers number-to-place lookup through a shared instance created once by initPlaceWrapper; the
 * static findPlace returns null until then. A query runs the number through NumberFilter, then
 * asks PlaceSeeker for a fixed-line or cell lookup or reads the phone book. Place, card type and
 * district are cached for the last number, so asking for several of them about the same number
 * does one lookup. The filter is static and is replaced each time a constructor runs.
 */
package com.nd.sms.place;

import android.content.Context;

import com.nd.sms.data.PhoneBook;

public class PlaceWrapper {
    private static final String TAG = "PlaceWrapper";

    private static NumberFilter filter = null;

    private static PlaceWrapper placeWrapper = null;

    /**
     * An empty lastNumber means nothing is cached; FindNumberInfo clears it first, so a failed
     * lookup leaves no stale match.
     */
    private String lastNumber = "";
    private int districtCached = 0;
    private String cardTypeCached = "";
    private String placeCached = "";

    private PlaceSeeker seeker = null;

    public PlaceWrapper(Context context) {
        seeker = new PlaceSeeker(context);
        filter = NumberFilter.FilterFactoryMethod(context);
    }

    public static void initPlaceWrapper(Context context) {
        if (null == placeWrapper) {
            placeWrapper = new PlaceWrapper(context);
        }
    }

    public static String findPlace(String number) {
        if (null != placeWrapper) {
            return placeWrapper.getPlace(number);
        } else {
            return null;
        }
    }

    public String findOperator(String number) {
        return null;
    }

    public String getPlace(String number) {
        String s = null;
        if (lastNumber.equals(number)) {
            s = placeCached;
        } else if (FindNumberInfo(number)) {
            if (lastNumber.length() != 0) {
                // This is the static findPlace, so the second read goes through the shared
                // instance, whose cache now matches when that instance is this one.
                s = findPlace(number);
            }
        }
        return s;
    }

    public String findCard(String number) {
        String s = null;
        if (lastNumber.equals(number)) {
            s = cardTypeCached;
        } else if (FindNumberInfo(number)) {
            if (lastNumber.length() != 0) {
                // After FindNumberInfo succeeds, lastNumber equals number, so this recursive call
                // returns from the cache branch.
                s = findCard(number);
            }
        }
        return s;
    }

    public String findDistrict(String number) {
        String s = null;
        if (lastNumber.equals(number)) {
            // Area codes lose their leading zero when parsed, so 21 comes back as "021", 10 as
            // "010" and 755 as "755".
            if (districtCached < 100) {
                s = String.format("%03d", districtCached);
            } else {
                //for 1034 etc.
                s = String.format("%04d", districtCached);
            }
        } else if (FindNumberInfo(number)) {
            if (lastNumber.length() != 0) {
                s = findDistrict(number);
            }
        }
        return s;
    }

    public boolean FindNumberInfo(String number) {
        boolean flag = false;

        // Returns null when no rule matches, and then nothing is cached and false is returned.
        NumberFilter.FilterResult fr = filter.doFilter(number);
        lastNumber = "";

        if (null != fr) {
            if (fr.phoneType == NumberFilter.TYPE_FIXED) {
                // A null place from fixLineFind still counts as found and is cached.
                placeCached = seeker.fixLineFind(fr.filtered);
                // the area code itself serves as the district
                districtCached = CommonHelper.parseToInt(fr.filtered);
                cardTypeCached = "";
                lastNumber = number;
                flag = true;
            } else if (fr.phoneType == NumberFilter.TYPE_CELL) {
                PlaceSeeker.CellPhoneInfo cin = seeker.cellFind(fr.filtered);
                // Fields of cin may be null when no record covered the number; they are cached as
                // the answer all the same.
                if (cin != null) {
                    cardTypeCached = cin.cardType;
                    districtCached = cin.district;
                    placeCached = cin.place;
                    flag = true;
                    lastNumber = number;
                }
            } else if (fr.phoneType == NumberFilter.TYPE_OCS) {
                // The place is the phone book entry's name, looked up by the full number rather
                // than the filtered key.
                cardTypeCached = seeker.operatorFind(fr.filtered);
                districtCached = 0;
                PhoneBook phone = PhoneBook.getPhoneBooks().get(number);
                placeCached = null != phone ? phone.getName() : null;
                flag = true;
                lastNumber = number;
            }
        }
        return flag;
    }

    public void close() {
        seeker.close();
    }
}
