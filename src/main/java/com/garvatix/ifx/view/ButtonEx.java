/*
 * A button that shrinks its text to fit and can draw one centred image over its label. The
 * constructor reads the minimum text size, line limit, initial text size and image from XML into
 * final fields. onMeasure hands measuring to ShrinkingTextViewHelper, and the interface getters
 * and onMeasureSuper supply what that measuring reads. Text changes trigger a new layout so the
 * fit is redone, and onDraw paints the image after the normal button drawing.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatButton;

import com.garvatix.ifx.R;

public class ButtonEx extends AppCompatButton implements ShrinkingTextView, IView {

    private static final float DEFAULT_MIN_TEXT_SIZE_DP = 10;
    private final float minTextSizePx;
    private final Drawable image;
    private final int maxLines;
    private final float initialTextSize;

    public ButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ButtonEx);

        // Falls back to 10 dp converted to pixels, e.g. 20 px at density 2.0.
        minTextSizePx = ta.getDimension(R.styleable.ButtonEx_minTextSize, dipToPixels(DEFAULT_MIN_TEXT_SIZE_DP));

        ta.recycle();

        int[] attrsSingleLine = {android.R.attr.singleLine};
        TypedArray a_singleLine = getContext().obtainStyledAttributes(attrs, attrsSingleLine);
        boolean singleLine = a_singleLine.getBoolean(0, true);
        boolean haveSingleLine = a_singleLine.hasValue(0);
        a_singleLine.recycle();
        int[] attrsMaxLines = {android.R.attr.maxLines};
        TypedArray a_maxlines = getContext().obtainStyledAttributes(attrs, attrsMaxLines);
        boolean haveMaxLines = a_maxlines.hasValue(0);
        // An explicit singleLine true forces one line; otherwise android:maxLines is used,
        // defaulting to 1.
        if (singleLine && haveSingleLine) {
            maxLines = 1;
        } else {
            maxLines = a_maxlines.getInteger(0, 1);
        }

        // Applies when singleLine is explicitly true or when neither attribute is given; maxLines
        // alone lets the text wrap.
        if ((singleLine && haveSingleLine) || (!haveSingleLine && !haveMaxLines)) {
            setTransformationMethod(new SingleLineTransformationMethod());
        }
        setMaxLines(maxLines);
        a_maxlines.recycle();

        int[] textSizeAttrs = {android.R.attr.textSize};
        TypedArray textSizeA = getContext().obtainStyledAttributes(attrs, textSizeAttrs);
        // Zero when no android:textSize resolves.
        initialTextSize = textSizeA.getDimension(0, 0);
        textSizeA.recycle();

        int[] attrSrc = {android.R.attr.src};
        TypedArray a = getContext().obtainStyledAttributes(attrs, attrSrc);
        image = a.getDrawable(0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // подбираем размер текста при каждом onMeasure
        ShrinkingTextViewHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (image != null) {

            int l;
            int r;
            int t;
            int b;

            float scaleH = -1;
            float scaleW = -1;

            // On each axis, a larger view keeps the image at its intrinsic size and centres it;
            // otherwise a scale is recorded for that axis and the other axis keeps its -1 marker.
            if (getHeight() > image.getIntrinsicHeight()) {
                b = image.getIntrinsicHeight();
                t = (getHeight() - b) / 2;
            } else {
                scaleH = (float) getHeight() / image.getIntrinsicHeight();
                t = 0;
                b = 0;
            }

            if (getWidth() > image.getIntrinsicWidth()) {
                r = image.getIntrinsicWidth();
                l = (getWidth() - r) / 2;
            } else {
                scaleW = (float) getWidth() / image.getIntrinsicWidth();
                l = 0;
                r = 0;
            }

            // Math.abs turns an unset -1 into 1, so min picks the real scale; e.g. a 100x50 view
            // and an 80x100 image give scaleH 0.5, drawing the image 40x50 at left 30, top 0, with
            // its aspect ratio kept.
            if (scaleW > 0 || scaleH > 0) {
                float scale = Math.min(Math.abs(scaleW), Math.abs(scaleH));
                b = (int) (image.getIntrinsicHeight() * scale);
                r = (int) (image.getIntrinsicWidth() * scale);
                t = (getHeight() - b) / 2;
                l = (getWidth() - r) / 2;
            }

            image.setBounds(l, t, l + r, t + b);
            image.draw(canvas);
        }
    }

    private float dipToPixels(float dipValue) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return dipValue * metrics.density;
    }

    @Override
    public float getMinTextSize() {
        return minTextSizePx;
    }

    @Override
    public void onMeasureSuper(int widthMeasureSpec, int heightMeasureSpec) {
        // The plain button measurement, needed because onMeasure here does not call super.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Forces a new measure so the text size is refitted for the new text.
        requestLayout();
    }

    @Override
    public int getPaddingLeft() {
        // Compound padding includes the space for a left compound drawable, so the text's real
        // left offset is reported.
        return super.getCompoundPaddingLeft();
    }

    @Override
    public float getInitialTextSize() {
        return initialTextSize;
    }
}
