package com.garvatix.ifx.activity.helper;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows a price blister for the length of its animation and hides it again afterwards, the same
 * way ActivityHelper.hideBlisterViews does: by the alpha of its background.
 */
public class BlisterAnimationListener implements Animation.AnimationListener {

    private final View blister;

    public BlisterAnimationListener(View blister) {
        this.blister = blister;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        blister.getBackground().setAlpha(255);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        blister.getBackground().setAlpha(0);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
