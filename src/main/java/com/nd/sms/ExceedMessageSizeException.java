package com.nd.sms;

/**
 * Exception used to indicate the message size exceed maximum size.
 */
public final class ExceedMessageSizeException extends ContentRestrictionException {
    /**
     * Extends ContentRestrictionException, so a catch of that base type also catches this.
     */
    private static final long serialVersionUID = 6647713416796190850L;
    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String error) {
        super(error);
    }
}
