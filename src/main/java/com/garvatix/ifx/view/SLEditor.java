/*
 * Hosts the stop and limit inputs that a trade screen attaches to an order, and turns them into an
 * ApiIfDoneDTO pair. onFinishInflate looks up the child views, creates empty stop and limit DTOs
 * and installs the text, focus and toggle listeners. Callers then configure the view with
 * setMarketInfo, setQuantity, setDirection and setOrders. Each edit flows through the watchers
 * into the DTOs and then into validate, and getSLOrderPair reads the final values. The listeners
 * share the onBind flag, the stop and limit DTOs, mQuantity and the "touched" tags on the fields.
 * The view setters dereference the child layouts without a null check, so they need inflation to
 * have finished first; only setConversionPrice is guarded.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.TradeValidator;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.CurrencyUtil;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.signals.ui.entities.UISignal;

import java.math.BigDecimal;
import java.util.List;

/**
 * Stop and limit editor built on BaseSLEditor, which supplies mInfo, mDirection, mQuantity, the
 * target prices, the decimal places and the validity and simulation notifications used throughout.
 */
public class SLEditor extends BaseSLEditor {

    /**
     * Values of currentStopType. Exactly one matching toggle button is kept checked by
     * updateStopType.
     */
    public static final int NORMAL_STOP_TYPE = 0;
    public static final int GUARANTEED_STOP_TYPE = 1;
    public static final int TRAILING_STOP_TYPE = 2;

    private PriceInputLayout stopPriceInputLayout;
    private PriceInputLayout limitPriceInputLayout;

    private EditTextLayout stopQuantityEditTextLayout;
    private EditTextLayout limitQuantityEditTextLayout;

    private TextView associatedStopQuantity;
    private TextView associatedLimitQuantity;
    private View associatedStopQuantityContainer;
    private View associatedLimitQuantityContainer;

    private ToggleButtonEx stopTypeNormalButton;
    private ToggleButtonEx stopTypeGuaranteedButton;
    private ToggleButtonEx stopTypeTrailingButton;
    /**
     * Holds the most recently shown stop-type info popup, both trailing and guaranteed, so that
     * hidePopUps can dismiss it.
     */
    private PopupWindow trailingPopUp;
    private View stopTypeInfoSection;
    /**
     * Both are loaded from the default shared preferences and default to true. The popup's "don't
     * show" button sets the matching one to false and persists it.
     */
    private boolean needToShowTrailingStopInfo;
    private boolean needToShowGuaranteedStopInfo;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onRestoreInstanceState.
     */
    protected final String STATE_STOP_PRICE = "SLEditor_stop_price";
    protected final String STATE_LIMIT_PRICE = "SLEditor_limit_price";
    protected final String STATE_STOP_QUANTITY = "SLEditor_stop_quantity";
    protected final String STATE_LIMIT_QUANTITY = "SLEditor_limit_quantity";
    protected final String STATE_STOP_DISABLED = "SLEditor_stop_disabled";
    protected final String STATE_LIMIT_DISABLED = "SLEditor_limit_disabled";
    protected final String STATE_STOP_ORDER = "SLEditor_stop_order";
    protected final String STATE_LIMIT_ORDER = "SLEditor_limit_order";

    /**
     * The orders being edited. Either can become null through setStopOrder(null) or
     * setLimitOrder(null), so the watchers, the validation and getSLOrderPair all check them
     * before use.
     */
    private ApiStopLimitOrderDTO stop = null;
    private ApiStopLimitOrderDTO limit = null;

    /**
     * A disabled side is skipped by getSLOrderPair. Its price validation then returns whether the
     * other side is still enabled.
     */
    private boolean limitDisabled = false;
    private boolean stopDisabled = false;
    /**
     * advancedMode shows the quantity fields and, when it changes, clears all values. signalMode
     * stops setStopOrder and setLimitOrder from writing price text.
     */
    private boolean advancedMode = false;
    private boolean signalMode = false;

    private int currentStopType = NORMAL_STOP_TYPE;
    /**
     * Set while updateStopType reprograms the toggle buttons. The checked-change listener and the
     * quantity watchers return early while it is set, so the changes the code makes itself are not
     * handled again.
     */
    private boolean onBind = false;
    /**
     * Cleared by setGuaranteedOrderDisabled so that a later setMarketInfo does not make the
     * guaranteed button visible again.
     */
    private boolean isGuaranteedStopPermitted = true;
    private boolean needToHideAssociatedQuantity;
    /**
     * Kept here because setConversionPrice may run before inflation. onFinishInflate then passes
     * the stored value, -1 until it is set, to both price layouts.
     */
    private double mConversionPrice = -1;

    /**
     * These let a quantity field appear outside advanced mode. See isStopQuantityFieldAvailable
     * and isLimitQuantityFieldAvailable.
     */
    private boolean needToShowStopQuantityInSimpleMode;
    private boolean needToShowLimitQuantityInSimpleMode;
    private boolean needToShowPointsAwayForTailingStop;
    /**
     * Knockout level. It is forwarded to both price layouts and used by getPrice to convert
     * trigger prices on knockout markets.
     */
    private double koLevel = 0;

    public SLEditor(Context context) {
        super(context);
    }

    public SLEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SLEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Safe to call before inflation. The value is stored, and the layouts are updated only if they
     * already exist.
     */
    public void setConversionPrice(double conversionPrice) {
        this.mConversionPrice = conversionPrice;
        if(stopPriceInputLayout!=null) {
            stopPriceInputLayout.setConversionPrice(conversionPrice);
        }
        if(limitPriceInputLayout!=null) {
            limitPriceInputLayout.setConversionPrice(conversionPrice);
        }
    }

    /**
     * Used by getSLOrderPair for normal and guaranteed stops. Trailing stops read getStopPoints
     * instead.
     */
    public BigDecimal getStopPrice() {
        return stopPriceInputLayout.getPrice();
    }

    public BigDecimal getStopPoints() {
        return stopPriceInputLayout.getPoints();
    }

    public BigDecimal getLimitPrice() {
        return limitPriceInputLayout.getPrice();
    }

