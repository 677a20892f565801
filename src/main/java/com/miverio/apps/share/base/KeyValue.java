package com.miverio.apps.share.base;

/**
 * A mutable pair of key and value strings; AppSettings uses it for its choice lists.
 */
public class KeyValue {

    public String key;
    public String value;


    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
