/*
 * Looks up places and card types in a binary table copied from the app assets to the files
 * directory under a name that carries versionCode. The constructor starts a thread that copies the
 * asset if that file is missing, opens it read-only and reads the header counts. Until then the
 * counts are zero, so the searches run no steps and find nothing. Layout, all little-endian: a
 * 3-byte cell record count, 2-byte district and place counts, then 8-byte cell records, 4-byte
 * district records, 32-byte place names and 32-byte card type names. cellFind and fixLineFind
 * binary-search the records and turn ids into names.
 */
package com.nd.sms.place;

import android.content.Context;

import com.nd.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class PlaceSeeker {
    private static final String TAG = "PlaceSeeker";
    public static final String FILE_NAME = "pb_out.dat";
    /**
     * Name slots hold up to sixteen 16-bit character codes, read until a zero code or the slot's
     * end.
     */
    public static final int PLACE_LENGTH = 32;
    public static final int TYPE_LENGTH = 32;
    public static final int CELLPHONE_LENGTH = 8;
    public static final int DISTRICT_LENGTH = 4;
    /**
     * Cell records begin at this byte offset; AnalysisHeader reads the counts from the start of
     * the file.
     */
    public static final int HEADER_LENGTH = 9;
    private int totalCount = 0;
    private int districtCount = 0;
    private int placeCount = 0;
    private RandomAccessFile raf = null;
    /**
     * Appended to the file name, so raising it makes the next start copy a fresh file; copyFile
     * deletes the files with suffixes 1 to versionCode-1.
     */
    private int versionCode = 5;
    /**
     * Guards raf and the counts; each lookup's seek and reads share one file pointer and must not
     * interleave with other lookups or with opening.
     */
    private Object mLock = new Object();

    public static class CellPhoneInfo {
        public int district;
        public String place;
        public String cardType;
        public String digits;
    }

    public PlaceSeeker(final Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    // The path has no suffix yet; with versionCode 5 the file is pb_out.dat5.
                    String path = context.getFilesDir().getPath() + "/" + FILE_NAME;
                    File file = new File(path + versionCode);
                    if (!file.exists()) {
                        copyFile(context, path);
                    }

                    try {
                        // copyFile already opened raf and read the header, so this closes that
                        // handle before reopening and reading the header again.
                        close();
                        raf = new RandomAccessFile(path + versionCode, "r");
                        AnalysisHeader();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    private void copyFile(Context context, String path) {
        Log.v(TAG, "CopyFileThread start");
        InputStream in = null;
        FileOutputStream out = null;

        try {
            in = context.getAssets().open(FILE_NAME);
            File file = new File(path + versionCode);
            file.createNewFile();
            // The file was absent and was just created, so append mode writes from offset 0.
            out = new FileOutputStream(file, true);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            out.flush();

            // remove copies left by older versions
            for (int i = 1; i < versionCode; i++) {
                File outFile = new File(path + i);
                if (outFile.exists()) {
                    outFile.delete();
                }
            }

            raf = new RandomAccessFile(path + versionCode, "r");
            AnalysisHeader();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is removed so the next construction copies again instead of opening a
            // truncated table.
            new File(path + versionCode).delete();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.v(TAG, "CopyFileThread end");
    }

    /**
     * Each 8-byte record holds a first int (low 5 bits: range length, bits 5 to 15: district, top
     * 16 bits: card type id) and a second int (low 20 bits: first number of the range, top 12
     * bits: place id). A record covers num_enc to num_enc+area_len inclusive. With no hit, place
     * is null and district is 0, but the object is still returned.
     */
    public CellPhoneInfo cellFind(String toFind) {
        int lowCursor = 0, highCursor = totalCount - 1;
        int midCursor, midnum, num_enc, area_len, first, second;
        CellPhoneInfo info = new CellPhoneInfo();
        // toFind is the six-digit key from NumberFilter, e.g. "381234" gives 381234, well within
        // the 20-bit range field.
        int digit = CommonHelper.parseToInt(toFind);

        info.digits = toFind;
        info.place = null;

        synchronized (mLock) {
            // Read again under the lock because the loading thread may set totalCount after the
            // first read.
            highCursor = totalCount - 1;
            while (lowCursor <= highCursor) {
                midCursor = (lowCursor + highCursor) >> 1;
                midnum = HEADER_LENGTH + midCursor * CELLPHONE_LENGTH;
                try {
                    raf.seek(midnum);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                first = getIntData();
                second = getIntData();

                num_enc = second & 0xfffff;
                area_len = first & 0x1f;
                // Example: a record with num_enc 381200 and area_len 31 ends at 381231, so key
                // 381234 moves the search to higher records.
                if ((num_enc + area_len) < digit) {
                    lowCursor = midCursor + 1;
                } else if (num_enc <= digit) {
                    info.district = ((first & 0xffff) >> 5);
                    info.place = findPlaceByPID(second >>> 20);
                    info.cardType = findCardTypeByTID(first >>> 16);
                    break;
                } else {
                    highCursor = midCursor - 1;
                }
            }
        }

        return info;
    }

    /**
     * Each district record is one int: the low 16 bits are the area code as a number and the high
     * 16 bits are a place id. parseToInt drops the leading zero, so "021" is searched as 21 and
     * "0755" as 755. The result is null when no exact match exists.
     */
    public String fixLineFind(String toFind) {
        String result = null;

        int lowCursor = 0, highCursor = districtCount - 1;
        int midCursor, midnum;
        int district, place_id, first;
        int digit = CommonHelper.parseToInt(toFind);

        synchronized (mLock) {
            highCursor = districtCount - 1;
            while (lowCursor <= highCursor) {
                midCursor = (lowCursor + highCursor) >> 1;
                midnum = HEADER_LENGTH + totalCount * CELLPHONE_LENGTH
                        + midCursor * DISTRICT_LENGTH;
                try {
                    raf.seek(midnum);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                first = getIntData();
                district = first & 0xffff;
                if (digit > district) {
                    lowCursor = midCursor + 1;
                }

                else if (digit >= district) {
                    place_id = first >>> 16;
                    result = findPlaceByPID(place_id);
                    break;
                } else {
                    highCursor = midCursor - 1;
                }
            }
        }

        return result;
    }

    public String operatorFind(String toFind) {
        return null;
    }

    /**
     * The place table follows both record tables; names are read as 16-bit codes until a zero or
     * 16 codes.
     */
    private String findPlaceByPID(int id) {
        StringBuilder res;
        String place = null;

        try {
            raf.seek(HEADER_LENGTH + totalCount * CELLPHONE_LENGTH + districtCount * DISTRICT_LENGTH
                    + id * PLACE_LENGTH);
        } catch (IOException e) {
            e.printStackTrace();
        }

        res = new StringBuilder();
        for (int i = 0; i < 16; ++i) {
            int value = getShortData();
            if (value == 0) {
                break;
            } else {
                res.append((char) value);
            }
        }

        // res is always set, so an empty slot yields an empty string rather than null.
        if (res != null) {
            place = res.toString();
        }

        return place;
    }

    private String findCardTypeByTID(int id) {
        StringBuilder res;
        String cardType = null;

        try {
            // Card type names sit after the place table, one 32-byte slot per type id.
            raf.seek(HEADER_LENGTH + totalCount * CELLPHONE_LENGTH + districtCount * DISTRICT_LENGTH
                    + placeCount * PLACE_LENGTH + id * TYPE_LENGTH);
        } catch (IOException e) {
            e.printStackTrace();
        }

        res = new StringBuilder();
        for (int i = 0; i < 16; ++i) {
            int value = getShortData();
            if (value == 0) {
                break;
            } else {
                res.append((char) value);
            }
        }

        if (res != null) {
            cardType = res.toString();
        }

        return cardType;
    }

    public void close() {
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads sequentially from the current position, so raf must be freshly opened at offset 0;
     * both callers open it just before.
     */
    private void AnalysisHeader() {
        totalCount = getTotalData();
        districtCount = getShortData();
        placeCount = getShortData();
    }

    /**
     * Two bytes little-endian: bytes 0x2C, 0x01 give 0x012C = 300.
     */
    private int getShortData() {
        int value = 0;

        try {
            int first = raf.read();
            int second = raf.read();
            value = first | second << 8;
        } catch (IOException e) {
        }

        return value;
    }

    /**
     * Four bytes little-endian: 0x01, 0x02, 0x03, 0x04 give 0x04030201.
     */
    private int getIntData() {
        int value = 0;

        try {
            int first = raf.read();
            int second = raf.read();
            int third = raf.read();
            int fourth = raf.read();
            value = second << 8 | first | third << 16 | fourth << 24;
        } catch (IOException e) {
        }

        return value;
    }

    /**
     * Three bytes little-endian, used only for the cell record count in the header.
     */
    private int getTotalData() {
        int value = 0;

        try {
            int first = raf.read();
            int second = raf.read();
            int third = raf.read();
            value = second << 8 | first | third << 16;
        } catch (IOException e) {
        }

        return value;
    }
}
