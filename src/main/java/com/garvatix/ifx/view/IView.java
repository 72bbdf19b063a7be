package com.garvatix.ifx.view;

/**
 * A control whose enabled state follows the market status (see GridMarketStatusSelector).
 */
public interface IView {
    void setEnabled(boolean enabled);
}
