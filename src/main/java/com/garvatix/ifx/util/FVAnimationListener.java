/*
 * Shows a view when a show animation starts and sets it GONE when a hide animation ends, skipping
 * both after a cancel.
 */
package com.garvatix.ifx.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class FVAnimationListener extends AnimatorListenerAdapter {

    private final View mView;
    private final boolean isHide;
    private boolean isCanceled;

    public FVAnimationListener(View view, boolean isHide) {
        mView = view;
        this.isHide = isHide;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (!isCanceled && !isHide) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!isCanceled && isHide) {
            mView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Android calls onAnimationEnd after a cancel, so this flag stops a canceled hide from
        // setting GONE; it is never reset, so each instance serves one run.
        isCanceled = true;
    }
}
