package com.garvatix.ifx.activity.helper;

import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;

/**
 * Input filter that rejects any edit leaving more than digitsAfterDot digits after a single '.' or
 * ',' separator.
 */
public class DecimalPlacesFilter extends DigitsKeyListener {
    
    private final boolean sign;
    private final int digitsAfterDot;
    
    public DecimalPlacesFilter(int digitsAfterDot) {
        super(false, true);
        sign = false;
        this.digitsAfterDot = digitsAfterDot;
    }
    
    public DecimalPlacesFilter(boolean sign, int digitsAfterDot) {
        super(sign, true);
        this.sign = sign;
        this.digitsAfterDot = digitsAfterDot;
    }
    
    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the full text as it would be after the edit, so the check sees the result and not
        // only the inserted characters.
        String text = dest.toString().substring(0, dstart) + source.subSequence(start, end)
                + dest.toString().substring(dend);
        
        // Pasted text gets commas replaced by dots; single characters are accepted as typed
        String replaced = (source.subSequence(start, end).length() > 1) ? source.subSequence(start, end).toString().replace(",", ".") : null;

        // Returning null keeps the edit as typed and "" drops it. Example: with digitsAfterDot 2,
        // typing "4" into "1.23" gives "1.234", which is dropped.
        return isValidNumericDecimal(text, digitsAfterDot) ? replaced : "";
    }

    /**
     * Checks if String is valid decimal.
     * 
     * @param input   Integer or decimal value
     * @param digits  Count of digits after dot separator
     * @return        True if valid decimal
     */
    private boolean isValidNumericDecimal(String input, int digits) {
        
        boolean result = true;
        
        // With sign enabled, one leading '+' or '-' is removed before the checks, so "-1.5" is
        // validated as "1.5".
        if (sign && !TextUtils.isEmpty(input)) {
            if (input.startsWith("-") || input.startsWith("+")) {
                input = input.substring(1, input.length());
            }
        }
        
        int countDots = 0;
        // Empty input has no characters to reject and passes as valid.
        char[] chars = input.toCharArray();
        
        String delimiter = null;
        for (char c : chars) {
            
            // Check if value contains only integer and '.' or ',' symbols
            if (!Character.isDigit(c) && c != '.' && c != ',' ) {
                result = false;
                break;
            }
            if (c == '.' || c == ',') {
                countDots++;
                delimiter = Character.toString(c);
            }
        }
        
        // Fail if value contains more than one dot/comma
        if (countDots > 1) {
            result = false;
        } else {
            
            // Value has dot/comma, find string after it
            String substring = "";
            if (delimiter != null) {
                int indexOfDot = input.indexOf(delimiter.charAt(0));
                // A trailing separator such as "12." is allowed. split drops the empty trailing
                // part, so reading index 1 there would throw.
                if (indexOfDot < input.length() - 1) { //  not last symbol is dot/comma
                    // The separator is escaped because split takes a regex, where a bare '.'
                    // matches any character.
                    substring = input.split("\\" + delimiter)[1];
                }
            }
            if (substring.length() > digits) {
                result = false;
            }
        }
        
        return result;
    
    }

}
