/*
 * Grid layout manager that recomputes its span count from the space available across columns
 * divided by a minimum column size, which setMinColumnWidthId supplies as a dimension resource.
 * The computation runs in onLayoutChildren before the grid lays out its children, and only when
 * the size or the column setting has changed since the last pass.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link GridLayoutManager} that adjusts its span count depending on its size.
 *
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {
	

	public static final String TAG = "AutoFitGridLayoutManager";

    private static final int NOT_SET = -1;

    private final Context mContext;
    private int mPreviousMeasureWidth = NOT_SET;
    private int mPreviousMeasureHeight = NOT_SET;

    private int minColumnWidthSize = NOT_SET;
    private int minColumnWidthResource = NOT_SET;
    /**
     * Starts true so the first layout computes the span count; setMinColumnWidthId sets it again
     * so the next layout recomputes even at an unchanged size.
     */
    private boolean isColumnChanged = true;

    public AutoFitGridLayoutManager(Context context) {
        super(context, 1);
        mContext = context;
    }

    public AutoFitGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        mContext = context;
    }

    public AutoFitGridLayoutManager(Context context, int spanCount, int orientation,
                                    boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        mContext = context;
    }

    public AutoFitGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    public AutoFitGridLayoutManager setMinColumnWidthId(int minColumnWidthResource) {
        this.minColumnWidthResource = minColumnWidthResource;
        isColumnChanged = true;
        return this;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Remembering the last measured size lets a relayout at the same size skip the
        // computation, while a resize or rotation changes getWidth or getHeight and triggers it.
        if (isColumnChanged || mPreviousMeasureWidth != getWidth()
                || mPreviousMeasureHeight != getHeight()) {
            mPreviousMeasureWidth = getWidth();
            mPreviousMeasureHeight = getHeight();
            isColumnChanged = false;

            if (minColumnWidthResource != NOT_SET || minColumnWidthSize != NOT_SET) {
                final int totalSpace;
                if (getOrientation() == VERTICAL) {
                    totalSpace = getWidth() - getPaddingLeft() - getPaddingRight();
                } else {
                    totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
                }

                // Integer division floors the count and max keeps it at least 1: a 1080 px wide
                // vertical list with 40 px of horizontal padding and a 300 px minimum gives 1040 /
                // 300 = 3 spans, while a space smaller than the minimum, including 0 before
                // measurement, gives 1.
                int spanCount = Math.max(1, totalSpace / (minColumnWidthResource != NOT_SET
                        ? mContext.getResources().getDimensionPixelSize(minColumnWidthResource)
                        : minColumnWidthSize));
                if (getSpanCount() != spanCount) {
                    setSpanCount(spanCount);
                }
            }
        }
        super.onLayoutChildren(recycler, state);
    }
}
