/*
 * Draws an ellipse fitted inside the rectangle spanned by its begin and end points, reusing the
 * rectangle's paints, path and point translation. In design mode it shows four handles at the side
 * midpoints. Dragging a handle changes a single index or value of the begin or end point through
 * the parent window. Labels show the middle, larger and smaller values around the shape and the
 * name at its centre.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.garvatix.chart.IChartWindow;

/**
 * Specific ChartObject to draw circles and ellipses
 */
public class EllipseObject extends RectangleObject {

    /**
     * Constructs an EllipseObject object.
     */
    public EllipseObject(IChartWindow parentWindow, String name) {
        super(parentWindow, name);
        type = 5;
        setLineColor(Color.rgb(0, 255, 0));
    }

    public void draw(Canvas canvas) {
        canvas.save();

        canvas.clipRect(parentWindow.getWindowBounds());

        PointF startP = getBeginPointF();
        PointF endP = getEndPointF();

        // The two points are opposite rectangle corners. The oval is added to the reused path,
        // filled with paint and then outlined with strokePaint.
        RectF rectF = new RectF(startP.x, startP.y, endP.x, endP.y);

        path.reset();
        path.addOval(rectF, Path.Direction.CW);

        canvas.drawPath(path, paint);
        canvas.drawPath(path, strokePaint);

        // Handles appear only in design mode, but labels are drawn every time.
        if (isDesignMode) {
            drawActivePoints(canvas);
        }
        drawLabels(canvas);

        canvas.restore();
    }

    protected ActivePoint[] getActivePoints() {
        ActivePoint[] activePoints = new ActivePoint[4];
        PointF startP = getBeginPointF();
        PointF endP = getEndPointF();

        // Handles sit at side midpoints: with start (0, 0) and end (100, 50) they fall at (0, 25),
        // (50, 0), (100, 25) and (50, 50), indexed 0 to 3.
        float width = (endP.x - startP.x) / 2; // half width, as we have 4 average points
        float height = (endP.y - startP.y) / 2;

        activePoints[0] = createActivePoint(startP.x, startP.y + height, 0);
        activePoints[1] = createActivePoint(startP.x + width, startP.y, 1);
        activePoints[2] = createActivePoint(endP.x, startP.y + height, 2);
        activePoints[3] = createActivePoint(startP.x + width, endP.y, 3);

        return activePoints;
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
        if (activePoint == null || parentWindow == null) {
            return false;
        }

        // Handles 0 and 2 change only the begin or end index from x, and handles 1 and 3 change
        // only the begin or end value from y. Any other index returns false.
        switch (activePoint.getIndex()) {
            case 0:
                beginPoint.setIndex(parentWindow.translateScreenToIndex(x));
                return true;
            case 1:
                beginPoint.setValue(parentWindow.translateScreenToValue(y));
                return true;
            case 2:
                endPoint.setIndex(parentWindow.translateScreenToIndex(x));
                return true;
            case 3:
                endPoint.setValue(parentWindow.translateScreenToValue(y));
                return true;
        }

        return false;
    }

    protected void drawLabels(Canvas canvas) {
        PointF startPointF = this.getBeginPointF();
        PointF endPointF = this.getEndPointF();

        // Minimum and maximum are taken so the labels land in the same places whichever corner was
        // dragged first.
        float beginX = Math.min(startPointF.x, endPointF.x);
        float endX = Math.max(startPointF.x, endPointF.x);

        float beginValue = Math.min(beginPoint.getValue(), endPoint.getValue());
        float endValue = Math.max(beginPoint.getValue(), endPoint.getValue());
        // Value halfway between the two, e.g. 1.2 and 1.4 give 1.3.
        float centerY = (endValue - beginValue) / 2 + beginValue;

        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The middle value is right-aligned just left of the shape; adding half the text size
        // centres the text on that level.
        canvas.drawText(formatValue(centerY), beginX - TEXT_OFFSET, parentWindow.translateValueToScreen(centerY) + textPaint.getTextSize()/2,
                textPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        // The larger value is offset up by TEXT_OFFSET, and the smaller one down by the offset
        // plus the text size; both are centred between the left and right edges.
        canvas.drawText(formatValue(endValue), (beginX + (endX - beginX) / 2),
                parentWindow.translateValueToScreen(endValue) - TEXT_OFFSET,
                textPaint);
        canvas.drawText(formatValue(beginValue), (beginX + (endX - beginX) / 2),
                parentWindow.translateValueToScreen(beginValue) + TEXT_OFFSET + textPaint.getTextSize(),
                textPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(formatValue(centerY), endX + TEXT_OFFSET, parentWindow.translateValueToScreen(centerY) + textPaint.getTextSize()/2,
                textPaint);

        PointF centerPoint = this.getCenterPointF();
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The name is centred on the shape's centre point.
        canvas.drawText(name, centerPoint.x, centerPoint.y + textPaint.getTextSize() / 2, textPaint);
    }

}
