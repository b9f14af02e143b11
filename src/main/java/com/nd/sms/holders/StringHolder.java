package com.nd.sms.holders;

/**
 * An out parameter: the callee puts a string into value for the caller to read.
 */
public class StringHolder {

    public String value;

    public StringHolder() {
    }
}
