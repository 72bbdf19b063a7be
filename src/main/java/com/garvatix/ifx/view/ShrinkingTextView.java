package com.garvatix.ifx.view;

/**
 * A TextView whose text size ShrinkingTextViewHelper fits to the measured width.
 */
public interface ShrinkingTextView {
    /**
     * Smallest size in pixels the text may shrink to.
     */
    float getMinTextSize();

    /**
     * Size in pixels the text starts from before it is shrunk; 0 when none was given.
     */
    float getInitialTextSize();

    int getMaxLines();

    int getMeasuredTextWidth();

    /**
     * Runs the plain TextView measure.
     */
    void onMeasureSuper(int widthMeasureSpec, int heightMeasureSpec);
}
