package com.nd.sms;

/**
 * Exception used to indicate a content policy violation
 */
public final class UnsupportContentTypeException extends ContentRestrictionException {
    /**
     * Extends ContentRestrictionException, so a catch of that base type also catches this.
     */
    private static final long serialVersionUID = 2684128059358484321L;
    public UnsupportContentTypeException() {
        super();
    }

    public UnsupportContentTypeException(String error) {
        super(error);
    }
}
