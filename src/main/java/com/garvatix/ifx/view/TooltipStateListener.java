package com.garvatix.ifx.view;

/**
 * Implemented by a host activity that decides whether its fragments may show a tooltip now.
 */
public interface TooltipStateListener {
    boolean isShowTooltipAllowed();
}
