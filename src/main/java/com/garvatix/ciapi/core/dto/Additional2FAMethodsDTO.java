/*
 * Holds one extra second-factor contact as a Serializable bean: two int ids and a String value,
 * each with a plain getter and setter.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class Additional2FAMethodsDTO implements Serializable {
    private int ContactId;
    private int ContactCategoryId;
    /**
     * Stored exactly as given, since nothing in this class checks its format.
     */
    private String Value;

    public int getContactId() {
        return this.ContactId;
    }

    public void setContactId(int contactId) {
        this.ContactId = contactId;
    }

    public int getContactCategoryId() {
        return this.ContactCategoryId;
    }

    public void setContactCategoryId(int contactCategoryId) {
        this.ContactCategoryId = contactCategoryId;
    }

    public String getValue() {
        return this.Value;
    }

    public void setValue(String value) {
        this.Value = value;
    }
}
