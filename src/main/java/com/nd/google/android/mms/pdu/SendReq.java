package com.nd.google.android.mms.pdu;

/**
 * A message to send (an m-send-req); the platform's SendReq holds its headers and body.
 */
public class SendReq extends GenericPdu {

    public SendReq() {
        super(new com.google.android.mms.pdu.SendReq());
    }

    private com.google.android.mms.pdu.SendReq req() {
        return (com.google.android.mms.pdu.SendReq) mPdu;
    }

    public void setSubject(EncodedStringValue value) {
        req().setSubject(value);
    }

    public void setBody(PduBody body) {
        req().setBody(body);
    }

    public void setTo(EncodedStringValue[] value) {
        req().setTo(value);
    }

    public void setDate(long value) {
        req().setDate(value);
    }
}
