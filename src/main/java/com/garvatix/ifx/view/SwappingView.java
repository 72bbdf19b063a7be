/*
 * Swaps two child views, found by the ids front and back, with a horizontal scale animation. The
 * front view grows from its left edge while the back view shrinks toward its right edge.
 * Afterwards the back view is hidden again, so it is only seen during a swap. A swap runs when
 * swap() is called or when setFieldId receives a new id after one was already set. onFinishInflate
 * must have run first, because every step reads the two children it looks up.
 */
package com.garvatix.ifx.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.garvatix.ifx.R;

public class SwappingView<ViewType extends View> extends FrameLayout {
    /**
     * Marks that no field id has been stored yet, so the first setFieldId only records the id and
     * does not swap.
     */
    public static final int NOT_SET = -1;

    public static final String TAG = "SwappingView";
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private AnimatorSet mAnimator;
    private long mAnimationDuration = 400;
    private int fieldId = NOT_SET;
    private ViewType front;
    private ViewType back;
    private boolean isAnimating = false;

    public SwappingView(Context context) {
        super(context);
    }

    public SwappingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwappingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        front = findViewById(R.id.front);
        back = findViewById(R.id.back);
        getSecondaryView().setVisibility(View.GONE);
    }

    public void setDuration(long duration) {
        mAnimationDuration = duration;
    }

    public void swap() {
        // Cancelling a running set ends it, so its listener runs afterAnimate before the new start
        // values are applied.
        isAnimating = true;
        if (mAnimator != null) {
            mAnimator.cancel();
        }

        final int deviceWidth = getWidth();
        // A width of zero means the view has not been laid out yet. The swap is then done at once:
        // beforeAnimate followed by afterAnimate leaves both scales at 1 with the back view
        // hidden.
        if (deviceWidth == 0) {
            beforeAnimate();
            afterAnimate();
        } else {
            beforeAnimate();
            mAnimator = new AnimatorSet();
            mAnimator.playTogether(
                    getScaleAnimator(getPrimaryView(), true),
                    getScaleAnimator(getSecondaryView(), false)
            );

            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    afterAnimate();
                }
            });

            mAnimator.setInterpolator(INTERPOLATOR);
            // Starting is posted, so the animation begins on a later pass of the UI message loop
            // rather than inside this call.
            post(new Runnable() {
                @Override
                public void run() {
                    mAnimator.start();
                }
            });
        }
    }

    /**
     * Sets the first frame to match the animators' start values: front at scale 0, back fully
     * shown.
     */
    public void beforeAnimate() {
        getPrimaryView().setScaleX(0);
        getSecondaryView().setScaleX(1);
        getSecondaryView().setVisibility(View.VISIBLE);
    }

    /**
     * Runs at the end of an animation or straight after beforeAnimate. It returns both scales to 1
     * and clears the animating flag.
     */
    public void afterAnimate() {
        restoreViewStates(getPrimaryView());
        restoreViewStates(getSecondaryView());
        getSecondaryView().setVisibility(View.GONE);
        isAnimating = false;
    }

    private void restoreViewStates(View view) {
        view.setScaleX(1f);
    }

    private ObjectAnimator getScaleAnimator(View view, boolean show) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(
                view, SCALE_X, show ? 0f : 1f, show ? 1f : 0f
        );
        animator.setDuration(mAnimationDuration);
        // With a width of 300, the front view grows out from x = 0 and the back view collapses
        // toward x = 300.
        view.setPivotX(show ? 0 : getWidth());

        return animator;
    }

    /**
     * Example: from NOT_SET to 5, the id is stored with no swap. From 5 to 7 it swaps. From 7 to 7
     * nothing happens.
     */
    public void setFieldId(int fieldId) {
        if (this.fieldId != fieldId && this.fieldId != NOT_SET) {
            swap();
        }
        this.fieldId = fieldId;
    }

    public ViewType getPrimaryView() {
        return front;
    }

    public ViewType getSecondaryView() {
        return back;
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    /**
     * Stores the id without swapping, even when a different id is already set.
     */
    public void setDefaultId(int fieldId) {
        this.fieldId = fieldId;
    }

    public int getFieldId() {
        return fieldId;
    }
}
