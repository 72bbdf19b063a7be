/*
 * Tab colorizer giving every tab the same divider and indicator colors, read once from the
 * TabPagerAttr styled attributes with white as the fallback.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.garvatix.ifx.R;
import com.garvatix.ifx.view.SlidingTabLayout;

public class IfxTabColorizer implements SlidingTabLayout.TabColorizer {
    private final int mDividerColor;
    private final int mIndicatorColor;

    public IfxTabColorizer(Context context) {
        TypedArray ta = context.obtainStyledAttributes(R.styleable.TabPagerAttr);
        mDividerColor = ta.getColor(0, Color.WHITE);
        mIndicatorColor = ta.getColor(2, Color.WHITE);
        // The TypedArray is recycled once both colors have been copied into fields.
        ta.recycle();
    }

    @Override
    public int getIndicatorColor(int position) {
        return mIndicatorColor;
    }

    @Override
    public int getDividerColor(int position) {
        return mDividerColor;
    }
}
