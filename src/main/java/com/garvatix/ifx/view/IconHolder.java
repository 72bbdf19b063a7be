/*
 * Adapts a single ImageView to IMarketViewHolder, exposing it wrapped in an ImageViewWrapper as
 * the market-status icon and returning null from every other accessor.
 */
package com.garvatix.ifx.view;

import android.widget.ImageView;

import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.adapter.ImageViewWrapper;

import java.util.List;

public class IconHolder implements IMarketViewHolder {

    /**
     * Created once in the constructor, so every call to getMarketStatusIconView returns the same
     * wrapper.
     */
    private final ImageViewWrapper icon;

    public IconHolder(final ImageView icon) {
        super();
        this.icon = new ImageViewWrapper(icon);
    }

    @Override
    public IImageView getMarketStatusIconView() {
        return icon;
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
    public ITextView getMarketNameView() {
        return null;
    }

    @Override
    public ITextView getPriceView() {
        return null;
    }

    @Override
    public List<IView> getActiveElements() {
        return null;
    }
}
