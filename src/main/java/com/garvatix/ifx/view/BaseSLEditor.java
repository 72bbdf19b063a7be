/*
 * Holds the state and callbacks shared by stop/limit order editors, while subclasses supply
 * validation, clearing, estimate display and order building. The setters store the market info,
 * quantity, direction and prices and then call validate(). Only updatePrice also reports the
 * result to the ValidationResultListener and records it in mIsValid. calculateEst and getEstValue
 * turn a price and quantity into a formatted money estimate. FocusListener re-validates a field
 * the first time it loses focus, and a subset of the fields survives recreation through a Bundle.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

import java.util.List;

public abstract class BaseSLEditor extends LinearLayout implements View.OnClickListener {

    /**
     * These are keys into the Bundle built by onSaveInstanceState and read back by
     * onRestoreInstanceState.
     */
    protected final String STATE_MARKET_INFO = "BaseSLEditor_market_info";
    protected final String STATE_QUANTITY = "BaseSLEditor_quantity";
    protected final String STATE_TARGET_PRICE = "BaseSLEditor_target_price";
    protected final String STATE_ESTIMATE_PRICE = "BaseSLEditor_estimate_price";
    protected final String STATE_DIRECTION = "BaseSLEditor_direction";
    protected final String STATE_VALIDATION_FORCE = "BaseSLEditor_validation_force";
    protected final String STATE_EMPTY_VALUES_AS_ERRORS = "BaseSLEditor_empty_values_as_errors";

    protected ApiMarketInformationDTO mInfo;
    protected double mQuantity;

    protected double mTargetPrice;
    protected double mEstimatePrice;
    protected String mDirection;
    protected int mDecimalPlaces = 0;
    protected int mPriceDecimalPlaces = 1;
    protected double mStopTargetPrice = 0;
    protected double mLimitTargetPrice = 0;

    /**
     * mIsValid changes only in notifyValidationResult, so validate() calls from setQuantity,
     * setDirection or FocusListener leave it as it was.
     */
    protected boolean mIsValid = false;
    protected boolean mIsValidationForced = false;
    protected boolean emptyValuesAsErrors = true;

    protected boolean mQuoteMode = false;
    protected ValidationResultListener mListener;
    protected SimulationListener mSimulationListener;
    private SLValueChangeListener slValueChangeListener;

    public interface ValidationResultListener {
        void onValidationCompleted(boolean isValid);
    }

    public interface SimulationListener {
        void needSimulationRequest();
    }

    public interface SLValueChangeListener {
        void onSLValueChanged();
    }

    public BaseSLEditor(Context context) {
        super(context);

        init(context, null);
    }

    public BaseSLEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public BaseSLEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * This hook is called from every constructor. Java runs overrides here before the subclass's
     * own field initializers.
     */
    protected void init(Context ctx, AttributeSet attrs) {

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // Only these seven values are saved. mIsValid, the decimal places, the stop and limit
        // targets, the quote mode and the listeners are not.
        Bundle bundle = new Bundle();
        bundle.putSerializable(STATE_MARKET_INFO, mInfo);
        bundle.putDouble(STATE_QUANTITY, mQuantity);
        bundle.putDouble(STATE_TARGET_PRICE, mTargetPrice);
        bundle.putDouble(STATE_ESTIMATE_PRICE, mEstimatePrice);
        bundle.putString(STATE_DIRECTION, mDirection);
        bundle.putBoolean(STATE_VALIDATION_FORCE, mIsValidationForced);
        bundle.putBoolean(STATE_EMPTY_VALUES_AS_ERRORS, emptyValuesAsErrors);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(null);
        // Any state that isn't a Bundle is ignored, and the fields keep their current values.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mInfo = (ApiMarketInformationDTO) bundle.getSerializable(STATE_MARKET_INFO);
            mQuantity = bundle.getDouble(STATE_QUANTITY);
            mTargetPrice = bundle.getDouble(STATE_TARGET_PRICE);
            mEstimatePrice = bundle.getDouble(STATE_ESTIMATE_PRICE);
            mDirection = bundle.getString(STATE_DIRECTION);
            mIsValidationForced = bundle.getBoolean(STATE_VALIDATION_FORCE);
            emptyValuesAsErrors = bundle.getBoolean(STATE_EMPTY_VALUES_AS_ERRORS);
        }
    }

    public void setEmptyValuesAsErrors(boolean isError) {
        this.emptyValuesAsErrors = isError;
    }

    public void setQuoteMode(boolean isQuoteMode) {
        this.mQuoteMode = isQuoteMode;
        updateEst();
    }

    public void setForceValidation(boolean force) {
        this.mIsValidationForced = force;
    }

    public void setOrders(final ApiIfDoneDTO... trade) {
    }

    public void setMarketInfo(final ApiMarketInformationDTO info) {
        // mInfo is stored before parsing. If reading or converting the decimal places throws
        // anything, it is swallowed and mDecimalPlaces keeps its previous value.
        this.mInfo = info;
        try {
            setDecimalPlaces(Integer.valueOf(info.getPriceDecimalPlaces()));
        } catch (Throwable ignored) {
        }
    }

    public void setQuantity(double quantity) {
        this.mQuantity = quantity;
        validate();
    }

    public void setDirection(String direction) {
        this.mDirection = direction;
        validate();
    }

    public void updatePrice(double price) {
        mTargetPrice = price;
        // This is the only setter that also notifies the listener, so a price change always
        // produces a callback.
        boolean isValid = validate();
        notifyValidationResult(isValid);
    }

    public void updateEstimatePrice(double estimatePrice) {
        mEstimatePrice = estimatePrice;
        updateEst();
    }

    public boolean validate() {
        return false;
    }

    public abstract boolean areSLValuesEmpty();

    public abstract void clearSLValues();

    protected boolean isValidQuantity(ApiStopLimitOrderDTO order) {
        return false;
    }

    protected String isValidPrice(ApiStopLimitOrderDTO order) {
        return "";
    }

    protected void updateEst() {

    }

    /**
     * Converts the two prices to points, multiplies the difference by the quantity, and divides by
     * betPer times the conversion factor. For "sell" with price 105.5, estimate 100.25, divisor
     * 100 and quantity 2: stop is 105 + 0.5 = 105.5, limit is 100 + 0.25 = 100.25, and the result
     * is 5.25 * 2 = 10.5.
     */
    protected double calculateEst(final double price, final double quantity) {
        double est = 0;

        // The loop body runs once and acts as a block that the guard can leave early with est
        // still 0.
        while (true) {

            // No market info, or an estimate price below 1e-5, yields 0.
            if (mInfo == null || mEstimatePrice < 1e-5) {
                break;
            }

            final double pointsFactorDivisor = mInfo.getPointFactorDivisor();
            // Null or non-positive factors fall back to 1, which keeps the final division finite.
            final double bPer = mInfo.getBetPer() != null && mInfo.getBetPer() > 0.0 ? mInfo.getBetPer() : 1;
            final double cFactor = mInfo.getQuantityConversionFactor() > 0.0 ? mInfo.getQuantityConversionFactor() : 1;

            // For "sell" the given price is the stop side. Any other direction, including null,
            // puts the estimate price on the stop side instead.
            final double priceStopPoints = "sell".equals(mDirection) ? price : mEstimatePrice;
            final double priceLimitPoints = "sell".equals(mDirection) ? mEstimatePrice : price;

            // Only the integer part is multiplied by divisor/100, and the fractional part is added
            // unchanged.
            final double stopPoints = ((int) priceStopPoints * pointsFactorDivisor) / 100.0 + (priceStopPoints - (int) priceStopPoints);
            final double limitPoints = ((int) priceLimitPoints * pointsFactorDivisor) / 100.0 + (priceLimitPoints - (int) priceLimitPoints);

            est = (stopPoints - limitPoints) * quantity;
            est *= 1.0 / (bPer * cFactor);
            break;
        }

        return est;
    }

    protected String getEstValue(final double valueEst) {
        String result = "";

        try {
            // CFD markets are shown in the market's currency, and all others in the client account
            // currency. Any exception while formatting leaves an empty string.
            String currencyCode = Common.isCFDMarket(mInfo) ?
                    Common.getCurrency(mInfo.getMarketCurrencyId()) :
                    Controller.getInstance().getClientAccountCurrency();
            result = getContext().getString(R.string.order_est_x, Common.formatMoneyWithCurrencyCode(currencyCode, valueEst));
        } catch (Exception ignored) {
        }

        return result;
    }

    public void setValidationResultListener(final ValidationResultListener l) {
        mListener = l;
    }

    protected void notifyValidationResult(boolean isValid) {
        mIsValid = isValid;
        if (mListener != null) {
            mListener.onValidationCompleted(isValid);
        }
    }

    protected void notifySimulationRequest() {
        if (mSimulationListener != null) {
            mSimulationListener.needSimulationRequest();
        }
    }

    @Override
    public void onClick(final View v) {
    }

    // Empty when missing, or when an existing order carries a zero quantity
    protected boolean isOrderEmpty(ApiStopLimitOrderDTO orderDTO) {
        return orderDTO == null || (orderDTO.getOrderId() > 0 && orderDTO.getQuantity() == 0.0);
    }

    public boolean isValid() {
        return mIsValid;
    }

    public List<ApiStopLimitOrderDTO> getOrders() {
        return null;
    }

    protected void onSLValuesChanged() {
        if (slValueChangeListener != null) {
            slValueChangeListener.onSLValueChanged();
        }
    }

    public void setSlValueChangeListener(SLValueChangeListener slValueChangeListener) {
        this.slValueChangeListener = slValueChangeListener;
    }

    public void setDecimalPlaces(int places) {
        mDecimalPlaces = places;
    }

    public void setPriceDecimalPlaces(int priceDecimalPlaces) {
        this.mPriceDecimalPlaces = priceDecimalPlaces;
    }

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // no-op default
        }
    };

    public void addOnFocusChangeListener(View.OnFocusChangeListener l) {
        // This replaces the single forwarded listener rather than adding another one.
        onFocusChangeListener = l;
    }

    /**
     * Editor fields attach this listener so that external focus callbacks still fire alongside
     * validation.
     */
    class FocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            onFocusChangeListener.onFocusChange(v, hasFocus);
            // The tag marks a view as already handled, so validation runs only on its first loss
            // of focus. The result of validate() is discarded here and is not reported.
            if (!hasFocus && v.getTag() == null) {
                v.setTag(new Object());
                validate();
            }
        }
    }
}
