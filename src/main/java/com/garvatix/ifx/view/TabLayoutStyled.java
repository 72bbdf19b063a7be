/*
 * Tab bar that shows only the selected tab's label in bold. setupWithViewPager first lets
 * TabLayout build its tabs, then gives each tab its own TextView carrying the tab's text and the
 * TabTextAppearance style. The listener added in every constructor later switches those TextViews
 * between bold and normal as the selection moves. Tabs without a custom view are ignored by the
 * listener.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garvatix.ifx.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Custom class for styling our tabs, in particular only the selected tab is bold
 */
public class TabLayoutStyled extends TabLayout {
    public TabLayoutStyled(Context context) {
        super(context);
        addOnTabSelectedListener(new OnTabSelectedListener());
    }

    public TabLayoutStyled(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnTabSelectedListener(new OnTabSelectedListener());
    }

    public TabLayoutStyled(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addOnTabSelectedListener(new OnTabSelectedListener());
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        for (int i = 0; i < getTabCount(); i++) {
            final Tab tab = getTabAt(i);
            if (tab != null) {
                final TextView textView = new TextView(getContext());
                tab.setCustomView(textView);
                // Layout params are read only after setCustomView, which has placed the TextView
                // in the tab's layout.
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.setTextAppearance(getContext(), R.style.TabTextAppearance);
                // The custom view replaces the tab's default label, so the tab's text is copied
                // across.
                textView.setText(tab.getText());
                // Only the selected tab starts bold. Later changes go through the listener.
                if (tab.isSelected()) {
                    textView.setTypeface(null, Typeface.BOLD);
                }
            }
        }
    }

    class OnTabSelectedListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(Tab tab) {
            // A tab's custom view is cast to a TextView. Tabs without one are skipped.
            TextView view = (TextView) tab.getCustomView();
            if (view != null) {
                view.setTypeface(null, Typeface.BOLD);
            }
        }

        @Override
        public void onTabUnselected(Tab tab) {
            TextView view = (TextView) tab.getCustomView();
            if (view != null) {
                view.setTypeface(null, Typeface.NORMAL);
            }
        }

        /**
         * A reselected tab is already bold, so there is nothing to change.
         */
        @Override
        public void onTabReselected(Tab tab) {
        }
    }
}
