/*
 * Builds the dialog that adds stop and limit orders to an open position. setView wires the
 * inflated layout's SLEditor, price views, buy/sell toggles and cancel button; the setters then
 * feed the editor market info, direction, quantity, open price, streaming prices and existing
 * orders, and getOrders reads the edited order pair back. setView must run before any method that
 * touches slEditor, and setMarketInfo before setDirection, updatePrice, setInitialOrders and
 * getOrders, which dereference mInfo unchecked. Knockout markets force a sell direction, convert
 * displayed prices through KnockoutUtil at one decimal place, and on down markets flip the
 * returned orders' directions.
 */
package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.util.PNLCalculations;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.SLEditor;
import com.garvatix.ifx.view.StatsSwappingView;

import java.math.BigDecimal;

/**
 * Registers itself with the editor as validation listener, so each validation result switches the
 * add button on or off.
 */
public class AddSLDialogBuilder extends BaseAnimatedAlertDialogBuilder implements BaseSLEditor.ValidationResultListener {

    private static final String TAG = AddSLDialogBuilder.class.getSimpleName();
    /**
     * Kept as the activity type so views can be inflated and resources read from it.
     */
    private final ThemeLanguageAwareActivity context;

    private TextView spreadTextView;

    private FlatPriceView buyPriceTextView;
    private FlatPriceView sellPriceTextView;
    private ToggleButton toggleButtonBuy;
    private ToggleButton toggleButtonSell;
    private Button cancelButton;
    private ClickButton addSLButton;

    /**
     * Both colours come from the theme in the constructor; the checked toggle's price view gets
     * the selected colour, the other the normal one.
     */
    private final int textNormalColor;
    private final int textSelectedColor;
    private SLEditor slEditor;
    private ApiIfDoneDTO[] initialsOrders;

    private FlatPriceViewWrapper buyPriceTextViewWrapper;
    private FlatPriceViewWrapper sellPriceTextViewWrapper;

    /**
     * Set by setMarketInfo; most later methods read it without a null check, so it must be set
     * first.
     */
    private ApiMarketInformationDTO mInfo;
    /**
     * Compared literally against "buy" and "sell"; any other value, including null, matches
     * neither.
     */
    private String mDirection;

    /**
     * Compared against existing order quantities in setInitialOrders; null is treated as 0.0 there
     * and in setQuantity.
     */
    private BigDecimal mQuantityTarget;
    private BigDecimal mQuantityMin;

    private double openPrice;

    public AddSLDialogBuilder(final ThemeLanguageAwareActivity context) {
        super(context, R.style.AnimatedDialogTheme);
        this.context = context;
        // Both attributes fall back to white when the theme does not define them; the array is
        // recycled once both are read.
        TypedArray ta = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = ta.getColor(26, Color.WHITE);
        textSelectedColor = ta.getColor(28, Color.WHITE);
        ta.recycle();
    }

    @Override
    public AlertDialog show() {
        // Stored so the button handlers registered in setView and setButton can later dismiss or
        // cancel the shown dialog.
        dialog = super.show();
        return dialog;
    }

    /**
     * A null target reaches the editor as 0.0; the minimum is only stored.
     */
    public void setQuantity(BigDecimal target, BigDecimal min) {
        mQuantityTarget = target;
    	mQuantityMin = min;
        slEditor.setQuantity(target != null ? target.doubleValue() : 0.0);
    }

    /**
     * The same value seeds both the current and the estimated price, so the editor starts from the
     * position's open price.
     */
    public void setOpenPrice(double openPrice) {
        this.openPrice = openPrice;
        slEditor.updatePrice(this.openPrice);
        slEditor.updateEstimatePrice(this.openPrice);
    }

    @Override
    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * The title template is inflated without a parent and inserted at index 0 so it sits above the
     * existing dialog content.
     */
    public AddSLDialogBuilder setDialogTitle(String title) {
        View titleWithIcon = context.getLayoutInflater().inflate(R.layout.dialog_icon_with_title_template,
                null);
        ((TextView) titleWithIcon.findViewById(R.id.dialog_title)).setText(title);
        ((LinearLayout) rootView.findViewById(R.id.dialogContent)).addView(titleWithIcon, 0);
        return this;
    }


