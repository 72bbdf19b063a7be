package com.garvatix.ifx.tooltip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;


/**
 * A tooltip is recorded as seen only when the user confirms it with its button; any other
 * dismissal lets it come back. The record is kept per screen and user name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TooltipTest {

    @Test
    public void onlyTheButtonCountsAsConfirmedAndIsRememberedPerUser() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        Button anchor = new Button(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(200, 100, Gravity.CENTER));
        activity.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final List<Boolean> dismissals = new ArrayList<>();
        Tooltip.Builder builder = new Tooltip.Builder(activity)
                .anchorView(anchor)
                .contentView(new SpannableString("Tap a price to trade."), "Got it", TooltipUtils.DefaultType.CORNER)
                .showArrow(true)
                .gravity(Gravity.BOTTOM)
                .showOverlay(true)
                .onDismissListener(new Tooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(Tooltip tooltip, boolean byUser) {
                        dismissals.add(byUser);
                        if (byUser) {
                            TooltipPreferenceHelper.getInstance(activity).setShown("Screen", "demo");
                        }
                    }
                });

        Tooltip first = builder.build();
        first.show();
        assertTrue(first.isShowing());
        first.dismiss();
        assertFalse(first.isShowing());
        assertFalse(TooltipPreferenceHelper.getInstance(activity).alreadyShown("Screen", "demo"));

        Tooltip second = builder.build();
        second.show();
        ViewGroup content = (ViewGroup) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup bubble = (ViewGroup) content.getChildAt(1);
        TextView button = (TextView) bubble.getChildAt(1);
        assertEquals("Got it", button.getText().toString());
        button.performClick();

        assertFalse(second.isShowing());
        assertEquals(2, dismissals.size());
        assertFalse(dismissals.get(0));
        assertTrue(dismissals.get(1));
        assertTrue(TooltipPreferenceHelper.getInstance(activity).alreadyShown("Screen", "demo"));
        assertFalse(TooltipPreferenceHelper.getInstance(activity).alreadyShown("Screen", "other"));
    }
}
