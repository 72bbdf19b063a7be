/*
 * Connects indicator values into one path through the centre of each element and strokes it on
 * flush. The empty flag makes the first value start the path with moveTo.
 */
package com.garvatix.chart.drawer;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws consequent lines on charts. Useful for displaying indicators
 * 
 */
public class LineIndicatorDrawer extends IndicatorElementDrawerBase {

    protected boolean empty = true;

    public LineIndicatorDrawer() {
        mainPaint.setStyle(Paint.Style.STROKE);
        linePath = new Path();

    }

    protected final Path linePath;


    @Override
    public void drawElement(float x, Float rate) {
        float centerX = x + elementWidth / 2F;
        if (empty) {
            linePath.moveTo(centerX, getY(rate));
            empty = false;
            
        } else {
            linePath.lineTo(centerX, getY(rate));
        }
    }


    public void flush() {
        if (canvas == null) {
            throw new IllegalStateException("canvas is null");
        }
        canvas.drawPath(linePath, mainPaint);

    }
    
    @Override
    public void reset() {
        super.reset();
        linePath.reset();
        // Without reset, the next pass would extend the old path from its last point.
        empty = true;
    }

}
