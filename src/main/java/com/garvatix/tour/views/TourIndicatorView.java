package com.garvatix.tour.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

/**
 * A view that displays multiple empty/non-empty circles depending on how many items a tour has.
 * Also depending on the current slide, one of the circles will be non-empty.
 */
public class TourIndicatorView extends FrameLayout {

    private boolean isRtl;
    private Paint paint;

    /**
     * Number of circles to display on screen.
     */
    private int itemsNumber = 0;

    /**
     * The circle number to be filled completely.
     */
    private int itemSelected = 0;

    private int color;
    private float radius;
    private float stroke;

    public TourIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.TourIndicatorView, 0, 0);

        try {
            // These raw indices must follow the attribute order of the TourIndicatorView
            // styleable. Reordering its attributes changes what each read returns.
            itemsNumber = typedArray.getInt(2, 0);
            itemSelected = typedArray.getInt(1, 0);
            radius = typedArray.getDimension(3, 0);
            stroke = typedArray.getDimension(4, 0);
            color = typedArray.getColor(0, Color.BLACK);
        } finally {
            typedArray.recycle();
        }

        // Direction is read once, at construction.
        isRtl = Common.isRightToLeftLayout();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setStrokeWidth(stroke);

        // A layout draws only when told to, so without this onDraw would never be called.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < itemsNumber; i++) {

            // In RTL the selection is mirrored. With 4 items and itemSelected 0, circle 3 is
            // filled.
            if ((!isRtl && i == itemSelected) || (isRtl && i == itemsNumber - itemSelected - 1)) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }

            // Centres are one step apart, where a step is 4 radii plus 2 strokes, and the first
            // centre sits one step in. For example, radius 5 and stroke 1 put centres at 22, 44,
            // 66.
            float x = (i + 1) * (radius * 4 + stroke * 2);
            int y = canvas.getHeight() / 2;

            canvas.drawCircle(x, y, radius, paint);
        }
    }

    /**
     * No bounds check: a value outside 0..itemsNumber-1 leaves every circle empty.
     */
    public void setItemSelected(int itemSelected) {
        this.itemSelected = itemSelected;
        invalidate();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Leaves one extra step after the last circle. For example, 4 items with radius 5 and
        // stroke 1 give 110, plus horizontal padding.
        return (int) ((itemsNumber + 1) * (radius * 4 + stroke * 2)
                + getPaddingLeft()
                + getPaddingRight());
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // One step plus vertical padding. Circles are drawn centred on the canvas height.
        return (int) (radius * 4 + stroke * 2
                + getPaddingTop()
                + getPaddingBottom());
    }
}
