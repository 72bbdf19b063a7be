/*
 * Holds a highlight region, given in screen coordinates, that InfoOverlayView draws. The
 * no-argument constructor gives an empty rectangle and a layout id of -1.
 */
package com.garvatix.ifx.view;

import android.graphics.RectF;

/**
 * {@link InfoOverlayView}中存储信息数据的类
 * 
 */
public class InfoOverlayData {
    /** Region */
    public RectF region;
    /** Layout */
    public int layoutId;

    public InfoOverlayData() {
        region = new RectF();
        layoutId = -1;
    }

    public InfoOverlayData(RectF region, int layoutId) {
        // Keeps the caller's RectF itself rather than a copy. InfoOverlayView copies it before
        // offsetting.
        this.region = region;
        this.layoutId = layoutId;
    }

    /** Image */
    public int imageAttr;
}
