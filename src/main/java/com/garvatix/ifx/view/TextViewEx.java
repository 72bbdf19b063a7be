/*
 * Text view that hands its measuring to ShrinkingTextViewHelper. The helper reads back the minimum
 * text size, line limit and starting text size, and calls onMeasureSuper to reach the normal
 * TextView measure. The constructor reads those limits from XML attributes. Each text change
 * requests a new layout so the helper measures again. setTextSize keeps the stored starting size
 * in step with sizes set from code.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvatix.ifx.R;

public class TextViewEx extends AppCompatTextView implements ShrinkingTextView {
    private static final float DEFAULT_MIN_TEXT_SIZE_DP = 10;

    private float initialTextSize;

    private final float minTextSizePx;
    private final int maxLines;

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewEx);
        // Defaults to 10dp in pixels; at a density of 2 this is 20px.
        minTextSizePx = attributes.getDimension(0, dipToPixels(DEFAULT_MIN_TEXT_SIZE_DP));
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
        // Neither attribute set gives 1 line plus the single-line transformation. singleLine set
        // to false with no maxLines gives 1 line with no transformation. maxLines set to 3 gives
        // 3.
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
        // The XML text size in pixels, or 0 when the attribute is absent.
        initialTextSize = textSizeAttrArray.getDimension(0, 0);
        textSizeAttrArray.recycle();
    }

    @Override
    public void onMeasureSuper(int widthMeasureSpec, int heightMeasureSpec) {
        // onMeasure here goes to the helper, so the helper needs this route to the platform
        // measure; calling onMeasure instead would loop back into the helper.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public float getMinTextSize() {
        return minTextSizePx;
    }

    @Override
    public int getMeasuredTextWidth() {
        return getMeasuredWidth();
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public float getInitialTextSize() {
        return initialTextSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ShrinkingTextViewHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
    }

    private float dipToPixels(float dip) {
        return dip * getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // New text may need another size, so layout runs again.
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Stored in pixels. For example, 16sp at a scaled density of 2 gives 32px.
        initialTextSize = TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(float size) {
        // Routing through the unit overload keeps initialTextSize updated. SP is the unit TextView
        // itself uses for this call.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
