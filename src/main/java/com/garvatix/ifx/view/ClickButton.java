package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Button that still answers a tap while disabled, through its own listener, so a screen can tell
 * the user why the action is not available yet.
 */
public class ClickButton extends ButtonEx {

    private OnClickListener onDisabledClickListener;

    public ClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDisabledClickListener(OnClickListener listener) {
        onDisabledClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view gets the touches but drops the click, so the tap is finished here.
        if (!isEnabled() && onDisabledClickListener != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                onDisabledClickListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
