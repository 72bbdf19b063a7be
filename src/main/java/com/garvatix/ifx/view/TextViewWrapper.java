/*
 * Adapts a TextView to ITextView by forwarding each call to the wrapped view.
 */
package com.garvatix.ifx.view;

import android.widget.TextView;

public class TextViewWrapper implements ITextView {
    final TextView mView;

    public TextViewWrapper(TextView textView) {
        mView = textView;
    }

    @Override
    public void setTextColor(int color) {
        mView.setTextColor(color);
    }

    /**
     * A plain TextView has no label, so the call does nothing.
     */
    @Override
    public void setLabelColor(int color) {
    }

    @Override
    public void setBackgroundColor(int color) {
        mView.setBackgroundColor(color);
    }

    @Override
    public String getText() {
        // The view's CharSequence is converted to a String.
        return mView.getText().toString();
    }

    @Override
    public void setText(CharSequence text) {
        mView.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mView.setEnabled(enabled);
    }
}
