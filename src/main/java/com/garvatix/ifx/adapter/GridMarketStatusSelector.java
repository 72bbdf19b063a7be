/*
 * Turns a market status code and price change directions into colours, icons and enabled states on
 * the views of an IMarketViewHolder. Colours and drawable ids are read once from the trade styled
 * attributes in the constructor. The full applyMarketStatusStyle overload then sets the status
 * icon, market name colour, enabled flags of active elements, and the colours of the price,
 * additional price and change views. The shorter overloads pass 0 for directions and change view
 * type, and each step skips a null view.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;

import java.util.List;

public class GridMarketStatusSelector extends MarketStatusSelector {

	public static final int CHANGE_VIEW_TYPE_DEFAULT = 0;
	/**
	 * With this type, applyPriceColor keeps direction colouring even when price colouring is
	 * switched off.
	 */
	public static final int CHANGE_VIEW_TYPE_P_AND_L = 1;
	
    protected final int valueUpColour;
    protected final int valueDownColour;
    protected final int valueSteadyColour;
    protected final int valueNormalColour;
    protected final int marketClosedColour;
    protected final int marketNameColour;

    protected final int marketIconNormalChangeUp;
    protected final int marketIconNormalChangeDown;
    protected final int marketIconClosed;
    protected final int marketIconSuspended;
    protected final int marketIconPhoneOnly;
    protected final int marketIconIndicativeChangeUp;
    protected final int marketIconIndicativeChangeDown;
    /**
     * Used only as the background of a normal-market price when colouring is off.
     */
    final int ticketPriceBackgroundUndefColor;
    private final int changeUndefBackgroundId;

    public GridMarketStatusSelector(Context context) {
        super(context);
        // get resources
        TypedArray a = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        valueUpColour = a.getColor(35, 0);
        valueDownColour = a.getColor(32, 0);
        valueSteadyColour = a.getColor(34, 0);
        valueNormalColour = a.getColor(33, 0);
        marketClosedColour = a.getColor(14, 0);
        marketNameColour = a.getColor(25, 0);

        marketIconNormalChangeUp = a.getResourceId(21, 0);
        marketIconNormalChangeDown = a.getResourceId(19, 0);
        marketIconClosed = a.getResourceId(15, 0);
        marketIconSuspended = a.getResourceId(24, 0);
        marketIconPhoneOnly = a.getResourceId(22, 0);
        marketIconIndicativeChangeUp = a.getResourceId(18, 0);
        marketIconIndicativeChangeDown = a.getResourceId(17, 0);

        ticketPriceBackgroundUndefColor = a.getColor(29, 0);
        changeUndefBackgroundId = a.getResourceId(30, 0);
        
        a.recycle();
    }

    public void applyMarketStatusStyle(IMarketViewHolder itemHolder, int marketStatus, int priceChangeDirection) {
        // Zero directions colour bid, offer and change as steady; type 0 is
        // CHANGE_VIEW_TYPE_DEFAULT.
        applyMarketStatusStyle(itemHolder, marketStatus, priceChangeDirection, 0, 0, 0, 0);
    }

    public void applyMarketStatusStyle(IMarketViewHolder itemHolder, int marketStatus, int priceChangeDirection, int bidChangeDirection, int offerChangeDirection) {
        applyMarketStatusStyle(itemHolder, marketStatus, priceChangeDirection, bidChangeDirection, offerChangeDirection, 0, 0);
    }

    public void applyMarketStatusStyle(IMarketViewHolder itemHolder, int marketStatus, int priceChangeDirection, int bidChangeDirection, int offerChangeDirection, int directionChangePrice, int changeViewType) {
        // Each view has its own direction: the icon uses priceChangeDirection, the price
        // bidChangeDirection, the additional price offerChangeDirection and the change view
        // directionChangePrice.
        applyMarketStatusIcon(itemHolder.getMarketStatusIconView(), marketStatus, priceChangeDirection);
        applyMarketNameStyle(itemHolder.getMarketNameView(), marketStatus);
        applyActiveElementsStatus(itemHolder.getActiveElements(), marketStatus);
        applyPriceColor(itemHolder.getPriceView(), marketStatus, bidChangeDirection);
        applyPriceColor(itemHolder.getAdditionalPriceView(), marketStatus, offerChangeDirection);
        applyPriceColor(itemHolder.getChangeView(), marketStatus, directionChangePrice, changeViewType);
    }

    protected void applyMarketNameStyle(ITextView marketNameView, int marketStatus) {
        if(marketNameView == null) return;

        switch (marketStatus) {
            case Common.MARKET_STATUS_SUSPENDED: // suspended
            case Common.MARKET_STATUS_CLOSED: // closed
                marketNameView.setTextColor(marketClosedColour);
                break;
            default:
            	marketNameView.setTextColor(marketNameColour);
        }
    }

    private void applyActiveElementsStatus(List<? extends IView> activeElements, int marketStatus) {
        if(activeElements == null) return;

        // Only normal and phone-only markets keep their controls enabled; indicative, suspended,
        // closed and unknown statuses disable them.
        boolean isActive = marketStatus == Common.MARKET_STATUS_NORMAL || marketStatus == Common.MARKET_STATUS_PHONE_ONLY;
        for(IView view : activeElements) {
            view.setEnabled(isActive);
        }
    }

    private void applyMarketStatusIcon(IImageView marketStatusIconView, int marketStatus, int priceDirection) {
        if(marketStatusIconView == null) return;

        marketStatusIconView.setImageResource(getMarketStatusIconId(marketStatus, priceDirection));
    }

    public void applyPriceColor(ITextView priceView, int marketStatus, int bidDirection) {
        applyPriceColor(priceView, marketStatus, bidDirection, 0);
    }
    
    public void applyPriceColor(ITextView priceView, int marketStatus, int bidDirection, int changeViewType) {
    	// priceColouring() returns true, so calls through here never take the uncoloured early
    	// return.
    	applyPriceColor(priceView, marketStatus, bidDirection, changeViewType, priceColouring());
    }
    
    public void applyPriceColor(ITextView priceView, int marketStatus, int bidDirection, int changeViewType, boolean priceColouring) {
        if(priceView == null) return;

        // Only this branch sets a background, so views coloured by the switch below keep whatever
        // background they had.
        if(!priceColouring && changeViewType != CHANGE_VIEW_TYPE_P_AND_L && marketStatus == Common.MARKET_STATUS_NORMAL) {
            priceView.setTextColor(valueNormalColour);
            priceView.setLabelColor(valueNormalColour);
            priceView.setBackgroundColor(ticketPriceBackgroundUndefColor);
            return;
        }

        switch (marketStatus) {
        	case Common.MARKET_STATUS_NORMAL: //normal
        		priceView.setLabelColor(valueNormalColour);
        		// Only the sign counts: a direction of 3 gives the up colour, -1 the down colour
        		// and 0 the steady colour.
        		if (bidDirection > 0) {
        			priceView.setTextColor(valueUpColour);
        		} else if (bidDirection < 0) {
        			priceView.setTextColor(valueDownColour);
        		} else {
        			priceView.setTextColor(valueSteadyColour);
        		}
                break;
            // Indicative and phone-only prices stay neutral whatever the direction.
            case Common.MARKET_STATUS_INDICATIVE:
            case Common.MARKET_STATUS_PHONE_ONLY:
                priceView.setLabelColor(valueNormalColour);
                priceView.setTextColor(valueNormalColour);
                break;
            case Common.MARKET_STATUS_SUSPENDED: // suspended
            case Common.MARKET_STATUS_CLOSED: // closed
            	priceView.setLabelColor(marketClosedColour);
                priceView.setTextColor(marketClosedColour);
                break;
            default:
            	priceView.setLabelColor(valueNormalColour);
            	priceView.setTextColor(valueNormalColour);
        }
    }

    private int getMarketStatusIconId(int marketStatus, int priceChangeDirection) {
        switch (marketStatus) {
            case Common.MARKET_STATUS_SUSPENDED: return marketIconSuspended;
            case Common.MARKET_STATUS_PHONE_ONLY: return marketIconPhoneOnly;
            case Common.MARKET_STATUS_CLOSED: return marketIconClosed;
            // A zero direction on an indicative market shows the same icon as a falling one.
            case Common.MARKET_STATUS_INDICATIVE: return priceChangeDirection > 0 ? marketIconIndicativeChangeUp : priceChangeDirection < 0 ? marketIconIndicativeChangeDown : marketIconIndicativeChangeDown;
            // Normal markets show the up icon only for a positive direction; zero shares the down
            // icon.
            case Common.MARKET_STATUS_NORMAL: return priceChangeDirection > 0 ? marketIconNormalChangeUp : marketIconNormalChangeDown;
            // Unrecognised status codes fall back to marketIconNormalChangeUndefine.
            default: return marketIconNormalChangeUndefine;
        }
    }
    
    /**
     * Constant true, so only the five-argument applyPriceColor can turn colouring off.
     */
    private boolean priceColouring() {
    	return true;
    }
}
