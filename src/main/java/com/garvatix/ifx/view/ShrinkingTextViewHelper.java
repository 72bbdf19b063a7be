package com.garvatix.ifx.view;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Measures a ShrinkingTextView and, when its text does not fit the width in its maximum number of
 * lines, lowers the text size step by step down to the view's minimum.
 */
public final class ShrinkingTextViewHelper {

    /**
     * Size step in pixels between two fitting attempts.
     */
    private static final float STEP_PX = 1f;

    private ShrinkingTextViewHelper() {
    }

    /**
     * The view must be a TextView. The text gets the largest size, from the initial size down to
     * the minimum, at which it fits the width the parent allows; the view is measured again only
     * when that changes its size, so a steady layout sets no size.
     */
    public static void onMeasure(ShrinkingTextView view, int widthMeasureSpec, int heightMeasureSpec) {
        TextView textView = (TextView) view;
        view.onMeasureSuper(widthMeasureSpec, heightMeasureSpec);

        // Without an initial size (no android:textSize) the current size is the starting point.
        float size = view.getInitialTextSize() > 0 ? view.getInitialTextSize() : textView.getTextSize();
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // An unbounded width never needs a smaller text.
        if (widthMode != View.MeasureSpec.UNSPECIFIED) {
            int limit = widthMode == View.MeasureSpec.AT_MOST
                    ? View.MeasureSpec.getSize(widthMeasureSpec) : view.getMeasuredTextWidth();
            int available = limit - textView.getPaddingLeft() - textView.getPaddingRight();
            CharSequence text = getDisplayedText(textView);
            if (available > 0 && text.length() > 0) {
                TextPaint paint = new TextPaint(textView.getPaint());
                float minSize = view.getMinTextSize();
                while (size - STEP_PX >= minSize && !fits(text, paint, size, available, view.getMaxLines())) {
                    size -= STEP_PX;
                }
            }
        }

        if (size != textView.getTextSize()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            view.onMeasureSuper(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The text as drawn, e.g. with the single-line transformation applied.
     */
    private static CharSequence getDisplayedText(TextView textView) {
        CharSequence text = textView.getText();
        if (text == null) {
            return "";
        }
        TransformationMethod method = textView.getTransformationMethod();
        return method != null ? method.getTransformation(text, textView) : text;
    }

    private static boolean fits(CharSequence text, TextPaint paint, float sizePx, int width, int maxLines) {
        paint.setTextSize(sizePx);
        if (maxLines <= 1) {
            return paint.measureText(text, 0, text.length()) <= width;
        }
        Layout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        if (layout.getLineCount() > maxLines) {
            return false;
        }
        // A single word wider than the width is broken by the layout rather than overflowing, so
        // each line is checked as well.
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        return true;
    }
}
