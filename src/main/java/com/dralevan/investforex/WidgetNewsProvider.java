package com.dralevan.investforex;

/**
 * Adds nothing; every behaviour comes from the com.garvatix.ifx superclass.
 */
public class WidgetNewsProvider extends com.garvatix.ifx.WidgetNewsProvider {
}
