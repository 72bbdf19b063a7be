/*
 * Builds a StaticLayout with a maximum line count on every API level: from API 23 through
 * StaticLayout.Builder, and below it through a hidden 13-argument StaticLayout constructor found
 * by reflection. The constructor and one argument array are cached in static fields and reused on
 * each call, which is why both methods are synchronized. Text direction is always the locale
 * heuristic.
 */
package com.garvatix.ifx.util;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import com.garvatix.Log;

import java.lang.reflect.Constructor;

/**
 * Helper class for using StaticLayout with max lines for API < 23
 */

public class StaticLayoutHelper {

    private static final String TAG = "StaticLayoutHelper";

    private static boolean sInitialized;
    /**
     * Null when the lookup failed; below API 23, create then ends in an IllegalStateException.
     */
    private static Constructor<StaticLayout> sConstructor;
    private static Object sTextDirection;
    private static Object[] sConstructorArgs;


    /**
     * Runs the reflective lookup at most once; the finally block marks it done even on failure, so
     * a missing constructor is not searched for again.
     */
    private static synchronized void ensureInitialized() {

        if (sInitialized) {
            return;
        }

        try {

            sTextDirection = TextDirectionHeuristics.LOCALE;

            sConstructor = StaticLayout.class.getDeclaredConstructor(CharSequence.class,
                    int.class, int.class, TextPaint.class, int.class, Layout.Alignment.class,
                    TextDirectionHeuristic.class, float.class, float.class, boolean.class,
                    TextUtils.TruncateAt.class, int.class, int.class);

            sConstructor.setAccessible(true);

            // One shared array, refilled by each create call while holding the class lock.
            sConstructorArgs = new Object[13];
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "StaticLayout constructor with max lines not found.", e);
        } finally {
            sInitialized = true;
        }
    }

    public static synchronized StaticLayout create(CharSequence source, final int bufstart,
                                                   final int bufend, TextPaint paint, int outerwidth,
                                                   Layout.Alignment align,
                                                   float spacingmult, float spacingadd,
                                                   boolean includepad,
                                                   TextUtils.TruncateAt ellipsize, int ellipsizedWidth,
                                                   int maxlines) {

        // The argument slots must follow the getDeclaredConstructor parameter list above; for
        // example, slot 6 is the text direction and slot 7 the spacing multiplier.
        if (Build.VERSION.SDK_INT < 23) {
            ensureInitialized();

            try {
                sConstructorArgs[0] = source;
                sConstructorArgs[1] = bufstart;
                sConstructorArgs[2] = bufend;
                sConstructorArgs[3] = paint;
                sConstructorArgs[4] = outerwidth;
                sConstructorArgs[5] = align;
                sConstructorArgs[6] = sTextDirection;
                sConstructorArgs[7] = spacingmult;
                sConstructorArgs[8] = spacingadd;
                sConstructorArgs[9] = includepad;
                sConstructorArgs[10] = ellipsize;
                sConstructorArgs[11] = ellipsizedWidth;
                sConstructorArgs[12] = maxlines;

                return sConstructor.newInstance(sConstructorArgs);
            } catch (Exception ex) {
                // Any reflective failure, including a failed lookup, is rethrown unchecked with
                // the cause's text in the message.
                throw new IllegalStateException("Error creating StaticLayout with max lines: " + ex);
            }

        } else {
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(source, bufstart, bufend,
                    paint, outerwidth);

            builder.setAlignment(align);
            builder.setTextDirection(TextDirectionHeuristics.LOCALE);
            // setLineSpacing takes the additive spacing first and the multiplier second, the
            // reverse of this method's parameter order.
            builder.setLineSpacing(spacingadd, spacingmult);
            builder.setIncludePad(includepad);
            builder.setEllipsizedWidth(ellipsizedWidth);
            builder.setEllipsize(ellipsize);
            builder.setMaxLines(maxlines);

            return builder.build();
        }
    }
}
