package com.dralevan.investforex;

/**
 * Adds nothing; every behaviour comes from the com.garvatix.ifx superclass.
 */
public class WidgetSinglePositionProvider extends com.garvatix.ifx.WidgetSinglePositionProvider {
}
