package com.garvatix.ifx.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the service that fills the widgets of a BaseWidgetProvider while the user is logged in.
 * Read at run time (WidgetController.getWidgetAnnotation) from the provider or its superclasses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Widget {

    /**
     * Fully qualified class name of the service.
     */
    String service();
}
