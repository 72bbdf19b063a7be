package com.garvatix.ifx.view;

/**
 * A price shown in three parts (see Common.applyPriceToView), the middle part optionally enlarged.
 */
public interface SplitPriceView {
    /**
     * The parts arrive last part first, as Common.splitPrice passes them.
     */
    void setPriceDigits(String lastPart, String middlePart, String firstPart);

    void setUseZoom(boolean useZoom);
}
