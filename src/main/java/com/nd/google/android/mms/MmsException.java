package com.nd.google.android.mms;

/**
 * Raised when an MMS message can't be loaded, stored or sent. The pdu package turns the
 * platform's com.google.android.mms.MmsException into this one.
 */
public class MmsException extends Exception {
    private static final long serialVersionUID = -7323249827281485390L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
