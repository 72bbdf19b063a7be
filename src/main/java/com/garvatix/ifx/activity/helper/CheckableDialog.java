/*
 * Dialog whose show and dismiss do nothing while the activity behind its context is finishing.
 * canTouchWindow finds that activity either directly or one ContextWrapper level down, and the
 * animated builder's create uses the same check.
 */
package com.garvatix.ifx.activity.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

public class CheckableDialog extends Dialog {

    public CheckableDialog(Context context) {
        super(context);
    }

    public CheckableDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        if (!canTouchWindow(getContext())) {
            return;
        }

        super.show();
    }

    @Override
    public void dismiss() {

        if (!canTouchWindow(getContext())) {
            return;
        }

        super.dismiss();
    }

    /**
     * Only one wrapper level is unwrapped; a context with no activity found at that depth,
     * including null, counts as touchable and returns true.
     */
    public static boolean canTouchWindow(Context context) {

        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            if (contextWrapper.getBaseContext() instanceof Activity) {
                activity = (Activity) contextWrapper.getBaseContext();
            }
        }

        if ((activity != null) && activity.isFinishing()) {
            return false;
        }

        return true;
    }

}
