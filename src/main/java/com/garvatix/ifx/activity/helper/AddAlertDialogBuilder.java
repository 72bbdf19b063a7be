/*
 * Builds the animated dialog in which a user sets up a price alert on a market, with sell and buy
 * toggles that act as a radio pair, a price picker, a good-till selector and a place button.
 * setView binds the widgets from the supplied layout and wires the listeners, and updatePrice
 * feeds streaming bid and offer into the two price views. Toggle changes, price edits, good-till
 * updates and show() each run enableDisabledButtonsIfPossible. That method enables the place
 * button only when the entered price is positive and differs from the current price of the
 * selected side. Callers read the chosen direction, good-till value and date back through the
 * getters.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.StatsSwappingView;
import com.garvatix.ifx.view.ValuePickerWidget;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

public class AddAlertDialogBuilder extends BaseAnimatedAlertDialogBuilder implements GoodTillWidget.ValueUpdatedListener {

    private static final String TAG = AddAlertDialogBuilder.class.getSimpleName();

    /**
     * Kept as the concrete activity type for its layout inflater and resources.
     */
    private final ThemeLanguageAwareActivity context;

    private TextView spreadTextView;
    private FlatPriceView sellPriceTextView;
    private FlatPriceView buyPriceTextView;
    private GoodTillWidget goodTillWidget;
    private ToggleButton toggleButtonSell, toggleButtonBuy;
    private FlatPriceViewWrapper sellPriceTextViewWrapper;
    private FlatPriceViewWrapper buyPriceTextViewWrapper;
    private EditText priceEditText;
    private Button closeCancelButton;
    private ClickButton placeAlertButton;

    /**
     * Colours for an unselected and a selected side's price, read from theme attributes once in
     * the constructor, with white as the fallback.
     */
    private final int textNormalColor;
    private final int textSelectedColor;
    private Drawable errorDrawable;

    private Date goodUntilDate;
    private ValuePickerWidget priceView;

    public AddAlertDialogBuilder(ThemeLanguageAwareActivity context) {
        super(context, R.style.AnimatedDialogTheme);
        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = typedArray.getColor(26, Color.WHITE);
        textSelectedColor = typedArray.getColor(28, Color.WHITE);
        // The TypedArray is released right after the two colours are read, because no later code
        // reads it.
        typedArray.recycle();
    }

    /*
     * (non-Javadoc)
     * @see com.garvatix.ifx.activity.helper.BaseAnimatedAlertDialogBuilder#show()
     */
    @Override
    public AlertDialog show() {
        // Animation and button state are set only after the base class has created the dialog,
        // because the window exists only then. The first validation here also covers a price
        // entered before showing.
        dialog = super.show();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.AnimatedDialogTheme;
            enableDisabledButtonsIfPossible();
        }
        return dialog;
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Inflates a title row and inserts it at index 0 of the dialog content, so it sits above
     * everything already added there. rootView must already exist.
     */
    public AddAlertDialogBuilder setDialogTitle(String title) {
        View view = context.getLayoutInflater().inflate(R.layout.dialog_icon_with_title_template, null);
        TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);
        ((LinearLayout) rootView.findViewById(R.id.dialogContent)).addView(view, 0);
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.garvatix.ifx.activity.helper.BaseAnimatedAlertDialogBuilder#setView(android.view.View)
     */
    @Override
    public BaseAnimatedAlertDialogBuilder setView(View view) {

        // Widget lookups come first because the listeners below and the final setChecked call
        // dereference these fields.
        sellPriceTextView = (FlatPriceView) view.findViewById(R.id.SellPriceTextView);
        buyPriceTextView = (FlatPriceView) view.findViewById(R.id.BuyPriceTextView);
        spreadTextView = (TextView) view.findViewById(R.id.spread_text_view);
        toggleButtonBuy = (ToggleButton) view.findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) view.findViewById(R.id.RadioButtonSell);
        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);

        // Together with the sell listener this makes the pair act as radio buttons. Checking one
        // unchecks the other, and unchecking the only checked one re-checks it, so one side stays
        // selected. The selected side's price is drawn in textSelectedColor.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonSell.setChecked(false);
                } else if (!isChecked && !toggleButtonSell.isChecked()) {
                    toggleButtonBuy.setChecked(true);
                }

                if (toggleButtonBuy.isChecked()) {
                    buyPriceTextViewWrapper.setTextColor(textSelectedColor);
                } else {
                    buyPriceTextViewWrapper.setTextColor(textNormalColor);
                }
                enableDisabledButtonsIfPossible();
            }
        });

        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonBuy.setChecked(false);
                } else if (!isChecked && !toggleButtonBuy.isChecked()) {
                    toggleButtonSell.setChecked(true);
                }
                if (toggleButtonSell.isChecked()) {
                    sellPriceTextViewWrapper.setTextColor(textSelectedColor);
                } else {
                    sellPriceTextViewWrapper.setTextColor(textNormalColor);
                }
                enableDisabledButtonsIfPossible();
            }
        });

        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonSell.setChecked(false);
                } else if (!isChecked && !toggleButtonSell.isChecked()) {
                    toggleButtonBuy.setChecked(true);
                }

                if (toggleButtonBuy.isChecked()) {
                    buyPriceTextViewWrapper.setTextColor(textSelectedColor);
                } else {
                    buyPriceTextViewWrapper.setTextColor(textNormalColor);
                }
                enableDisabledButtonsIfPossible();
            }
        });

        priceView = (ValuePickerWidget) view.findViewById(R.id.pricePicker);
        priceEditText = priceView.getEditText();
        // Any edit to the price text revalidates, so the place button tracks the input as it is
        // typed.
        priceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableDisabledButtonsIfPossible();
            }
        });

        priceEditText.setKeyListener(new SimpleDigitsKeyListener(false, true));

        // The tag marks that the field has lost focus at least once. isValidPrice shows the ">0"
        // error only after that, so an untouched empty field shows no error.
        priceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if ((!hasFocus) && v.equals(priceEditText)) {
                    priceEditText.setTag(true);
                }
            }

        });

        priceView.setMin(new BigDecimal(0));

        // When the picker has no value yet (null or its default), stepping starts from the
        // midpoint of bid and offer, computed with DECIMAL128 precision. For example, sell 1.1000
        // and buy 1.1004 give 1.1002. Both price views must hold parseable numbers here, since
        // their text is passed to new BigDecimal.
        priceView.onPreValueChange(new ValuePickerWidget.PreChangeListener() {

            @Override
            public void onValueChange(ValuePickerWidget fpw, BigDecimal value, int Action) {
                if (value == null || value.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
                    BigDecimal sellPrice = new BigDecimal(sellPriceTextView.getText());
                    BigDecimal buyPrice = new BigDecimal(buyPriceTextView.getText());
                    fpw.setInitValue(sellPrice.add(buyPrice).divide(new BigDecimal(2), MathContext.DECIMAL128));
                }
            }
        });

        goodTillWidget = (GoodTillWidget) view.findViewById(R.id.goodTillWidget);
        // This builder receives good-till changes through onGoodTillWidgetValueUpdated.
        goodTillWidget.setValueUpdatedListener(this);

        placeAlertButton = (ClickButton) view.findViewById(com.dralevan.investforex.R.id.dialogButtonOk);

        closeCancelButton = (Button) view.findViewById(R.id.CancelButton);
        // Cancel closes the dialog through cancel(), so a cancel listener set on the dialog also
        // fires. dialog is set only once show() has run.
        closeCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        errorDrawable = Common.getErrorDrawable(context);

        // Checking buy last selects it by default and, through its listener, colours its price and
        // runs the first validation. This must follow the placeAlertButton and priceEditText
        // assignments, which that validation reads.
        toggleButtonBuy.setChecked(true);

        return super.setView(view);
    }

    /*
     * (non-Javadoc)
     * @see com.garvatix.ifx.activity.helper.BaseAnimatedAlertDialogBuilder#setNegativeButtonText(int)
     */
    @Override
    public AddAlertDialogBuilder setNegativeButtonText(int negativeButtonTextId) {
        // Resolves the string resource at once and keeps the text in the inherited field.
        this.negativeButtonText = context.getResources().getString(negativeButtonTextId);
        return this;
    }

    /**
     * Writes bid to the sell view and offer to the buy view at the given decimal places. It then
     * limits price input to 8 characters and shows the spread from Common.calculateSpread. The new
     * filter array replaces any filters set by an earlier call.
     */
    public void updatePrice(StreamingPriceDTO bean, int decimalPlaces, ApiMarketInformationDTO mdo, int marketStatueIconId, int color) {

        Common.applyPriceToView(bean.getBid(), sellPriceTextView, decimalPlaces);
        Common.applyPriceToView(bean.getOffer(), buyPriceTextView, decimalPlaces);

        priceEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});

        priceView.setDecimalPlaces(decimalPlaces);

        spreadTextView.setText(Common.calculateSpread(mdo, bean));
    }

    /**
     * Colours the view by the sign of open trade equity: zero uses index 1 of DashboardAttrs,
     * positive index 2 and negative index 0, each with dark grey rgb(55, 55, 55) as fallback. A
     * null view does nothing, but accountSummaryBean must be non-null.
     */
    public void setTextColor(StatsSwappingView view, ClientAccountMarginDTO accountSummaryBean) {
        if (view != null) {
            TypedArray typedArray = null;
            typedArray = getContext().obtainStyledAttributes(R.styleable.DashboardAttrs);
            if (accountSummaryBean.getOpenTradeEquity() == 0d) {
                view.setTextColor(typedArray.getColor(1, Color.rgb(55, 55, 55)));
            } else if (accountSummaryBean.getOpenTradeEquity() > 0d) {
                view.setTextColor(typedArray.getColor(2, Color.rgb(55, 55, 55)));
            } else {
                view.setTextColor(typedArray.getColor(0, Color.rgb(55, 55, 55)));
            }
            typedArray.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.garvatix.ifx.activity.helper.BaseAnimatedAlertDialogBuilder#setTitle(int)
     */
    @Override
    public AddAlertDialogBuilder setTitle(int titleId) {
        title = context.getResources().getText(titleId);
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.garvatix.ifx.activity.helper.BaseAnimatedAlertDialogBuilder#setButton(int, android.view.View.OnClickListener, java.lang.String)
     */
    @Override
    public void setButton(int whichButton, final View.OnClickListener listener, String buttonText) {

        // Does nothing without a listener, or when whichButton is not found in rootView, leaving
        // that button as laid out.
        if (listener != null) {

            Button button = (Button) rootView.findViewById(whichButton);

            if (button != null) {

                // The caller's listener runs first and the dialog is dismissed after it, so the
                // listener still sees the dialog's widgets in their current state.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onClick(v);
                        dialog.dismiss();
                    }
                });
                if (buttonText != null) {
                    button.setText(buttonText);
                }
                // Horizontal margins are zeroed. The button's layout params must be
                // MarginLayoutParams or the cast fails.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                button.setLayoutParams(layoutParams);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.garvatix.ifx.activity.helper.BaseAnimatedAlertDialogBuilder#setLayout(int)
     */
    @Override
    public AddAlertDialogBuilder setLayout(int layoutResourceId) {
        // Returns this builder's own type so that calls can be chained.
        super.setLayout(layoutResourceId);
        return this;
    }

    public void setPriceValue(ApiMarketInformationDTO selectedTradeMarketBean) {
    }

    /**
     * Single gate for the place button, reached from every listener and from show().
     */
    private void enableDisabledButtonsIfPossible() {
        if (validate()) {
            placeAlertButton.setEnabled(true);
        } else {
            placeAlertButton.setEnabled(false);
        }
    }
  
    /**
     * Returns true only for a valid price with a side selected. The toggle listeners keep one side
     * checked, so the result rests on the price.
     */
    private boolean validate() {

        if (isValidPrice()) {
            if (toggleButtonSell.isChecked() || toggleButtonBuy.isChecked()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Text that is empty or not a number parses as zero and counts as not positive. A positive
     * value is compared with the current price of the selected side: with buy at 1.1004, an entry
     * of 1.1002 or 1.1010 is valid and clears the error. An entry of 1.1004 sets the error "≠
     * 1.1004" and returns false. The comparison uses doubleValue, so 1.10 and 1.1 count as equal.
     */
    private boolean isValidPrice() {

        BigDecimal entered;
        
        try {
            entered = new BigDecimal(priceEditText.getText().toString());
        } catch (NumberFormatException exception) {
            entered = BigDecimal.ZERO;
        }

        if (entered.compareTo(BigDecimal.ZERO) > 0) {

            String priceString = null;

            // Buy is read after sell, so buy's price is used if both are checked. With neither
            // checked the string stays null and the method returns false without setting an error.
            if (toggleButtonSell.isChecked()) {
                priceString = sellPriceTextView.getText();
            }
            if (toggleButtonBuy.isChecked()) {
                priceString = buyPriceTextView.getText();
            }

            if (!TextUtils.isEmpty(priceString)) {

                BigDecimal current = new BigDecimal(priceString);

                if (entered.doubleValue() > current.doubleValue()) {
                    priceView.setError(null);
                    return true;
                } else if (entered.doubleValue() < current.doubleValue()) {
                    priceView.setError(null);
                    return true;
                } else {
                    priceView.setError("\u2260 " + entered);
                }
            }
            return false;

        } else {
            // Zero or negative input shows ">0" only once the field has lost focus, as flagged by
            // the tag set in setView.
            if (priceEditText.getTag() != null) {
                priceView.setError(">0");
            }
        }

        return false;
    }

    public void setCancelButtonEnabled(boolean isEnabled) {
        closeCancelButton.setEnabled(isEnabled);
    }
    
    /**
     * Setting the place button directly lasts only until the next enableDisabledButtonsIfPossible
     * run, which any price, side or good-till change triggers.
     */
    public void setCloseBuySellButtonEnabled(boolean isEnabled) {
        placeAlertButton.setEnabled(isEnabled);
    }
 
    /**
     * Adds a further watcher beside the validating one added in setView, and both run on each
     * edit.
     */
    public void setValueChangeListener(TextWatcher quantityChangeListener) {
        priceEditText.addTextChangedListener(quantityChangeListener);
    }

    /**
     * Returns the code for the checked side, with sell tested first, and -1 if neither is checked.
     */
    public int getAlertDirection() {
        if (toggleButtonSell.isChecked()) return Common.DIRECTION_SELL_CODE;
        if (toggleButtonBuy.isChecked()) return Common.DIRECTION_BUY_CODE;
        
        return -1;
    }
    
    public int getGoodTillValue()  {
        return goodTillWidget.getSelectedItem();
    }

    @Override
    public void onGoodTillWidgetValueUpdated(GoodTillWidget gTW) {
        // Caches the widget's date and revalidates. getGoodUntilDate returns null until this has
        // run once.
        goodUntilDate = goodTillWidget.getGoodUntilDate();
        enableDisabledButtonsIfPossible();
    }

    public  Date getGoodUntilDate() {
        return goodUntilDate;
    }

}
