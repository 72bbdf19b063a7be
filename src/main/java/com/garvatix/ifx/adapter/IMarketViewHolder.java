package com.garvatix.ifx.adapter;

import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;

import java.util.List;

/**
 * The views of a market or position row that GridMarketStatusSelector styles from the market
 * status and price directions. Any of them may be null when the row has no such view.
 */
public interface IMarketViewHolder {

    IImageView getMarketStatusIconView();

    ITextView getMarketNameView();

    ITextView getPriceView();

    ITextView getAdditionalPriceView();

    ITextView getChangeView();

    /**
     * Controls enabled only while the market can be traded.
     */
    List<IView> getActiveElements();
}
