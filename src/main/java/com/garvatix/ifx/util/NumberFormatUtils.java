package com.garvatix.ifx.util;

public class NumberFormatUtils {
    /**
     * Provide float format string
     * Example:
     * round 0  -> "%.0f"
     * round 2 -> "%.2f"
     *
     * @param decimalLength round of decimal number
     * @return format string
     */
    public static String provideFloatFormater(int decimalLength) {
        // For example, 3 gives "%.3f". A negative length produces a pattern that String.format
        // rejects.
        return "%." + String.valueOf(decimalLength) + "f";
    }
}
