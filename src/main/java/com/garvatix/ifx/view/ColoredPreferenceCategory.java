package com.garvatix.ifx.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

/**
 * Preference category whose title is drawn in the theme's accent colour.
 */
public class ColoredPreferenceCategory extends PreferenceCategory {

    public ColoredPreferenceCategory(Context context) {
        super(context);
    }

    public ColoredPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColoredPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The category row is the title TextView itself in the framework layouts; other layouts
        // carry it as android.R.id.title.
        TextView title = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setTextColor(Common.getAttributeValue(getContext(), R.attr.colorAccent));
        }
    }
}
