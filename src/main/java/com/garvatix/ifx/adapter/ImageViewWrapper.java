/*
 * Adapts a platform ImageView to IImageView so status selectors can set icons and enabled state,
 * forwarding each call unchanged to the wrapped view.
 */
package com.garvatix.ifx.adapter;

import android.widget.ImageView;

import com.garvatix.ifx.view.IImageView;

public class ImageViewWrapper implements IImageView {
    final ImageView mView;

    public ImageViewWrapper(ImageView view) {
        mView = view;
    }

    @Override
    public void setImageResource(int iconId) {
        mView.setImageResource(iconId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mView.setEnabled(enabled);
    }
}
