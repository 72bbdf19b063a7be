/*
 * Toggle button that hands its measuring to ShrinkingTextViewHelper, which reads back the minimum
 * text size, line limit and starting size from the constructor. It can also place a tinted
 * drawable on one side from XML attributes. A read-only mode makes the button ignore touches. Each
 * text change requests a new layout so the helper measures again.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import androidx.core.graphics.drawable.DrawableCompat;

import com.garvatix.ifx.R;

public class ToggleButtonEx extends ToggleButton implements ShrinkingTextView {
    /**
     * These match the integer values read from attribute index 2 to pick the side for the
     * drawable.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_TOP = 1;
    private static final int GRAVITY_RIGHT = 2;
    private static final int GRAVITY_BOTTOM = 3;

    private static final float DEFAULT_MIN_TEXT_SIZE_DP = 10;

    private final float minTextSizePx;
    private final int maxLines;
    private final float initialTextSize;

    private boolean mReadOnly = false;

    public ToggleButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleButtonEx);
        minTextSizePx = attributes.getDimension(0, dipToPixels(DEFAULT_MIN_TEXT_SIZE_DP));

        // index 1: drawable, 2: drawable position, 3: drawable tint
        if (attributes.hasValue(1)) {
            // With no position given, the drawable goes on top (1).
            final int gravity = attributes.getInteger(2, 1);
            // The drawable is wrapped so that DrawableCompat can tint it.
            final Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(attributes.getResourceId(1, -1)));

            if (attributes.hasValue(3)) {
                DrawableCompat.setTintList(drawable,
                        getResources().getColorStateList(attributes.getResourceId(3, -1)));
            }

            // A position outside 0 to 3 matches no case, so the drawable is not placed.
            switch (gravity) {
                case GRAVITY_LEFT:
                    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    break;
                case GRAVITY_TOP:
                    setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    break;
                case GRAVITY_RIGHT:
                    setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case GRAVITY_BOTTOM:
                    setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                    break;
            }
        }

        attributes.recycle();

        int singleLineAttr[] = { android.R.attr.singleLine };
        TypedArray singleLineAttributes = getContext().obtainStyledAttributes(attrs, singleLineAttr);
        boolean singleLine = singleLineAttributes.getBoolean(0, true);
        boolean singleLineSet = singleLineAttributes.hasValue(0);
        singleLineAttributes.recycle();

        int maxLinesAttr[] = { android.R.attr.maxLines };
        TypedArray maxLinesArray = getContext().obtainStyledAttributes(attrs, maxLinesAttr);
        boolean maxLinesSet = maxLinesArray.hasValue(0);
        // singleLine set to true gives 1 line. Otherwise maxLines is used, or 1 when it is absent.
        // The single-line transformation applies when singleLine is set to true or when neither
        // attribute is set.
        if (singleLine && singleLineSet) {
            maxLines = 1;
        } else {
            maxLines = maxLinesArray.getInteger(0, 1);
        }

        if ((singleLine && singleLineSet) || (!singleLineSet && !maxLinesSet)) {
            setTransformationMethod(new SingleLineTransformationMethod());
        }
        setMaxLines(maxLines);

        maxLinesArray.recycle();

        int textSizeAttr[] = { android.R.attr.textSize };
        TypedArray textSizeAttrArray = getContext().obtainStyledAttributes(attrs, textSizeAttr);
        // Read once here and final. This class does not override setTextSize, so sizes set later
        // from code leave this value unchanged.
        initialTextSize = textSizeAttrArray.getDimension(0, 0);
        textSizeAttrArray.recycle();
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When read-only, the event is reported as handled without reaching the button, so a tap
        // cannot toggle it. Otherwise touches are dispatched as normal.
        return mReadOnly || super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ShrinkingTextViewHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int getMeasuredTextWidth() {
        return getMeasuredWidth();
    }

    @Override
    public float getMinTextSize() {
        return minTextSizePx;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void onMeasureSuper(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper uses this to reach the platform measure, since onMeasure here calls the
        // helper.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private float dipToPixels(float dip) {
        return dip * getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public float getInitialTextSize() {
        return initialTextSize;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // New text may need another size, so layout runs again.
        requestLayout();
    }
}
