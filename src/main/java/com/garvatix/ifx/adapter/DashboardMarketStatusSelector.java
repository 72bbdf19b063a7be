/*
 * Dashboard variant of the status selector: it keeps the parent's styling and then recolours the
 * market name, using the closed colour for suspended or closed markets and a dashboard-specific
 * colour read from the trade styled attributes for every other status.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ITextView;

public class DashboardMarketStatusSelector extends PlaneMarketStatusSelector {

	private final int dashboardMarketNameColour;

	public DashboardMarketStatusSelector(Context context) {
		super(context);

		//get styles
		TypedArray a = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
		// Index 3 of the styleable array; 0 if the theme leaves it unset.
		dashboardMarketNameColour = a.getColor(3, 0);
		a.recycle();
	}

	@Override
	protected void applyMarketNameStyle(ITextView marketNameView, int marketStatus) {
		super.applyMarketNameStyle(marketNameView, marketStatus);
		if (marketNameView == null) return;
		switch (marketStatus) {
		case Common.MARKET_STATUS_SUSPENDED: // suspended
		case Common.MARKET_STATUS_CLOSED: // closed
			marketNameView.setTextColor(marketClosedColour);
			break;
		// Every status other than suspended or closed, including indicative and phone-only, gets
		// the dashboard colour.
		default:
			marketNameView.setTextColor(dashboardMarketNameColour);
		}
	}
}