    /**
     * Advanced mode needs both a non-knockout market and the stored preference; for example a
     * knockout market with the preference on still gets simple mode.
     */
    public AddSLDialogBuilder setMarketInfo(final ApiMarketInformationDTO info) {
        mInfo = info;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        boolean defaultAdvancedStopsAndLimitsEnabled = defaultSharedPreferences
                .getBoolean("preference_default_advanced_stops_limits_enabled", false);

        slEditor.setAdvancedMode(!mInfo.isKnockout()
                && defaultAdvancedStopsAndLimitsEnabled);

        applyMarketInfo();
        return this;
    }

    /**
     * Skips the editor when setView has not run yet.
     */
    protected void applyMarketInfo() {

        if (slEditor != null) {
            slEditor.setMarketInfo(mInfo);
        }

    }

    /**
     * On knockout markets the argument is ignored: setDirection("buy") still leaves mDirection as
     * "sell".
     */
    public AddSLDialogBuilder setDirection(String direction) {
        if (mInfo.isKnockout()) {
            direction = "sell";
            mDirection = direction;
        }
        mDirection = direction;
        applyDirection();
        return this;
    }

    /**
     * The toggle matching the direction is checked and the other disabled, so the user cannot
     * switch sides; with any other direction both toggles are disabled and neither checked.
     */
    protected void applyDirection() {

        if (slEditor != null) {
            slEditor.setDirection(mDirection);
        }

        if (toggleButtonBuy != null) {
            if ("buy".equals(mDirection)) {
                toggleButtonBuy.setChecked(true);
            } else {
                toggleButtonBuy.setEnabled(false);
            }
        }

        if (toggleButtonSell != null) {
            if ("sell".equals(mDirection)) {
                toggleButtonSell.setChecked(true);
            } else {
                toggleButtonSell.setEnabled(false);
            }
        }

    }

    @Override
    public AddSLDialogBuilder setNegativeButtonText(int buttonText) {
        negativeButtonText = context.getResources().getString(buttonText);
        return this;
    }

    /**
     * Converts the bean's bid and offer in place into knockout prices and forces one decimal place
     * before delegating, so the caller's bean is changed too.
     */
    public void updatePrice(final StreamingPriceDTO bean, int decPlaces, double koLevel) {
        if (bean == null) {
            return;
        }
        if (mInfo.isKnockout()) {
            bean.setBid(KnockoutUtil.INSTANCE.calculateKnockoutPrice(bean.getBid(), koLevel, mInfo));
            bean.setOffer(KnockoutUtil.INSTANCE.calculateKnockoutPrice(bean.getOffer(), koLevel, mInfo));
            decPlaces = 1;
        }
        updatePrice(bean, decPlaces);
    }

    /**
     * Shows bid in the sell view and offer in the buy view, feeds the editor the price for the
     * current side, then sets the spread text.
     */
    public void updatePrice(final StreamingPriceDTO bean, int decPlaces) {

        if (bean == null) {
            return;
        }

        if (mInfo.isKnockout()) {
            // On an up knockout market the sell view shows bid and the buy view offer; a down
            // market swaps them, and the editor gets whatever the sell view shows.
            Common.applyPriceToView(KnockoutUtil.INSTANCE.isUpMarket(mInfo) ? bean.getBid() : bean.getOffer(), sellPriceTextView, decPlaces);
            Common.applyPriceToView(KnockoutUtil.INSTANCE.isUpMarket(mInfo) ? bean.getOffer() : bean.getBid(), buyPriceTextView, decPlaces);
            slEditor.updateStopLimitPrice(KnockoutUtil.INSTANCE.isUpMarket(mInfo) ? bean.getBid() : bean.getOffer());
            // Runs after the editor update so the editor sees knockout prices while the bean is
            // converted back with the editor's KO level before the spread is computed.
            bean.setBid(KnockoutUtil.INSTANCE.calculateFromKnockoutPrice(bean.getBid(), slEditor.getKoLevel(), mInfo));
            bean.setOffer(KnockoutUtil.INSTANCE.calculateFromKnockoutPrice(bean.getOffer(), slEditor.getKoLevel(), mInfo));
        } else {
            Common.applyPriceToView(bean.getBid(), sellPriceTextView, decPlaces);
            Common.applyPriceToView(bean.getOffer(), buyPriceTextView, decPlaces);
            // Outside knockout, a buy direction tracks the offer and every other direction the
            // bid.
            if ("buy".equals(mDirection)) {
                slEditor.updateStopLimitPrice(bean.getOffer());
            } else {
                slEditor.updateStopLimitPrice(bean.getBid());
            }

        }

        spreadTextView.setText(Common.calculateSpread(mInfo, bean));

    }

