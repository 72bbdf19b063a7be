/*
 * Paints the current-row marker for a wheel scroller as two translucent bands in the theme's
 * highlight color, with a thin black frame around them. The colors and stroke are prepared once in
 * the constructor. onDraw reads the text center line and item height set by the owner, both
 * unscaled, and multiplies them by display density.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

public class FrameOverlay extends BaseWheelOverlay {

    private static final int CURRENT_FRAME_COLOR = 0xFF000000;
    private static final int CURRENT_FRAME_WIDTH = 1;

    private final Paint currentHighPaint;
    private final Paint currentLowPaint;
    private final Paint currentFramePaint;
    private final float scale = getContext().getResources().getDisplayMetrics().density;

    public FrameOverlay(Context context, ViewGroup scrollerLayout) {
        super(context, scrollerLayout);

        final int currentColor = getCurrentColor();
        final int red = Color.red(currentColor);
        final int green = Color.green(currentColor);
        final int blue = Color.blue(currentColor);
        // Keeps the highlight RGB but replaces its alpha: 80 of 255 for the upper half and a
        // denser 120 for the lower half.
        final int currentHighColor = Color.argb(80, red, green, blue);
        final int currentLowColor = Color.argb(120, red, green, blue);

        currentFramePaint = new Paint();
        currentFramePaint.setColor(CURRENT_FRAME_COLOR);
        currentFramePaint.setStyle(Paint.Style.STROKE);
        // A one-unit stroke scaled by density, e.g. 2 px at density 2.
        currentFramePaint.setStrokeWidth(CURRENT_FRAME_WIDTH * scale);
        currentFramePaint.setAntiAlias(true);

        currentHighPaint = new Paint();
        currentHighPaint.setColor(currentHighColor);

        currentLowPaint = new Paint();
        currentLowPaint.setColor(currentLowColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int textCenterY = getTextCenterY();
        final int itemHeight = getItemHeight();
        final int scrollerWidth = getScrollerLayout().getWidth();

        // Example: text center 50, item height 31 and density 2 give an upper band from y 70 to
        // 100, since 31 / 2 truncates to 15.
        canvas.drawRect(
                0,
                scale * (textCenterY - itemHeight / 2),
                scrollerWidth,
                scale * textCenterY,
                currentHighPaint
        );

        canvas.drawRect(
                0,
                scale * textCenterY,
                scrollerWidth,
                scale * (textCenterY + itemHeight / 2),
                currentLowPaint
        );

        // Drawn last so the stroke sits on top of both bands' edges.
        canvas.drawRect(
                0,
                scale * (textCenterY - itemHeight / 2),
                scrollerWidth,
                scale * (textCenterY + itemHeight / 2),
                currentFramePaint
        );
    }

}
