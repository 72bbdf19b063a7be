/*
 * Reads three icon resource ids from the theme's TradeStyledAttrs once, at construction, and maps
 * a market status to an icon. Closed, suspended and indicative markets share one icon, phone-only
 * markets get another, and every other status gets the fallback. An attribute the theme does not
 * define yields 0.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

public class MarketStatusSelector {

    protected final int marketIconNormalChangeUndefine;
    protected final int marketIconClosedDefault;
    protected final int marketIconPhoneOnlyDefault;

    public MarketStatusSelector(Context context) {
        TypedArray ta = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        marketIconNormalChangeUndefine = ta.getResourceId(20, 0);
        marketIconClosedDefault = ta.getResourceId(16, 0);
        marketIconPhoneOnlyDefault = ta.getResourceId(23, 0);
        // The array is recycled only after all three reads, because it cannot be read after
        // recycling.
        ta.recycle();
    }


    public int getMarketStatusDefaultIconId(int marketStatus) {
        switch (marketStatus) {
            case Common.MARKET_STATUS_INDICATIVE:
            case Common.MARKET_STATUS_SUSPENDED:
            case Common.MARKET_STATUS_CLOSED:
                return marketIconClosedDefault;
            case Common.MARKET_STATUS_PHONE_ONLY:
                return marketIconPhoneOnlyDefault;
        }
        return marketIconNormalChangeUndefine;
    }


}
