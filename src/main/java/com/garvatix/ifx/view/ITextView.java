package com.garvatix.ifx.view;

/**
 * Text shown in a market or position row, whether a real view or a wrapper around one.
 */
public interface ITextView extends IView {
    void setTextColor(int color);

    /**
     * Colours the label that goes with the text, where the view has one.
     */
    void setLabelColor(int color);

    void setBackgroundColor(int color);

    String getText();

    void setText(CharSequence text);
}
