/*
 * Draws a themed buy or sell icon at the chart position of an order's opening date and price.
 * setInfo stores the date and price and picks the drawable, and updateChartRightBorder sets the
 * right limit. draw snaps the date to a bar, converts that point to screen coordinates and centres
 * the icon there, clipped to the window bounds.
 */
package com.garvatix.chart.objects;

import android.app.Application;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.garvatix.chart.IChartWindow;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;

/**
 * Specific ChartObject to reflect date on which order was opened.
 */
public class DateOpenedIcon extends SimpleChartObject {
    private long date;
    private float price;
    private float rightBorder;
    private Drawable dateOpenedDrawable;

    /**
     * Constructs a DateOpenedIcon object.
     */
    public DateOpenedIcon(IChartWindow iChartWindow, String name) {
        super (iChartWindow, name);
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.parentWindow != null) {
            canvas.save();
            canvas.clipRect(parentWindow.getWindowBounds());

            // The timestamp becomes the nearest real bar index, so the icon sits on a bar rather
            // than between bars.
            int dateIndex = parentWindow.getNearestRealIndexFromDate(date);

            ObjectPoint objectPoint = new ObjectPoint(dateIndex, price);

            if (dateOpenedDrawable != null) {

                PointF pointF = translateToPointF(objectPoint);
                int width = dateOpenedDrawable.getIntrinsicWidth();
                int height = dateOpenedDrawable.getIntrinsicHeight();

                // The full icon width past the point must lie left of the border: with x at 100
                // and width 20, the border must exceed 120. While the border is still 0, no point
                // at or right of the origin is drawn.
                if (rightBorder > pointF.x + width){ // draw only if we have space to show on chart

                    dateOpenedDrawable.setBounds(0, 0, width, height);

                    // Bounds start at 0,0, so this translation centres the icon on the point: a
                    // 20x20 icon at (100, 50) is drawn from (90, 40).
                    canvas.translate(pointF.x - width / 2, pointF.y - height / 2);
                    dateOpenedDrawable.draw(canvas);
                }
            }

            canvas.restore();
        }
    }

    /**
     * Sets real objects information.
     *
     * @param date date and time when order has been opened.
     * @param price opening price.
     * @param direction buy or sell.
     */
    public void setInfo(long date, float price, String direction){
        this.date = date;
        this.price = price;

        // Direction is matched without case. Any other value clears the drawable, and draw then
        // paints nothing.
        if ("buy".equalsIgnoreCase(direction)){
            Application application = Controller.getInstance().getApplication();
            TypedArray themed = application.obtainStyledAttributes(new int[]{R.attr.iconOpeningDateMarkerBuy});
            dateOpenedDrawable = themed.getDrawable(0);
            themed.recycle();
        } else if ("sell".equalsIgnoreCase(direction)) {
            Application application = Controller.getInstance().getApplication();
            TypedArray themed = application.obtainStyledAttributes(new int[]{R.attr.iconOpeningDateMarkerSell});
            dateOpenedDrawable = themed.getDrawable(0);
            themed.recycle();
        } else {
            dateOpenedDrawable = null;
        }
    }

    public void updateChartRightBorder(float rigthBorder) {
        this.rightBorder = rigthBorder;
    }

}
