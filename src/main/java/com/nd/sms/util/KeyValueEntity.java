package com.nd.sms.util;

/**
 * A key and its text, e.g. a contact group's row id and its title.
 */
public class KeyValueEntity {
    private long key;
    private String value;

    public KeyValueEntity(long key, String value) {
        this.key = key;
        this.value = value;
    }

    public long getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
