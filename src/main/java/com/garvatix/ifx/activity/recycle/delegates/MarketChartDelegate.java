/*
 * Chart delegate for market rows in a MarketAdapter. Besides the inherited chart loading, it sets
 * each new holder's container background to the resource read by ChartDelegate, which clears the
 * background when that id is 0.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.holders.MarketChartsHolderRestyled;

public class MarketChartDelegate extends ChartDelegate<ApiMarketInformationDTO, MarketChartsHolderRestyled, MarketAdapter> {

    public MarketChartDelegate(Context context, MarketAdapter adapter) {
        super(context, adapter);
    }

    @Override
    public void onHolderCreate(MarketChartsHolderRestyled holder, int viewType) {
        super.onHolderCreate(holder, viewType);
        holder.Container.setBackgroundResource(getBackgroundResource());
    }
}
