/*
 * Static helpers for Tooltip: dp to pixel conversion, the bubble colour taken from the theme, and
 * the bubble view itself. That view is a vertical layout with the message above a bold, all caps
 * button whose click is passed in by the caller.
 */
package com.garvatix.ifx.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the parts of a tooltip: its bubble with the message and the confirming button, and the
 * sizes and colour they share.
 */
public class TooltipUtils {

    /**
     * Layout of the bubble's content: DEFAULT puts the button centred under the message, CORNER
     * puts it in the bubble's bottom end corner.
     */
    public enum DefaultType {
        DEFAULT,
        CORNER
    }

    private static final int CORNER_RADIUS_DP = 4;

    private static final int BUTTON_TOP_MARGIN_DP = 8;

    private static final int TEXT_SIZE_SP = 14;

    private TooltipUtils() {
    }

    /**
     * Converts with the screen's density and rounds to the nearest pixel. Example: 8dp at density
     * 2.625 is 21px.
     */
    static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The theme's accent colour, dark grey when the theme has none.
     */
    static int bubbleColor(Context context) {
        TypedValue value = new TypedValue();
        // The type check accepts only a colour value, not some other kind of resource value the
        // attribute might resolve to; anything else falls back to dark grey.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            // The same colour fills both the bubble and the arrow, so the two look joined.
            return value.data;
        }
        return Color.DKGRAY;
    }

    static View createContentView(Context context, CharSequence text, String buttonText, DefaultType type,
                                  int padding, View.OnClickListener onButtonClick) {
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        // One padding value is used on all four sides, inside the rounded background.
        bubble.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(bubbleColor(context));
        background.setCornerRadius(dpToPx(context, CORNER_RADIUS_DP));
        bubble.setBackground(background);

        TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        // WRAP_CONTENT lets the width limit Tooltip passes to measure() wrap long text onto more
        // lines.
        bubble.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The button is a plain TextView with a click listener, so it takes the bubble's look
        // rather than a button style.
        TextView button = new TextView(context);
        button.setText(buttonText);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(true);
        button.setOnClickListener(onButtonClick);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dpToPx(context, BUTTON_TOP_MARGIN_DP);
        // In the vertical bubble this gravity moves the button only sideways: to the end side for
        // CORNER, centred otherwise.
        buttonParams.gravity = type == DefaultType.CORNER ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        bubble.addView(button, buttonParams);
        return bubble;
    }
}
