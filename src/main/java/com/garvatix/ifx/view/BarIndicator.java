/*
 * Draws a ring-shaped percentage gauge behind a centered "N%" text label. setValue and
 * onSizeChanged both call recalculate, which fits a square to the padded area and calls draw().
 * draw() paints the gauge into an offscreen bitmap, and onDraw only blits that bitmap. onMeasure
 * can shrink the view to the required size from XML and scale the ring and border widths to match.
 * The bitmap, the paints and the geometry fields are shared by all these steps.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

public class BarIndicator extends AppCompatTextView {

    public static final String TAG = "BarIndicator";

    /**
     * Fallback widths in dp, converted to pixels in the constructor when the XML leaves the
     * attributes unset.
     */
    private final int DEFAULT_LINE_WIDTH_DP = 3;
    private final int DEFAULT_BORDER_LINE_WIDTH_DP = 1;

    private Bitmap source;

    private final RectF oval = new RectF();
    private final RectF back = new RectF();
    private final RectF border_back = new RectF();

    private Paint bg_paint;
    private Paint bg_value_paint;
    private Paint value_paint;

    /**
     * w and h are the padded content size, and l is the side of the square gauge, min(w, h).
     */
    private float w = 0;
    private float h = 0;
    private float l = 0;
    private float angle = 0;
    private int value = 0;

    private int initialAngle = 0;

    private int valueNegativeColour;
    private int valuePositiveColour;
    private boolean drawBorderLine;

    private int requiredWidth;
    private int requiredHeight;

    /**
     * The def* values keep the XML widths so that onMeasure always scales from the originals
     * rather than from an already scaled value.
     */
    private float defLineWidthPX = 0;
    private float defBorderLineWidthPx = 0;

    private float lineWidthPX = 0;
    private float borderLineWidthPx = 0;

    public BarIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.BarIndicator);
        try {
            // Styleable indices are read directly, and each current width starts equal to its
            // default.
            lineWidthPX = defLineWidthPX = styledAttrs.getDimension(3, Common.dpToPx(DEFAULT_LINE_WIDTH_DP, context));
            initialAngle = styledAttrs.getInteger(2, 0);
            borderLineWidthPx = defBorderLineWidthPx = styledAttrs.getDimension(0, Common.dpToPx(DEFAULT_BORDER_LINE_WIDTH_DP, context));
            drawBorderLine = styledAttrs.getBoolean(1, false);
            requiredWidth = styledAttrs.getDimensionPixelSize(7, 0);
            requiredHeight = styledAttrs.getDimensionPixelSize(6, 0);
        } finally {
            styledAttrs.recycle();
        }

        // init() must run after the attributes are read, because it copies lineWidthPX into
        // value_paint.
        init();
    }

    private void init() {

        final TypedArray typedArray = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        // Positive and negative colours come from the theme, with blue and red as fallbacks when
        // the theme doesn't set them.
        valuePositiveColour = typedArray.getColor(35, Color.BLUE);
        valueNegativeColour = typedArray.getColor(32, Color.RED);
        typedArray.recycle();

        value_paint = new Paint();
        value_paint.setColor(valuePositiveColour);
        value_paint.setStrokeWidth(lineWidthPX);
        value_paint.setAntiAlias(true);

        bg_value_paint = new Paint(value_paint);
        bg_value_paint.setColor(Color.DKGRAY);

        bg_paint = new Paint(value_paint);
        bg_paint.setColor(Color.TRANSPARENT);
        // SRC with a transparent colour replaces pixels instead of blending, so drawing with
        // bg_paint punches transparent holes in the bitmap.
        bg_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        setGravity(Gravity.CENTER);
        setText("0%");
    }

    public void setValue(int value) {
        // The value is clamped to [-100, 100], which keeps the sweep within one full turn.
        if (value > 100) {
            value = 100;
        } else if (value < -100) {
            value = -100;
        }

        this.value = value;

        // This is integer arithmetic, for example 33 gives 11880 / 100 = 118 degrees, and -50
        // gives -180.
        angle = (value * 360) / 100;
        setText(String.format(getContext().getString(R.string.percent), this.value));
        value_paint.setColor(this.value >= 0 ? valuePositiveColour : valueNegativeColour);

        // Before layout the size is 0, so draw() produces no bitmap until onSizeChanged.
        recalculate(getWidth(), getHeight());
    }

    private void recalculate(int w, int h) {
        this.w = w - getPaddingLeft() - getPaddingRight();
        this.h = h - getPaddingBottom() - getPaddingTop();

        // For example, a 100x80 view with 10px padding on each side gives w=80, h=60 and l=60.
        this.l = Math.min(this.h, this.w);

        this.oval.left = 0;
        this.oval.top = 0;
        this.oval.right = this.l;
        this.oval.bottom = this.l;

        this.back.set(oval);
        float weight = this.lineWidthPX;
        // Insetting by the line width leaves a ring of that thickness once back is cleared. With
        // l=60 and a 3px line, back spans 3..57.
        this.back.inset(weight, weight);

        this.border_back.set(oval);
        weight = this.borderLineWidthPx;
        this.border_back.inset(weight, weight);

        draw();
    }

    private void draw() {
        // The previous bitmap is released before a new one is made, so each redraw holds only one
        // bitmap.
        if (source != null) {
            source.recycle();
            source = null;
        }

        if (oval.width() <= 0 || oval.height() <= 0) {
            return;
        }

        // The bitmap covers only the square oval, and onDraw positions it.
        source = Bitmap.createBitmap(Math.round(oval.width()), Math.round(oval.height()), Bitmap.Config.ARGB_4444);
        final Canvas c = new Canvas(source);

        // With a border, the whole disc is filled in the value colour, then the inside is cleared,
        // leaving a border ring. Without a border, a dark gray disc is the track.
        if (drawBorderLine) {
            c.drawOval(oval, value_paint);
            c.drawOval(border_back, bg_paint);
        } else {
            c.drawOval(oval, bg_value_paint);
        }

        // The pie wedge is drawn before the final clear, so clearing back trims the wedge down to
        // an arc of ring width.
        c.drawArc(oval, initialAngle, angle, true, value_paint);
        c.drawOval(back, bg_paint);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalculate(w, h);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (source != null) {
            // Centres the square in the padded area. For w=80 and l=60 with 10px padding, left =
            // 10 + 40 - 30 = 20.
            final float left = getPaddingLeft() + (this.w / 2) - (this.l / 2);
            final float top = getPaddingTop() + (this.h / 2) - (this.l / 2);
            canvas.drawBitmap(source, left, top, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = this.requiredWidth;
        int height = this.requiredHeight;

        int calculatedwidth = getMeasuredWidth();
        int calculatedheight = getMeasuredHeight();

        // A required size of 0 means no cap. Otherwise the measured size is clamped down to it.
        calculatedwidth = calculatedwidth > width && width != 0 ? width : calculatedwidth;
        calculatedheight = calculatedheight > height && height != 0 ? height : calculatedheight;

        if (calculatedwidth != getMeasuredWidth() || calculatedheight != getMeasuredHeight()) {

            // The widths are scaled by the smaller shrink ratio. With required 100x100 and a
            // measured 200x50, the width ratio is 1 and the height ratio is 0.5, so a 3px line
            // becomes 1.5px.
            float difWidth = calculatedwidth < width ? (float) calculatedwidth / width : 1.0f;
            float difHeight = calculatedheight < height ? (float) calculatedheight / height : 1.0f;

            float minDif = Math.min(difWidth, difHeight);

            lineWidthPX = defLineWidthPX * minDif;
            borderLineWidthPx = defBorderLineWidthPx * minDif;
            value_paint.setStrokeWidth(lineWidthPX);

            // The view is re-measured with EXACTLY specs so that the capped size is the final one.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(calculatedwidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(calculatedheight, View.MeasureSpec.EXACTLY));
        }
    }
}
