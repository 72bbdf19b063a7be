package com.garvatix.ifx.view;

/**
 * Status icon of a market or position row, whether a real view or a wrapper around one.
 */
public interface IImageView extends IView {
    void setImageResource(int resId);
}
