/*
 * Fans a map of indicator values out to child indicator drawers keyed by integer id, so one
 * element position can carry several series. The children live in a DrawersHolder. Each overridden
 * setter, and also setCanvas, reset, recycle and flush, applies first to this drawer and then to
 * every child, which keeps the children's scale, bounds and canvas in step with the parent.
 * Children must be registered with add before drawing.
 */
package com.garvatix.chart.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Map;
import java.util.Objects;

class CompositeIndicatorElementDrawerBase extends ElementDrawerBase<Map<Integer, Float>> {
	private final DrawersHolder drawers; 
	public CompositeIndicatorElementDrawerBase() {
		drawers = new DrawersHolder();
	}
	
	@Override
	public void drawElement(float x, final Map<Integer, Float> rate) {
		// A null map throws NullPointerException, and an empty map draws nothing.
		Objects.requireNonNull(rate, "elements can't be null");
		for(Map.Entry<Integer, Float> entries : rate.entrySet()) {
			// Ids with no registered drawer are skipped. A drawer stored under an id that is not
			// an IndicatorElementDrawerBase makes this cast throw ClassCastException.
			IndicatorElementDrawerBase drawer = (IndicatorElementDrawerBase) drawers.get(entries.getKey());
            if (drawer != null) {
                    drawer.drawElement(x, entries.getValue());
            }
		}
	}

	/**
	 * The composite draws no current-price marker of its own.
	 */
	@Override
	public void drawCurrentPrice(float y) {
	}

	@Override
	public void flush() {
		drawers.flush();
	}

	@Override
	public void setCanvas(Canvas canvas) {
		super.setCanvas(canvas);
		drawers.setCanvas(canvas);
	}
	
    @Override
    public void recycle() {
            // The children are recycled before this drawer resets itself and drops its canvas.
            drawers.recycle();
            super.recycle();
    }

    @Override
    public void setCurrentPricePaint(Paint paint) {
            super.setCurrentPricePaint(paint);
            drawers.setCurrentPricePaint(paint);
    }

    @Override
    public void setMinPrice(float minPrice) {
            super.setMinPrice(minPrice);
            drawers.setMinPrice(minPrice);
    }

    @Override
    public void setScale(float scaleY) {
            super.setScale(scaleY);
            drawers.setScale(scaleY);
    }

    @Override
    public void setElementPadding(float elementPadding) {
            super.setElementPadding(elementPadding);
            drawers.setElementPadding(elementPadding);

    }

    @Override
    public void setElementWidth(float elementWidth) {
            super.setElementWidth(elementWidth);
            drawers.setElementWidth(elementWidth);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
            super.setStrokeWidth(strokeWidth);
            drawers.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setStrokeColor(int color) {
            super.setStrokeColor(color);
            drawers.setStrokeColor(color);
    }

    @Override
    public void setCurrentPriceStrokeWidth(float currentPriceStrokeWidth) {
            super.setCurrentPriceStrokeWidth(currentPriceStrokeWidth);
            // Walks the holder through its iterator, because DrawersHolder has no bulk setter for
            // this property.
            for (ElementDrawerBase drawer : drawers) {
                    drawer.setCurrentPriceStrokeWidth(currentPriceStrokeWidth);
            }
    }

    @Override
    public void setCurrentPriceStrokeColor(int currentPriceStrokeColor) {
            super.setCurrentPriceStrokeColor(currentPriceStrokeColor);
            drawers.setCurrenctPriceStrokeColor(currentPriceStrokeColor);
    }

    @Override
    public void reset() {
            super.reset();
            drawers.reset();
    }
    /**
     * Returns null for an unknown id.
     */
    IndicatorElementDrawerBase get(int drawerId) {
            return (IndicatorElementDrawerBase) drawers.get(drawerId);
    }
    /**
     * Replacing an existing id recycles the drawer that was stored there.
     */
    void add(int drawerId, IndicatorElementDrawerBase drawer) {
            drawers.add(drawerId, drawer);
    }
    @Override
    public void setBounds(RectF elemntBound) {
            super.setBounds(elemntBound);
            drawers.setBounds(elemntBound);
    }

}
