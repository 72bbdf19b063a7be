/*
 * Draws a finite or infinite line between two chart points, with the object name at the end point,
 * and computes the line's value at any bar index. Each of its two handles moves one point through
 * screen-to-chart translation. The point setters keep the two points on different indexes once
 * both exist.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.garvatix.chart.IChartWindow;

/**
 * Specific ChartObject to draw lines
 */
public class LineObject extends ActiveChartObject {
    /**
     * These are instance fields scaled by density in the constructor, so each object holds its own
     * device-pixel sizes.
     */
    float LINE_WIDTH = 1.5f;
    int TEXT_OFFSET = 5;

    protected boolean infinite;
    final Paint paint;

    public LineObject(IChartWindow parentWindow, String name) {
        super(parentWindow, name);

        LINE_WIDTH *= density;
        TEXT_OFFSET *= density;

        type = 1;

        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(LINE_WIDTH);
        paint.setAntiAlias(true);

        paint.setTextSize(TEXT_SIZE);
    }

    /**
     * Draws this object
     *
     * @param canvas canvas
     */
    public void draw(Canvas canvas) {
        canvas.save();

        canvas.clipRect(parentWindow.getWindowBounds());

        if (infinite) {
            drawInfiniteLine(canvas, beginPoint, endPoint, paint);
        } else {
            drawLine(canvas, beginPoint, endPoint, paint);
        }

        // The name is placed at the end point, offset right and up by TEXT_OFFSET.
        drawText(canvas, name, endPoint, paint, TEXT_OFFSET, -TEXT_OFFSET);

        // Called before restore so the base drawing stays inside the same clip.
        super.draw(canvas);

        canvas.restore();
    }

    public void setLineColor(int color) {
        paint.setColor(color);
    }

    /**
     * Calculates value of this line at specified index
     *
     * @param index index
     * @return calculated value or Float.NaN if this line can't be drawn at specified index
     */
    public float getValue(int index) {
        if (beginPoint == null || endPoint == null) {
            return Float.NaN;
        }

        // With equal indexes, only that index has a value. A finite line gives NaN outside its
        // index range, while an infinite one goes on to extrapolate.
        if (beginPoint.getIndex() == endPoint.getIndex()) {
            if (endPoint.getIndex() != index) {
                return Float.NaN;
            }
        } else if (!infinite) {
            if (Math.min(beginPoint.getIndex(), endPoint.getIndex()) > index
                    || Math.max(beginPoint.getIndex(), endPoint.getIndex()) < index) {
                return Float.NaN;
            }
        }

        if (beginPoint.getIndex() == index) {
            return beginPoint.getValue();
        }

        if (endPoint.getIndex() == index) {
            return endPoint.getValue();
        }

        // Values within 0.00001 of each other count as flat, which skips interpolation.
        if (Math.abs(endPoint.getValue() - beginPoint.getValue()) < 0.00001) {
            return endPoint.getValue();
        }

        // Linear interpolation from the begin point: begin (10, 1.0), end (20, 2.0) and index 15
        // give deltaIndex -10, deltaPointIndex -5 and deltaValue -0.5, so the result is 1.5.
        float deltaIndex = beginPoint.getIndex() - endPoint.getIndex();
        float deltaPointIndex = beginPoint.getIndex() - index;
        float deltaValue = ((beginPoint.getValue() - endPoint.getValue()) * deltaPointIndex) / deltaIndex;

        return beginPoint.getValue() - deltaValue;
    }

    protected ActivePoint[] getActivePoints() {
        ActivePoint[] points = new ActivePoint[2];
        points[0] = createActivePoint(beginPoint, 0);
        points[1] = createActivePoint(endPoint, 1);

        return points;
    }

    /**
     * Try to proceed specified active point at x, y pos
     *
     * @param activePoint active point
     * @param x           x pos
     * @param y           y pos
     * @return true if active point has been successfully proceeded
     */
    public boolean proceedActivePoint(ActivePoint activePoint, float x, float y) {
        if (activePoint == null) {
            return false;
        }

        // Handle 0 moves the begin point and handle 1 the end point, through the setters below.
        // Other indexes return false.
        switch (activePoint.getIndex()) {
            case 0:
                setBeginPointF(new PointF(x, y));
                return true;
            case 1:
                setEndPointF(new PointF(x, y));
                return true;
        }

        return false;
    }

    public void setBeginPointF(PointF p) {
        ObjectPoint objectPoint = translateToObjectPoint(p);

        // If the new point would share the end's index, the old begin index is kept, and it moves
        // one bar right if that also matches the end. For example, with the end at 20, a begin at
        // 15 dragged to 20 stays at 15. This applies only when both points exist.
        if (endPoint != null && beginPoint != null) {
            if (endPoint.getIndex() == objectPoint.getIndex()) {
                objectPoint.setIndex(beginPoint.getIndex());

                if (objectPoint.getIndex() == endPoint.getIndex()) {
                    objectPoint.setIndex(objectPoint.getIndex() + 1);
                }
            }
        }

        this.beginPoint = objectPoint;
    }

    public void setEndPointF(PointF p) {
        ObjectPoint objectPoint = translateToObjectPoint(p);

        // The same rule applies to the end point, with the begin point as the one to avoid.
        if (endPoint != null && beginPoint != null) {
            if (beginPoint.getIndex() == objectPoint.getIndex()) {
                objectPoint.setIndex(endPoint.getIndex());

                if (objectPoint.getIndex() == beginPoint.getIndex()) {
                    objectPoint.setIndex(objectPoint.getIndex() + 1);
                }
            }
        }

        this.endPoint = objectPoint;
    }

}
