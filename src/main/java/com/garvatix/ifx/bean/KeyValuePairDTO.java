package com.garvatix.ifx.bean;

/**
 * One translation or setting pair: a key and its value, both text.
 */
public class KeyValuePairDTO {

    private String Key;
    private String Value;

    public String getKey() {
        return Key;
    }

    public String getValue() {
        return Value;
    }
}
