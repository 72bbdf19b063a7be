/*
 * Chart delegate for open-position rows. Besides the inherited chart loading, it gives each new
 * holder's item view the background read by ChartDelegate and reads two theme colors for rising
 * and falling values, which callers fetch through the getters.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.activity.recycle.holders.PositionsChartsHolder;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

public class PositionsChartDelegate extends ChartDelegate<OpenPositionsAdapterDTO, PositionsChartsHolder, BasePositionsAdapter> {

    private final int valueUpColor;

    private final int valueDownColor;

    public PositionsChartDelegate(Context context, BasePositionsAdapter adapter) {
        super(context, adapter);

        // The colors come from indices 35 and 32 of the styleable, falling back to black when the
        // theme sets none.
        TypedArray ta = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        valueUpColor = ta.getColor(35, Color.BLACK);
        valueDownColor = ta.getColor(32, Color.BLACK);
        ta.recycle();
    }

    @Override
    public void onHolderCreate(PositionsChartsHolder holder, int viewType) {
        super.onHolderCreate(holder, viewType);
        holder.ItemView.setBackgroundResource(getBackgroundResource());
    }

    public int getValueUpColor() {
        return valueUpColor;
    }

    public int getValueDownColor() {
        return valueDownColor;
    }

}
