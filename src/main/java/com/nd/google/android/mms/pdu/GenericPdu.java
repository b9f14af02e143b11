package com.nd.google.android.mms.pdu;

/**
 * An MMS message as the platform's pdu classes hold it, plus the SIM value of the row it was read
 * from (-1 when unknown), which persistSecret writes back.
 */
public class GenericPdu {
    final com.google.android.mms.pdu.GenericPdu mPdu;
    private int mMmsFieldValue = -1;

    GenericPdu(com.google.android.mms.pdu.GenericPdu pdu) {
        mPdu = pdu;
    }

    public int getMessageType() {
        return mPdu.getMessageType();
    }

    public void setMmsFieldValue(int value) {
        mMmsFieldValue = value;
    }

    public int getMmsFieldValue() {
        return mMmsFieldValue;
    }
}
