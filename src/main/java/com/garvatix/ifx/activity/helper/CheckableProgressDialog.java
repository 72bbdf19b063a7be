package com.garvatix.ifx.activity.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;

/**
 * ProgressDialog whose show and dismiss do nothing once the owning activity is finishing (see
 * CheckableDialog). With the double-back approach, a dialog that is not cancelable is still
 * cancelled by two back presses in quick succession.
 */
public class CheckableProgressDialog extends ProgressDialog {

    /**
     * Longest gap between the two back presses, in ms.
     */
    private static final long DOUBLE_BACK_INTERVAL = 2000;

    private boolean doubleBackApproach;
    private long lastBackPressTime;

    public CheckableProgressDialog(Context context) {
        super(context);
    }

    public void setDoubleBackApproach(boolean doubleBackApproach) {
        this.doubleBackApproach = doubleBackApproach;
    }

    @Override
    public void show() {
        if (!CheckableDialog.canTouchWindow(getContext())) {
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (!CheckableDialog.canTouchWindow(getContext())) {
            return;
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        if (doubleBackApproach) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastBackPressTime <= DOUBLE_BACK_INTERVAL) {
                lastBackPressTime = 0;
                // cancel() runs the cancel listener, which the callers use as their back press.
                cancel();
            } else {
                lastBackPressTime = now;
            }
            return;
        }
        super.onBackPressed();
    }
}
