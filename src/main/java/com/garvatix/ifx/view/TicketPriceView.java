/*
 * Price view that shows its price through an inner FlatPriceView looked up when inflation
 * finishes. applyPrice formats the price with Common.applyPriceToView, passing this view and the
 * current number of decimal places. Digit, color, zoom and enabled changes are forwarded to the
 * inner view. Plain text is ignored. The forwarding methods depend on onFinishInflate having set
 * the inner view.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

public class TicketPriceView extends BaseDirectionedPriceView implements SplitPriceView, IView {
    private FlatPriceView priceView;
    /**
     * Used by applyPrice until setPriceDecimalPlaces changes it.
     */
    private int decimalPlaces = 5;

    public TicketPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the inner price view's enabled state the same as this view's.
        priceView.setEnabled(enabled);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        priceView = findViewById(R.id.ticket_price_view);
    }

    @Override
    protected void applyText(String newText) {
        // no text on this type of price view
    }

    @Override
    public void setText(CharSequence text) {
        // no text based on this type of price view
    }

    @Override
    protected void applyPrice(double price) {
        Common.applyPriceToView(price, this, decimalPlaces);
    }

    public void setPriceDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public void setPriceDigits(String prefixSignificantDigits, String significantDigits, String superscriptDigits) {
        priceView.setPriceDigits(prefixSignificantDigits, significantDigits, superscriptDigits);
    }

    @Override
    public void setTextColor(int color) {
        priceView.setTextColor(color);
    }

    @Override
    public String getText() {
        return priceView.getText();
    }

    @Override
    public void setUseZoom(boolean useZoom) {
        priceView.setUseZoom(useZoom);
    }
}
