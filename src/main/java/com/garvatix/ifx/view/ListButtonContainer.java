/*
 * A LinearLayout for list button rows that never shows a pressed state and, when its styleable
 * flag is set, takes every touch itself so that no child receives any.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;

/**
 * List内部每个按钮的容器，可以通过{@link #suppressTouch}来拦截点击事件。
 */
public class ListButtonContainer extends LinearLayout {
    private boolean suppressTouch = false;
    
    public ListButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListButtonContainer);
        // Read once at construction from the styleable's first attribute. It cannot be changed
        // afterwards.
        suppressTouch = a.getBoolean(0, false);
        a.recycle();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (suppressTouch) {
            // Returning true reports the event as handled without dispatching it, so children and
            // their click listeners never receive it.
            return true;
        }
        else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // ignored so the container never shows a pressed state
    }
}
