/*
 * Plain delegate for dashboard rows over any BaseMarketAdapter. It adds no behaviour of its own,
 * so every event, binding included, only passes down the base chain.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;

import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;

public class DashboardPlainDelegate<DataType> extends BaseDelegate<DataType, BaseMarketViewHolder, BaseMarketAdapter> {

    public DashboardPlainDelegate(Context context, BaseMarketAdapter mAdapter) {
        super(context, mAdapter);

    }


    @Override
    public void onHolderBind(BaseMarketViewHolder holder, DataType data, int position, int type) {
        super.onHolderBind(holder, data, position, type);

    }
}
