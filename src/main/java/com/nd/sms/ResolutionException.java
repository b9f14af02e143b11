package com.nd.sms;

/**
 * Exception used to indicate the picture resolution exceed maximum resolution.
 */
public final class ResolutionException extends ContentRestrictionException {
    /**
     * Extends ContentRestrictionException, so a catch of that base type also catches this.
     */
    private static final long serialVersionUID = 5509925632215500520L;
    public ResolutionException() {
        super();
    }

    public ResolutionException(String error) {
        super(error);
    }
}
