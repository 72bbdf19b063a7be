package com.garvatix.ifx.controller.listener;

import android.text.InputType;
import android.text.method.DigitsKeyListener;

/**
 * Digits key listener that always reports a decimal number input type,
 * adding the signed flag when signs are allowed.
 */

public class SimpleDigitsKeyListener extends DigitsKeyListener {

    /**
     * Kept because the input type must reflect whether signs were allowed.
     */
    private final boolean signRequired;
    public SimpleDigitsKeyListener(boolean setSign, boolean setDec) {
        super(setSign, setDec);
        signRequired = setSign;
    }

    @Override
    public int getInputType() {
        // The decimal flag is set regardless of setDec; only the signed flag varies, e.g. signed
        // gives CLASS_NUMBER|SIGNED|DECIMAL.
        return (signRequired ? 
            InputType.TYPE_NUMBER_FLAG_SIGNED
         : 0
        ) | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
