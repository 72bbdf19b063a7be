/*
 * Draws one text, or three concatenated price parts with the middle part optionally enlarged, and
 * shrinks the font until the widest line fits the content width. The constructor reads size,
 * colour, style, gravity, single-line mode and a foreground drawable from attributes. setText and
 * setPartialText store the text and clear isMeasured. measureTextSize then builds mLayout through
 * prepareLayout once the view has a measured width. onDraw places that layout by gravity and
 * paints the foreground drawable over it, and onSizeChanged clears isMeasured so the next draw
 * fits the text again.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.ViewUtils;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StaticLayoutHelper;

import java.util.Arrays;

public class FlatPriceView extends View implements SplitPriceView, ITextView {
    public static final String TAG = "FlatPriceView";

    /**
     * Never null: setText maps null to an empty string.
     */
    private CharSequence mText;
    private ColorStateList mTextColorList;
    private int mGravity;
    private final boolean isIncludeFontPadding;
    private Drawable mForeground;
    private boolean isSingleLine;
    /**
     * True once mLayout was fitted to the current text and width; setText and onSizeChanged reset
     * it so the next measureTextSize call rebuilds the layout.
     */
    private boolean isMeasured;
    /**
     * Read only by setPartialText, so changing it affects only texts set afterwards.
     */
    private boolean useZoom;

    private final TextPaint mPaint;

    /**
     * Starting size of each fit pass; mMaxTextSize is always assigned together with it, so fitting
     * can shrink the text but never grow it past this size.
     */
    private float mDefSize;
    private float mTextSize;
    private final float mMinTextSize;
    private float mMaxTextSize;

    /**
     * Stays null until measureTextSize runs with a non-zero measured width; onDraw skips the text
     * until then.
     */
    private Layout mLayout;

    /**
     * Scale applied to the middle part by RelativeSizeSpan, e.g. 20 px base text draws that part
     * at 28 px.
     */
    private static final float DEFAULT_ZOOM = 1.4f;
    /**
     * In dp; the constructor converts it to pixels for mMinTextSize.
     */
    private static final float MIN_TEXT_SIZE = 8f;

    public FlatPriceView(Context context) {
        this(context, null);
    }

    public FlatPriceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlatPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mText = "";
        mGravity = Gravity.START | Gravity.CENTER_VERTICAL;
        isSingleLine = true;
        isIncludeFontPadding = true;
        // Zero marks the size as unset, so the android:textSize lookup further down may still fill
        // it.
        mDefSize = mTextSize = mMaxTextSize = 0f;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FlatPriceView);
        // index 0: text size
        if (a.hasValue(0)) {
            // The custom size attribute wins over android:textSize, and all three size fields
            // start equal.
            mDefSize = mTextSize = mMaxTextSize = a.getDimensionPixelSize(
                    0,
                    Common.dpToPx(12, context));
        }
        // Lower bound for fitting, e.g. 8 dp becomes 16 px on a display with density 2.
        mMinTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, MIN_TEXT_SIZE,
                getResources().getDisplayMetrics());

        // index 1: text color
        if (a.hasValue(1)) {
            mTextColorList = a.getColorStateList(1);
        }

        mPaint = new TextPaint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(mDefSize);
        // White only until the first onDraw, which replaces it with the colour from
        // mTextColorList.
        mPaint.setColor(Color.WHITE);
        // index 2: text style
        if (a.hasValue(2) && "bold".equals(a.getText(2))) {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }

        a.recycle();

        final int[] TEXT_VIEW_STYLEABLE = { android.R.attr.gravity,
                android.R.attr.singleLine, android.R.attr.textColor,
                android.R.attr.textSize, android.R.attr.foreground };
        // sort attributes
        Arrays.sort(TEXT_VIEW_STYLEABLE);

        // Indices into this TypedArray follow the sorted array order, so every lookup goes through
        // getAttrIndex instead of a fixed index.
        a = context.obtainStyledAttributes(attrs, TEXT_VIEW_STYLEABLE);

        // android.R.attr.gravity
        mGravity = a.getInteger(getAttrIndex(TEXT_VIEW_STYLEABLE,
                android.R.attr.gravity), mGravity);

        // android.R.attr.singleLine
        isSingleLine = a.getBoolean(getAttrIndex(TEXT_VIEW_STYLEABLE,
                android.R.attr.singleLine), isSingleLine);

        // android.R.attr.textColor
        if (mTextColorList == null) {
            // Used only when the custom colour attribute was absent, with black as the last
            // fallback so mTextColorList is never null in onDraw.
            mTextColorList = a.getColorStateList(getAttrIndex(
                    TEXT_VIEW_STYLEABLE, android.R.attr.textColor));
            if (mTextColorList == null) {
                mTextColorList = ColorStateList.valueOf(Color.BLACK);
            }
        }

        // android.R.attr.foreground
        setForeground(a.getDrawable(getAttrIndex(TEXT_VIEW_STYLEABLE, android.R.attr.foreground)));

        // android.R.attr.textSize
        if (mDefSize == 0f) {
            // Reached only when the custom size attribute gave nothing.
            mDefSize = mTextSize = mMaxTextSize = a.getDimensionPixelSize(
                    getAttrIndex(TEXT_VIEW_STYLEABLE, android.R.attr.textSize),
                    Common.dpToPx(12, context));
        }

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lazy fit: does nothing when already measured or before the view has a width.
        measureTextSize();
        // Picks the colour for the current state, with 0 when no state in the list matches.
        mPaint.setColor(mTextColorList.getColorForState(getDrawableState(), 0));

        // hGravity receives the vertical bits and vGravity the horizontal bits; the switches below
        // use them that way.
        int hGravity = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int vGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;

        // In right-to-left layouts the horizontal side is mirrored, so a left or start gravity
        // draws against the right edge.
        if (ViewUtils.isLayoutRtl(this)) {
            switch (vGravity) {
                case Gravity.START:
                case Gravity.LEFT:
                    vGravity = Gravity.RIGHT;
                    break;
                case Gravity.END:
                case Gravity.RIGHT:
                    vGravity = Gravity.LEFT;
                    break;
            }
        }

        // Widest line without the descent margin; 0 when no layout exists yet.
        float width = getLayoutWidth(false);
        float left = 0;

        switch (vGravity) {
            case Gravity.RIGHT:
                left = getWidth() - getPaddingRight() - width;
                break;
            case Gravity.LEFT:
                left = getPaddingLeft();
                break;
            case Gravity.FILL_HORIZONTAL:
            case Gravity.CENTER:
            case Gravity.CENTER_HORIZONTAL:
                // Centres within the padded area, e.g. width 200, padding 10 on each side and text
                // 80 wide gives 180/2 - 40 + 10 = 60. A gravity matching no case leaves left at 0.
                left = ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2) - (width / 2) + getPaddingLeft();
                break;
        }

        float top = 0;
        if (mLayout != null) {
            switch(hGravity) {
                case Gravity.BOTTOM:
                    top = getHeight() - getPaddingBottom() - mLayout.getHeight();
                    break;
                case Gravity.TOP:
                    top = getPaddingTop();
                    break;
                case Gravity.CENTER_VERTICAL:
                case Gravity.CENTER:
                case Gravity.FILL_VERTICAL:
                    // Same centring as above, using the layout height; gravities matching no case
                    // leave top at 0.
                    top = ((getHeight() - getPaddingTop() - getPaddingBottom()) / 2) - mLayout.getHeight() / 2 + getPaddingTop();
                    break;
            }

            // Save and restore so the translation does not shift the foreground drawn afterwards.
            int save = canvas.save();
            canvas.translate(left, top);
            mLayout.draw(canvas);
            canvas.restoreToCount(save);
        }

        // Drawn after the text so it covers it; its bounds come from onSizeChanged.
        if (mForeground != null) {
            mForeground.draw(canvas);
        }
    }

    public void setText(int text) {
        setText(getResources().getString(text));
    }

    @Override
    public void setText(CharSequence text) {
        // Clearing isMeasured forces a new fit at mDefSize for the new text.
        mText = (text == null) ? "" : text;
        isMeasured = false;
        // Fits at once when the view already has a width; otherwise onDraw does it later.
        measureTextSize();
        invalidate();

    }

    /**
     * Concatenates the three parts; only the middle one is enlarged, and only when useZoom is on
     * and that part is non-empty.
     */
    public void setPartialText(String part1, String part2, String part3) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(part1);
        int start = ssb.length();
        ssb.append(part2);
        if (useZoom && !TextUtils.isEmpty(part2)) {
            // Exclusive bounds keep part3, appended next, from inheriting the enlargement.
            ssb.setSpan(new RelativeSizeSpan(DEFAULT_ZOOM), start, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ssb.append(part3);
        setText(ssb);

    }

    @Override
    public void setLabelColor(int color) {
    }

    /**
     * Rebuilds mLayout at textSize, truncating at the end when ellipsize is set. Multi-line text
     * wraps at width in a StaticLayout, while single-line text uses a BoringLayout when
     * BoringLayout.isBoring accepts it.
     */
    private void prepareLayout(float textSize, int width, boolean ellipsize) {
        TextUtils.TruncateAt ta = ellipsize ? TextUtils.TruncateAt.END : null;
        // Only the static layouts follow RTL alignment; the boring layouts below always use
        // ALIGN_NORMAL.
        Layout.Alignment align = (ViewUtils.isLayoutRtl(this)) ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;

        // The paint keeps this size afterwards, so drawing uses the size of the last built layout.
        mPaint.setTextSize(textSize);
        if (!isSingleLine) {
            mLayout = new StaticLayout(mText, 0, mText.length(), mPaint, width,
                    align, 1f, 0f, isIncludeFontPadding, ta, width);
        } else {
            BoringLayout.Metrics boring = BoringLayout.isBoring(mText, mPaint);
            if (boring == null) {
                // Without ellipsizing, the width is unbounded rather than the view width, so the
                // measuring pass sees the text's full natural width.
                int w = ellipsize ? width : Integer.MAX_VALUE;
                mLayout = StaticLayoutHelper.create(mText, 0, mText.length(), mPaint, w,
                        align, 1f, 0f, false, ta, w, 1);
            } else {
                // Reuses the existing BoringLayout object when there is one.
                if (mLayout instanceof BoringLayout) {
                    mLayout = ((BoringLayout) mLayout).replaceOrMake(mText, mPaint, width,
                            Layout.Alignment.ALIGN_NORMAL, 1f, 0f, boring, isIncludeFontPadding, ta, width);
                } else {
                    mLayout = new BoringLayout(mText, mPaint, width,
                            Layout.Alignment.ALIGN_NORMAL, 1f, 0f, boring, isIncludeFontPadding, ta, width);
                }
            }
        }
    }

    /**
     * Two-pass fit: lay out at mDefSize, and if the widest line is too wide, lay out again at a
     * proportionally smaller size with end ellipsis.
     */
    private void measureTextSize() {
        if (getMeasuredWidth() == 0 || isMeasured)
            return;

        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Clamped to 1 so padding wider than the view never yields a zero or negative layout
        // width.
        if (width <= 0)
            width = 1;
        prepareLayout(mDefSize, width, false);
        // Adds twice each line's descent to its width as a margin, so text that exactly fills the
        // width still counts as too wide.
        float lineWidth = getLayoutWidth(true);
        if (lineWidth > width) {
            // E.g. width 100, measured 125 and default 30 gives 30 * 0.8 = 24, then the result is
            // clamped and rounded.
            mTextSize = Math.round(computeTextSizeByWidth(width, lineWidth, mDefSize));
            if (mTextSize != mDefSize) {
                // The second pass ellipsizes so text still too wide at the minimum size is cut at
                // the end.
                prepareLayout(mTextSize, width, true);
            }
        }
        isMeasured = true;
    }

    /**
     * Scales initialTextSize by the ratio of allowed to actual width, then clamps the result
     * between mMinTextSize and mMaxTextSize.
     */
    private float computeTextSizeByWidth(int allowedWidth, float actualWidth,
            float initialTextSize) {
        return Math.max(mMinTextSize,
                Math.min(mMaxTextSize, initialTextSize * (allowedWidth / actualWidth)));
    }

    /**
     * Widest line of mLayout, optionally with twice that line's descent added; 0 when there is no
     * layout.
     */
    private float getLayoutWidth(boolean includeDescent) {
        float maxLineWidth = 0;
        if (mLayout != null) {
            for (int i = 0; i < mLayout.getLineCount(); i++) {
                float f = mLayout.getLineWidth(i);
                if (includeDescent) {
                    f += 2 * mLayout.getLineDescent(i);
                }
                maxLineWidth = Math.max(maxLineWidth, f);

            }
        }
        return maxLineWidth;
    }

    @Override
    public void setTextColor(int hex) {
        // One colour for every state, replacing any state list read from attributes.
        mTextColorList = ColorStateList.valueOf(hex);
        invalidate();
    }

    @Override
    public String getText() {
        return mText.toString();
    }

    @Override
    public void setPriceDigits(String int_part, String fract_part,
            String dec_part) {
        // Arguments are passed in reverse order, so dec_part comes first, fract_part is the zoomed
        // middle and int_part is last.
        setPartialText(dec_part, fract_part, int_part);
    }

    @Override
    public void setUseZoom(boolean useZoom) {
        this.useZoom = useZoom;
    }

    /**
     * Returns -1 when value is absent; the constructor only asks for attributes it put in the
     * array.
     */
    private int getAttrIndex(int[] attr, int value) {
        for (int i = 0; i < attr.length; i++) {
            if (attr[i] == value) {
                return i;
            }
        }
        return -1;
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Keeps a stateful foreground in step with pressed or focused state.
        if (mForeground != null && mForeground.isStateful()) {
            mForeground.setState(getDrawableState());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces a new fit on the next draw, since the available width may have changed.
        isMeasured = false;
        if (mForeground != null) {
            // The foreground covers the whole view, padding included.
            mForeground.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the foreground invalidate or animate through this view as its callback.
        return super.verifyDrawable(who) || (who == mForeground);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mForeground != null) {
            mForeground.jumpToCurrentState();
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (mForeground != null) {
            mForeground.setHotspot(x, y);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (mForeground != null) {
            // The foreground is told it is visible only when the view is VISIBLE.
            mForeground.setVisible(visibility == VISIBLE, false);
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing.
        if (mForeground != drawable) {
            if (mForeground != null) {
                // Detaches the old drawable so it no longer invalidates or schedules on this view.
                mForeground.setCallback(null);
                unscheduleDrawable(mForeground);
            }
            mForeground = drawable;

            if (drawable != null) {
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    // Syncs the new drawable with the current view state at once, without waiting
                    // for the next state change.
                    drawable.setState(getDrawableState());
                }
            } else {
                setWillNotDraw(false);
            }
            // The new drawable may change what is drawn, so layout and redraw are both requested.
            requestLayout();
            invalidate();
        }
    }

}