    public void updateConversionPrice(double conversionRate) {
        slEditor.setConversionPrice(conversionRate);
    }

    /**
     * Picks a theme colour by the sign of open trade equity: zero, positive and negative each read
     * their own attribute, all falling back to dark grey; accountSummaryBean must be non-null once
     * the view is.
     */
    public void setTextColor(StatsSwappingView dayPLTextView, ClientAccountMarginDTO accountSummaryBean) {
        if (dayPLTextView == null) {
            return;
        }
        TypedArray ta = this.getContext().obtainStyledAttributes(R.styleable.DashboardAttrs);
        if (accountSummaryBean.getOpenTradeEquity() == 0) {
            dayPLTextView.setTextColor(ta.getColor(1,
                    Color.rgb(55, 55, 55)));
        } else if (accountSummaryBean.getOpenTradeEquity() > 0) {
            dayPLTextView.setTextColor(ta.getColor(2, Color.rgb(55, 55, 55)));
        } else {
            dayPLTextView.setTextColor(ta.getColor(0, Color.rgb(55, 55, 55)));
        }
        ta.recycle();

    }

    @Override
    public AddSLDialogBuilder setTitle(int title) {
        this.title = context.getResources().getText(title);
        return this;
    }

    @Override
    public void setButton(int buttonId, final android.view.View.OnClickListener l, String text) {
        if (l != null) {
            Button b = (Button) rootView.findViewById(buttonId);
            if (b != null) {
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        l.onClick(v);
                        dialog.dismiss();
                    }
                });

