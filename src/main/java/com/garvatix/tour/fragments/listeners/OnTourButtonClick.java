/*
 * Turns a click on the left or right tour button into the matching callback of a weakly held
 * listener. Nothing happens if the listener is gone.
 */
package com.garvatix.tour.fragments.listeners;

import android.view.View;

import com.garvatix.ifx.R;

import java.lang.ref.WeakReference;

public class OnTourButtonClick implements View.OnClickListener {
    private WeakReference<OnTourFragmentClickListener> listener;

    public OnTourButtonClick(OnTourFragmentClickListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onClick(View v) {
        if (listener.get() == null) {
            return;
        }

        // Routing uses the view id, so one instance serves both buttons. Any other id is ignored.
        switch (v.getId()) {
            case R.id.button_left:
                listener.get().onLeftButtonClick();
                break;
            case R.id.button_right:
                listener.get().onRightButtonClick();
                break;
        }
    }
}
