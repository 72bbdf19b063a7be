/*
 * Makes canScroll report true for any view that is an instance of a configured class, and
 * otherwise defers to the StateViewPager base.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garvatix.ifx.util.StateViewPager;

public class NonSwipeableStateViewPager extends StateViewPager {

    private Class excludeFromScroll;

    public NonSwipeableStateViewPager(Context context) {
        super(context);
    }

    public NonSwipeableStateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A null class disables the check; isInstance also matches subclasses.
        if (excludeFromScroll != null && excludeFromScroll.isInstance(v)) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    public void setExcludeFromScroll(Class excludeFromScroll) {
        this.excludeFromScroll = excludeFromScroll;
    }
}
