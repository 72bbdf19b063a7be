/*
 * RelativeLayout whose requestLayout re-measures itself in place at its current size and reaches
 * the parent only when the measured size differs from the size recorded at the last propagated
 * request.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class UnmodifiableRelativeLayout extends RelativeLayout {

    /**
     * Size recorded after the last request passed to the parent; both start at 0.
     */
    private int mMeasuredWidth, mMeasuredHeight;

    private final boolean isSizeFixed;

    public UnmodifiableRelativeLayout(final Context context) {
        super(context);
        isSizeFixed = true;
    }

    public UnmodifiableRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        isSizeFixed = true;
    }

    public UnmodifiableRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isSizeFixed = true;
    }


    @Override
    public void requestLayout() {
        // Re-measure in place; only propagate the request if the size changed
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            forceLayout();
            measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            // If the measured size is 300x80 and the recorded size is also 300x80, children are
            // laid out in the current bounds and redrawn without a parent layout pass; the first
            // request after measuring meets a recorded 0x0 and so propagates.
            if (mMeasuredWidth == getMeasuredWidth() && mMeasuredHeight == getMeasuredHeight()) {
                layout(getLeft(), getTop(), getRight(), getBottom());
                invalidate();
                return;
            }
        }
        super.requestLayout();
        mMeasuredWidth = getMeasuredWidth();
        mMeasuredHeight = getMeasuredHeight();
    }

}
