/*
 * Edits an optional stop price and an optional limit price, each in a ValuePickerWidget whose text
 * watcher parses the entry into stopPrice or limitPrice and then runs validate, updateEst and
 * onSLValuesChanged. validate recomputes one threshold price per side from mTargetPrice,
 * mDirection and a minimum tick distance; the pickers' pre-change listeners read those thresholds
 * to bound stepping and to seed an empty field. setOrders loads the first pair of existing orders
 * into the fields, and getSLOrderPair turns the current prices back into an ApiIfDoneDTO, reusing
 * loaded orders or creating new ones. Prices, thresholds, orders, disabled flags and hints go into
 * the view's own Bundle and are pushed back into the widgets by initState after restore.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeValidator;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.Common;

import java.math.BigDecimal;
import java.util.List;

public class SimpleSLEditor extends BaseSLEditor {

    private ValuePickerWidget simpleStopView;

    private ValuePickerWidget simpleLimitView;

    private TextView stopEst;

    private TextView limitEst;

    private EditText simpleStopEditText;

    private EditText simpleLimitEditText;

    /**
     * Bound for the stop picker, recomputed by every validate call that has market info; null
     * until then, and saved as an empty string while null.
     */
    BigDecimal stopThresholdPrice;

    /**
     * Bound for the limit picker, kept the same way as stopThresholdPrice.
     */
    BigDecimal limitThresholdPrice;

    /**
     * Hint shown in the stop field only while the stop side is disabled; set by setStopDisabled
     * and saved with the state.
     */
    private String stopHintMessage;

    private String limitHintMessage;

    public SimpleSLEditor(Context context) {
        super(context);
    }

    public SimpleSLEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleSLEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keys for this view's entries in the Bundle that the superclass's onSaveInstanceState
     * returns.
     */
    protected final String STATE_STOP_PRICE = "SimpleSLEditor_stop_price";
    protected final String STATE_LIMIT_PRICE = "SimpleSLEditor_limit_price";
    protected final String STATE_STOP_THRESHOLD = "SimpleSLEditor_stop_threshold";
    protected final String STATE_LIMIT_THRESHOLD = "SimpleSLEditor_limit_threshold";

    protected final String STATE_STOP_ORDER = "SimpleSLEditor_stop_order";
    protected final String STATE_LIMIT_ORDER = "SimpleSLEditor_limit_order";
    protected final String STATE_STOP_DISABLED = "SimpleSLEditor_stop_disabled";
    protected final String STATE_LIMIT_DISABLED = "SimpleSLEditor_limit_disabled";

    protected final String STATE_STOP_HINT = "SimpleSLEditor_stop_hint";
    protected final String STATE_LIMIT_HINT = "SimpleSLEditor_limit_hint";

    @Override
    protected Parcelable onSaveInstanceState() {
        // The cast expects the superclass to return a Bundle; null thresholds are written as empty
        // strings, which onRestoreInstanceState maps back to null.
        Bundle bundle = (Bundle) super.onSaveInstanceState();
        bundle.putString(STATE_STOP_PRICE, stopPrice.toPlainString());
        bundle.putString(STATE_LIMIT_PRICE, limitPrice.toPlainString());
        bundle.putString(STATE_STOP_THRESHOLD, stopThresholdPrice == null ? "" : stopThresholdPrice.toPlainString());
        bundle.putString(STATE_LIMIT_THRESHOLD, limitThresholdPrice == null ? "" : limitThresholdPrice.toPlainString());

        bundle.putSerializable(STATE_STOP_ORDER, stop);
        bundle.putSerializable(STATE_LIMIT_ORDER, limit);

        bundle.putBoolean(STATE_STOP_DISABLED, stopDisabled);
        bundle.putBoolean(STATE_LIMIT_DISABLED, limitDisabled);

        bundle.putString(STATE_STOP_HINT, stopHintMessage);
        bundle.putString(STATE_LIMIT_HINT, limitHintMessage);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Expects a Bundle written by onSaveInstanceState: both price keys must be present and
            // hold parseable numbers for these constructors.
            stopPrice = new BigDecimal(bundle.getString(STATE_STOP_PRICE));
            limitPrice = new BigDecimal(bundle.getString(STATE_LIMIT_PRICE));

            String stopThresholdString = bundle.getString(STATE_STOP_THRESHOLD);
            stopThresholdPrice = TextUtils.isEmpty(stopThresholdString) ? null : new BigDecimal(stopThresholdString);

            String limitThresholdString = bundle.getString(STATE_LIMIT_THRESHOLD);
            limitThresholdPrice = TextUtils.isEmpty(limitThresholdString) ? null : new BigDecimal(limitThresholdString);

            stop = (ApiStopLimitOrderDTO) bundle.getSerializable(STATE_STOP_ORDER);
            limit = (ApiStopLimitOrderDTO) bundle.getSerializable(STATE_LIMIT_ORDER);

            stopDisabled = bundle.getBoolean(STATE_STOP_DISABLED);
            limitDisabled = bundle.getBoolean(STATE_LIMIT_DISABLED);
            stopHintMessage = bundle.getString(STATE_STOP_HINT);
            limitHintMessage = bundle.getString(STATE_LIMIT_HINT);

            // Child views keep no saved state of their own (see the dispatch overrides below), so
            // restored prices, flags and hints reach the widgets only through this call.
            initState();
        }
    }


    /**
     * сохраняется только собственный стейт, без рекурсии по дочерним view
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    /**
     * восстанавливается только собственный стейт, без рекурсии по дочерним view
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * When true, the stop field is disabled, setOrders ignores any incoming stop order and
     * getSLOrderPair leaves the stop unset.
     */
    private boolean stopDisabled = false;

    private boolean limitDisabled = false;

    /**
     * Last parsed content of the stop field; unparseable text becomes zero, and values at or below
     * 0.00001 are treated as no stop throughout the class.
     */
    private BigDecimal stopPrice = BigDecimal.ZERO;

    private BigDecimal limitPrice = BigDecimal.ZERO;

    public BigDecimal getStopPrice() {
        return stopPrice;
    }

    public BigDecimal getlimitPrice() {
        return limitPrice;
    }

    /**
     * Stop order loaded by setOrders; getSLOrderPair changes this same object in place and returns
     * it, so fields it does not set, such as the order id, carry over.
     */
    private ApiStopLimitOrderDTO stop = null;

    private ApiStopLimitOrderDTO limit = null;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both pickers and both estimate views must exist in the inflated layout; the edit texts
        // are the pickers' own.
        simpleLimitView = (ValuePickerWidget) findViewById(R.id.LimitValuePicker);
        simpleLimitEditText = simpleLimitView.getEditText();

        simpleStopView = (ValuePickerWidget) findViewById(R.id.StopValuePicker);
        simpleStopEditText = simpleStopView.getEditText();

        stopEst = (TextView) findViewById(R.id.stop_est);
        limitEst = (TextView) findViewById(R.id.limit_est);

        // Minimum zero is only a starting bound; the pre-change listeners reset min and max on
        // every change.
        simpleLimitView.prohibitIncrementNullValue();
        simpleLimitView.setLabel(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.associated_br_limit : R.string.limit));
        simpleLimitView.setMin(new BigDecimal(0));
        simpleLimitView.setNeedToFillTrailingZeroes(true);
        // For any direction other than "sell" (null included) the limit is capped at
        // limitThresholdPrice; for "sell" it is floored at the threshold, with Integer.MAX_VALUE
        // as a ceiling. An empty, default or zero value is seeded with the threshold, the nearest
        // allowed price.
        simpleLimitView.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
            @Override
            public void onValueChange(ValuePickerWidget fpw, BigDecimal v, int Action) {
                fpw.setDecimalPlaces(mDecimalPlaces);
                if (!"sell".equals(mDirection)) {
                    fpw.setMax(limitThresholdPrice);
                    fpw.setMin(new BigDecimal(0));
                } else {
                    fpw.setMax(new BigDecimal(Integer.MAX_VALUE));
                    fpw.setMin(limitThresholdPrice);
                }

                if (v == null || v.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0 || v.compareTo(BigDecimal.ZERO) == 0) {
                    fpw.setInitValue(limitThresholdPrice);
                }
            }
        });

        simpleStopView.prohibitIncrementNullValue();
        simpleStopView.setLabel(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.associated_br_stop : R.string.stop));
        simpleStopView.setMin(new BigDecimal(0));
        simpleStopView.setNeedToFillTrailingZeroes(true);
        // Mirror of the limit rule: for "sell" the stop is capped at stopThresholdPrice, otherwise
        // floored at it, and an empty or zero value is seeded with the threshold.
        simpleStopView.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
            @Override
            public void onValueChange(ValuePickerWidget fpw, BigDecimal v, int Action) {
                fpw.setDecimalPlaces(mDecimalPlaces);
                if ("sell".equals(mDirection)) {
                    fpw.setMax(stopThresholdPrice);
                    fpw.setMin(new BigDecimal(0));
                } else {
                    fpw.setMax(new BigDecimal(Integer.MAX_VALUE));
                    fpw.setMin(stopThresholdPrice);
                }

                if (v == null || v.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0 || v.compareTo(BigDecimal.ZERO) == 0) {
                    fpw.setInitValue(stopThresholdPrice);
                }
            }
        });

        // One focus listener and one digits key listener are shared by both fields.
        FocusChangedListener focusListener = new FocusChangedListener();
        SimpleDigitsKeyListener simpleDigitsKeyListener = new SimpleDigitsKeyListener(false, true);

        simpleLimitView.addOnFocusChangeListener(focusListener);

        simpleLimitEditText.setKeyListener(simpleDigitsKeyListener);
        simpleLimitEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The tag marks the field as edited; validateLimitPrice writes an error onto
                    // the field only once this tag is set or validation is forced.
                    simpleLimitEditText.setTag(true);
                    limitPrice = new BigDecimal(simpleLimitEditText.getText().toString());
                } catch (NumberFormatException ex) {
                    // Empty or partial input such as "" or "." throws here and is taken as zero,
                    // meaning no limit.
                    limitPrice = BigDecimal.ZERO;
                }

                // validate runs first so thresholds and mIsValid are current before updateEst
                // decides whether to show the estimate and listeners are told of the change.
                validate();
                updateEst();

                onSLValuesChanged();
            }
        });

        simpleStopView.addOnFocusChangeListener(focusListener);

        simpleStopEditText.setKeyListener(simpleDigitsKeyListener);
        simpleStopEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same edited-tag rule as the limit field, read by validateStopPrice.
                    simpleStopEditText.setTag(true);
                    stopPrice = new BigDecimal(simpleStopEditText.getText().toString());
                } catch (NumberFormatException ex) {
                    // Unparseable stop text counts as zero, meaning no stop.
                    stopPrice = BigDecimal.ZERO;
                }

                validate();
                updateEst();

                onSLValuesChanged();
            }
        });

        initState();
    }

    /**
     * Runs after inflation and after state restore; mDecimalPlaces must already be set, since it
     * drives both the input filters and the rounding of the prices written back.
     */
    private void initState() {
        simpleLimitView.setDecimalPlaces(mDecimalPlaces);
        simpleStopView.setDecimalPlaces(mDecimalPlaces);

        simpleLimitView.setEnabled(!limitDisabled);
        // The hint is applied only to a disabled field; enabling a field again does not clear it
        // here.
        if (!TextUtils.isEmpty(limitHintMessage) && limitDisabled) {
            simpleLimitEditText.setHint(limitHintMessage);
        }

        simpleStopView.setEnabled(!stopDisabled);
        if (!TextUtils.isEmpty(stopHintMessage) && stopDisabled) {
            simpleStopEditText.setHint(stopHintMessage);
        }

        Common.setPriceFilters(simpleLimitEditText, mDecimalPlaces);
        Common.setPriceFilters(simpleStopEditText, mDecimalPlaces);

        // Prices at or below 0.00001 leave the field text as it is, so a zero price never writes
        // "0" into an empty field.
        if (stopPrice.doubleValue() > 0.00001) {
            Common.setText(simpleStopEditText, Common.roundPrice(stopPrice.doubleValue(), mDecimalPlaces));
        }
        if (limitPrice.doubleValue() > 0.00001) {
            Common.setText(simpleLimitEditText, Common.roundPrice(limitPrice.doubleValue(), mDecimalPlaces));
        }
    }

    @Override
    public void setMarketInfo(ApiMarketInformationDTO mInfo) {
        super.setMarketInfo(mInfo);
        Common.setPriceFilters(simpleLimitEditText, mDecimalPlaces);
        Common.setPriceFilters(simpleStopEditText, mDecimalPlaces);
    }


    @Override
    public void updatePrice(double targetPrice) {
        super.updatePrice(targetPrice);
    }

    @Override
    public void setDirection(String direction) {
        super.setDirection(direction);
        updateEst();
    }

    /**
     * внимание, играет роль только первая пара ордеров
     *
     * @param orders ордера, которые нужно проинициализировать
     */
    @Override
    public void setOrders(ApiIfDoneDTO... orders) {
        if (orders != null && orders.length > 0) {
            stop = stopDisabled ? null : orders[0].getStop();
            limit = limitDisabled ? null : orders[0].getLimit();
        } else {
            stop = null;
            limit = null;
        }
        Common.setText(simpleStopEditText, stop != null && stop.getTriggerPrice().doubleValue() > 0.00001 ? Common.roundPrice(stop.getTriggerPrice().doubleValue(), mDecimalPlaces) : "");
        Common.setText(simpleLimitEditText, limit != null && limit.getTriggerPrice().doubleValue() > 0.00001 ? Common.roundPrice(limit.getTriggerPrice().doubleValue(), mDecimalPlaces) : "");
        validate();
    }

    @Override
    protected void updateEst() {
        if (!mQuoteMode && stopPrice != null && stopPrice.doubleValue() > 0.00001 && validateStopPrice()) {
            if (Controller.getInstance().isShowESTcalculation()) {
                if (stopEst.getVisibility() != View.VISIBLE) {
                    stopEst.setVisibility(View.VISIBLE);
                }
                stopEst.setText(getEstValue(calculateEst(stopPrice.doubleValue(), mQuantity)));
            } else {
                if (stopEst.getVisibility() == View.VISIBLE) stopEst.setVisibility(View.GONE);
            }
        } else {
            if (stopEst.getVisibility() == View.VISIBLE) stopEst.setVisibility(View.GONE);
        }

        if (!mQuoteMode && limitPrice != null && limitPrice.doubleValue() > 0.00001 && validateLimitPrice()) {
            if (Controller.getInstance().isShowESTcalculation()) {
                if (limitEst.getVisibility() != View.VISIBLE) {
                    limitEst.setVisibility(View.VISIBLE);
                }
                limitEst.setText(getEstValue(calculateEst(limitPrice.doubleValue(), mQuantity)));
            } else {
                if (limitEst.getVisibility() == View.VISIBLE) limitEst.setVisibility(View.GONE);
            }
        } else {
            if (limitEst.getVisibility() == View.VISIBLE) limitEst.setVisibility(View.GONE);
        }
    }

    /**
     * @return пару ордеров, созданную по здравом размышлении о том, что ввел пользователь
     */
    public ApiIfDoneDTO[] getSLOrderPair() {
        ApiIfDoneDTO ido = new ApiIfDoneDTO();

        if (!limitDisabled) {
            if (limitPrice.doubleValue() > 0.00001) {
                if (limit != null) {
                    limit.setTriggerPrice(limitPrice.doubleValue());
                    limit.setQuantity(mQuantity);
                    limit.setDirection(mDirection);
                    ido.setLimit(limit);
                } else {
                    ido.setLimit(Common.newStopOrLimit(limitPrice, BigDecimal.valueOf(mQuantity), mDirection));
                }
            } else {
                if (limit != null && limit.getOrderId() > 0) {
                    limit.setQuantity(0);
                    ido.setLimit(limit);
                } else {
                    ido.setLimit(null);
                }
            }
        }

        if (!stopDisabled) {
            if (stopPrice.doubleValue() > 0.00001) {
                if (stop != null) {
                    stop.setTriggerPrice(stopPrice.doubleValue());
                    stop.setQuantity(mQuantity);
                    stop.setDirection(mDirection);
                    stop.setTrailingDistance(0);
                    ido.setStop(stop);
                } else {
                    ido.setStop(Common.newStopOrLimit(stopPrice, BigDecimal.valueOf(mQuantity), mDirection));
                }
            } else {
                if (stop != null && stop.getOrderId() > 0) {
                    stop.setQuantity(0);
                    ido.setStop(stop);
                } else {
                    ido.setStop(null);
                }
            }
        }

        // Only one pair is ever built, so a non-null result always has length 1.
        return ido.getStop() != null || ido.getLimit() != null ? new ApiIfDoneDTO[]{ido} : null;
    }

    /**
     * @return всегда null
     */
    @Override
    public List<ApiStopLimitOrderDTO> getOrders() {
        return null;
    }

    @Override
    public boolean validate() {
        if (mInfo == null) {
            return false;
        }

        double minDistanceInTicks = OrderMinDistanceHelper.getMinDistanceInTicks(this.mTargetPrice, false, this.mInfo);
        double minDistanceInTicksForLimit = OrderMinDistanceHelper.getMinDistanceInTicks(this.mTargetPrice, false, this.mInfo);

        PriceInTicks ticks = new PriceInTicks(mTargetPrice, mInfo);

        if ("sell".equals(mDirection)) {
            stopThresholdPrice = new BigDecimal(ticks.subtract(minDistanceInTicks).ToPrice());
            limitThresholdPrice = new BigDecimal(ticks.add(minDistanceInTicksForLimit).ToPrice());
        } else {
            stopThresholdPrice = new BigDecimal(ticks.add(minDistanceInTicks).ToPrice());
            limitThresholdPrice = new BigDecimal(ticks.subtract(minDistanceInTicksForLimit).ToPrice());
        }

        boolean validateResult = validateStopPrice() && validateLimitPrice();
        if (mIsValid != validateResult) {
            mIsValid = validateResult;
        }

        // Listeners are notified on every call, not only when the result changes.
        notifyValidationResult(mIsValid);

        return mIsValid;
    }

    /**
     * Revalidates each time either field gains or loses focus, after the base listener has handled
     * the event.
     */
    protected class FocusChangedListener extends FocusListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            super.onFocusChange(v, hasFocus);
            validate();
        }
    }


    /**
     * With the stop disabled the result depends only on whether the limit is enabled, so when both
     * sides are disabled validate always fails. A set price is checked by TradeValidator against
     * target price, direction and market info; the message is shown on the field only after user
     * editing or forced validation, but it decides the result either way.
     */
    private boolean validateStopPrice() {
        if (stopDisabled) {
            return !limitDisabled; //если стоп отключен, и лимит отключен, эта часть редактора неактуальна
        }

        if (stopPrice != null && stopPrice.doubleValue() >= 0.00001) {
            ApiStopLimitOrderDTO order = new ApiStopLimitOrderDTO();
            order.setTriggerPrice(stopPrice.doubleValue());

            String message = TradeValidator.getSLOrderErrorMessage(getContext(), mTargetPrice, mDirection, this.mInfo, 2, order);
            if (simpleStopEditText.getTag() != null || mIsValidationForced) {
                simpleStopView.setError(message);
            }

            return TextUtils.isEmpty(message);
        } else {
            // With emptyValuesAsErrors, an empty stop passes only if a limit price above 0.00001
            // is entered, so at least one side must be filled; no error text is shown for the
            // empty field in either case.
            if (emptyValuesAsErrors) {
                simpleStopView.setError(null);
                return limitPrice != null && limitPrice.doubleValue() > 0.00001;
            } else {
                simpleStopView.setError(null);
                return true;
            }
        }
    }

    /**
     * Mirror of validateStopPrice: with the limit disabled only the stop's enabled state counts, a
     * set price is checked by TradeValidator, and an empty price needs a stop price when
     * emptyValuesAsErrors is set.
     */
    private boolean validateLimitPrice() {

        if (limitDisabled) {
            return !stopDisabled;
        }

        if (limitPrice != null && limitPrice.doubleValue() >= 0.00001) {
            ApiStopLimitOrderDTO order = new ApiStopLimitOrderDTO();
            order.setTriggerPrice(limitPrice.doubleValue());

            String message = TradeValidator.getSLOrderErrorMessage(getContext(), mTargetPrice, mDirection, this.mInfo, 3, order);
            if (simpleLimitEditText.getTag() != null || mIsValidationForced) {
                simpleLimitView.setError(message);
            }

            return TextUtils.isEmpty(message);
        } else {
            if (emptyValuesAsErrors) {
                simpleLimitView.setError(null);
                return stopPrice != null && stopPrice.doubleValue() > 0.00001;
            } else {
                simpleLimitView.setError(null);
                return true;
            }
        }
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        simpleStopEditText.setCursorVisible(enabled && !stopDisabled);
        simpleStopEditText.setFocusableInTouchMode(enabled && !stopDisabled);
        simpleStopEditText.setEnabled(enabled && !stopDisabled);

        simpleLimitEditText.setCursorVisible(enabled && !limitDisabled);
        simpleLimitEditText.setFocusableInTouchMode(enabled && !limitDisabled);
        simpleLimitEditText.setEnabled(enabled && !limitDisabled);

    }

    /**
     * The flag and hint are stored even before inflation, when the picker is still null, and
     * applied later by initState; passing false does not re-enable an already disabled picker.
     */
    public void setLimitDisabled(boolean disabled, String hint) {
        limitDisabled = disabled;
        limitHintMessage = hint;
        if (simpleLimitView != null && simpleLimitView.isEnabled() && disabled) {
            simpleLimitView.setEnabled(false);
            if (!TextUtils.isEmpty(limitHintMessage)) {
                simpleLimitEditText.setHint(limitHintMessage);
            }
        }
    }

    @Override
    public boolean areSLValuesEmpty() {
        return simpleLimitEditText.getText().toString().isEmpty() && simpleStopEditText.getText().toString().isEmpty();
    }

    @Override
    public void clearSLValues() {
        simpleLimitEditText.setText("");
        simpleStopEditText.setText("");
    }

    /**
     * Same handling as setLimitDisabled for the stop side: stored before inflation, applied by
     * initState, never re-enabled here.
     */
    public void setStopDisabled(boolean disabled, String hint) {
        stopDisabled = disabled;
        stopHintMessage = hint;
        if (simpleStopView != null && simpleStopView.isEnabled() && disabled) {
            simpleStopView.setEnabled(false);
            if (!TextUtils.isEmpty(stopHintMessage)) {
                simpleStopEditText.setHint(stopHintMessage);
            }
        }
    }

    /**
     * The associated labels are used only when the controller allows associated orders and the
     * caller reports them as available.
     */
    public void updateStopLimitLabels(boolean associatedAvaliable) {
        simpleLimitView.setLabel(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && associatedAvaliable ? R.string.associated_br_limit : R.string.limit));
        simpleStopView.setLabel(getContext().getString(Controller.getInstance().isAssociatedOrdersAllowed() && associatedAvaliable ? R.string.associated_br_stop : R.string.stop));
    }

    @Override
    public void setDecimalPlaces(int mDecimalPlaces) {
        super.setDecimalPlaces(mDecimalPlaces);
        simpleLimitView.setDecimalPlaces(mDecimalPlaces);
        simpleStopView.setDecimalPlaces(mDecimalPlaces);
    }

}
