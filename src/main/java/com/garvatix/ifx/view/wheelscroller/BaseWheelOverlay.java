/*
 * Base for views laid over a row of wheel scrollers to paint the current-item band. It holds the
 * layout it covers and a highlight color read from the Scroller styleable. It also holds the item
 * height and text center line that the owning control pushes in from its onLayout, and subclasses
 * read these back in onDraw.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ifx.R;

public class BaseWheelOverlay extends View {

    private ViewGroup mLayout;

    private int mCurrentColor;

    private int textCenterY;

    private int itemHeight;

	public BaseWheelOverlay(Context context) {
		super(context);
	}

	public BaseWheelOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseWheelOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public BaseWheelOverlay(Context context, ViewGroup layout) {
        super(context);
        mLayout = layout;
        // With no AttributeSet, the Scroller attributes come from the context theme, and index 1
        // falls back to opaque black.
        TypedArray a = context.obtainStyledAttributes(R.styleable.Scroller);
        mCurrentColor = a.getColor(1, 0xFF000000);
        a.recycle();
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    public void setTextCenterY(int y) {
        textCenterY = y;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getTextCenterY() {
        return textCenterY;
    }

    public int getCurrentColor() {
        return mCurrentColor;
    }

    public ViewGroup getScrollerLayout() {
        return mLayout;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // Takes the covered layout's measured size, so the overlay spans exactly the scrollers;
        // that layout must already be measured, as it is when it comes before the overlay in the
        // same FrameLayout.
        setMeasuredDimension(mLayout.getMeasuredWidth(), mLayout.getMeasuredHeight());
    }

}
