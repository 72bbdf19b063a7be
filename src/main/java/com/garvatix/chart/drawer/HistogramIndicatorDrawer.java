/*
 * Draws a histogram indicator: each value becomes a vertical stroke from the vertical middle of
 * the bounds, collected in linePath. Optionally, runs of positive values get full-height bands in
 * the positive colour over a background in the negative colour. drawElement only builds paths and
 * tracks the current positive run, while flush paints the background, a zero line through the
 * middle and then the bars, so reset is needed before the next pass.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class HistogramIndicatorDrawer extends LineIndicatorDrawer {

    protected final Path positiveRects;
    protected final Paint rectsPaint; 
    protected int negativeColor = Color.argb(255, 70, 0, 0);
    protected int positiveColor = Color.argb(255, 0, 69, 0);
    protected boolean positive = false;
    protected boolean fill = true;
    protected float strokeWidth = 1;
    private float histogramOffsetY = 0;
    protected RectF positiveRect = new RectF();
    
    @Override
    public void drawElement(float x, Float rate) {
        float centerX = elementWidth / 2f + x;
        // histogram bar starting at the middle of the chart
        linePath.moveTo(centerX, bounds.top + chartHeight / 2);
        // In this class getY returns a height: with top 0, chartHeight 200, minPrice 0, scaleY 10
        // and rate 3, the stroke runs from y 100 up to y 70 when the offset is 0.
        linePath.lineTo(centerX, bounds.top + chartHeight / 2 - getY(rate) + histogramOffsetY);
        
        if (!fill) {
            return;
        }
        
        // add rectangles
        if (rate > 0) {
            // The band reaches half the padding beyond the element on each side, and its right
            // edge moves forward with every positive value.
            positiveRect.right = x + elementWidth + elementPadding / 2;
            if (!positive) {// first element of positive group
                
                positiveRect.left = x - elementPadding / 2 < 0 ? 0 : x - elementPadding / 2;
                
            }
            positive = true;
        } else {
            // A zero or negative value closes the open positive run and stores its band.
            if (positive) {// last element of positive group
                addRect(positiveRect);                
            }
            positive = false;
        }
    }
    
    @Override
    public void flush() {
        if (canvas == null) {
            throw new IllegalStateException("canvas is null");
        }  
        if (fill) {
            flushFill();
        }
        mainPaint.setStrokeWidth(strokeWidth);
        
        canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), mainPaint);
        // The bars are stroked at half the element width, after the zero line used the stored
        // stroke width.
        mainPaint.setStrokeWidth(elementWidth / 2);
        canvas.drawPath(linePath, mainPaint);
    }

    protected void flushFill() {
        rectsPaint.setColor(negativeColor);
        // The negative colour covers the whole area first, and the positive bands are painted over
        // it.
        canvas.drawRect(0, bounds.top, bounds.right, bounds.bottom, rectsPaint);

        // A run still open at the last element is closed at the right edge of the bounds.
        if (positive) {
            positiveRect.right = bounds.right;
            addRect(positiveRect);
        }
        rectsPaint.setColor(positiveColor);
        canvas.drawPath(positiveRects, rectsPaint);      
    }
    
    protected void addRect(RectF rect) {
        positiveRect.top = bounds.top;
        positiveRect.bottom = bounds.bottom;
        positiveRects.addRoundRect(positiveRect, 0, 0, Path.Direction.CW);
    }
    
    @Override
    public void reset() {
        super.reset();
        linePath.reset();
        positiveRects.reset();
        empty = true;
        positive = false;
        positiveRect = new RectF();
    }
    
    public HistogramIndicatorDrawer()  {
        positiveRects = new Path();
        rectsPaint = new Paint();
    }
    
    @Override
    public void setStrokeWidth(float strokeWidth) {
        // The width is only stored for mainPaint; flush applies it to the zero line.
        rectsPaint.setStrokeWidth(strokeWidth);
        this.strokeWidth = strokeWidth;
    }
    
    public void setHistogramFilling(boolean userFillPreference) {
        this.fill = userFillPreference;
    }
    
    public void setHistogramFillingNegativeColor(int color) {
        negativeColor = color;
    }
    
    public void setHistogramFillingPositiveColor(int color) {
        positiveColor = color;
    }
    
    @Override
    protected float getY(float y) {
        return (y - minPrice) * scaleY;
    }
    
    public void setHistogramOffsetY(float middleScreen) {
        this.histogramOffsetY = middleScreen;
    }

}
