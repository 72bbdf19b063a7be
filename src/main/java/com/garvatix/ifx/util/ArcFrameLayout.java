package com.garvatix.ifx.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root layout (id arc_menu_parent) of screens that open an ArcContextMenu. It keeps the last touch,
 * so a menu opened by a long press is centred under the finger, and keeps the rest of that gesture
 * from its children while the menu, in a window of its own, is showing.
 */
public class ArcFrameLayout extends FrameLayout {
    private MotionEvent lastEvent;
    private ArcContextMenu arcMenu;

    public ArcFrameLayout(Context context) {
        super(context);
    }

    public ArcFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setArcMenu(ArcContextMenu menu) {
        if (lastEvent != null) {
            menu.setLastMotionEvent(MotionEvent.obtain(lastEvent));
            int action = lastEvent.getActionMasked();
            // held only while the finger that opened it is still down
            arcMenu = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? null : menu;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (lastEvent != null) {
            lastEvent.recycle();
        }
        lastEvent = MotionEvent.obtain(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return arcMenu != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (arcMenu == null) {
            return super.onTouchEvent(event);
        }
        // the gesture that opened the menu ends here
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            arcMenu = null;
        }
        return true;
    }
}
