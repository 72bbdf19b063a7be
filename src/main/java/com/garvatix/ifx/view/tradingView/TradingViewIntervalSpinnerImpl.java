/*
 * A spinner that lists display labels from its layout attributes and, on each selection, passes
 * the matching interval value to a TradingView, saves it per market through
 * TradingViewChartHelper, and refreshes the chart. setupWithTradingView must run after inflation
 * with both arrays supplied; it also restores the market's saved index.
 */
package com.garvatix.ifx.view.tradingView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;

public class TradingViewIntervalSpinnerImpl extends AppCompatSpinner implements TradingViewIntervalSpinner {

    /**
     * Holds -1 until the first selection is reported, then the position last chosen.
     */
    private int intervalIndex = -1;
    /**
     * Labels shown to the user, matched by index to the interval strings in values, so values
     * needs at least as many entries as items.
     */
    private CharSequence[] items;
    private CharSequence[] values;

    public TradingViewIntervalSpinnerImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
    }

    public TradingViewIntervalSpinnerImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttrs(context, attrs);
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TradingViewIntervalSpinnerImpl);
            try {
                // index 0: displayed entries, index 1: interval values
                this.items = typedArray.getTextArray(0);
                this.values = typedArray.getTextArray(1);
            } finally {
                typedArray.recycle();
            }
        }
        // Runs whether or not attributes were given.
        setBackground(null);
    }

    public void setupWithTradingView(final TradingView tradingView, final Integer marketId) {
        // Without attributes, or without both arrays, selections have nothing to map to, so setup
        // fails at once.
        if (items == null || values == null) {
            throw new IllegalArgumentException("TradingViewSpinner needs items and values");
        }
        ArrayAdapter spinnerAdapter = new ArrayAdapter(
                getContext(), R.layout.view_trading_view_spinner, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(spinnerAdapter);
        // The listener is set before setSelection below, so a selection the spinner reports for
        // the restored index is handled here too.
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                // For example, choosing position 2 sends values[2] to the view, stores it for this
                // market, then updateChart either loads the chart or pushes the new interval by
                // script.
                intervalIndex = position;
                String interval = values[intervalIndex].toString();
                tradingView.setInterval(interval);
                TradingViewChartHelper.INSTANCE.setExtendedSimpleInterval(marketId, interval);
                tradingView.updateChart();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        int intervalIndex = TradingViewChartHelper.INSTANCE.getSpinnerChartIntervalIndex(marketId);
        setSelection(intervalIndex);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public int getIntervalIndex() {
        return intervalIndex;
    }

    public void setIntervalIndex(int index) {
        // Only changes the selection; intervalIndex and the chart follow once the spinner reports
        // it to the listener.
        super.setSelection(index);
    }

}