                if (text != null) {
                    b.setText(text);
                }

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
                params.leftMargin = 0;
                params.rightMargin = 0;
                b.setLayoutParams(params);
            }
        }
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setView(View v) {
        // The layout must contain the editor, both price views, both toggles and the cancel
        // button, since they are used without null checks.
        slEditor = (SLEditor) v.findViewById(R.id.sl_section);
        slEditor.setValidationResultListener(this);
        addSLButton = (ClickButton) v.findViewById(com.dralevan.investforex.R.id.dialogButtonOk);
        sellPriceTextView = (FlatPriceView) v.findViewById(R.id.SellPriceTextView);
        buyPriceTextView = (FlatPriceView) v.findViewById(R.id.BuyPriceTextView);
        toggleButtonBuy = (ToggleButton) v.findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) v.findViewById(R.id.RadioButtonSell);

        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);

        spreadTextView = (TextView) v.findViewById(R.id.spread_text_view);

        // Keeps exactly one side checked: checking buy unchecks sell, and unchecking buy while
        // sell is also unchecked re-checks buy; the buy price colour then follows buy's state.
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

            }
        });
        // Mirror of the buy listener: sell can only be unchecked by checking buy.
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
            }
        });

        cancelButton = (Button) v.findViewById(R.id.CancelButton);

        // cancel rather than dismiss, so any cancel listener on the dialog also fires.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The parent builder receives the view only after all lookups and listeners are in place.
        return super.setView(v);
    }

    @Override
    public AddSLDialogBuilder setLayout(int resId) {
        super.setLayout(resId);
        return this;
    }

    public void setAddSLButtonEnabled(boolean enabled) {
        addSLButton.setEnabled(enabled);
    }

    @Override
    public void onValidationCompleted(boolean isValid) {
        setAddSLButtonEnabled(this.slEditor.isValid());
    }

    /**
     * On down knockout markets the stop and limit of the first pair get opposite directions; other
     * markets return the editor's pair as is.
     */
    public ApiIfDoneDTO[] getOrders() {
        // Down knockout markets flip the direction of the stop and limit orders
        if (mInfo.isKnockout() && !KnockoutUtil.INSTANCE.isUpMarket(mInfo)) {
            ApiIfDoneDTO[] oppositePairs = slEditor.getSLOrderPair();
            // A null pair array or a missing stop or limit leaves that order unchanged.
            if (oppositePairs != null && oppositePairs[0].getStop() != null) {

                oppositePairs[0].getStop().setDirection(
                        PNLCalculations.setupOppositeDirection(oppositePairs[0].getStop().getDirection()).getValue());
            }

            if (oppositePairs != null && oppositePairs[0].getLimit() != null) {
                oppositePairs[0].getLimit().setDirection(
                        PNLCalculations.setupOppositeDirection(oppositePairs[0].getLimit().getDirection()).getValue());
            }

            return oppositePairs;
        } else {
            return slEditor.getSLOrderPair();
        }
    }

    /**
     * Hands the KO level to the editor before the orders, then picks the first valid stop (after
     * KO on knockout markets) and first valid limit to adjust the editor's display.
     */
    public AddSLDialogBuilder setInitialOrders(Double knockoutLevel, final ApiIfDoneDTO... orders) {
        this.initialsOrders = orders;
        if (mInfo.isKnockout()) {
            slEditor.setKoLevel(knockoutLevel);
        }
        slEditor.setOrders(orders);
        ApiStopLimitOrderDTO firstSLOrder;
        if (mInfo.isKnockout()) {
            firstSLOrder = Common.getFirstValidSLOrderAfterKo(true, orders);
        } else {
            firstSLOrder = Common.getFirstValidSLOrder(true, orders);
        }
        // Stop quantity differing from the target, e.g. target 10 and stop 5, shows the stop
        // quantity field with 5 when associated orders are not allowed.
        if (firstSLOrder != null && firstSLOrder.getQuantity() != (mQuantityTarget != null ? mQuantityTarget.doubleValue() : 0.0)
                && !Controller.getInstance().isAssociatedOrdersAllowed()) {
            slEditor.showStopQuantityInSimpleMode();
            slEditor.refreshStopPriceQuantity(firstSLOrder.getQuantity());
        }
        // A non-zero trigger price on the existing stop locks its type; the trigger price must be
        // non-null here.
        if (firstSLOrder != null && firstSLOrder.getTriggerPrice().doubleValue() != 0) {
            slEditor.setStopTypeChangeDisabled();
        }
        // The limit search uses getFirstValidSLOrder on every market, with the same quantity rule
        // as the stop.
        ApiStopLimitOrderDTO firstTPOrder = Common.getFirstValidSLOrder(false, orders);
        if (firstTPOrder != null && firstTPOrder.getQuantity() != (mQuantityTarget != null ? mQuantityTarget.doubleValue() : 0.0)
                && !Controller.getInstance().isAssociatedOrdersAllowed()) {
            slEditor.showLimitQuantityInSimpleMode();
            slEditor.refreshLimitPriceQuantity(firstTPOrder.getQuantity());
        }
        return this;
    }

    /**
     * One decimal place matches the precision updatePrice forces for knockout prices.
     */
    public void setKoProperties(double koLevel) {
        slEditor.setPriceDecimalPlaces(1);
        slEditor.setKoLevel(koLevel);
    }

    public void setTrailingOrderDisabled() {
    	slEditor.setTrailingOrderDisabled();
    }

    public void setGuaranteedOrderDisabled(){
        slEditor.setGuaranteedOrderDisabled();
    }
}
