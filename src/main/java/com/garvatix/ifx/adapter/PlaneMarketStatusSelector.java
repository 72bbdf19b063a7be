/*
 * Sets the text and background colours of a price view from market status and price direction,
 * replacing the grid selector's rule. Checks run in a fixed order, and the first match returns.
 * First come indicative or phone-only markets, then suspended or closed markets, then views that
 * get no direction colour. Last comes the sign of newPrice. All colours come from fields of the
 * parent selector.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ITextView;

public class PlaneMarketStatusSelector extends GridMarketStatusSelector {

    public PlaneMarketStatusSelector(Context context) {
        super(context);
    }

    @Override
    public void applyPriceColor(ITextView valueView, int marketStatus, int newPrice,
            int viewType, boolean tickListEnable) {
        // A null view is ignored.
        if (valueView == null) {
            return;
        }
        if (marketStatus == Common.MARKET_STATUS_INDICATIVE || marketStatus == Common.MARKET_STATUS_PHONE_ONLY) {
            // An empty text gets a transparent background; otherwise it gets the undefined-price
            // background. Every branch uses this rule except the tick-list branch.
            valueView.setBackgroundColor(TextUtils.isEmpty(valueView.getText()) ? Color.TRANSPARENT
                    : ticketPriceBackgroundUndefColor);
            valueView.setTextColor(valueNormalColour);
            return;
        }
        if (marketStatus == Common.MARKET_STATUS_SUSPENDED || marketStatus == Common.MARKET_STATUS_CLOSED) {
            valueView.setBackgroundColor(TextUtils.isEmpty(valueView.getText()) ? Color.TRANSPARENT
                    : ticketPriceBackgroundUndefColor);
            valueView.setTextColor(marketClosedColour);
            return;
        }
        // With the tick list disabled, only viewType 1 goes on to the direction colours.
        if (!tickListEnable && viewType != 1) {
            valueView.setBackgroundColor(Color.TRANSPARENT);
            valueView.setTextColor(valueNormalColour);
            return;
        }

        // Only the sign matters: for example, 3 gives the up colour, -2 the down colour and 0 the
        // steady colour.
        if (newPrice > 0) {
            valueView.setBackgroundColor(TextUtils.isEmpty(valueView.getText()) ? Color.TRANSPARENT
                    : ticketPriceBackgroundUndefColor);
            valueView.setTextColor(valueUpColour);
        } else if (newPrice < 0) {
            valueView.setBackgroundColor(TextUtils.isEmpty(valueView.getText()) ? Color.TRANSPARENT
                    : ticketPriceBackgroundUndefColor);
            valueView.setTextColor(valueDownColour);
        } else {
            valueView.setBackgroundColor(TextUtils.isEmpty(valueView.getText()) ? Color.TRANSPARENT
                    : ticketPriceBackgroundUndefColor);
            valueView.setTextColor(valueSteadyColour);
        }
    }

}
