/*
 * Pairs the message keys to translate with the numeric culture to use, as plain mutable properties
 * with no checks.
 */
package com.garvatix.ciapi.core.dto;

/**
 * A DTO structure used to request translated messages.
 */

public class ApiClientApplicationMessageTranslationRequestDTO {
    private String[] InterestedTranslationKeys;
    private int CultureId;

    public String[] getInterestedTranslationKeys() {
        return InterestedTranslationKeys;
    }

    /**
     * Keeps the caller's array itself, so later edits to that array show through the getter.
     */
    public void setInterestedTranslationKeys(String[] interestedTranslationKeys) {
        InterestedTranslationKeys = interestedTranslationKeys;
    }

    public int getCultureId() {
        return CultureId;
    }

    public void setCultureId(int cultureId) {
        CultureId = cultureId;
    }
}
