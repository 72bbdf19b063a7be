/*
 * Hashes a session id by appending a fixed postfix and taking SHA-256 of the UTF-8 bytes, returned
 * as lowercase hex.
 */
package com.garvatix.ga;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaUtils {
    private final static String KALTURA_SESSION_ID_POSTFIX = "KALTURA_SESSION_ID_POSTFIX_PLACEHOLDER";

    private static String computeHash(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        byte[] hash = digest.digest();
        // Signum 1 keeps the number positive and %064x zero-pads it, so a digest whose first byte
        // is 0x0A still yields 64 characters beginning "0a".
        return String.format("%064x", new BigInteger(1, hash));
    }

    public static String computeKalturaTokenHash(String sessionId) {
        try {
            return computeHash(sessionId + KALTURA_SESSION_ID_POSTFIX);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers get an empty string when SHA-256 is unavailable.
            return "";
        }
    }
}
