package com.dralevan.investforex;

/**
 * Adds nothing; every behaviour comes from the com.garvatix.ifx superclass.
 */
public class WidgetPositionProvider extends com.garvatix.ifx.WidgetPositionProvider {
}
