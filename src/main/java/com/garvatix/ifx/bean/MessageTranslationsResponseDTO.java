/*
 * Holds an array of translation key-value pairs behind a getter and setter.
 */
package com.garvatix.ifx.bean;

/**
 * data transfer of language settings for ciapi
 */
public class MessageTranslationsResponseDTO {

    private KeyValuePairDTO[] TranslationKeyValuePairs;

    public KeyValuePairDTO[] getTranslationKeyValuePairs() {
        return TranslationKeyValuePairs;
    }

    public void setTranslationKeyValuePairs(KeyValuePairDTO[] translationKeyValuePairs) {
        this.TranslationKeyValuePairs = translationKeyValuePairs;
    }
}
