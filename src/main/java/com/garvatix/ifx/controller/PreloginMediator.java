/*
 * Picks a username and password pair for pre-login from the target brand and the device's default
 * locale country. getAccountCreds tests the brands in a fixed order and hands the first matching
 * brand's map to getFromHashMap. getFromHashMap looks up the key that getLocale derives from the
 * country, then falls back to the map's default entry, then to the shared default pair. The maps
 * are filled once when the class loads and nothing here changes them afterwards.
 */
package com.garvatix.ifx.controller;

import android.util.Pair;

import com.garvatix.ifx.util.Common;

import java.util.HashMap;
import java.util.Locale;

public class PreloginMediator {

    /**
     * Pair returned for any brand that none of the checks in getAccountCreds match, and the last
     * fallback in getFromHashMap.
     */
    private static final String ANYBRAND_DEFAULT_USERNAME = "<demo-username-1>";
    private static final String ANYBRAND_DEFAULT_PASSWORD = "<demo-password-1>";

    private static final String CITYINDEX_BRAND = "cityindex";
    private static final String FOREX_BRAND = "forexcom";
    private static final String ALLY_BRAND = "ally";

    private static final String CITYINDEX_DEFAULT_USERNAME = "<demo-username-2>";
    private static final String CITYINDEX_DEFAULT_PASSWORD = "<demo-password-1>";

    private static final String FOREX_US_USERNAME = "<demo-username-2>";
    private static final String FOREX_US_PASSWORD = "<demo-password-2>";

    private static final String FOREX_UK_USERNAME = "<demo-username-3>";
    private static final String FOREX_UK_PASSWORD = "<demo-password-2>";

    private static final String FOREX_JP_USERNAME = "<demo-username-4>";
    private static final String FOREX_JP_PASSWORD = "<demo-password-2>";

    private static final String ALLY_DEFAULT_USERNAME = "<demo-username-5>";
    private static final String ALLY_DEFAULT_PASSWORD = "<demo-password-3>";

    /**
     * Keys of the per-brand maps; getLocale turns GB, JP and US country codes into the first three
     * and everything else into the default key.
     */
    private static final String US_LOCALE = "united_states";
    private static final String UK_LOCALE = "united_kingdom";
    private static final String JP_LOCALE = "japan";
    private static final String DEFAULT_LOCALE = "default";

    private static Pair<String, String> DEFAULT_ACCOUNT_CREDS =
            Pair.create(ANYBRAND_DEFAULT_USERNAME, ANYBRAND_DEFAULT_PASSWORD);

    private static HashMap<String, Pair<String, String>> FOREX_PRELOGIN_CREDS =
        new HashMap<String, Pair<String, String>>(){{
            // The default key holds the same pair as the US key, so a device in France gets the US
            // pair.
            put(DEFAULT_LOCALE, new Pair<>(FOREX_US_USERNAME, FOREX_US_PASSWORD));
            put(US_LOCALE, new Pair<>(FOREX_US_USERNAME, FOREX_US_PASSWORD));
            put(UK_LOCALE, new Pair<>(FOREX_UK_USERNAME, FOREX_UK_PASSWORD));
            put(JP_LOCALE, new Pair<>(FOREX_JP_USERNAME, FOREX_JP_PASSWORD));
        }};

    private static HashMap<String, Pair<String, String>> ALLY_PRELOGIN_CREDS =
        new HashMap<String, Pair<String, String>>(){{
            // Only the default key exists, so every locale lookup on this map misses and resolves
            // to this entry.
            put(DEFAULT_LOCALE, new Pair<>(ALLY_DEFAULT_USERNAME, ALLY_DEFAULT_PASSWORD));
        }};

    private static HashMap<String, Pair<String, String>> CITYINDEX_PRELOGIN_CREDS =
            new HashMap<String, Pair<String, String>>(){{
                put(DEFAULT_LOCALE,
                        new Pair<>(CITYINDEX_DEFAULT_USERNAME, CITYINDEX_DEFAULT_PASSWORD));
            }};

    /**
     * Checks run in order and the first match wins, so if more than one brand check were true,
     * forex would take precedence over cityindex and ally.
     */
    public static Pair<String, String> getAccountCreds() {
        if (Common.isTargetBrand(FOREX_BRAND)) {
            return getFromHashMap(FOREX_PRELOGIN_CREDS);
        }
        if (Common.isTargetBrand(CITYINDEX_BRAND)) { // Cityindex
            return getFromHashMap(CITYINDEX_PRELOGIN_CREDS);
        }
        if (Common.isTargetBrand(ALLY_BRAND)) {
            return getFromHashMap(ALLY_PRELOGIN_CREDS);
        }

        // Common case for all other brands
        return DEFAULT_ACCOUNT_CREDS;
    }

    private static Pair<String, String> getFromHashMap(HashMap<String, Pair<String, String>> map) {
        // Two-step fallback. For example, on the ally map with a GB device, the lookup of
        // united_kingdom returns null and the lookup of default returns the ally pair.
        Pair<String, String> creds = map.get(getLocale());
        if (creds == null) {
            creds = map.get(DEFAULT_LOCALE);
            // Reached only when a map has no default key; each of the three maps here has one.
            if (creds == null) {
                creds = DEFAULT_ACCOUNT_CREDS;
            }
        }
        return creds;
    }

    private static String getLocale() {
        Locale locale = Controller.getInstance().getApplication().getDefaultLocale();
        // The country is compared case-insensitively, so a locale of en_GB yields united_kingdom.
        // An empty or unlisted country, such as FR, yields default.
        if (locale.getCountry().equalsIgnoreCase("GB")) {
            return UK_LOCALE;
        }
        if (locale.getCountry().equalsIgnoreCase("JP")) {
            return JP_LOCALE;
        }
        if (locale.getCountry().equalsIgnoreCase("US")) {
            return US_LOCALE;
        }
        return DEFAULT_LOCALE;
    }
}
