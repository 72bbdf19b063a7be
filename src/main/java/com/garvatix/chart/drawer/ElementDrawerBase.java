/*
 * Base for drawers that turn chart data into canvas drawing. Subclasses receive each element
 * through drawElement with its left x, and either draw it at once or accumulate it and paint the
 * result in flush. Prices are mapped to pixels by getY using minPrice, scaleY and the bounds, and
 * drawLine and drawRoundRect clamp the mapped coordinates into the bounds. A canvas must be set
 * first, because these draw calls throw IllegalStateException without one.
 */
package com.garvatix.chart.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.garvatix.chart.IChartWindow;

public abstract class ElementDrawerBase<T> {
	protected Canvas canvas;
	public abstract void drawElement(float x, T element);
	public abstract void drawCurrentPrice(float currentPricePosition);
	protected IChartWindow parent;
	/**
	 * In getY, minPrice maps to the bottom of the bounds, and scaleY gives pixels per price unit.
	 */
	float minPrice = 0;
	float scaleY = 1;
	float elementPadding = 0;
	float elementWidth = 0;
	float chartHeight = 0;
	protected RectF bounds = new RectF(0,0,0,0);
	protected final Paint mainPaint;
	
	/**
	 * paint for drawing the current price line
	 */
	protected Paint currentPricePaint;
	
	ElementDrawerBase() {
		mainPaint = new Paint();
		mainPaint.setAntiAlias(true);
		currentPricePaint = new Paint();
		
	}
	
	public void reset() {
		// Only the scale returns to its default; the bounds, minPrice, width and paints are kept.
		scaleY = 1;
	}
	
	public abstract void flush();

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	
	public void recycle() {
		reset();
		// Once the canvas is dropped, draw calls throw until setCanvas is called again.
		canvas = null;
	}
	
	public void setCurrentPricePaint(Paint currentPricePaint) {
		this.currentPricePaint = currentPricePaint;
	}

	public void setMinPrice(float minPrice) {
		this.minPrice = minPrice;
	}

	public void setScale(float scaleY) {
		this.scaleY = scaleY;
	}

	public void setElementPadding(float elementPadding) {
		this.elementPadding = elementPadding;
	}
	public void setElementWidth(float elementWidth) {
		this.elementWidth = elementWidth;
	}
	
	public void setStrokeWidth(float strokeWidth) {
		mainPaint.setStrokeWidth(strokeWidth);
	}
	
	public void setStrokeColor(int color) {
		mainPaint.setColor(color);
	}
	
	public void setCurrentPriceStrokeWidth(float currentPriceStrokeWidth) {
		currentPricePaint.setStrokeWidth(currentPriceStrokeWidth);
	}
	
	public void setCurrentPriceStrokeColor(int currentPriceStrokeColor) {
		currentPricePaint.setColor(currentPriceStrokeColor);
	}
	protected void drawLine(final float x1, final float y1, final float x2,
			final float y2, final Paint paint) {
        if (canvas == null) {
            throw new IllegalStateException("canvas is null");
        }
		canvas.drawLine(validateX(x1), validateY(getY(y1)), validateX(x2),
				validateY(getY(y2)), paint);
	}
	void drawRoundRect(final RectF rect,
	        final float x,
	        final float y,
            final Paint paint) {
	    if (canvas == null) {
            throw new IllegalStateException("canvas is null");
        }
        // The passed rect is changed in place to hold the clamped pixel coordinates.
        rect.top = validateY(getY(rect.top));
        rect.bottom = validateY(getY(rect.bottom));
        rect.right = validateX(rect.right);
        rect.left = validateX(rect.left);
        if (rect.bottom - rect.top < 1f) {
            // less than a pixel high: draw a flat line instead of a rectangle
            canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
        } else {
            canvas.drawRoundRect(rect, x, y, paint);
        }     
	}
    
	protected float getY(float y) {
		// Example: a top of 10 and a bottom of 210 give chartHeight 200. With minPrice 100 and
		// scaleY 2, price 150 maps to 200 - 50*2 + 10 = 110, and price 100 maps to the bottom
		// edge, 210.
		return chartHeight - (y - minPrice) * scaleY + bounds.top;
	}
    
	public void setParentWindow(IChartWindow chartWindow) {
		parent = chartWindow;
	}

	public void setBounds(RectF elementBound) {
		// The RectF is kept by reference, so later caller changes to it move this drawer's bounds,
		// but chartHeight is computed only here.
		this.bounds = elementBound;
		this.chartHeight = Math.abs(elementBound.bottom - elementBound.top);
	}

    public void setChartHeight(float chartHeight) {
        this.chartHeight = chartHeight;
    }
	private float validateX(float x) {
		// Out-of-range values snap to the nearest edge: with left 0 and right 300, x 350 becomes
		// 300 and x -5 becomes 0.
		if (bounds.left <= x && bounds.right >= x) {
			return x;
		} else if (bounds.left > x) {
			return bounds.left;
		} else {
			return bounds.right;
		}
	}
	
	private float validateY(float y) {
		if (bounds.top <= y && bounds.bottom >= y) {
			return y;
		} else if (bounds.top > y) {
			return bounds.top;
		} else {
			return bounds.bottom;
		}
	}
}
