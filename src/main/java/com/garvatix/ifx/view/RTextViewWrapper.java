package com.garvatix.ifx.view;

import android.graphics.Color;
import android.widget.TextView;

/**
 * TextViewWrapper that also keeps the last text and background colours set, so a widget holder can
 * copy them onto its RemoteViews, which cannot be read back.
 */
public class RTextViewWrapper extends TextViewWrapper {
    public int textColor;
    public int backgroundColor = Color.TRANSPARENT;

    public RTextViewWrapper(TextView textView) {
        super(textView);
        textColor = textView.getCurrentTextColor();
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        super.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Size in sp, as TextView.setTextSize(float) and the RemoteViews "setTextSize" call take it.
     */
    public void setTextSize(float size) {
        mView.setTextSize(size);
    }
}
