package com.nd.google.android.mms.pdu;

/**
 * The parts of an MMS message; the platform's PduBody holds them.
 */
public class PduBody extends com.google.android.mms.pdu.PduBody {
}
