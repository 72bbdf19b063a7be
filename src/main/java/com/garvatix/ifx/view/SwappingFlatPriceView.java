package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SwappingView over two FlatPriceView children (ids front and back). Text set here goes to the
 * front view; when the shown field changes, the back view takes over the old text and colour and
 * shrinks away while the front grows with the new value.
 */
public class SwappingFlatPriceView extends SwappingView<FlatPriceView> implements ITextView, SplitPriceView {

    private Integer textColor;
    private boolean useZoom;

    public SwappingFlatPriceView(Context context) {
        super(context);
    }

    public SwappingFlatPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwappingFlatPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void beforeAnimate() {
        // The front still shows the old field here; the caller writes the new value after the
        // field id has changed.
        FlatPriceView front = getPrimaryView();
        FlatPriceView back = getSecondaryView();
        back.setUseZoom(useZoom);
        back.setText(front.getText());
        if (textColor != null) {
            back.setTextColor(textColor);
        }
        super.beforeAnimate();
    }

    @Override
    public void setText(CharSequence text) {
        getPrimaryView().setText(text);
    }

    @Override
    public String getText() {
        return getPrimaryView().getText();
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        getPrimaryView().setTextColor(color);
    }

    @Override
    public void setLabelColor(int color) {
        getPrimaryView().setLabelColor(color);
    }

    @Override
    public void setPriceDigits(String lastPart, String middlePart, String firstPart) {
        getPrimaryView().setPriceDigits(lastPart, middlePart, firstPart);
    }

    @Override
    public void setUseZoom(boolean useZoom) {
        this.useZoom = useZoom;
        getPrimaryView().setUseZoom(useZoom);
    }
}
