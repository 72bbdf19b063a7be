/*
 * An abstract RelativeLayout that pairs a title TextView with a button for a price ticket.
 * Subclasses supply how text and prices are shown and the text colour. setPrice and setText
 * delegate to them and then invalidate. The title and button are looked up once inflation
 * finishes.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;

public abstract class BaseDirectionedPriceView extends RelativeLayout implements ITextView {

    private TextView title;
    private Button button;

    public BaseDirectionedPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // title and button stay null until this runs, so the setters that use them must not be
        // called earlier.
        title = findViewById(R.id.ticket_price_title);
        button = findViewById(R.id.ticket_price_button);
    }

    public void setButtonClickListener(View.OnClickListener buttonListener) {
        button.setOnClickListener(buttonListener);
    }

    public void setPrice(double price) {
        applyPrice(price);
        invalidate();
    }

    public void setText(String text) {
        applyText(text);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int colour) {
        // The argument is passed to setBackgroundResource, so callers must give a resource id
        // rather than an ARGB value.
        setBackgroundResource(colour);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only direct children are toggled, and nested views inside them keep their own state.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    protected abstract void applyText(String text);

    protected abstract void applyPrice(double price);

    public Button getButton() {
        return this.button;
    }

    public void setTitle(int title) {
        this.title.setText(title);
    }

    @Override
    public void setLabelColor(int colour) {
        this.title.setTextColor(colour);
    }

    @Override
    public abstract void setTextColor(int colour);
}
