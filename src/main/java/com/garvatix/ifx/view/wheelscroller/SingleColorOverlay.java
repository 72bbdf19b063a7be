/*
 * Fills the scrollers' current-row band with the highlight color at a fixed alpha, centered on the
 * overlay's own height rather than on the owner's text center line.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;

public class SingleColorOverlay extends BaseWheelOverlay {

	private static final int OVERLAY_ALPHA = 0;

    private final Paint mDrawPaint;
    private final Rect rect = new Rect();
    private final float mScale;

    public SingleColorOverlay(Context context, ViewGroup scrollersLayout) {
        super(context, scrollersLayout);
        mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScale = context.getResources().getDisplayMetrics().density;
        mDrawPaint.setColor(getCurrentColor());
        // Called after setColor, which sets alpha from the color, so this value replaces it.
        mDrawPaint.setAlpha(OVERLAY_ALPHA);
    }

    @Override
	protected void onDraw(final Canvas canvas) {

        // Example: item height 40 at density 1.5 is 60 px; in a 200 px view the band spans y 70 to
        // 130.
        final int itemHeight = (int)(getItemHeight() * mScale);
        final int height = getHeight() / 2;

        rect.set(0, height - (itemHeight / 2), getWidth(), height + (itemHeight / 2));

        canvas.drawRect(rect, mDrawPaint);
	}
	
}
