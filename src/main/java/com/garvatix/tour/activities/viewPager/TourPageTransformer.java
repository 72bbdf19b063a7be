/*
 * Shifts a tour page sideways while it is partly on screen, so it moves at half the scroll speed.
 * In reversed layouts the page on the other side of the current one is shifted instead.
 */
package com.garvatix.tour.activities.viewPager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Custom page transformer to create some visual appeal among view pages
 */
public class TourPageTransformer implements ViewPager.PageTransformer {

    /**
     * Chooses which side of the current page gets the shift; it is fixed at construction.
     */
    private boolean isUIReversed;

    public TourPageTransformer(boolean isUIReversed) {
        this.isUIReversed = isUIReversed;
    }

    @Override
    public void transformPage(View view, float position) {
        if(isUIReversed) {
            transformReversedPage(view, position);
        } else {
            transformNormalPage(view, position);
        }
    }

    /**
     * A page sliding out to the left has a position between -1 and 0, e.g. width 1000 at -0.4
     * gives +200, so it trails behind the scroll. Pages outside that range are reset to 0 so no
     * offset is left behind after a swipe.
     */
    private void transformNormalPage(View view, float position) {
        if (position > -1 && position < 0) {
            view.setTranslationX(-view.getWidth() * position / 2);
        } else {
            view.setTranslationX(0);
        }
    }

    /**
     * The same as the normal case, mirrored: position 0.4 with width 1000 gives -200, for the page
     * entering from the right.
     */
    private void transformReversedPage(View view, float position) {
        if (position > 0 && position < 1) {
            view.setTranslationX(-view.getWidth() * position / 2);
        } else {
            view.setTranslationX(0);
        }
    }
}
