/*
 * Click handler that checks the target toggle button whenever a bound view is clicked, only if the
 * toggle is enabled, and never unchecks it.
 */
package com.garvatix.ifx.activity.helper;

import android.view.View;
import android.widget.ToggleButton;

public class PriceClickListener implements View.OnClickListener{
    private final ToggleButton target;

    public PriceClickListener(ToggleButton target){
        this.target = target;
    }
    @Override
    public void onClick(View v) {
        if(target.isEnabled())
            target.setChecked(true);
    }
}
