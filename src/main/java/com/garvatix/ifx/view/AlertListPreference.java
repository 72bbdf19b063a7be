/*
 * A ListPreference whose bound row shows or hides an optional alert image. Visibility follows
 * TradingViewChartHelper's check of whether the mini and TradingView charts are equal.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;

public class AlertListPreference extends ListPreference {

    public AlertListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AlertListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlertListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlertListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ImageView imageView = view.findViewById(R.id.alert_image);
        if (imageView != null) {
            // The check runs on every bind, so the image follows the helper's current answer.
            // Layouts without R.id.alert_image are skipped by the null check.
            imageView.setVisibility(TradingViewChartHelper.INSTANCE.isMiniAndTradingViewChartEqual() ? View.GONE : View.VISIBLE);
        }
    }
}
