package com.nd.sms;

/**
 * Exception used to indicate a content policy violation
 */
public class ContentRestrictionException extends RuntimeException {  // SUPPRESS CHECKSTYLE
    /**
     * Unchecked, so throwers need no throws clause; catching this type also catches its three
     * subclasses.
     */
    private static final long serialVersionUID = 516136015813043499L;

    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String error) {
        super(error);
    }

    public ContentRestrictionException(Exception ex) {
        super(ex);
    }
}
