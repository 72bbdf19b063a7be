/*
 * Adapts a FlatPriceView to ITextView by forwarding text, colour and enabled calls. Background
 * colour changes are dropped while keepBackground is set, and label colour is ignored.
 */
package com.garvatix.ifx.view;

public class FlatPriceViewWrapper implements ITextView {
    final FlatPriceView mView;
    /**
     * While true, setBackgroundColor calls are ignored, leaving the view's current background.
     */
    boolean keepBackground = false;

    public FlatPriceViewWrapper(FlatPriceView view) {
        mView = view;
    }

    public void setKeepBackground(boolean keep) {
        keepBackground = keep;
    }

    @Override
    public void setEnabled(boolean enable) {
        mView.setEnabled(enable);
    }

    @Override
    public void setTextColor(int hex) {
        mView.setTextColor(hex);
    }

    @Override
    public void setBackgroundColor(int hex) {
        if (!keepBackground) {
            mView.setBackgroundColor(hex);
        }
    }

    @Override
    public void setLabelColor(int hex) {
    }

    @Override
    public String getText() {
        return mView.getText();
    }

    @Override
    public void setText(CharSequence text) {
        mView.setText(text);
    }

}
