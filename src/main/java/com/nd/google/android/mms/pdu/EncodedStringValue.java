package com.nd.google.android.mms.pdu;

/**
 * An encoded string of an MMS header. The platform's EncodedStringValue does the encoding.
 */
public class EncodedStringValue extends com.google.android.mms.pdu.EncodedStringValue {

    public EncodedStringValue(String data) {
        super(data);
    }

    /**
     * Null for a null or empty array, as the platform's encodeStrings.
     */
    public static EncodedStringValue[] encodeStrings(String[] array) {
        if (array == null || array.length == 0) {
            return null;
        }
        EncodedStringValue[] encoded = new EncodedStringValue[array.length];
        for (int i = 0; i < array.length; i++) {
            encoded[i] = new EncodedStringValue(array[i]);
        }
        return encoded;
    }
}
