package com.garvatix.ifx.adapter;

import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;

import java.util.List;

/**
 * Row holder of the list adapters: exposes no views until a subclass returns its own, so the
 * status selector skips what a row lacks.
 */
public abstract class BaseMarketViewHolder implements IMarketViewHolder {

    @Override
    public IImageView getMarketStatusIconView() {
        return null;
    }

    @Override
    public ITextView getMarketNameView() {
        return null;
    }

    @Override
    public ITextView getPriceView() {
        return null;
    }

    @Override
    public ITextView getAdditionalPriceView() {
        return null;
    }

    @Override
    public ITextView getChangeView() {
        return null;
    }

    @Override
    public List<IView> getActiveElements() {
        return null;
    }
}