    /**
     * Order matters here. The DTOs are created first so the quantity watchers have a target. The
     * views are resolved before updateAssociatedQuantityState and the init methods, which
     * dereference them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        stop = new ApiStopLimitOrderDTO();
        limit = new ApiStopLimitOrderDTO();

        stopPriceInputLayout = (PriceInputLayout) findViewById(R.id.StopPriceInputLayout);
        // The stop layout gets setType(true) and the limit layout gets setType(false). The two
        // layouts are otherwise configured identically.
        stopPriceInputLayout.setType(true);
        stopPriceInputLayout
                .setConversionPrice(mConversionPrice);

        limitPriceInputLayout = (PriceInputLayout) findViewById(R.id.LimitPriceInputLayout);
        limitPriceInputLayout.setType(false);
        limitPriceInputLayout
                .setConversionPrice(mConversionPrice);

        // Both quantity fields sit inside containers that reuse the id edit_text_layout, so each
        // lookup first goes through its container id to reach the right field.
        stopQuantityEditTextLayout = (EditTextLayout) findViewById(R.id.stop_quantity_sl_layout)
                .findViewById(R.id.edit_text_layout);
        limitQuantityEditTextLayout = (EditTextLayout) findViewById(R.id.limit_quantity_sl_layout)
                .findViewById(R.id.edit_text_layout);

        stopTypeNormalButton = (ToggleButtonEx) findViewById(R.id.StopOrderNormal);
        stopTypeGuaranteedButton = (ToggleButtonEx) findViewById(R.id.StopOrderGuaranteed);
        stopTypeTrailingButton = (ToggleButtonEx) findViewById(R.id.StopOrderTrailing);

        stopTypeInfoSection = findViewById(R.id.StopTypeInfoSection);

        // Both info hints show until the user dismisses them through the popup button, which
        // stores false under the same keys.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        needToShowTrailingStopInfo = preferences.getBoolean("preference_show_trailing_stop_info", true);
        needToShowGuaranteedStopInfo = preferences.getBoolean("preference_show_guaranteed_stop_info", true);
        associatedStopQuantity = (TextView) findViewById(R.id.associated_stop_quantity_text_view);
        associatedLimitQuantity = (TextView) findViewById(R.id.associated_limit_quantity_text_view);
        associatedStopQuantityContainer = findViewById(R.id.associated_stop_quantity_layout);
        associatedLimitQuantityContainer = findViewById(R.id.associated_limit_quantity_layout);

        // The associated quantities show only when associated orders are allowed and
        // hideAssociatedQuantityFields has not been called. INVISIBLE keeps their space in the
        // layout.
        updateAssociatedQuantityState();
        findViewById(R.id.stopTypeInfoButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showStopTypeInfoPopup(v);
            }
        });

        initQuantityInputFields();
        initPriceInputFields();
        initStopTypeSection();
    }

    private void updateAssociatedQuantityState() {
        associatedStopQuantityContainer.setVisibility(isShowAssociatedQuantity() ? VISIBLE : INVISIBLE);
        associatedLimitQuantityContainer.setVisibility(isShowAssociatedQuantity() ? VISIBLE : INVISIBLE);
    }

    /**
     * The tag set to true on each text change marks a field as touched. validateStopPrice and
     * validateLimitPrice show an error only on touched fields unless mIsValidationForced is set.
     */
    private void initPriceInputFields() {
        stopPriceInputLayout.setNeedToFillTrailingZeroes(true);
        limitPriceInputLayout.setNeedToFillTrailingZeroes(true);

        // One focus listener is shared by both price fields, and each focus change reruns the full
        // validate.
        FocusListener listener = new FocusChangedListener();
        limitPriceInputLayout.setOnFocusChangeListener(listener);
        limitPriceInputLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                limitPriceInputLayout.setTag(true);
                validate();
                onSLValuesChanged();
            }
        });

        stopPriceInputLayout.setOnFocusChangeListener(listener);
        stopPriceInputLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                stopPriceInputLayout.setTag(true);
                validate();
                onSLValuesChanged();
            }
        });
    }

    /**
     * A quantity field accepts input only when associated orders are not allowed and the account
     * is not MT4. These are the same conditions isStopQuantityFieldAvailable checks, without the
     * mode flags.
     */
    private void initQuantityInputFields() {
        FocusListener listener = new FocusChangedListener();
        stopQuantityEditTextLayout.setInputEnabled(!Controller.getInstance().isAssociatedOrdersAllowed() && !Controller.getInstance().isMT4Account());
        limitQuantityEditTextLayout.setInputEnabled(!Controller.getInstance().isAssociatedOrdersAllowed() && !Controller.getInstance().isMT4Account());
        stopQuantityEditTextLayout.setOnFocusChangeListener(listener);
        limitQuantityEditTextLayout.setOnFocusChangeListener(listener);
        stopQuantityEditTextLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Returns while onBind is set, when there is no stop DTO, or when the field is
                // unavailable. In those cases, text written into a hidden field, for example by
                // setStopOrder, does not change the order quantity.
                if (onBind || stop == null || !isStopQuantityFieldAvailable()) return;
                try {
                    stopQuantityEditTextLayout.setTag(true);
                    // BigDecimal throws NumberFormatException on empty or malformed text. For
                    // example, "" after clearSLValues sets quantity 0 on the DTO and the layout,
                    // while "1.5" sets 1.5 on both.
                    double quantity = new BigDecimal(s.toString()).doubleValue();
                    stopPriceInputLayout.setQuantity(quantity);
                    setOrderQuantity(stop, quantity);
                } catch (NumberFormatException ex) {
                    setOrderQuantity(stop, 0.0);
                    stopPriceInputLayout.setQuantity(0.0d);
                }

                // The order is validation first, then the simulation request, then the change
                // notification, so listeners see the updated validity.
                notifyValidationResult(validate());
                notifySimulationRequest();
                onSLValuesChanged();
            }
        });

        limitQuantityEditTextLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Same guard and parsing as the stop watcher, applied to the limit DTO and limit
                // layout.
                if (onBind || limit == null || !isLimitQuantityFieldAvailable()) return;
                try {
                    limitQuantityEditTextLayout.setTag(true);
                    double quantity = new BigDecimal(s.toString()).doubleValue();
                    limitPriceInputLayout.setQuantity(quantity);
                    setOrderQuantity(limit, quantity);
                } catch (NumberFormatException ex) {
                    setOrderQuantity(limit, 0.0);
                    limitPriceInputLayout.setQuantity(0.0d);
                }

                notifyValidationResult(validate());
                notifySimulationRequest();
                onSLValuesChanged();
            }
        });
    }

    /**
     * Builds a new popup on every click and replaces trailingPopUp. The text depends on
     * currentStopType: trailing shows the trailing text, and anything else shows the guaranteed
     * premium, formatted as percent or units according to OrderMinDistanceHelper.
     */
    private void showStopTypeInfoPopup(View view) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.section_trailing_stop_popup, null);
        trailingPopUp = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        trailingPopUp.setFocusable(true);
        trailingPopUp.setOutsideTouchable(true);
        // A background drawable is set so that, together with outside-touchable, a tap outside the
        // popup dismisses it.
        trailingPopUp.setBackgroundDrawable(new ColorDrawable(0));

        final TextView v = (TextView) content.findViewById(R.id.stop_type_tooltip_info);
        // Captured at open time, so the "don't show" button clears the flag for the type that was
        // shown, even if the type changes later.
        final boolean isTrailingType = currentStopType == TRAILING_STOP_TYPE;

        String guaranteedPopupPriceProtection = OrderMinDistanceHelper.isGuaranteedOrderPremiumInPercent(mInfo) ?
                (getContext().getString(R.string.guaranteed_pop_up_percents, OrderMinDistanceHelper.getGuaranteedOrderPremium(mInfo))) :
                (getContext().getString(R.string.guaranteed_pop_up_units, OrderMinDistanceHelper.getGuaranteedOrderPremium(mInfo)));
        v.setText(isTrailingType ? getContext().getString(R.string.trailing_pop_up) : guaranteedPopupPriceProtection);

        ButtonEx button = (ButtonEx) content.findViewById(R.id.dont_show_tooltip_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory flag and the persisted preference are both cleared, so the hint
                // stays hidden now and after the view is recreated.
                if (isTrailingType) {
                    needToShowTrailingStopInfo = false;
                } else {
                    needToShowGuaranteedStopInfo = false;
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(isTrailingType ? "preference_show_trailing_stop_info" : "preference_show_guaranteed_stop_info", false).apply();

                updateStopTypeInfoSection();
                hidePopUps();
            }
        });

        trailingPopUp.showAsDropDown(view);
    }

    /**
     * The three toggles act as a radio group. preventUncheck re-checks a button that a click just
     * unchecked. That re-check fires the checked-change listener with the same button, so
     * updateStopType runs again with an unchanged type.
     */
    private void initStopTypeSection() {
        OnClickListener preventUncheck = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButtonEx button = (ToggleButtonEx) v;
                if (!button.isChecked()) {
                    button.setChecked(true);
                }
            }
        };
        // Checked before the listeners are attached, so the initial state does not trigger
        // updateStopType. currentStopType already starts as NORMAL_STOP_TYPE.
        stopTypeNormalButton.setChecked(true);
        CompoundButton.OnCheckedChangeListener buttonSelectListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateStopType calls setChecked on all three buttons. Setting onBind makes those
                // nested events return here instead of recursing. Checks made from setStopOrder
                // arrive with onBind false and do run updateStopType.
                if (onBind) return;
                if (isChecked) {
                    onBind = true;
                    updateStopType(buttonView);
                    notifySimulationRequest();
                    onBind = false;
                }
            }
        };
        stopTypeNormalButton.setOnCheckedChangeListener(buttonSelectListener);
        stopTypeNormalButton.setOnClickListener(preventUncheck);

        stopTypeGuaranteedButton.setOnCheckedChangeListener(buttonSelectListener);
        stopTypeGuaranteedButton.setOnClickListener(preventUncheck);

        stopTypeTrailingButton.setOnCheckedChangeListener(buttonSelectListener);
        stopTypeTrailingButton.setOnClickListener(preventUncheck);
    }

    /**
     * super runs first because the lines below read mInfo. The PnL precision is 0 decimals when
     * the client account currency is JPY and 2 otherwise.
     */
    @Override
    public void setMarketInfo(ApiMarketInformationDTO info) {
        super.setMarketInfo(info);
        final String currencyValue = new CurrencyUtil(info).getClientAccountCurrency();

        final int decimalPlaces = "JPY".equalsIgnoreCase(currencyValue) ? 0 : 2;
        stopPriceInputLayout.setMarketInfo(info);
        limitPriceInputLayout.setMarketInfo(info);
        // The guaranteed button is hidden when associated orders are allowed, when the market
        // disallows guaranteed orders, or after setGuaranteedOrderDisabled. The trailing button is
        // hidden on knockout markets.
        stopTypeGuaranteedButton.setVisibility(Controller.getInstance().isAssociatedOrdersAllowed() || !mInfo.isAllowGuaranteedOrders() || !isGuaranteedStopPermitted ? GONE : VISIBLE);
        stopTypeTrailingButton.setVisibility(mInfo.isKnockout() ? GONE : VISIBLE);
        // Called after the visibility changes so the rounded corners follow the buttons that
        // remain.
        updateStopTypeButtonsBackground(stopTypeNormalButton, stopTypeTrailingButton, stopTypeGuaranteedButton);
        stopPriceInputLayout.setPnlCurrencyValue(currencyValue);
        limitPriceInputLayout.setPnlCurrencyValue(currencyValue);
        stopPriceInputLayout.setPnlCurrencyPrecision(decimalPlaces);
        limitPriceInputLayout.setPnlCurrencyPrecision(decimalPlaces);
        // always set filters for SL prices
        stopPriceInputLayout.updatePriceFilters(mDecimalPlaces);
        limitPriceInputLayout.updatePriceFilters(mDecimalPlaces);

        //that overrides the previous
        if (info.isKnockout()) {
            // On knockout markets, the price-only filters use mPriceDecimalPlaces in place of the
            // mDecimalPlaces filters set just above.
            stopPriceInputLayout.updatePriceFiltersOnly(mPriceDecimalPlaces);
            limitPriceInputLayout.updatePriceFiltersOnly(mPriceDecimalPlaces);
        }


        Common.setQuantityFilters(stopQuantityEditTextLayout.getEditText(), mInfo);
        Common.setQuantityFilters(limitQuantityEditTextLayout.getEditText(), mInfo);
        // Both quantity hints show the market's minimum quantity threshold from Common.
        String minimumX = getContext().getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(info));
        stopQuantityEditTextLayout.setHint(minimumX);
        limitQuantityEditTextLayout.setHint(minimumX);

        updatePointsHint();
    }

    /**
     * Any button other than the normal or guaranteed one counts as trailing. All three checks are
     * then rewritten so that only the matching button stays checked.
     */
    private void updateStopType(CompoundButton buttonView) {
        if (buttonView.equals(stopTypeNormalButton)) {
            currentStopType = NORMAL_STOP_TYPE;
        } else if (buttonView.equals(stopTypeGuaranteedButton)) {
            currentStopType = GUARANTEED_STOP_TYPE;
        } else {
            currentStopType = TRAILING_STOP_TYPE;
        }

        stopTypeNormalButton.setChecked(currentStopType == NORMAL_STOP_TYPE);
        stopTypeGuaranteedButton.setChecked(currentStopType == GUARANTEED_STOP_TYPE);
        stopTypeTrailingButton.setChecked(currentStopType == TRAILING_STOP_TYPE);

        // Only the guaranteed flag lives on the DTO. A trailing stop is expressed through the
        // trailing distance that getSLOrderPair writes.
        if (stop != null) {
            stop.setGuaranteed(currentStopType == GUARANTEED_STOP_TYPE);
        }

        updateStopTypeInfoSection();
        updateQuantityVisibility();
        // A trailing stop hides the price and PnL and switches the stop layout to points input
        // (mode 1). Normal and guaranteed stops use price input (mode 0).
        stopPriceInputLayout.setPriceVisibility(currentStopType == TRAILING_STOP_TYPE ? GONE : VISIBLE);
        stopPriceInputLayout.setPnLVisibility(currentStopType != TRAILING_STOP_TYPE ? VISIBLE : GONE);
        // 0 - price input, 1 - points input
        stopPriceInputLayout.setInputMode(currentStopType != TRAILING_STOP_TYPE ? 0 : 1);
        updatePointsHint();

        notifyValidationResult(validate());
        onSLValuesChanged();
    }

    /**
     * Shows "pips" on FX markets and "points" otherwise. A trailing stop can instead show "points
     * away" when setNeedToShowPointsAwayForTailingStop(true) was called before this runs.
     */
    private void updatePointsHint() {
        final String isFXMarket = getContext().getString(Common.isFXMarket(mInfo) ? R.string.pips : R.string.points);
        stopPriceInputLayout.setPointsHint(isFXMarket);
        limitPriceInputLayout.setPointsHint(isFXMarket);

        if (needToShowPointsAwayForTailingStop && currentStopType == TRAILING_STOP_TYPE) {
            stopPriceInputLayout.setPointsHint(getContext().getString(R.string.points_away));
        }
    }

    /**
     * The info section is visible only for a trailing or guaranteed stop whose hint has not been
     * dismissed. INVISIBLE keeps the layout height stable when it hides.
     */
    private void updateStopTypeInfoSection() {
        final boolean show = (currentStopType == TRAILING_STOP_TYPE && needToShowTrailingStopInfo) ||
                (currentStopType == GUARANTEED_STOP_TYPE && needToShowGuaranteedStopInfo);

        stopTypeInfoSection.setVisibility(show ? VISIBLE : INVISIBLE);
        if (!show) return;

        findViewById(R.id.guaranteedTypeInfoMessage).setVisibility(currentStopType == TRAILING_STOP_TYPE ? GONE : VISIBLE);
        findViewById(R.id.trailingTypeInfoMessage).setVisibility(currentStopType == TRAILING_STOP_TYPE ? VISIBLE : GONE);
    }

    private void updateQuantityVisibility() {
        findViewById(R.id.stop_quantity_sl_layout).setVisibility(isStopQuantityFieldAvailable() ? VISIBLE : GONE);
        findViewById(R.id.limit_quantity_sl_layout).setVisibility(isLimitQuantityFieldAvailable() ? VISIBLE : GONE);
    }

    /**
     * Example: with associated orders off and a non-MT4 account, the field is available in
     * advanced mode or after showStopQuantityInSimpleMode. If associated orders are on, it is
     * never available.
     */
    private boolean isStopQuantityFieldAvailable() {
        return !Controller.getInstance().isAssociatedOrdersAllowed() && !Controller.getInstance().isMT4Account() && (advancedMode || needToShowStopQuantityInSimpleMode);
    }

    private boolean isLimitQuantityFieldAvailable() {
        return (advancedMode || needToShowLimitQuantityInSimpleMode) && !Controller.getInstance().isAssociatedOrdersAllowed() && !Controller.getInstance().isMT4Account();
    }

    public void hidePopUps() {
        if (trailingPopUp != null) {
            trailingPopUp.dismiss();
        }
    }

    /**
     * Both price layouts receive the new market price as their target.
     */
    @Override
    public void updatePrice(double price) {
        super.updatePrice(price);
        stopPriceInputLayout.setTargetPrice(price);
        limitPriceInputLayout.setTargetPrice(price);
    }

    /**
     * Sets the reference price used when validating the stop and limit triggers. A zero target
     * makes the validators fall back to mTargetPrice.
     */
    public void updateStopLimitPrice(double price) {
        mStopTargetPrice = price;
        mLimitTargetPrice = price;
        notifyValidationResult(validate());
    }

    private void setOrderQuantity(ApiStopLimitOrderDTO order, double quantity) {
        if (order != null) {
            order.setQuantity(quantity);
        }
    }

    /**
     * The base class records the direction, and updateEst runs before the layouts receive it.
     */
    @Override
    public void setDirection(String direction) {
        super.setDirection(direction);
        updateEst();
        stopPriceInputLayout.setDirection(direction);
        limitPriceInputLayout.setDirection(direction);
    }

    /**
     * Edit mode requires a non-empty orders array. A side with disabled input is set to null.
     * Otherwise the first matching order is used, with a knockout-specific search on knockout
     * markets. In advanced mode a missing order becomes an empty DTO so the quantity watcher has
     * something to write into. validate runs in every case.
     */
    @Override
    public void setOrders(ApiIfDoneDTO... orders) {
        boolean isEditMode = orders != null && orders.length > 0;
        if (isEditMode) {
            if (!stopPriceInputLayout.isInputDisabled()) {
                ApiStopLimitOrderDTO slOrder;
                if (mInfo.isKnockout()) {
                    slOrder = Common.getFirstValidSLOrderAfterKo(true, orders);
                } else {
                    slOrder = Common.getFirstValidSLOrder(true, orders);
                }

                setStopOrder(advancedMode && slOrder == null ? new ApiStopLimitOrderDTO() : slOrder);
            } else {
                setStopOrder(null);
            }

            if (!limitPriceInputLayout.isInputDisabled()) {
                ApiStopLimitOrderDTO slOrder;
                if (mInfo.isKnockout()) {
                    slOrder = Common.getFirstValidSLOrderAfterKo(false, orders);
                } else {
                    slOrder = Common.getFirstValidSLOrder(false, orders);
                }

                setLimitOrder(advancedMode && slOrder == null ? new ApiStopLimitOrderDTO() : slOrder);
            } else {
                setLimitOrder(null);
            }
        }
        validate();
    }

    /**
     * A trigger at or below 0.00001 counts as unset and leaves the price empty. The setText calls
     * fire the field watchers.
     */
    public void setLimitOrder(ApiStopLimitOrderDTO order) {
        limit = order;
        if (!signalMode) {
            limitPriceInputLayout.setText(order != null && this.limit.getTriggerPrice() > 0.00001 ? getPrice(this.limit.getTriggerPrice()) : "");
        }
        limitQuantityEditTextLayout.setText(limit != null && limit.getQuantity() > 0 ? String.valueOf(limit.getQuantity()) : "");
    }

    /**
     * The stop type is restored from the order. The guaranteed flag takes precedence over a
     * trailing distance, and a trailing order also loads its distance into the points input.
     * Checking a button runs updateStopType through the checked-change listener.
     */
    public void setStopOrder(ApiStopLimitOrderDTO order) {
        stop = order;
        if (!signalMode) {
            stopPriceInputLayout.setText(order != null && this.stop.getTriggerPrice() > 0.00001 ? getPrice(stop.getTriggerPrice()) : "");
        }
        stopQuantityEditTextLayout.setText(stop != null && stop.getQuantity() > 0 ? String.valueOf(stop.getQuantity()) : "");

        if (this.stop != null && this.stop.isGuaranteed()) {
            stopTypeGuaranteedButton.setChecked(true);
        } else if (this.stop != null && this.stop.getTrailingDistance() > 0) {
            stopTypeTrailingButton.setChecked(true);
            stopPriceInputLayout.setPoints(BigDecimal.valueOf(order.getTrailingDistance()));
        } else {
            stopTypeNormalButton.setChecked(true);
        }
    }

    /**
     * On knockout markets the trigger is converted through KnockoutUtil using the current koLevel,
     * so setKoLevel should precede loading orders. Otherwise the trigger is rounded to
     * mDecimalPlaces.
     */
    private String getPrice(Double triggerPrice){
        return mInfo.isKnockout() ? String.valueOf(KnockoutUtil.INSTANCE.calculateKnockoutPrice(triggerPrice, koLevel, mInfo)) : Common.roundPrice(triggerPrice, mDecimalPlaces);
    }

    /**
     * Returns null when the view is hidden or when neither side yields an order. Otherwise it
     * returns a single-element array.
     */
    public ApiIfDoneDTO[] getSLOrderPair() {
        ApiIfDoneDTO[] orders = null;
        if (getVisibility() != VISIBLE) {
            return orders;
        }

        ApiIfDoneDTO apiIfDoneDTO = new ApiIfDoneDTO();
       
        // A limit price above 0.00001 either updates the existing DTO or creates a new order. An
        // empty price drops a limit that has no order id. An empty price on an existing order
        // (orderId > 0) is sent with quantity 0.
        if (!limitDisabled) {
            if (getLimitPrice().doubleValue() > 0.00001) {
                if (limit != null) {
                    limit.setTriggerPrice(getLimitPrice().doubleValue());
                    limit.setQuantity(getLimitQuantity());
                    limit.setDirection(mDirection);
                    apiIfDoneDTO.setLimit(limit);
                } else {
                    apiIfDoneDTO.setLimit(Common.newStopOrLimit(getLimitPrice(),
                            BigDecimal.valueOf(getLimitQuantity()), mDirection));                    
                }
            } else if (limit == null || limit.getOrderId() <= 0) {
                 apiIfDoneDTO.setLimit(null);
            }
            else { //set the quantity to 0 since it is an existing order.
            	limit.setQuantity(0);
            	apiIfDoneDTO.setLimit(limit);
            } 
        }

            if (!stopDisabled) {
                boolean trailingStop = currentStopType == TRAILING_STOP_TYPE;
                // A trailing stop is judged by its points, and the others by price. Example: a
                // trailing stop of 15 points is sent with trigger price 0 and trailing distance
                // 15.
                if ((!trailingStop && getStopPrice().doubleValue() > 0.00001)
                        || (trailingStop && getStopPoints().doubleValue() > 0.00001)) {
                    if (this.stop != null) {
                        this.stop.setTriggerPrice(trailingStop ? 0 : getStopPrice().doubleValue());
                        this.stop.setQuantity(getStopQuantity());
                        this.stop.setDirection(mDirection);
                        this.stop.setTrailingDistance(trailingStop ? getStopPoints().doubleValue() : 0);
                        apiIfDoneDTO.setStop(this.stop);
                    } else {
                    	// newStopOrLimit builds the stop from the price field. For a trailing
                    	// stop, the trigger is then reset to 0 and the points become the trailing
                    	// distance.
                    	final ApiStopLimitOrderDTO newStop = Common.newStopOrLimit(getStopPrice(),
                                BigDecimal.valueOf(getStopQuantity()), mDirection);
                        apiIfDoneDTO.setStop(newStop);
                        if (trailingStop) {
                            newStop.setTriggerPrice(0.0);
                            newStop.setTrailingDistance(getStopPoints().doubleValue());
                        }
                    }
                }
                else  if(stop == null || stop.getOrderId() <= 0)
                	apiIfDoneDTO.setStop(null);
                else { // existing stop which is invalid, set the quantity to 0.
                	stop.setQuantity(0);
                	apiIfDoneDTO.setStop(stop);
                }
        }

        if (apiIfDoneDTO.getStop() != null || apiIfDoneDTO.getLimit() != null) {
            orders = new ApiIfDoneDTO[] { apiIfDoneDTO };
        }

        return orders;
    }

    /**
     * Uses the field value when the field is available and the trade quantity mQuantity otherwise.
     * Any exception yields 0, and negative values are clamped, so -2 becomes 0.
     */
    private double getStopQuantity() {
        double quantity = 0.0;
        try {
            if (isStopQuantityFieldAvailable()) {
                quantity = stopQuantityEditTextLayout.getValue().doubleValue();
            } else {
                quantity = mQuantity;
            }
        } catch (Exception ignored) {}
        return quantity < 0 ? 0 : quantity;
    }

    /**
     * Same rules as getStopQuantity, applied to the limit field.
     */
    private double getLimitQuantity() {
        double quantity = 0.0;
        try {
            if (isLimitQuantityFieldAvailable()) {
                quantity = limitQuantityEditTextLayout.getValue().doubleValue();
            } else {
                quantity = mQuantity;
            }
        } catch (Exception ignored) {}
        return quantity < 0 ? 0 : quantity;
    }

    /**
     * Returns false until market info is set. The combined price validity is notified before
     * validateQuantity runs, and validateQuantity can still set mIsValid to false. The returned
     * value therefore includes the quantity checks, while the notified one does not.
     */
    @Override
    public boolean validate() {
        if (mInfo == null) return false;

        boolean mIsValid;
        boolean isValidStopOrder = validateStopPrice();
        boolean isValidLimitOrder = validateLimitPrice();
        mIsValid = isValidStopOrder && isValidLimitOrder;
        if (this.mIsValid != mIsValid) {
            this.mIsValid = mIsValid;
        }
        notifyValidationResult(this.mIsValid);

        validateQuantity(stopQuantityEditTextLayout, stop, isStopQuantityFieldAvailable());
        validateQuantity(limitQuantityEditTextLayout, limit, isLimitQuantityFieldAvailable());

        return this.mIsValid;
    }

    /**
     * When the stop is disabled, it counts as valid only if the limit is enabled. A trailing stop
     * validates its points, and the other types validate the price value meant for validation.
     */
    private boolean validateStopPrice() {
        if (stopDisabled) {
            return !limitDisabled;
        }

        BigDecimal stopPrice = currentStopType == TRAILING_STOP_TYPE ?
                stopPriceInputLayout.getPoints() :
                stopPriceInputLayout.getPriceForValidation();

        BigDecimal limitPrice = limitPriceInputLayout.getPriceForValidation();

        // An empty stop never shows an error. With emptyValuesAsErrors set, it is valid only if
        // the limit has a price above 0.00001. Otherwise an empty stop is valid.
        if (stopPrice == null) {
            if (emptyValuesAsErrors) {
                stopPriceInputLayout.setError(null);
                return limitPrice != null && limitPrice.doubleValue() > 0.00001;
            } else {
                stopPriceInputLayout.setError(null);
                return true;
            }
        }

        ApiStopLimitOrderDTO sl = new ApiStopLimitOrderDTO();
        sl.setTriggerPrice(stopPrice.doubleValue());

        String error = null;
        if (currentStopType == TRAILING_STOP_TYPE) {
            if (stopPrice.doubleValue() < 0.00001) {
                error = getContext().getString(R.string.sl_price_error_greater, "0");
            }
        } else {
            // With no stop-specific target, the general target price is used. Condition code 2
            // selects the stop-order rules in TradeValidator.
            if (mStopTargetPrice == 0)
                mStopTargetPrice = mTargetPrice;
            // 2 - stop order condition
            error = TradeValidator.getSLOrderErrorMessage(getContext(), mStopTargetPrice,
                    mDirection, mInfo, 2, sl);
        }

        if (stopPriceInputLayout.getTag() != null || mIsValidationForced) {
            stopPriceInputLayout.setError(error);
        }
        // An invalid stop hides the associated quantity. A valid one shows it again only where
        // associated quantities are enabled.
        if (!TextUtils.isEmpty(error)) {
            associatedStopQuantityContainer.setVisibility(GONE);
        } else if (isShowAssociatedQuantity()) {
            associatedStopQuantityContainer.setVisibility(VISIBLE);
        }
        return TextUtils.isEmpty(error);
    }

    /**
     * Mirrors validateStopPrice for the limit side. An empty limit is valid only when the stop has
     * a price, and only if emptyValuesAsErrors is set.
     */
    private boolean validateLimitPrice() {
        if (limitDisabled) {
            return !stopDisabled;
        }

        BigDecimal stopPrice = stopPriceInputLayout.getPriceForValidation();
        BigDecimal limitPrice = limitPriceInputLayout.getPriceForValidation();

        if (limitPrice == null) {
            if (emptyValuesAsErrors) {
                limitPriceInputLayout.setError(null);
                return stopPrice != null && stopPrice.doubleValue() > 0.00001;
            } else {
                limitPriceInputLayout.setError(null);
                return true;
            }
        }

        ApiStopLimitOrderDTO lo = new ApiStopLimitOrderDTO();
        lo.setTriggerPrice(limitPrice.doubleValue());

        // Condition code 3 selects the limit-order rules. The limit target falls back to
        // mTargetPrice when no limit-specific target is set.
        if (mLimitTargetPrice == 0)
            mLimitTargetPrice = mTargetPrice;
        // 3 - limit order condition
        String error = TradeValidator.getSLOrderErrorMessage(getContext(), mLimitTargetPrice, mDirection, mInfo, 3, lo);

        if (limitPriceInputLayout.getTag() != null || mIsValidationForced) {
            limitPriceInputLayout.setError(error);
        }
        if (!TextUtils.isEmpty(error)) {
            associatedLimitQuantityContainer.setVisibility(GONE);
        } else if (isShowAssociatedQuantity()) {
            associatedLimitQuantityContainer.setVisibility(VISIBLE);
        }
        return TextUtils.isEmpty(error);
    }

    /**
     * Skipped for hidden fields and missing DTOs. Example with trade quantity 10 and a threshold
     * of 1: 12 gives "quantity reached", 0.5 gives the minimum error, and both 0 and 5 clear the
     * error.
     */
    private void validateQuantity(EditTextLayout quantityTextLayout, ApiStopLimitOrderDTO orderDTO, boolean isQuantityAvailable) {
        if (!isQuantityAvailable || orderDTO == null) return;

        if (!isValidQuantity(orderDTO)) {
            setQuantityError(quantityTextLayout, getContext().getString(R.string.quantity_reached));
            mIsValid = false;
        } else if (orderDTO.getQuantity() > 0 && orderDTO.getQuantity() < Common.getQuantityLowThreshold(mInfo)) {
            setQuantityError(quantityTextLayout, getContext().getString(R.string.min_quantity_error, Common.getQuantityLowThresholdAsString(mInfo)));
            mIsValid = false;
        } else {
            setQuantityError(quantityTextLayout, null);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        stopPriceInputLayout.setEnabled(enabled);
        limitPriceInputLayout.setEnabled(enabled);
    }

    private boolean isShowAssociatedQuantity() {
        return Controller.getInstance().isAssociatedOrdersAllowed() && !needToHideAssociatedQuantity;
    }

    /**
     * A hidden quantity field counts as empty, so only the visible inputs decide the result.
     */
    @Override
    public boolean areSLValuesEmpty() {
        return stopPriceInputLayout.isEmpty() && limitPriceInputLayout.isEmpty() &&
                (!isStopQuantityFieldAvailable() || stopQuantityEditTextLayout.isEmpty()) &&
                (!isLimitQuantityFieldAvailable() || limitQuantityEditTextLayout.isEmpty());
    }

    /**
     * Both layouts go back to price input before clearing. Clearing the quantity text fires the
     * watchers, which set DTO quantities to 0 while the fields are available. currentStopType is
     * left unchanged.
     */
    @Override
    public void clearSLValues() {
        limitPriceInputLayout.setInputMode(0);
        stopPriceInputLayout.setInputMode(0);
        limitPriceInputLayout.setText("");
        stopPriceInputLayout.setText("");
        stopQuantityEditTextLayout.setText("");
        limitQuantityEditTextLayout.setText("");
    }

    /**
     * Disables every unchecked stop-type button and leaves the checked one enabled.
     */
    public void setStopTypeChangeDisabled() {
        stopTypeNormalButton.setEnabled(stopTypeNormalButton.isChecked());
        stopTypeGuaranteedButton.setEnabled(stopTypeGuaranteedButton.isChecked());
        stopTypeTrailingButton.setEnabled(stopTypeTrailingButton.isChecked());
    }

    public void allowOnlyPriceInput() {
        stopPriceInputLayout.allowOnlyPriceInput();
        limitPriceInputLayout.allowOnlyPriceInput();
    }

    /**
     * The associated labels are used only when associated orders are allowed and the caller marks
     * the order as associated.
     */
    public void updateStopLimitLabels(boolean isAssociatedOrder) {
        ((TextView) findViewById(R.id.LimitOrderTypeLabel))
                .setText(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && isAssociatedOrder ? R.string.associated_br_limit : R.string.limit));
        ((TextView) findViewById(R.id.StopOrderTypeLabel))
                .setText(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && isAssociatedOrder ? R.string.associated_br_stop : R.string.stop_type));
    }

    /**
     * mQuantity is both the fallback quantity for hidden fields and the cap checked by
     * isValidQuantity. The layouts receive it only on sides whose quantity field is hidden.
     */
    @Override
    public void setQuantity(double quantity) {
        super.setQuantity(quantity);
        mQuantity = quantity;
        if (!isStopQuantityFieldAvailable()) {
            stopPriceInputLayout.setQuantity(quantity);
        }
        if (!isLimitQuantityFieldAvailable()) {
            limitPriceInputLayout.setQuantity(quantity);
        }
        // Example: 2.5 is formatted. A negative quantity shows "0" when associated orders are
        // allowed. Zero, or a negative quantity otherwise, gives "".
        String strQuantity = quantity > 0.00001 ? Common.decimalFormat(quantity) : Controller.getInstance().isAssociatedOrdersAllowed() && quantity < 0 ? "0" : "";

        // An empty available field is filled with the trade quantity only if the DTO already has a
        // quantity. Otherwise a zero-quantity DTO replaces it through setStopOrder, which also
        // empties the price text outside signal mode and checks the normal stop type.
        if (isStopQuantityFieldAvailable() && TextUtils.isEmpty(stopQuantityEditTextLayout.getEditText().getText())) {
            if (stop != null && stop.getQuantity() > 0) {
                stopQuantityEditTextLayout.setText(strQuantity);
            } else {
                stop = new ApiStopLimitOrderDTO();
                stop.setQuantity(0);
                setStopOrder(stop);
            }
        }

        if (isLimitQuantityFieldAvailable() && TextUtils.isEmpty(limitQuantityEditTextLayout.getEditText().getText())) {
            if (limit != null && limit.getQuantity() > 0) {
                limitQuantityEditTextLayout.setText(strQuantity);
            } else {
                limit = new ApiStopLimitOrderDTO();
                limit.setQuantity(0);
                setLimitOrder(limit);
            }
        }

        if (isShowAssociatedQuantity()) {
            updateAssociatedQuantity(quantity);
        }
    }

    /**
     * The layouts get the quantity parsed back from the formatted text, so they match what is
     * displayed. If that text does not parse, they get 0.
     */
    private void updateAssociatedQuantity(double quantity) {
        String value = Common.formatQuantity(quantity < 0 ? 0 : quantity);
        associatedLimitQuantity.setText(value);
        associatedStopQuantity.setText(value);

        try {
            double v = new BigDecimal(value).doubleValue();
            stopPriceInputLayout.setQuantity(v);
            limitPriceInputLayout.setQuantity(v);
        } catch (Exception ex) {
            stopPriceInputLayout.setQuantity(0);
            limitPriceInputLayout.setQuantity(0);
        }
    }

    /**
     * Errors are shown only on fields the user has edited, meaning their watcher has set the tag.
     */
    private void setQuantityError(EditTextLayout quantityEditTextLayout, String error) {
        if (quantityEditTextLayout.getTag() != null) {
            quantityEditTextLayout.setError(error);
        }
    }

    public void setLimitQuantityError(String error) {
        if (limitQuantityEditTextLayout.getTag() != null) {
            limitQuantityEditTextLayout.setError(error);
        }
    }

    /**
     * A mode change clears every value. Visibility is refreshed even when the mode is unchanged,
     * so it also follows changes to the account flags.
     */
    public void setAdvancedMode(boolean advancedMode) {

        if (this.advancedMode != advancedMode) {
            this.advancedMode = advancedMode;
            clearSLValues();
        }

        this.advancedMode = advancedMode;
        updateQuantityVisibility();
    }

    /**
     * On a mode change, the signal's stop and take-profit prices are re-applied and both
     * quantities are cleared.
     */
    public void setSignalAdvancedMode(boolean advancedMode, UISignal uiSignal) {
        if (this.advancedMode != advancedMode) {
            this.advancedMode = advancedMode;
            setPriceFromSignal(uiSignal, true);
            stopQuantityEditTextLayout.setText("");
            limitQuantityEditTextLayout.setText("");
        }
        this.advancedMode = advancedMode;
        updateQuantityVisibility();
    }

    /**
     * Equal to the trade quantity is allowed, and only a larger quantity fails. For example, with
     * mQuantity 10, a quantity of 12 fails and 10 passes.
     */
    @Override
    protected boolean isValidQuantity(ApiStopLimitOrderDTO order) {
        return !(order.getQuantity() > mQuantity);
    }

    /**
     * Casts the base state to a Bundle and adds the DTOs, the disabled flags and any non-empty
     * field text. Empty fields write no key, so restore leaves them untouched.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = (Bundle) super.onSaveInstanceState();
        bundle.putSerializable(STATE_STOP_ORDER, stop);
        bundle.putSerializable(STATE_LIMIT_ORDER, limit);
        bundle.putBoolean(STATE_STOP_DISABLED, stopDisabled);
        bundle.putBoolean(STATE_LIMIT_DISABLED, limitDisabled);

        if (!TextUtils.isEmpty(stopPriceInputLayout.getPriceEditTextLayout().getText())) {
            bundle.putString(STATE_STOP_PRICE, stopPriceInputLayout.getPriceEditTextLayout().getText().toString());
        }

        if (!TextUtils.isEmpty(limitPriceInputLayout.getPriceEditTextLayout().getText())) {
            bundle.putString(STATE_LIMIT_PRICE, limitPriceInputLayout.getPriceEditTextLayout().getText().toString());
        }

        if (!TextUtils.isEmpty(stopQuantityEditTextLayout.getText())) {
            bundle.putString(STATE_STOP_QUANTITY, stopQuantityEditTextLayout.getText().toString());
        }

        if (!TextUtils.isEmpty(limitQuantityEditTextLayout.getText())) {
            bundle.putString(STATE_LIMIT_QUANTITY, limitQuantityEditTextLayout.getText().toString());
        }

        return bundle;
    }

    /**
     * The DTOs are replaced from the bundle first. The field text is then set, which fires the
     * watchers with those restored DTOs.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            bundle.putBoolean(STATE_STOP_DISABLED, stopDisabled);
            bundle.putBoolean(STATE_LIMIT_DISABLED, limitDisabled);

            stop = (ApiStopLimitOrderDTO) bundle.getSerializable(STATE_STOP_ORDER);
            limit = (ApiStopLimitOrderDTO) bundle.getSerializable(STATE_LIMIT_ORDER);

            if (bundle.containsKey(STATE_STOP_PRICE)) {
                stopPriceInputLayout.setText(bundle.getString(STATE_STOP_PRICE));
            }

            if (bundle.containsKey(STATE_LIMIT_PRICE)) {
                limitPriceInputLayout.setText(bundle.getString(STATE_LIMIT_PRICE));
            }

            if (bundle.containsKey(STATE_STOP_QUANTITY)) {
                stopQuantityEditTextLayout.setText(bundle.getString(STATE_STOP_QUANTITY));
            }

            if (bundle.containsKey(STATE_LIMIT_QUANTITY)) {
                limitQuantityEditTextLayout.setText(bundle.getString(STATE_LIMIT_QUANTITY));
            }
        }
    }

    /**
     * Only this view's own state is saved and restored. The child fields' text comes back through
     * this view's bundle rather than through their own saved state.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public void setDecimalPlaces(int decimalPlaces) {
        super.setDecimalPlaces(decimalPlaces);
        stopPriceInputLayout.setDecimalPlaces(decimalPlaces);
        limitPriceInputLayout.setDecimalPlaces(decimalPlaces);
    }

    /**
     * Only the price filters change. setDecimalPlaces, by contrast, passes the precision to the
     * layouts as well.
     */
    @Override
    public void setPriceDecimalPlaces(int decimalPlaces) {
        super.setPriceDecimalPlaces(decimalPlaces);
        stopPriceInputLayout.updatePriceFiltersOnly(decimalPlaces);
        limitPriceInputLayout.updatePriceFiltersOnly(decimalPlaces);
    }

    /**
     * The flag keeps the button hidden across later setMarketInfo calls. Backgrounds are
     * recomputed for the remaining buttons.
     */
    public void setGuaranteedOrderDisabled() {
        this.isGuaranteedStopPermitted = false;
        stopTypeGuaranteedButton.setVisibility(GONE);
        updateStopTypeButtonsBackground(stopTypeNormalButton, stopTypeTrailingButton, stopTypeGuaranteedButton);
    }

    /**
     * The trailing button stays visible and only stops accepting taps, so the button backgrounds
     * stay as they are.
     */
    public void setTrailingOrderDisabled() {
        stopTypeTrailingButton.setEnabled(false);
    }

    public void hideAssociatedQuantityFields() {
        this.needToHideAssociatedQuantity = true;
        updateAssociatedQuantityState();
    }

    public void showStopQuantityInSimpleMode() {
        this.needToShowStopQuantityInSimpleMode = true;
        updateQuantityVisibility();
    }

    public void showLimitQuantityInSimpleMode() {
        this.needToShowLimitQuantityInSimpleMode = true;
        updateQuantityVisibility();
    }

    /**
     * Takes effect on the next updatePointsHint, which runs from setMarketInfo and from stop type
     * changes.
     */
    public void setNeedToShowPointsAwayForTailingStop(boolean needToShowPointsAwayForTailingStop) {
        this.needToShowPointsAwayForTailingStop = needToShowPointsAwayForTailingStop;
    }

    /**
     * Applies only to the stop PnL. The limit layout is not changed.
     */
    public void setNeedToAppendPnlMinusSign(boolean needToAppendPnlMinusSign){
        this.stopPriceInputLayout.setNeedToAppendPnlMinusSign(needToAppendPnlMinusSign);
    }

    /**
     * The same listener is given to both price layouts and is kept for this view's own
     * notifySimulationRequest calls.
     */
    public void setSimulationRequestListener(SimulationListener listener) {
        mSimulationListener = listener;
        stopPriceInputLayout.setSimulationRequestListener(mSimulationListener);
        limitPriceInputLayout.setSimulationRequestListener(mSimulationListener);
    }

    public void setKoLevel(double kolevel){
        this.koLevel = kolevel;
        stopPriceInputLayout.setKoLevel(this.koLevel);
        limitPriceInputLayout.setKoLevel(this.koLevel);
    }

    public double getKoLevel(){
     return this.koLevel;
    }

    /**
     * Rounds the outer corners of whichever buttons remain visible. Normal alone is fully rounded.
     * Normal with trailing is left and right. All three visible gives left, middle and right.
     */
    private void updateStopTypeButtonsBackground(ToggleButtonEx normalButton, ToggleButtonEx trailingButton, ToggleButtonEx guaranteedButton) {
        if (guaranteedButton.getVisibility() == GONE) {
            if (trailingButton.getVisibility() == GONE) {
                applyBackground(normalButton, R.attr.selectorRoundedButton);
            } else {
                applyBackground(normalButton, R.attr.selectorLeftButton);
                applyBackground(trailingButton, R.attr.selectorRightButton);
            }
        } else {
            if (trailingButton.getVisibility() == GONE) {
                applyBackground(normalButton, R.attr.selectorLeftButton);
                applyBackground(guaranteedButton, R.attr.selectorRightButton);
            } else {
                applyBackground(normalButton, R.attr.selectorLeftButton);
                applyBackground(guaranteedButton, R.attr.selectorButton);
                applyBackground(trailingButton, R.attr.selectorRightButton);
            }
        }
    }

    /**
     * Resolves the theme attribute to a drawable resource, so the background follows the active
     * theme.
     */
    private void applyBackground(View view, int attributeResourceId) {
        TypedValue outValue = new TypedValue();
        view.getContext().getTheme().resolveAttribute(attributeResourceId, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }

    /**
     * false re-applies the current DTOs. In signal mode this rewrites only the quantities and the
     * stop type, not the price text.
     */
    public void setPriceFromSignal(UISignal signal, boolean isPriceFromSignal) {
        if (isPriceFromSignal) {
            stopPriceInputLayout.setPriceFromSignal(Common.formatPrice(signal.getStopPrice(), mDecimalPlaces, mDecimalPlaces));
            limitPriceInputLayout.setPriceFromSignal(Common.formatPrice(signal.getTakeProfitLevel(), mDecimalPlaces, mDecimalPlaces));
        } else {
            setStopOrder(stop);
            setLimitOrder(limit);
        }
    }

    public void setSignalMode(boolean signalMode) {
        this.signalMode = signalMode;
    }

    public void refreshStopPriceQuantity(double quantity) {
        stopPriceInputLayout.setQuantity(quantity);
    }

    public void refreshLimitPriceQuantity(double quantity) {
        limitPriceInputLayout.setQuantity(quantity);
    }

    @Override
    public List<ApiStopLimitOrderDTO> getOrders() {
        return null;
    }

    /**
     * Used by both the price fields and the quantity fields. It runs the base focus handling and
     * then the full validate.
     */
    protected class FocusChangedListener extends FocusListener {

        protected FocusChangedListener() {

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            super.onFocusChange(v, hasFocus);
            validate();
        }
    }
}
