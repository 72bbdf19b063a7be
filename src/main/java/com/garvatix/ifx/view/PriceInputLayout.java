/*
 * Links three numeric inputs for one order level: a price, a distance in points and a profit or
 * loss. Whichever field gains focus sets the input mode, and the other two are recalculated from
 * it. Text watchers parse each field into a BigDecimal. When the edited field matches the mode,
 * refresh rewrites the other fields using PNLCalculations, ConversionUtil and, on knockout
 * markets, KnockoutUtil, then asks the simulation listener for a new simulation. setMarketInfo
 * creates cUtil, so it must run before any value is entered. Mode, values and the disabled flag
 * are saved to and restored from a Bundle.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.ConversionUtil;
import com.garvatix.ifx.util.CurrencyUtil;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.util.PNLCalculations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;

public class PriceInputLayout extends FrameLayout {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {OrderInputMode.Price, OrderInputMode.Points, OrderInputMode.PnL})
    public @interface OrderInputMode {
        // These int values are written to the saved-state Bundle, so changing them changes the
        // meaning of restored state.
        int Price = 0;
        int Points = 1;
        public int PnL = 2;
    }

    /**
     * Points are always shown and filtered with one decimal place, whatever the market's
     * precision.
     */
    private static final int POINTS_DECIMAL_PLACES = 1;
    /**
     * Precision for the price field on ordinary markets. On knockout markets the price field uses
     * priceDecimalPlaces instead.
     */
    private int decimalPlaces;


    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; the two must use the
     * same keys.
     */
    private static final String STATE_MODE = "SimpleSLEditor_mode";
    private static final String STATE_PRICE = "SimpleSLEditor_price";
    private static final String STATE_POINTS = "SimpleSLEditor_points";
    private static final String STATE_PNL = "SimpleSLEditor_pnl";
    private static final String STATE_DISABLED = "SimpleSLEditor_disabled";
    private static final String STATE_SUPER = "SimpleSLEditor_super";
    /**
     * In PnL mode, this sign can be forced onto the pnl text by the pnl watcher.
     */
    private static final String MINUS_SIGN = "-";

    private EditTextLayout priceEditTextLayout;
    private EditTextLayout pointsEditTextLayout;
    private EditTextLayout pnlEditTextLayout;
    private LinearLayout pnlLayout;
    private LinearLayout priceLayout;

    private SimpleTextWatcher priceTextWatcher;
    private SimpleTextWatcher pointsTextWatcher;
    private SimpleTextWatcher pnlTextWatcher;

    private TextView pointsHintLayout;
    private TextView pnlHintLayout;

    private boolean isInputDisabled = false;

    private CurrencyUtil cUtil;
    private int priceDecimalPlaces;
    /**
     * A negative value means no conversion price has been set, so the calculations fall back to
     * mTargetPrice.
     */
    private double mConversionPrice = -1;
    /**
     * When true and the mode is PnL, the pnl watcher keeps the entered value negative.
     */
    private boolean needToAppendPnlMinusSign = false;
    private String mDirection;
    private boolean mStopOrder;
    private double mQuantity = 0;
    private double mTargetPrice;
    private BigDecimal mPrice = null;
    private BigDecimal mPoints = null;
    private BigDecimal mPnL = null;
    private String mPnlCurrency;

    @OrderInputMode
    int mInputMode = OrderInputMode.Price;
    private ApiMarketInformationDTO mInfo;
    private boolean isKoMarket = false;
    private boolean isJpyKo = false;
    /**
     * Used by every knockout price conversion. setKoLevel does not refresh, so it should be set
     * before prices are entered.
     */
    private double koLevel = 0;

    private BaseSLEditor.SimulationListener mSimulationListener;
    /**
     * One instance is shared by all three fields, so they all forward to the same outer listener.
     */
    private InputFocusListener mFocusListener = new InputFocusListener();

    public PriceInputLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public PriceInputLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The inflated layout must contain every id looked up below; each field gets the shared
        // focus listener that switches the mode.
        View v = inflate(getContext(), R.layout.price_edit_text_layout, this);
        priceLayout = v.findViewById(R.id.price_layout);
        pnlLayout = v.findViewById(R.id.pnl_layout);
        pointsHintLayout = v.findViewById(R.id.points_hint_textview);
        pnlHintLayout = v.findViewById(R.id.pnl_hint_textview);
        priceEditTextLayout = v.findViewById(R.id.price_edit_text_layout);
        priceEditTextLayout.setOnFocusChangeListener(mFocusListener);

        pointsEditTextLayout = v.findViewById(R.id.points_edit_text_layout);
        pointsEditTextLayout.setOnFocusChangeListener(mFocusListener);

        pnlEditTextLayout = v.findViewById(R.id.pnl_edit_text_layout);
        pnlEditTextLayout.setOnFocusChangeListener(mFocusListener);

        // Only the price field shows errors, which is why setError and getError use the price
        // field alone.
        priceEditTextLayout.bindErrorView((TextView) v.findViewById(R.id.price_error_view));

        priceTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                priceChanged(s.toString());
            }
        };

        pointsTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                pointsChanged(s.toString());
            }
        };

        pnlTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (needToAppendMinusSign(s)) {
                    // Changing the Editable inside afterTextChanged fires this watcher again. The
                    // nested call sees the sign already present, so it does not insert a second
                    // one. Entering 5 becomes -5.
                    s.insert(0, MINUS_SIGN);
                } else if (needToRemoveMinusSign(s)) {
                    // A lone minus sign, for example after deleting the digits of -5, is cleared
                    // so the field is left empty rather than holding an unparsable sign.
                    s.clear();
                }
                pnlChanged(s.toString());
            }

            private boolean needToAppendMinusSign(Editable s) {
                // Applies only to non-empty text that has no sign yet. This keeps an empty field
                // empty and leaves a single sign at the front.
                return needToAppendPnlMinusSign && mInputMode == OrderInputMode.PnL && !TextUtils.isEmpty(s.toString()) && !s.toString().contains(MINUS_SIGN);
            }

            private boolean needToRemoveMinusSign(Editable s) {
                return needToAppendPnlMinusSign && mInputMode == OrderInputMode.PnL && s.toString().equals(MINUS_SIGN);
            }
        };

        priceEditTextLayout.getEditText().addTextChangedListener(priceTextWatcher);
        pointsEditTextLayout.getEditText().addTextChangedListener(pointsTextWatcher);
        pnlEditTextLayout.getEditText().addTextChangedListener(pnlTextWatcher);

    }

    public void setDirection(String direction) {
        mDirection = direction;
        refresh();
    }

    public void setTargetPrice(double targetPrice) {
        if (isKoMarket) {
            // On knockout markets the incoming price is converted from the knockout scale to the
            // underlying scale. mTargetPrice is therefore on the same scale as the prices passed
            // to PNLCalculations.
            mTargetPrice = KnockoutUtil.INSTANCE.calculateFromKnockoutPrice(targetPrice, koLevel, mInfo);
        } else {
            mTargetPrice = targetPrice;
        }
        refresh();
    }

    /**
     * Set new reference price for calculations.
     *
     * @param price Reference price
     */
    public void setConversionPrice(double price) {
        mConversionPrice = price;
        refresh();
    }


    public void setType(boolean stopOrder) {
        // Chooses the stop or limit calculation type. It does not refresh, so it takes effect at
        // the next recalculation.
        mStopOrder = stopOrder;
    }

    // recalculate other fields and populate edittexts
    private void refresh() {
        // Rewrites the two fields that are not the current mode from the stored value of the mode
        // field. A null value clears them.
        if (mInputMode != OrderInputMode.Price) {
            // not price, value required

            switch (mInputMode) {
                case OrderInputMode.Points: {
                    // populate price and pnl
                    if (mPoints == null) {
                        // erase all
                        priceEditTextLayout.setText(null);
                        pnlEditTextLayout.setText(null);
                    } else {
                        // update price and pnl respecting resolution
                        priceEditTextLayout.setText(Common.roundPrice(getPriceFromPoints(mPoints != null ? mPoints.doubleValue() : 0), isKoMarket ? priceDecimalPlaces : decimalPlaces));
                        // The pnl is derived from mPrice, not from mPoints. mPrice changes only
                        // through priceChanged, the price field's watcher, so the price line is
                        // placed first.
                        pnlEditTextLayout.setText(Common.format(getPnlFromPrice(mPrice != null ? mPrice.doubleValue() : 0), cUtil.setDecimalsForPNL(2)));
                    }
                    break;
                }
                case OrderInputMode.PnL: {
                    // point and price should be recalculated
                    // read current pnl
                    if (mPnL == null) {
                        priceEditTextLayout.setText(null);
                        pointsEditTextLayout.setText(null);
                    } else {
                        // Points are computed from the pnl first. The price on the next line is
                        // then derived from mPoints, which the points field's watcher updates.
                        pointsEditTextLayout.setText(Common.format(getPointsFromPnl(mPnL != null ? mPnL.doubleValue() : 0), POINTS_DECIMAL_PLACES, POINTS_DECIMAL_PLACES));
                        priceEditTextLayout.setText(Common.roundPrice(getPriceFromPoints(mPoints != null ? mPoints.doubleValue() : 0), isKoMarket ? priceDecimalPlaces : decimalPlaces));
                    }
                    break;
                }
            }
        } else {
            // price is changed
            if (mPrice == null) {
                // price is empty, clear manually
                pointsEditTextLayout.setText(null);
                pnlEditTextLayout.setText(null);
            } else {
                // update points and pnl respecting resolution
                pointsEditTextLayout.setText(Common.format(getPointsFromPrice(mPrice.doubleValue()), POINTS_DECIMAL_PLACES, POINTS_DECIMAL_PLACES));
                pnlEditTextLayout.setText(Common.format(getPnlFromPrice(mPrice.doubleValue()), cUtil.setDecimalsForPNL(2)));
            }
        }
    }

    // price input callback
    private void priceChanged(String str) {

        if (str == null) {
            mPrice = null;
        } else {
            try {
                // Text that does not parse, including an empty string or a lone minus sign, throws
                // and leaves the value null. refresh then clears the derived fields.
                mPrice = new BigDecimal(str);
            } catch (NumberFormatException e) {
                mPrice = null;
            }
        }

        // Only a user edit in Price mode recalculates the other fields and requests a simulation.
        // Text written by refresh in other modes just updates mPrice.
        if (mInputMode == OrderInputMode.Price) {
            refresh();
            notifySimulationRequest();
        }
    }

    // points input callback notification
    private void pointsChanged(String str) {
        if (str == null) {
            mPoints = null;
        } else {
            try {
                mPoints = new BigDecimal(str);
            } catch (NumberFormatException e) {
                mPoints = null;
            }

            // Inside the else branch, unlike priceChanged. The same rule applies: only an edit in
            // Points mode recalculates and notifies.
            if (mInputMode == OrderInputMode.Points) {
                // user input, must refresh other fields
                refresh();
                notifySimulationRequest();
            }
        }
    }

    // pnl input callback notification
    private void pnlChanged(String str) {
        if (str == null) {
            mPnL = null;
        } else {
            try {
                mPnL = new BigDecimal(str);
            } catch (NumberFormatException e) {
                mPnL = null;
            }

            // Only an edit in PnL mode recalculates points and price and requests a simulation.
            if (mInputMode == OrderInputMode.PnL) {
                // user input, must refresh other fields
                refresh();
                notifySimulationRequest();
            }
        }
    }


    private double getPnlFromPrice(double price) {
        // A quantity below 0.00001, or no market info, gives a pnl of 0. An empty quantity
        // therefore shows 0 instead of failing.
        if (mQuantity < 0.00001 || mInfo == null) {
            return 0;
        }

        double newPrice;
        // The conversion price if one was set (not negative), otherwise the target price.
        double mConversion = mConversionPrice < 0 ? mTargetPrice : mConversionPrice;

        if (isKoMarket)
            newPrice = KnockoutUtil.INSTANCE.calculateFromKnockoutPrice(price, koLevel, mInfo);
        else
            newPrice = price;


        // The pnl is computed in the market currency, then converted to the target currency from
        // cUtil.
        double pnl = PNLCalculations.calculatePNLFromStopLimitPrice(mInfo, calculateDirection(), newPrice, mConversion, mQuantity);
        pnl = ConversionUtil.applyPnLConversion(mInfo, mInfo.getMarketCurrencyId(), cUtil.getTargetCurrencyId(), pnl, calculateDirection().getValue(), true);

        return pnl;
    }

    private double getPointsFromPnl(double pnl) {

        // Same guard as getPnlFromPrice: without a quantity or market info, the points are 0.
        if (mQuantity < 0.00001 || mInfo == null) {
            return 0;
        }
        // adjust pnl precision
        if (isKoMarket && isJpyKo) {
            // On JPY knockout markets the pnl is scaled down by 100 before conversion. For
            // example, 500 becomes 5.
            pnl /= 100;
        }
        // Converts the entered pnl with the last argument false, whereas getPnlFromPrice passes
        // true, before it is turned into a distance.
        pnl = ConversionUtil.applyPnLConversion(mInfo, mInfo.getMarketCurrencyId(), cUtil.getTargetCurrencyId(), pnl, PNLCalculations.setupOppositeDirection(mDirection).getValue(), false);

        double distance = PNLCalculations.calculatePointsFromPnl(pnl, mQuantity, mInfo, PNLCalculations.setupStopLimitType(mStopOrder), calculateDirection());

        return distance;

    }

    private double getPointsFromPrice(double price) {
        if (mInfo == null) {
            return 0;
        }

        double pts;
        // Uses the same reference as the other calculations: the conversion price if set,
        // otherwise the target price.
        double mConversion = mConversionPrice < 0 ? mTargetPrice : mConversionPrice;
        double newPrice = isKoMarket ? KnockoutUtil.INSTANCE.calculateFromKnockoutPrice(price, koLevel, mInfo) : price;

        pts = PNLCalculations.calculatePointsFromPrice(newPrice, mConversion, mInfo, PNLCalculations.setupStopLimitType(mStopOrder), calculateDirection());

        // JPY knockout distances are divided by 100. getPriceFromPoints multiplies by 100, so the
        // two stay consistent. For example, 250 becomes 2.5 points.
        return pts / (isJpyKo ? 100 : 1);
    }

    public void setPointsHint(CharSequence pointsHint) {
        pointsHintLayout.setText(pointsHint);
    }

    private double getPriceFromPoints(double points) {

        if (mInfo == null) {
            return 0;
        }

        double mConversion = mConversionPrice < 0 ? mTargetPrice : mConversionPrice;

        // The price is first computed on the underlying scale. For JPY knockout markets the points
        // are scaled up by 100 first, so 2.5 points are passed as 250.
        double newPrice = PNLCalculations.calculatePriceFromPoints(mConversion, isJpyKo ? points * 100 : points, mInfo, PNLCalculations.setupStopLimitType(mStopOrder), calculateDirection());

        if (isKoMarket) {
            // The result is converted back to the knockout price shown in the price field.
            newPrice = KnockoutUtil.INSTANCE.calculateKnockoutPrice(newPrice, koLevel, mInfo);
        }
        return newPrice;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // isInputDisabled overrides the requested state. A view disabled through setInputDisabled
        // stays disabled even when enabled is true.
        priceEditTextLayout.setEnabled(enabled && !isInputDisabled);
        pointsEditTextLayout.setEnabled(enabled && !isInputDisabled);
        pnlEditTextLayout.setEnabled(enabled && !isInputDisabled);
    }

    public void setError(String errorText) {
        // Resets the error only when the text differs, so an unchanged error is not reapplied.
        if (!priceEditTextLayout.getError().equals(errorText)) {
            priceEditTextLayout.setError(errorText);
        }
    }

    public void setText(String textString) {
        // Writes the price field through its EditText. The price watcher then parses the text and,
        // in Price mode, recalculates the other fields.
        Common.setText(priceEditTextLayout.getEditText(), textString);
    }

    public boolean isEmpty() {
        // Returns true only when all three fields are empty.
        return priceEditTextLayout.isEmpty() && pointsEditTextLayout.isEmpty() && pnlEditTextLayout.isEmpty();
    }

    public void setPriceFilters(int decimalPlaces) {
        Common.setPriceInputFieldFilters(priceEditTextLayout.getEditText(), decimalPlaces, true);
    }

    public boolean isEnabled() {
        return priceEditTextLayout.isEnabled();
    }

    public EditTextLayout getPriceEditTextLayout() {
        return priceEditTextLayout;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // onSaveInstanceState wraps the parent's state in the Bundle under STATE_SUPER, so it is
        // unwrapped here before the parent sees it.
        super.onRestoreInstanceState(state instanceof Bundle ? ((Bundle) state).getParcelable(STATE_SUPER) : state);
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mInputMode = bundle.getInt(STATE_MODE, OrderInputMode.Price);
            String priceString = bundle.getString(STATE_PRICE);
            String pntsString = bundle.getString(STATE_POINTS);
            String pnlString = bundle.getString(STATE_PNL);
            // The values were saved with toPlainString, which this constructor parses back.
            mPrice = priceString != null ? new BigDecimal(priceString) : null;
            mPoints = pntsString != null ? new BigDecimal(pntsString) : null;
            mPnL = pnlString != null ? new BigDecimal(pnlString) : null;
            isInputDisabled = bundle.getBoolean(STATE_DISABLED);
            // Reapplies filters, enabled state and field text from the restored values.
            initState();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putInt(STATE_MODE, mInputMode);
        // Null values are saved as null strings and restore as null.
        bundle.putString(STATE_PRICE, mPrice != null ? mPrice.toPlainString() : null);
        bundle.putString(STATE_POINTS, mPoints != null ? mPoints.toPlainString() : null);
        bundle.putString(STATE_PNL, mPnL != null ? mPnL.toPlainString() : null);
        bundle.putBoolean(STATE_DISABLED, isInputDisabled);
        bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        return bundle;
    }

    public BigDecimal getPrice() {
        if (mPrice != null) {
            double doublePrice = mPrice.doubleValue();
            // On knockout markets the caller receives the price on the underlying scale. Zero is
            // left unconverted, and a missing price is returned as zero.
            if (isKoMarket && doublePrice != 0) {
                doublePrice = KnockoutUtil.INSTANCE.calculateFromKnockoutPrice(doublePrice, koLevel, mInfo);
            }
            return BigDecimal.valueOf(doublePrice);
        } else {
            return BigDecimal.ZERO;
        }
    }

    public BigDecimal getPriceForValidation() {
        // Returns the raw field value without knockout conversion. Both a missing price and zero
        // count as absent.
        if (mPrice == null || mPrice.doubleValue() == 0) {
            return null;
        } else {
            return mPrice;
        }
    }

    public void setPoints(BigDecimal points) {
        mPoints = points;
        // Setting the text fires pointsChanged, which parses the same value and refreshes only in
        // Points mode.
        pointsEditTextLayout.setText(points.toString());
    }

    public BigDecimal getPoints() {
        return mPoints == null ? BigDecimal.ZERO : mPoints;
    }

    private void initState() {
        // Knockout markets filter the price field with priceDecimalPlaces, others with
        // decimalPlaces.
        setPriceFilters(isKoMarket ? priceDecimalPlaces : decimalPlaces);
        // Applies the restored disabled flag, since setInputDisabled alone does not update the
        // fields.
        setEnabled(!isInputDisabled);
        // Only prices above 0.00001 are written back. Zero or a missing price leaves the field as
        // it is.
        if (mPrice != null && mPrice.doubleValue() > 0.00001) {
            Common.setText(priceEditTextLayout.getEditText(), Common.roundPrice(mPrice.doubleValue(), isKoMarket ? priceDecimalPlaces : decimalPlaces));
        }
        refresh();
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        // On knockout markets the price field's precision comes from updatePriceFiltersOnly, so it
        // is not overwritten here.
        if (!isKoMarket)
            priceEditTextLayout.setDecimalPlaces(decimalPlaces);

        pointsEditTextLayout.setDecimalPlaces(POINTS_DECIMAL_PLACES);
        // The pnl field takes the market's price precision; setPnlCurrencyPrecision can later
        // apply a different filter.
        pnlEditTextLayout.setDecimalPlaces(decimalPlaces);
    }

    public void updatePriceFilters(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        // Updates the price filter and resets the points filter to one decimal place.
        setPriceFilters(isKoMarket ? priceDecimalPlaces : decimalPlaces);
        Common.setPriceInputFieldFilters(pointsEditTextLayout.getEditText(), POINTS_DECIMAL_PLACES, true);
    }


    /**
     * Knockout markets only: updates the price field precision and filters.
     */
    public void updatePriceFiltersOnly(int decimalPlaces) {
        // On other markets the call is ignored, and the price field keeps the precision from
        // setDecimalPlaces.
        if (isKoMarket) {
            this.priceDecimalPlaces = decimalPlaces;
            priceEditTextLayout.setDecimalPlaces(priceDecimalPlaces);
            setPriceFilters(priceDecimalPlaces);
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        // The listener is added to the price field only; points and pnl edits do not reach it.
        priceEditTextLayout.getEditText().addTextChangedListener(textWatcher);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        ((InputFocusListener) priceEditTextLayout.getOnFocusChangeListener()).setListener(listener);
        ((InputFocusListener) pointsEditTextLayout.getOnFocusChangeListener()).setListener(listener);
        ((InputFocusListener) pnlEditTextLayout.getOnFocusChangeListener()).setListener(listener);
    }


    public boolean editTextTagsNotEmpty() {
        // True when any of the three EditTexts has a tag set.
        return priceEditTextLayout.getEditText().getTag() != null || pointsEditTextLayout.getEditText().getTag() != null || pnlEditTextLayout.getEditText().getTag() != null;
    }

    public void setPriceVisibility(int visibility) {
        priceLayout.setVisibility(visibility);
    }

    public void setPnLVisibility(int visibility) {
        pnlLayout.setVisibility(visibility);
    }

    public void allowOnlyPriceInput() {
        // With no key listener and no focus, points and pnl can never take focus, so the mode
        // cannot leave Price through focus changes.
        pointsEditTextLayout.getEditText().setKeyListener(null);
        pnlEditTextLayout.getEditText().setKeyListener(null);
        pointsEditTextLayout.getEditText().setFocusable(false);
        pnlEditTextLayout.getEditText().setFocusable(false);
    }

    public boolean isInputDisabled() {
        return isInputDisabled;
    }

    public void setInputDisabled(boolean inputDisabled) {
        // The flag takes effect only at the next setEnabled call or state restore.
        isInputDisabled = inputDisabled;
    }

    public CharSequence getError() {
        return priceEditTextLayout.getError();
    }

    /**
     * Set need to fill trailing zeros
     *
     * @param isNeedToFill to fill trailing zeros or not
     */
    public void setNeedToFillTrailingZeroes(boolean isNeedToFill) {
        // Trailing zeroes can be enabled for price and points, but the pnl field always has them
        // off.
        priceEditTextLayout.setNeedToFillTrailingZeroes(isNeedToFill);
        pointsEditTextLayout.setNeedToFillTrailingZeroes(isNeedToFill);
        pnlEditTextLayout.setNeedToFillTrailingZeroes(false);
    }

    /**
     * Turns focus into the input mode and passes every focus event on to the outer listener.
     */
    class InputFocusListener implements View.OnFocusChangeListener {

        View.OnFocusChangeListener mListener = null;

        public void setListener(View.OnFocusChangeListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // the focused field becomes the input mode
            if (hasFocus) {
                if (view.equals(priceEditTextLayout.getEditText())) {
                    mInputMode = OrderInputMode.Price;
                } else if (view.equals(pointsEditTextLayout.getEditText())) {
                    mInputMode = OrderInputMode.Points;
                } else if (view.equals(pnlEditTextLayout.getEditText())) {
                    mInputMode = OrderInputMode.PnL;
                }
            }

            if (mListener != null) mListener.onFocusChange(view, hasFocus);
        }
    }

    public void setPnlCurrencyValue(String pnlCurrency) {
        this.mPnlCurrency = pnlCurrency;
        // The pnl label is built from a string resource with the currency inserted.
        pnlHintLayout.setText(getContext().getString(R.string.pnl, pnlCurrency));
    }

    public void setPnlCurrencyPrecision(int decimalForPNL) {
        Common.setPriceInputFieldFilters(pnlEditTextLayout.getEditText(), decimalForPNL, true);
    }

    public void setMarketInfo(ApiMarketInformationDTO mInfo) {
        this.mInfo = mInfo;
        // Knockout and JPY flags are computed once here; isJpyKo can be true only on a knockout
        // market.
        isKoMarket = mInfo.isKnockout();
        isJpyKo = mInfo.isKnockout() && KnockoutUtil.INSTANCE.isJPYNotIndex(this.mInfo);
        // cUtil is created only here, yet refresh uses it to format pnl, so market info must be
        // set before values are entered.
        cUtil = new CurrencyUtil(mInfo);
        refresh();
    }

    public void setQuantity(double quantity) {
        // A quantity below 0.00001 makes the pnl and points calculations return 0.
        mQuantity = quantity;
        refresh();
    }

    public void setInputMode(@OrderInputMode int type) {
        // refresh then rewrites the other fields from the stored value of the new mode. A null
        // value clears them.
        mInputMode = type;
        refresh();
    }

    public void setNeedToAppendPnlMinusSign(boolean needToAppendPnlMinusSign) {
        this.needToAppendPnlMinusSign = needToAppendPnlMinusSign;
    }

    public void setSimulationRequestListener(BaseSLEditor.SimulationListener listener) {
        mSimulationListener = listener;
    }

    protected void notifySimulationRequest() {
        if (mSimulationListener != null) {
            mSimulationListener.needSimulationRequest();
        }
    }

    public void setKoLevel(double koLevel) {
        this.koLevel = koLevel;
    }

    public PNLCalculations.Direction calculateDirection() {
        if (isKoMarket) {
            // On up knockout markets, and on all non-knockout markets, calculations use the
            // direction opposite to mDirection. Other knockout markets use mDirection itself.
            return (KnockoutUtil.INSTANCE.isUpMarket(mInfo)) ? PNLCalculations.setupOppositeDirection(mDirection) : PNLCalculations.setupDirection(mDirection);
        }
        return PNLCalculations.setupOppositeDirection(mDirection);
    }

    public void setPriceFromSignal(String price) {
        // The mode is set before the text so that the price watcher treats the signal as input: it
        // recalculates points and pnl and requests a simulation.
        mInputMode = OrderInputMode.Price;
        priceEditTextLayout.setText(price);
    }
}
