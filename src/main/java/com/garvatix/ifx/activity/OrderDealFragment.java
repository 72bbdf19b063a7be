/*
 * Runs a deal ticket for entering or amending a stop/limit entry order on one market, including
 * DMA markets and orders with linked OCO legs. createInstance packs the launch values into the
 * fragment arguments, and buildLayout reads them back to bind views, restore saved state, prefill
 * fields and wire the listeners. Streaming prices arrive through marketUpdated and feed validate,
 * which sets field errors and turns the place, OCO and stop/limit buttons on or off. Placing or
 * updating builds a request with completeFillOrderRequest and sends it through the Controller
 * singleton; orderResponse or dmaNewOrderResponse then shows a confirmation or error dialog. In
 * OCO mode the host activity, which onAttach requires to implement ControlOCOListener, takes over
 * placing, updating and response handling.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.DmaNewOrderResultListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.DmaUtils;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.EditTextLayout;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.SLEditor;
import com.garvatix.ifx.view.SimpleTextWatcher;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.signals.ui.entities.UISignal;
import com.garvatix.signals.utils.SignalsHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Deal ticket for one market's entry order. onResume registers it with the controller for
 * order-list and DMA results, and onPause unregisters it. It also receives the SL editor's
 * validation and value-change callbacks and the good-till widget's updates, so editing closing
 * orders or the expiry re-gates the action buttons.
 */
public class OrderDealFragment extends BaseDealFragment implements OrdersListListener, BaseSLEditor.ValidationResultListener, GoodTillWidget.ValueUpdatedListener, BaseSLEditor.SLValueChangeListener, DmaNewOrderResultListener {
    public final String TAG = getClass().getSimpleName();
    /**
     * EXTRA_STATE_OCO is a launch argument that picks OCO mode. The next three keys name entries
     * that onSaveFragment writes into the saved-state bundle.
     */
    public static final String EXTRA_STATE_OCO = "extra_state_oco";
    public static final String EXTRA_MARKET_INFO = "extra_market_info";
    public static final String EXTRA_TRADING_ACCOUNT = "extra_trading_account";
    public static final String EXTRA_PRICE = "extra_price";
    /**
     * Kept in the fragment arguments rather than in saved state. onGoodTillWidgetValueUpdated
     * rewrites them on every change, and updateGoodTillWidgetState reads them back to restore the
     * good-till selection.
     */
    public static final String STATE_ORDER_APPLICABILITY = "OrderDealFragment_order_applicability";
    public static final String STATE_ORDER_END_DATE = "OrderDealFragment_order_end_date";
    /**
     * Saved-state key for a snapshot of the whole form built by completeFillOrderRequest.
     * buildLayout reads it into mRequest.
     */
    private static final String STATE_ORDER = "OrderDealFragment_order";
    private static final String STATE_OCO_ORDER = "OrderDealFragment_oco_order";
    /**
     * Raw price views used for number rendering and zoom. The ITextView wrappers below are what
     * updatePriceDirectionState recolours.
     */
    private FlatPriceView buyPriceTextView;
    private FlatPriceView sellPriceTextView;
    private ITextView buyPriceTextViewWrapper;
    private ITextView sellPriceTextViewWrapper;
    private ImageView sellPriceDirectionArrow;
    private ImageView buyPriceDirectionArrow;
    private ApiTradingAccountDTO tradingAccount;
    private TextView spreadTextView;
    private ToggleButton toggleButtonBuy;
    private ToggleButton toggleButtonSell;
    private EditTextLayout quantityEditText;
    private EditTextLayout priceEditText;
    /**
     * Analytics events that are built just before a request is sent, when the screen was opened
     * with a from_screen argument. showTradeSuccessfullDialog tags them and then resets both to
     * null.
     */
    private MarketEventDto orderEvent;
    private MarketEventDto ocoOrderEvent;

    private SLEditor sLEditor;

    private ClickButton placeOrderButton;
    private Button ocoOrderButton;
    private View stopAndLimitButton;
    private SwitchCompat hedgeCheckBox;
    /**
     * Optional signal from the "extra_signal" argument. When set, it suppresses quantity prefill,
     * drives the SL editor, price and expiry, and marks new requests with source "PS" and the
     * signal id.
     */
    UISignal signal;
    private View slClickArea;
    private View addSLLayout;
    private ImageView addClosingOrderIconView;
    private TextView addClosingOrderTitleView;
    private GoodTillWidget goodTillWidget;

    /**
     * Processing dialog opened by doTrade or requestUpdateOrder and cancelled by the response
     * callbacks.
     */
    private AlertDialog dialog;
    PlaneMarketStatusSelector selector;
    /**
     * Replaced on every onResume after the previous instance is dismissed. The response callbacks
     * show their dialogs through it.
     */
    LookupsHelper lookupHelper;

    /**
     * Drawable resource ids taken from the theme, or 0 when the attribute is absent. marketUpdated
     * uses them as the bid and offer arrow images.
     */
    private int slimArrowChangeUpColor;
    private int slimArrowChangeDownColor;

    /**
     * Latest tick for this market, or null until the first one arrives. validatePrice fails while
     * it is null, and completeFillOrderRequest copies its bid, offer and audit id into each
     * request.
     */
    private StreamingPriceDTO lastPrice;

    /**
     * Set to true in buildLayout when the arguments carry an existing order bean. It turns the
     * place button into an update button and locks the direction and hedge controls.
     */
    private boolean orderEditingMode;
    /**
     * The host activity, assigned in onAttach. Many methods call it without a null check, so they
     * must run only after attachment.
     */
    private ControlOCOListener controlOCOListener;

    /**
     * MODE_OCO means this fragment shows the OCO leg. Placing, updating and responses are then
     * delegated to the host, and the good-till widget is locked.
     */
    private static final int MODE_ORDER = 0;
    private static final int MODE_OCO = 1;
    private int mCurrentMode = MODE_ORDER;
    /**
     * Form snapshot restored from saved state. restoreOrder reads it only when it is given a null
     * request, and then it must be non-null.
     */
    private NewStopLimitOrderRequestDTO mRequest;

    /**
     * The most recent confirmation or error dialog. onConfigurationChanged refreshes it.
     */
    private TradeDialogBuilder tradeDialog;

    /**
     * Text colours from the theme, each defaulting to white. updatePriceDirectionState applies
     * them to the bid and offer prices.
     */
    private int textNormalColor;
    private int textSelectedColor;
    private int textUpColor;
    private int textDownColor;
    private View indicator;
    /**
     * Converted copy of the order being edited, or null for a new order. It supplies the order id
     * and rollover flag, the SL pair to delete, and the quantity that initOrders compares against.
     */
    private NewStopLimitOrderRequestDTO initialOrderRequest;
    /**
     * Number of price decimals parsed from the market info. It is used for input filters, rounding
     * and price display.
     */
    private int decimalPlaces;
    /**
     * Required-margin label. simulateTradeResponse shows it, and validate hides it while the
     * quantity is invalid.
     */
    private TextView marginReq;

    // OCO Listener implementation
    interface ControlOCOListener {
        /**
         * Called by the OCO button with the side opposite to the current one, the good-till item
         * index, and the expiry in epoch millis, which is 0 when no date is chosen.
         */
        void addOCO(String ocoDirection, int ocoApplicability, long ocoEndDate);
        void cancelOCO();
        boolean hasOCOOrder();
        void updateOCOGoodTill(int ocoApplicability, long ocoEndDate);
        boolean hasOCORequest();
        /**
         * Its result is attached with setOcoOrder to every new or updated request, and
         * showTradeSuccessfullDialog and createOcoOrderEvent read it.
         */
        NewStopLimitOrderRequestDTO getOCORequest();
        void doOrderOCOTrade();
        void updateOrderOCOTrade();
        boolean isTradeMadeFromOCO();
    }

    /**
     * Reads the launch values from a bundle and rebuilds a fresh argument bundle through the
     * private overload. A missing quantity comes back as 0 and is then dropped, because the
     * overload keeps only positive quantities.
     */
    public static OrderDealFragment createInstance(Bundle args) {
        ApiMarketInformationDTO extraMarketInfo = (ApiMarketInformationDTO) args.getSerializable("com.garvatix.ifx.intent_extra.market_info");
        Double extraQuantity = args.getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0);
        String extraDirection = args.getString("com.garvatix.ifx.intent_extra.trade_direction");
        boolean extraStateOCO = args.getBoolean(EXTRA_STATE_OCO, false);
        int orderAppliccability = args.getInt(STATE_ORDER_APPLICABILITY);
        long orderEndDate = args.getLong(STATE_ORDER_END_DATE);

        ApiStopLimitOrderDTO orderBean = (ApiStopLimitOrderDTO) args.getSerializable("com.garvatix.ifx.intent_extra.order_bean");
        ApiStopLimitOrderDTO ocoOrderBean = (ApiStopLimitOrderDTO) args.getSerializable("com.garvatix.ifx.intent_extra.oco_order_bean");
        String fromScreen = args.getString("from_screen");
        UISignal parcelable = args.getParcelable("extra_signal");

        return createInstance(extraMarketInfo, extraQuantity, extraDirection, extraStateOCO, orderAppliccability,
                orderEndDate, orderBean, ocoOrderBean, fromScreen, parcelable);
    }

    /**
     * Builds the argument bundle, leaving out a null market info, a quantity that is null or not
     * positive, and an empty direction or screen name. The OCO flag and both good-till values are
     * always written, so updateGoodTillWidgetState always finds them.
     */
    private static OrderDealFragment createInstance(ApiMarketInformationDTO extraMarketInfo, Double extraQuantity, String extraDirection,
                                                    boolean extraStateOCO,
                                                    int orderApplicability, long orderEndDate,
                                                    @Nullable ApiStopLimitOrderDTO orderBean,
                                                    @Nullable ApiStopLimitOrderDTO ocoOrderBean, @Nullable String fromScreen, UISignal parcelable) {
        OrderDealFragment fragment = new OrderDealFragment();
        Bundle args = new Bundle();
        if (extraMarketInfo != null) {
            args.putSerializable("com.garvatix.ifx.intent_extra.market_info", extraMarketInfo);
        }
        // A quantity of 0 leaves the key out. buildLayout's containsKey check then fails, and the
        // remembered per-market quantity is used instead.
        if (extraQuantity != null && extraQuantity > 0) {
            args.putDouble("com.garvatix.ifx.intent_extra.quantity_amount", extraQuantity);
        }
        if (!TextUtils.isEmpty(extraDirection)) {
            args.putString("com.garvatix.ifx.intent_extra.trade_direction", extraDirection);
        }
        args.putBoolean(EXTRA_STATE_OCO, extraStateOCO);
        args.putInt(STATE_ORDER_APPLICABILITY, orderApplicability);
        args.putLong(STATE_ORDER_END_DATE, orderEndDate);

        // Both beans are written even when null. convertInitialRequest returns null for a missing
        // bean, which buildLayout takes to mean a new order.
        args.putSerializable("com.garvatix.ifx.intent_extra.order_bean", orderBean);
        args.putSerializable("com.garvatix.ifx.intent_extra.oco_order_bean", ocoOrderBean);
        if (!TextUtils.isEmpty(fromScreen)) {
            args.putString("from_screen", fromScreen);
        }
        if (parcelable != null) {
            args.putParcelable("extra_signal", parcelable);
        }

        fragment.setArguments(args);
        return fragment;
    }


    public boolean isInEditingMode() {
        return orderEditingMode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return buildLayout(inflater, savedInstanceState);
    }

    /**
     * Builds the ticket in a fixed order. It reads the theme colours and market info, binds the
     * views, parses decimals and restores saved state. It then configures the good-till widget and
     * SL editor, attaches listeners and applies the initial direction. Last it fills an edited
     * order and prefills quantity and expiry. Listeners are attached before setChecked and setText
     * calls, so those calls already trigger validation and SL updates.
     */
    protected View buildLayout(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated without a parent. The fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.screen_order_restyled, null);
        // The typed array is recycled right after the six values are read.
        TypedArray styledAttributes = getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);

        textNormalColor = styledAttributes.getColor(R.styleable.TradeStyledAttrs_trade_price_color, Color.WHITE);
        textSelectedColor = styledAttributes.getColor(R.styleable.TradeStyledAttrs_trade_price_checked_color, Color.WHITE);
        textUpColor = styledAttributes.getColor(R.styleable.TradeStyledAttrs_trade_price_increment_color, Color.WHITE);
        textDownColor = styledAttributes.getColor(R.styleable.TradeStyledAttrs_trade_price_decrement_color, Color.WHITE);
        slimArrowChangeUpColor = styledAttributes.getResourceId(R.styleable.TradeStyledAttrs_sell_price_up_direction_arrow, 0);
        slimArrowChangeDownColor = styledAttributes.getResourceId(R.styleable.TradeStyledAttrs_sell_price_down_direction_arrow, 0);
        styledAttributes.recycle();

        // The arguments must carry market info, because the decimal parse below and many later
        // calls use info without a null check.
        info = (ApiMarketInformationDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.market_info");

        marginReq = (TextView) view.findViewById(R.id.margin_req);
        goodTillWidget = (GoodTillWidget) view.findViewById(R.id.goodTillWidget);
        // This loading indicator is hidden once updateMarketInformation receives fresh info for
        // this market.
        indicator = view.findViewById(com.dralevan.investforex.R.id.indicator);
        quantityEditText = (EditTextLayout) view.findViewById(R.id.QuantityEditText);
        priceEditText = (EditTextLayout) view.findViewById(R.id.PriceEditText);
        buyPriceTextView = (FlatPriceView) view.findViewById(R.id.BuyPriceTextView);
        sellPriceTextView = (FlatPriceView) view.findViewById(R.id.SellPriceTextView);
        placeOrderButton = (ClickButton) view.findViewById(R.id.PlaceOrderButton);
        stopAndLimitButton = view.findViewById(R.id.StopAndLimitButton);
        ocoOrderButton = (Button) view.findViewById(R.id.OCOOrderButton);

        sLEditor = (SLEditor) view.findViewById(R.id.trade_simple_sl_section);

        addClosingOrderIconView = (ImageView) view.findViewById(R.id.add_closing_order_icon);
        addClosingOrderTitleView = (TextView) view.findViewById(R.id.add_closing_order_title);

        toggleButtonBuy = (ToggleButton) view.findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) view.findViewById(R.id.RadioButtonSell);
        sellPriceDirectionArrow = (ImageView) view.findViewById(R.id.sell_price_direction_arrow);
        buyPriceDirectionArrow = (ImageView) view.findViewById(R.id.buy_price_direction_arrow);
        spreadTextView = (TextView) view.findViewById(R.id.spread_text_view);
        slClickArea = view.findViewById(R.id.add_closing_order_click_area);
        addSLLayout = view.findViewById(R.id.add_sl_layout);
        hedgeCheckBox = (SwitchCompat) view.findViewById(R.id.HedgeCheckBox);
        // The OCO flag from the arguments fixes the mode for the fragment's lifetime.
        mCurrentMode = getArguments().getBoolean(EXTRA_STATE_OCO, false) ? MODE_OCO : MODE_ORDER;
        try {
            // A non-numeric value falls back to 0 decimals, so prices are then entered and shown
            // as whole numbers.
            decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse info.getPriceDecimalPlaces()");
            decimalPlaces = 0;
        }
        priceEditText.setDecimalPlaces(decimalPlaces);
        // Trailing zeros are padded to the decimal count, so with 4 decimals an entry of 1.2 is
        // shown as 1.2000.
        priceEditText.setNeedToFillTrailingZeroes(true);
        sLEditor.setDecimalPlaces(decimalPlaces);
        sLEditor.setSlValueChangeListener(this);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The same preference is read again in onResume, so changing it elsewhere and coming back
        // switches the SL editor mode.
        boolean advancedStopsLimits = preferences.getBoolean("preference_default_advanced_stops_limits_enabled", false);
        goodTillWidget.setVisibility(advancedStopsLimits ? View.VISIBLE : View.GONE);
        // The good-till widget can only be changed in order mode. In OCO mode its value comes from
        // the arguments.
        goodTillWidget.setEnabled(mCurrentMode == MODE_ORDER);

        // On recreation the saved market info replaces the argument copy, and the decimals are
        // reparsed from it. If that parse fails, the earlier value is kept.
        if (savedInstanceState != null) {
            info = (ApiMarketInformationDTO) savedInstanceState.getSerializable(EXTRA_MARKET_INFO);
            if (info != null) {
                try {
                    decimalPlaces = Integer.valueOf(info.getPriceDecimalPlaces());
                } catch (Exception e) {
                }
            }
            tradingAccount = (ApiTradingAccountDTO) savedInstanceState.getSerializable(EXTRA_TRADING_ACCOUNT);
            // If no account was saved, one is looked up from the current session account.
            if (tradingAccount == null) {
                updateTradingAccount(getSessionSettings().getCurrentAccountId());
            }
            // The snapshot is only stored here. This method does not refill the fields from it.
            if (savedInstanceState.containsKey(STATE_ORDER)) {
                mRequest = (NewStopLimitOrderRequestDTO) savedInstanceState.getSerializable(STATE_ORDER);
            }
        }
        // The widget is set from the argument values before its listener is attached.
        updateGoodTillWidgetState();
        // In OCO mode the listener is removed, so widget changes here never rewrite the arguments
        // or notify the host.
        if (mCurrentMode == MODE_OCO) {
            goodTillWidget.setOCOMode(true);
            goodTillWidget.setValueUpdatedListener(null);
        } else {
            goodTillWidget.setValueUpdatedListener(this);
        }
        // The SL editor is configured for entry orders here. Empty stop/limit values do not count
        // as errors, guaranteed stops are off, and associated quantity fields are hidden.
        sLEditor.setEmptyValuesAsErrors(false);
        sLEditor.setMarketInfo(info);
        sLEditor.setGuaranteedOrderDisabled();
        sLEditor.setValidationResultListener(this);
        sLEditor.hideAssociatedQuantityFields();
        sLEditor.setAdvancedMode(advancedStopsLimits);
        sLEditor.setNeedToShowPointsAwayForTailingStop(true);

        // The expiry row is only shown when the market is not 24-hour and has an expiry date.
        if (info.getMarket24H() || info.getExpiryUtc() == null) {
            view.findViewById(R.id.expires_on_section).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.orderExpiresOn)).setText(Common.formatDate(info.getExpiryUtc().getTime(), getContext()));
        }
        priceEditText.setDecimalPlaces(decimalPlaces);
        // Toggles the closing-orders section. Collapsing by tap also clears the stop and limit
        // values, because clearIfHide is true here.
        slClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandSLSectionVisibility(sLEditor.getVisibility() != View.VISIBLE, true);
                enableDisabledButtonsIfPossible();
            }
        });

        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);

        // When focus leaves the quantity or price field, its tag is set to true. validate shows
        // error text for a field only while its tag is non-null, so errors first appear after the
        // field has been left.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (v.equals(quantityEditText.getEditText())) {
                        quantityEditText.getEditText().setTag(true);
                        validate();
                    } else if (v.equals(priceEditText.getEditText())) {
                        priceEditText.getEditText().setTag(true);
                        validate();
                    }
                }
            }
        };
        quantityEditText.getEditText().setHint(getString(R.string.minimum_x,
                Common.getQuantityLowThresholdAsString(info)));
        quantityEditText.setOnFocusChangeListener(onFocusChangeListener);
        // The tag is set to true before the edit and cleared after it. The validation run inside
        // afterTextChanged therefore shows the quantity error, while later validations from price
        // ticks do not set it.
        quantityEditText.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                quantityEditText.getEditText().setTag(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or unparsable quantity reaches the SL editor as 0.
                sLEditor.setQuantity(getQuantity().doubleValue());
                enableDisabledButtonsIfPossible();
                quantityEditText.getEditText().setTag(null);
            }
        });
        Common.setQuantityFilters(quantityEditText.getEditText(), info);
        Common.setPriceInputFieldFilters(priceEditText.getEditText(), decimalPlaces, false);
        priceEditText.setOnFocusChangeListener(onFocusChangeListener);
        // Same tag pattern as the quantity field. The new price is pushed to the SL editor as its
        // base, estimate and stop/limit reference, so distances are recomputed from the entry
        // price.
        priceEditText.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                priceEditText.getEditText().setTag(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableDisabledButtonsIfPossible();
                sLEditor.updatePrice(getPrice().doubleValue());
                sLEditor.updateEstimatePrice(getPrice().doubleValue());
                sLEditor.updateStopLimitPrice(getPrice().doubleValue());
                priceEditText.getEditText().setTag(null);
            }
        });
        // The key listener is replaced after the input filters are set.
        priceEditText.getEditText().setKeyListener(new SimpleDigitsKeyListener(false, true));

        // Read here, after the SL editor setup. fillOrderFields and the prefill steps below depend
        // on it.
        signal = getArguments().getParcelable("extra_signal");

        // Draw limitUp & limitDown information.
        if (info.getLimitUp() || info.getLongPositionOnly()) {
            // A limit-up or long-only market blocks selling.
            disableEnabledButton(toggleButtonSell);
        } else {
            enableDisabledButton(toggleButtonSell);
        }
        // A limit-down or close-only market blocks buying. If both sides end up disabled, no side
        // can be chosen and validate always fails.
        if (info.getLimitDown() || info.getCloseOnly()) {
            disableEnabledButton(toggleButtonBuy);
        } else {
            enableDisabledButton(toggleButtonBuy);
        }

        // Option and DMA markets get no closing orders. The section is hidden and its control is
        // dimmed and disabled. Otherwise it opens when the controller setting says so, and it
        // always opens for a signal.
        if (Common.isOptionMarket(info) || info.isDma()) {
            sLEditor.setVisibility(View.GONE);
            slClickArea.setEnabled(false);
            addSLLayout.setEnabled(false);
            addSLLayout.setAlpha(0.4f);
            addClosingOrderIconView.setEnabled(false);
        } else {
            boolean showClosingOrders = signal == null ? Controller.getInstance().isExpandClosingOrders() : true;
            expandSLSectionVisibility(showClosingOrders, false);
        }

        // Keeps the two toggles exclusive, with one of them always checked once a side is chosen.
        // The SL editor gets the opposite direction. Re-running marketUpdated with the last tick
        // redraws prices, and it does nothing before the first tick.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    toggleButtonSell.setChecked(false);
                    enableDisabledButtonsIfPossible();
                    sLEditor.setDirection("sell");
                } else {
                    // Unchecking the only checked side checks it again, so a side cannot be
                    // deselected by tapping it.
                    if (!checked && !toggleButtonSell.isChecked()) {
                        toggleButtonBuy.setChecked(true);
                    }
                }
                marketUpdated(lastPrice);
                updateDirectionArrowState();
                updatePriceDirectionState();
            }
        });
        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    toggleButtonBuy.setChecked(false);
                    enableDisabledButtonsIfPossible();
                    sLEditor.setDirection("buy");
                } else {
                    if (!checked && !toggleButtonBuy.isChecked()) {
                        toggleButtonSell.setChecked(true);
                    }
                }
                marketUpdated(lastPrice);
                updateDirectionArrowState();
                updatePriceDirectionState();
            }
        });

        // The launch direction is applied only when that side is enabled. Otherwise neither side
        // is checked, and validate fails until the user picks one.
        if ("buy".equals(getArguments().getString("com.garvatix.ifx.intent_extra.trade_direction")) && toggleButtonBuy.isEnabled()) {
            // User selected buy. Set the buy button to be checked.
            toggleButtonBuy.setChecked(true);
        } else if ("sell".equals(getArguments().getString("com.garvatix.ifx.intent_extra.trade_direction")) && toggleButtonSell.isEnabled()) {
            toggleButtonSell.setChecked(true);
        }

        // In editing mode this sends an update; otherwise it places a new order. The deal-time
        // measurement starts after the request is sent, and orderResponse stops it.
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderEditingMode) {
                    // true for update
                    requestUpdateOrder(false, true);
                } else {
                    // false means that this is not OCO trade order
                    doTrade(false);
                }
                Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
            }
        });
        // Tapping the disabled button tags both fields and forces SL validation. This validate run
        // then shows every error that blocks placing.
        placeOrderButton.setOnDisabledClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityEditText.getEditText().setTag(true);
                priceEditText.getEditText().setTag(true);
                sLEditor.setForceValidation(true);
                validate();
            }
        });
        // Cancels or creates the OCO leg. A cancel also clears this order's stop and limit values.
        // A create passes the opposite side and this ticket's good-till choice to the host. The
        // button text and visibility are then refreshed.
        ocoOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMode == MODE_OCO || controlOCOListener.hasOCORequest()) {
                    // already oco - cancel
                    sLEditor.clearSLValues();
                    controlOCOListener.cancelOCO();
                } else {
                    // not oco - create
                    String directionStr = toggleButtonBuy.isChecked() ? "sell" : "buy";
                    // With no date chosen, 0 is passed as the expiry.
                    long expiryDateMillis = goodTillWidget.getGoodUntilDate() != null ? goodTillWidget.getGoodUntilDate().getTime() : 0;
                    controlOCOListener.addOCO(directionStr, goodTillWidget.getSelectedItem(), expiryDateMillis);
                }
                updateOCOModeUI();
            }
        });

        // The hedge section and its saved default apply only when the controller allows both AOP
        // and hedging. Otherwise the switch stays unchecked unless fillOrderFields sets it.
        if (getController().allowAOP() && getController().allowHedge()) {
            boolean hedge = preferences.getBoolean("preference_default_hedge_settings", false);
            hedgeCheckBox.setChecked(hedge);
            view.findViewById(R.id.hedge_section).setVisibility(View.VISIBLE);
            view.findViewById(R.id.HedgeInfoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomAlertDialogBuilder(getMainActivity()).
                            setLayout(R.layout.section_alert_dialog_ok).
                            setTitle(R.string.information).
                            setMessage(R.string.trade_will_hedge).
                            setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).
                            show();
                }
            });
        }
        // Pushes the market info to the SL editor and rebuilds the quantity filters.
        applyMarketInfo(info);

        // The order bean is tried first and then the OCO bean. Either one puts the ticket into
        // editing mode for that order.
        NewStopLimitOrderRequestDTO request = convertInitialRequest((ApiStopLimitOrderDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.order_bean"));

        if (request == null) {
            request = convertInitialRequest((ApiStopLimitOrderDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.oco_order_bean"));
        }
        if (request != null) {
            getController().setCurrActionState((byte) 11);
            orderEditingMode = true;
            initialOrderRequest = request;
            fillOrderFields(request);
            // An existing order keeps its stop type.
            sLEditor.setStopTypeChangeDisabled();
        } else {
            sLEditor.setNeedToAppendPnlMinusSign(true);
        }
        updateOCOModeUI();

        // DMA markets never show the OCO button. This runs after updateOCOModeUI, which may have
        // just made the button visible.
        if (info.isDma()) {
            ocoOrderButton.setVisibility(View.GONE);
        }
        // While editing, the side that is not checked is disabled, so the order's direction cannot
        // be changed.
        if (orderEditingMode) {
            disableEnabledButton(toggleButtonBuy.isChecked() ? toggleButtonSell : toggleButtonBuy);
        }

        // Quantity prefill order: the launch quantity is used first, but only on a fresh start
        // without a signal. If the field is still empty, the quantity last sent for this market is
        // used, which doTrade stores.
        if (mCurrentMode == MODE_ORDER) { // do not try to fill quantity if we in oco mode
            if (getArguments().containsKey("com.garvatix.ifx.intent_extra.quantity_amount") && savedInstanceState == null) {

                if (signal == null) {
                    Common.setText(quantityEditText.getEditText(), Common.formatQuantity(getArguments().getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0)));
                }
            }

            if (TextUtils.isEmpty(quantityEditText.getEditText().getText().toString()) && signal == null) {
                String qty = Controller.getInstance().getMarketQuantities("" + info.getMarketId());

                if (!TextUtils.isEmpty(qty)) {
                    quantityEditText.getEditText().setText(qty);
                }
            }
        }
        // A signal's cut-off time becomes the good-till date, but only for a new order in order
        // mode.
        if (signal != null && !isInEditingMode() && mCurrentMode == MODE_ORDER) {
            goodTillWidget.setGoodUntilDate(signal.getTradeCutOffTime());
            goodTillWidget.setFirstLaunch(false);
            goodTillWidget.setTimeSelected(true);
        }
        return view;
    }

    /**
     * Opens the closing-orders section and loads the given stop/limit orders into the SL editor.
     * When associated orders are not allowed, a stop or limit whose quantity differs from the
     * order gets its own quantity shown. For example, an order of 10 with a stop of 5 shows the
     * stop quantity 5. Stop quantity is compared with the edited order and limit quantity with the
     * quantity field, both by exact double comparison.
     */
    private void initOrders(ApiIfDoneDTO[] listOfOrders) {
        if (listOfOrders != null && listOfOrders.length != 0) {
            expandSLSectionVisibility(true, false);
            sLEditor.setOrders(listOfOrders);
            enableDisabledButtonsIfPossible();
            ApiStopLimitOrderDTO stopOrder = Common.getFirstValidSLOrder(true, listOfOrders);
            if (stopOrder != null && initialOrderRequest != null && stopOrder.getQuantity() != initialOrderRequest.getQuantity() && !Controller.getInstance().isAssociatedOrdersAllowed()) {
                sLEditor.showStopQuantityInSimpleMode();
                sLEditor.refreshStopPriceQuantity(stopOrder.getQuantity());
            }
            ApiStopLimitOrderDTO limitOrder = Common.getFirstValidSLOrder(false, listOfOrders);
            if (limitOrder != null && limitOrder.getQuantity() != getQuantity().doubleValue() && !Controller.getInstance().isAssociatedOrdersAllowed()) {
                sLEditor.showLimitQuantityInSimpleMode();
                sLEditor.refreshLimitPriceQuantity(limitOrder.getQuantity());
            }
        }
    }

    /**
     * Checks run in this order: OCO mode hands off to the host, prelogin shows a login prompt, and
     * offline is reported as a network error response. Only after those is the processing dialog
     * shown and the DMA or stop/limit request sent. The parameter only affects which analytics
     * events are created.
     */
    public void doTrade(boolean isOCOTradeOrder) {
        // 0 user must be loggedin else show login prompt
        if (mCurrentMode == MODE_OCO) {
            controlOCOListener.doOrderOCOTrade();
            return;
        }
        if (Controller.getInstance().isPreloginMode()) {
            ActivityHelper.showLoginPrompt(getMainActivity(), R.string.login_prompt_trade);
            return;
        }

        if (!getController().isConnected()) {
            // The network error goes through orderResponse, so the user sees the normal error
            // dialog.
            orderResponse(Common.generateNetworkErrorResponse(0));
            getMainActivity().flashConnectionState();
            return;
        }

        // Timing for the place-order metric starts here, and showTradeSuccessfullDialog stops it
        // on success.
        AppAnalyzer.start(AppAnalyzer.KEY_ORDER_PLACE);
        enableDisabledButtonsIfPossible();

        dialog = new CustomAlertDialogBuilder(getMainActivity()).
                setLayout(R.layout.section_alert_dialog_without_buttons).
                setTitle(R.string.processing_request).
                setMessage(R.string.your_request_is_being_processed).
                setCancelable(true).show();

        if (info.isDma()) {
            // Applicability is GTD when a date/time is chosen, GFD for day end, and GTC otherwise.
            // An expiry is only sent with GTD. This callback target receives dmaNewOrderResponse.
            getController().requestDmaNewOrder(DmaUtils.INSTANCE.createDmaRequest(false,
                    getDirection(), getPrice().doubleValue(),
                    lastPrice, tradingAccount.getTradingAccountId(), info.getMarketId(), getQuantity().doubleValue(),
                    goodTillWidget.isTimeSelected() ? "GTD" :
                            goodTillWidget.isDayEndSelected() ? "GFD" : "GTC",
                    goodTillWidget.isTimeSelected() ? goodTillWidget.getGoodUntilDate() : null,
                    hedgeCheckBox.isChecked() ? Common.ORDER_MODE_HEDGE : Common.ORDER_MODE_NON_HEDGE), this);
        } else {
            // Builds the request from the current form, attaches the host's OCO request, and sends
            // it with this fragment as the response listener.
            final NewStopLimitOrderRequestDTO request = completeFillOrderRequest();
            // Analytics events are only prepared when the ticket was opened with a from_screen
            // value.
            if (getArguments() != null && getArguments().containsKey("from_screen")) {
                if (isOCOTradeOrder) { // created two orders from this button
                    createOrderEvent(false);
                    createOcoOrderEvent(false);
                } else {
                    createOrderEvent(false);
                }
            }
            request.setOcoOrder(controlOCOListener.getOCORequest());
            // For MT4 accounts the closing orders' quantities are set from the order quantity
            // before sending.
            if (getController().isMT4Account()) {
                ActivityHelper.updateIfDonesQuantity(getQuantity(), request != null ? request.getIfDone() : null);
            }
            getController().requestNewStopLimitOrder(request, info.isDma(), this);
            // The raw quantity text is stored per market id. buildLayout reads it back to prefill
            // the next ticket for that market.
            getController().putMarketQuantity("" + request.getMarketId(), quantityEditText.getEditText().getText().toString());
        }
    }

    /**
     * Update counterpart of doTrade with the same guard order. The host activity must be a
     * DealTicketActivity because of the casts. The request is sent with a null listener, unlike
     * doTrade. isOCOOrderS only selects the event type for the OCO event.
     */
    public void requestUpdateOrder(boolean isOCOTradeOrder, boolean isOCOOrderS) {
        if (mCurrentMode == MODE_OCO) {
            controlOCOListener.updateOrderOCOTrade();
            return;
        }
        // 0 user must be loggedin else show login prompt
        if (Controller.getInstance().isPreloginMode()) {
            ActivityHelper.showLoginPrompt((DealTicketActivity) getActivity(), R.string.login_prompt_trade);
            return;
        }
        DealTicketActivity activity = (DealTicketActivity) getActivity();

        if (!getController().isConnected()) {
            orderResponse(Common.generateNetworkErrorResponse(0));
            activity.flashConnectionState();
            return;
        }

        AppAnalyzer.start(AppAnalyzer.KEY_ORDER_PLACE);
        enableDisabledButtonsIfPossible();

        dialog = new CustomAlertDialogBuilder(activity).
                setLayout(R.layout.section_alert_dialog_without_buttons).
                setTitle(R.string.processing_request).
                setMessage(R.string.your_request_is_being_processed).
                setCancelable(true).show();
        // The request carries the edited order's id through completeFillOrderRequest, because
        // initialOrderRequest is set in editing mode.
        final NewStopLimitOrderRequestDTO request = completeFillOrderRequest();
        request.setOcoOrder(controlOCOListener.getOCORequest());
        if (getArguments() != null && getArguments().containsKey("from_screen")) {
            if (isOCOTradeOrder) { // created two orders from this button
                createOrderEvent(true);
                createOcoOrderEvent(isOCOOrderS);
            } else {
                createOrderEvent(true);
                // In a plain update, an OCO event is built only when the host reports an existing
                // OCO order.
                if (controlOCOListener.hasOCOOrder()) {
                    createOcoOrderEvent(true);
                }
            }
        }
        if (initialOrderRequest != null) {
            ApiIfDoneDTO[] slOrderPair = sLEditor.getSLOrderPair();
            // When the SL editor yields no pair, the edited order's existing closing orders are
            // sent with quantity 0, which asks for them to be removed.
            ApiIfDoneDTO[] toDelete = slOrderPair == null ? generateSLPairForDelete() : slOrderPair;
            request.setIfDone(toDelete);
            getController().requestUpdateStopLimitOrder(request, info.isDma(), null);
        } else {
            // Without an edited order this behaves like a new order and remembers the quantity, as
            // doTrade does.
            getController().requestNewStopLimitOrder(request, info.isDma(), null);
            getController().putMarketQuantity("" + request.getMarketId(), quantityEditText.getEditText().getText().toString());
        }
    }

    /**
     * Sets up per-visible-session state. Lookups are rebuilt and listeners registered, the trading
     * account is refreshed, and the SL editor gets the current mode and quantity. For a new
     * order-mode signal ticket whose closing orders the user has not closed, the signal is applied
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (lookupHelper != null) {
            lookupHelper.dismiss();
        }
        lookupHelper = new LookupsHelper(getMainActivity());
        getController().addOrderListListener(this);
        getController().addDmaNewOrderListener(this);
        updateTradingAccount(getSessionSettings().getCurrentAccountId());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean advancedStopLimits = preferences.getBoolean("preference_default_advanced_stops_limits_enabled", false);
        sLEditor.setAdvancedMode(advancedStopLimits);
        sLEditor.setQuantity(getQuantity().doubleValue());
        if (signal != null && !isInEditingMode() && !userClosedOrders && mCurrentMode != MODE_OCO) {
            sLEditor.setSignalMode(true);
            updateSLEditorWithSignal(signal, sLEditor, setPriceFromSignal);
            // setPriceFromSignal is cleared after its first use, so later resumes do not pass true
            // again. The price field is still reset to the signal's trigger price on each such
            // resume.
            setPriceFromSignal = false;
            priceEditText.setText(Common.formatPrice(signal.getTriggerPrice(), decimalPlaces, decimalPlaces));
        }
    }

    /**
     * Undoes onResume: popups and lookups are dismissed, and both listeners are removed so results
     * stop reaching a paused ticket.
     */
    @Override
    public void onPause() {
        super.onPause();
        sLEditor.hidePopUps();
        if (lookupHelper != null) {
            lookupHelper.dismiss();
        }
        getController().removeOrderListListener(this);
        getController().removeDmaNewOrderResultListener(this);
    }

    @Override
    public Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Takes the first non-null entry whose market id matches the current one, applies it, and
     * hides the loading indicator. Entries for other markets are ignored.
     */
    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] infos) {
        for (ApiMarketInformationDTO i : infos) {
            if (i != null && i.getMarketId() == info.getMarketId()) {
                // assume there is only one info for in this activity.
                info = i;
                applyMarketInfo(info);
                indicator.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Applies market info to order editor
     *
     * @param info - market information
     */
    private void applyMarketInfo(ApiMarketInformationDTO info) {
        if (info != null) {
            sLEditor.setMarketInfo(info);
            Common.setQuantityFilters(quantityEditText.getEditText(), info);
        }
    }

    /**
     * In OCO mode responses are left to the host. Otherwise success is worked out, the trade is
     * tracked, and the dialog runs once the lookups are ready. The processing dialog and the
     * deal-time measurement are then closed.
     */
    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO response) {
        if (mCurrentMode == MODE_OCO) {
            return;
        }
        final boolean error = !Common.isTradeSuccessful(response);
        final Resources res = getResources();
        // The tracked request is rebuilt from the form as it is when the response arrives.
        NewStopLimitOrderRequestDTO resp = completeFillOrderRequest();
        TrackingUtils.sendOrderEvent(info, resp, Controller.getInstance().getLegalPartyUniqueReference(), response);
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                if (error) {
                    shodErrorDialog(response, res, false, null);
                } else {
                    showTradeSuccessfullDialog(String.valueOf(response.getOrderId()), false, error);
                }
            }
        });
        // the processing dialog is not shown yet when offline
        if (dialog != null) {
            // This is null when the offline path in doTrade calls in before any processing dialog
            // was ever shown.
            dialog.cancel();
        }
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * Handles a single tick. Ticks are ignored while the fragment is not added, when null, and
     * when they belong to another market. The offer is shown on the buy side and the bid on the
     * sell side, and validation runs again because the allowed price band moves with the market.
     */
    @Override
    public void marketUpdated(StreamingPriceDTO streamingPriceDTO) {
        if (!this.isAdded()) {
            return;
        }

        if (streamingPriceDTO == null) {
            return;
        }

        if (streamingPriceDTO.getMarketId() != info.getMarketId()) {
            // not the market that has been registered for. ignore.
            return;
        }

        lastPrice = streamingPriceDTO;

        // Zoomed rendering is used only for FX markets that are not option markets.
        boolean useZoom = Common.isFXMarket(info) && !Common.isOptionMarket(info);
        sellPriceTextView.setUseZoom(useZoom);
        buyPriceTextView.setUseZoom(useZoom);
        Common.applyPriceToView(streamingPriceDTO.getOffer(), buyPriceTextView, decimalPlaces);
        Common.applyPriceToView(streamingPriceDTO.getBid(), sellPriceTextView, decimalPlaces);
        enableDisabledButtonsIfPossible();
        updatePriceDirectionState();
        spreadTextView.setText(Common.calculateSpread(info, lastPrice));
        // A direction of 0 or less shows the down arrow, so a tick with no change also shows down.
        sellPriceDirectionArrow.setImageResource(lastPrice.getBidDirection() > 0 ? slimArrowChangeUpColor : slimArrowChangeDownColor);
        buyPriceDirectionArrow.setImageResource(lastPrice.getOfferDirection() > 0 ? slimArrowChangeUpColor : slimArrowChangeDownColor);
    }

    /**
     * Runs validate and sets the buttons from its result. The stop/limit button is only enabled
     * when associated orders are not allowed. When invalid, place and stop/limit are disabled,
     * while the OCO button stays enabled in OCO mode, where it reads as cancel.
     */
    private void enableDisabledButtonsIfPossible() {
        if (validate()) {
            if (!getController().isAssociatedOrdersAllowed()) {
                enableDisabledButton(stopAndLimitButton);
            }
            enableDisabledButton(ocoOrderButton);
            enableDisabledButton(placeOrderButton);
        } else {
            disableEnabledButton(stopAndLimitButton);
            disableEnabledButton(placeOrderButton);
            if (mCurrentMode == MODE_ORDER) {
                disableEnabledButton(ocoOrderButton);
            } else {
                enableDisabledButton(ocoOrderButton);
            }
        }
    }

    /**
     * Applies each tick in list order, so the last matching tick becomes lastPrice.
     */
    @Override
    public void marketUpdated(List<StreamingPriceDTO> streamingPriceDTO) {
        for (int i = 0; i < streamingPriceDTO.size(); i++) {
            marketUpdated(streamingPriceDTO.get(i));
        }
    }

    /**
     * Ignored in OCO mode. On success the confirmation uses the execution report's client order
     * id, and no dialog appears if the report is missing. The processing dialog is assumed to
     * exist, since only doTrade's DMA path sends such a request.
     */
    @Override
    public void dmaNewOrderResponse(final ApiDmaNewTradeOrderResponseDTO response) {
        if (mCurrentMode == MODE_OCO) {
            return;
        }
        final boolean error = !Common.isDmaTradeSuccessfull(response);
        final Resources res = getResources();
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                if (error) {
                    shodErrorDialog(null, res, true, response);
                } else if (response.getExecutionReport() != null) {
                    // save only successful orders as favorites
                    showTradeSuccessfullDialog(response.getExecutionReport().getClientOrderId(), false, error);
                }
            }
        });
        dialog.cancel();
    }

    /**
     * Shows the extra margin the order would need, which is the simulated total minus the current
     * actual total. For example, 1500 simulated and 1000 actual shows 500 in the response's
     * currency. It is shown only when the response succeeded and the quantity field has no error.
     */
    @Override
    public void simulateTradeResponse(ApiSimulateTradeOrderResponseDTO responseDTO) {
        Log.d(TAG, String.format("Simulate trade response : status: %s; reason: %s", responseDTO.getStatus(), responseDTO.getStatusReason()));
        if (Common.isTradeSuccessful(responseDTO.getStatus(), responseDTO.getStatusReason())) {
            if (TextUtils.isEmpty(quantityEditText.getError())) {
                String currencyCode = Common.getCurrency(responseDTO.getCurrencyId());
                double marginRequirement = responseDTO.getSimulatedTotalMarginRequirement() - responseDTO.getActualTotalMarginRequirement();
                marginReq.setVisibility(View.VISIBLE);
                marginReq.setText(getString(R.string.required_margin_x, Common.formatMoneyWithCurrencyCode(currencyCode, marginRequirement)));
                AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_MARGIN, AppAnalyzer.KEY_TRADE_MARGIN_SUCCESSFUL, true);
            }
        }
    }

    @Override
    protected ThemeLanguageAwareActivity getMainActivity() {
        return (ThemeLanguageAwareActivity) getActivity();
    }

    /**
     * Returns "sell" whenever buy is unchecked, including when neither side is checked yet.
     */
    private String getDirection() {
        return toggleButtonBuy.isChecked() ? "buy" : "sell";
    }

    public SessionSettings getSessionSettings() {
        return getController().getApplication().getSessionSettings();
    }

    /**
     * Starts from the account for the market's settings type. With multiple accounts, the account
     * with the given id replaces it when found. Nothing changes while info is null.
     */
    private void updateTradingAccount(String accountId) {
        if (info == null) {
            return;
        }

        tradingAccount = getController().getTradingAccount(info.getMarketSettingsTypeId());

        if (getController().isMultipleAccount()) {
            String tradingAcc = accountId;
            ApiTradingAccountDTO ta = getController().findTradingAccountById(tradingAcc);
            if (ta != null) {
                tradingAccount = ta;
            }
        }
    }

    /**
     * Returns zero for an empty or unparsable field. A negative entry parses as a negative value,
     * which validate rejects.
     */
    private BigDecimal getQuantity() {
        try {
            BigDecimal quantity = new BigDecimal(quantityEditText.getEditText().getText().toString());
            return quantity;
        } catch (NumberFormatException ex) {
            return BigDecimal.ZERO;
        }
    }

    // Used by the tradeAPI when placing orders
    private BigDecimal getPrice() {
        // An empty field yields zero, which validate rejects because the price must be above zero.
        try {
            BigDecimal price = new BigDecimal(priceEditText.getEditText().getText().toString());
            return price;
        } catch (NumberFormatException ex) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Builds a new request from the current form. It is used for sending, for tracking in
     * orderResponse, and for the saved-state snapshot. The edited order's id and rollover flag are
     * carried over. Applicability follows the same GTD/GFD/GTC mapping as the DMA path, and
     * closing orders come from the SL editor.
     */
    public NewStopLimitOrderRequestDTO completeFillOrderRequest() {

        NewStopLimitOrderRequestDTO orderRequest = new NewStopLimitOrderRequestDTO();
        if (initialOrderRequest != null) {
            orderRequest.setOrderId(initialOrderRequest.getOrderId());
            orderRequest.setAutoRollover(initialOrderRequest.getAutoRollover());
        }
        // Entry orders made here are never guaranteed.
        orderRequest.setGuaranteed(false);
        orderRequest.setDirection(toggleButtonBuy.isChecked() ? "buy" : "sell");
        orderRequest.setApplicability(goodTillWidget.isTimeSelected() ? "GTD"
                : (goodTillWidget.isDayEndSelected() ? "GFD" : "GTC"));
        orderRequest.setExpiryDateTimeUTC(goodTillWidget.isTimeSelected() ? goodTillWidget.getGoodUntilDate() : null);
        orderRequest.setMarketId(info.getMarketId());
        orderRequest.setTriggerPrice(getPrice().doubleValue());
        orderRequest.setQuantity(getQuantity().doubleValue());
        // With no known account the id is left unset.
        if (tradingAccount != null) {
            orderRequest.setTradingAccountId(tradingAccount.getTradingAccountId());
        }
        if (hedgeCheckBox.isChecked()) {
            orderRequest.setPositionMethodId(Common.ORDER_MODE_HEDGE);
        } else {
            orderRequest.setPositionMethodId(Common.ORDER_MODE_NON_HEDGE);
        }
        orderRequest.setIfDone(sLEditor.getSLOrderPair());
        // Without a tick yet, no bid, offer or audit id is sent.
        if (lastPrice != null) {
            orderRequest.setBidPrice(lastPrice.getBid());
            orderRequest.setOfferPrice(lastPrice.getOffer());
            orderRequest.setAuditId(lastPrice.getAuditId());
        }

        // Only non-OCO tickets mark the order as coming from the signal.
        if (signal != null && !isOCOTradeOrder()) {
            orderRequest.setSource("PS");
            orderRequest.setOrderReference(String.valueOf(signal.getSignalId()));
        }
        // When editing, only the first closing-order pair has its source and OCO link cleared.
        if (orderEditingMode) {
            if (orderRequest.getIfDone() != null && orderRequest.getIfDone()[0] != null) {
                if (orderRequest.getIfDone()[0].getStop() != null) {
                    orderRequest.getIfDone()[0].getStop().setSource(null);
                    orderRequest.getIfDone()[0].getStop().setOcoOrder(null);
                }
                if (orderRequest.getIfDone()[0].getLimit() != null) {
                    orderRequest.getIfDone()[0].getLimit().setSource(null);
                    orderRequest.getIfDone()[0].getLimit().setOcoOrder(null);
                }
            }
        }
        return orderRequest;
    }

    /**
     * Marks every existing closing order of the edited order for removal by setting quantity 0 and
     * clearing source and OCO link. It changes initialOrderRequest's own array in place and
     * returns that same array. It needs initialOrderRequest and its if-done array to be non-null.
     */
    private ApiIfDoneDTO[] generateSLPairForDelete() {
        // When user has an existing order and removes the sl editor, it has to delete the server/local
        // side orders by sending quantity of 0
        ApiIfDoneDTO[] orders = initialOrderRequest.getIfDone();
        for (ApiIfDoneDTO order : orders) {
            if (order != null && order.getLimit() != null) {
                order.getLimit().setQuantity(0);
                order.getLimit().setSource(null);
                order.getLimit().setOcoOrder(null);
            }
            if (order != null && order.getStop() != null) {
                order.getStop().setQuantity(0);
                order.getStop().setSource(null);
                order.getStop().setOcoOrder(null);
            }
        }
        return orders;
    }

    /**
     * Turns a server order bean into a request with the same fields. A null bean gives null. The
     * OCO order is converted recursively, so the chain of linked orders ends at the first null.
     */
    private NewStopLimitOrderRequestDTO convertInitialRequest(ApiStopLimitOrderDTO request) {
        if (request == null) {
            return null;
        }
        NewStopLimitOrderRequestDTO convertedRequest = new NewStopLimitOrderRequestDTO();
        convertedRequest.setApplicability(request.getApplicability());
        convertedRequest.setAutoRollover(request.isAutoRollover());
        convertedRequest.setDirection(request.getDirection());
        convertedRequest.setExpiryDateTimeUTC(request.getExpiryDateTimeUTC());
        convertedRequest.setQuantity(request.getQuantity());
        convertedRequest.setTriggerPrice(request.getTriggerPrice());
        convertedRequest.setGuaranteed(request.isGuaranteed());
        convertedRequest.setPositionMethodId(request.getPositionMethodId());
        convertedRequest.setOcoOrder(convertInitialRequest(request.getOcoOrder()));
        convertedRequest.setIfDone(Common.cloneIfDone(request.getIfDone()));
        convertedRequest.setTradingAccountId(request.getTradingAccountId());
        convertedRequest.setMarketId(request.getMarketId());
        convertedRequest.setOrderId(request.getOrderId());
        convertedRequest.setOrderReference(request.getOrderReference());
        convertedRequest.setSource(request.getSource());

        return convertedRequest;
    }

    /**
     * Checks the quantity against the minimum, zero and the per-direction maximum, then that a
     * side is chosen, then the SL editor if visible, then the price. The maximum is only checked
     * when the first two pass. Error text is written only for tagged fields, and the margin label
     * is hidden on any quantity error.
     */
    public boolean validate() {
        if (info == null) {
            return false;
        }
        boolean sLVals = true;
        // With a minimum of 1, a quantity of -2 reports the minimum-quantity message, because this
        // check is tested first.
        boolean quantityLowThanShould = getQuantity().compareTo(new BigDecimal(Common.getQuantityLowThresholdAsString(info))) < 0;
        boolean quantityNegative = getQuantity().compareTo(BigDecimal.ZERO) < 0;
        boolean quantityGreaterThanMax = !quantityLowThanShould && !quantityNegative
                && getQuantity().compareTo(new BigDecimal(Common.getQuantityHighThresholdAsString(getDirection(), info))) > 0;
        if (quantityLowThanShould || quantityNegative || quantityGreaterThanMax) {
            if (quantityEditText.getEditText().getTag() != null) {
                String errorText;
                if (quantityLowThanShould) {
                    errorText = getString(R.string.min_quantity_error, Common.getQuantityLowThresholdAsString(info));
                } else if (quantityNegative) {
                    errorText = getString(R.string.negative_quantity_error);
                } else {
                    errorText = getString(R.string.max_quantity_error, Common.getQuantityHighThresholdAsString(getDirection(), info));
                }
                quantityEditText.setError(errorText);
            }
            marginReq.setVisibility(View.INVISIBLE);
            return false;
        }
        // Reaching here means the quantity is valid, so any earlier error on it is cleared.
        quantityEditText.setError(null);
        if (!(toggleButtonBuy.isChecked()) && !(toggleButtonSell.isChecked())) {
            return false;
        }

        // A hidden SL section never blocks the order.
        if (sLEditor.getVisibility() == View.VISIBLE) {
            sLVals = sLEditor.validate();
        }
        return sLVals && getPrice().compareTo(BigDecimal.ZERO) > 0 && validatePrice();
    }

    /**
     * Accepts a price only outside the minimum-distance band around the current market. The band
     * uses the offer for buy and the bid for sell. For example, with a reference of 1.2000, a tick
     * of 0.0001 and a 10-tick distance, the bounds are 1.1990 and 1.2010, so 1.1990 passes and
     * 1.2000 fails. With no tick yet it returns false and sets no error.
     */
    private boolean validatePrice() {
        if (lastPrice != null && info != null) {
            double direction = "buy".equalsIgnoreCase(getDirection()) ? lastPrice.getOffer() : lastPrice.getBid();
            double minDistanceInTicks = OrderMinDistanceHelper.getMinDistanceInTicks(direction, false, info);
            PriceInTicks priceInTicks = new PriceInTicks(direction, info);
            BigDecimal minimalPrice = BigDecimal.valueOf(priceInTicks.subtract(minDistanceInTicks).ToPrice());
            BigDecimal maximalPrice = BigDecimal.valueOf(priceInTicks.add(minDistanceInTicks).ToPrice());
            // Prices below 0.00001 count as zero and always fail, with their own message.
            BigDecimal price = getPrice();
            // the order price has to keep the minimal distance from the current market price
            if (!(price.doubleValue() < 0.00001) && (price.compareTo(minimalPrice) <= 0 || price.compareTo(maximalPrice) >= 0)) {
                priceEditText.setError(null);
                return true;
            } else {
                // As in validate, error text is only shown once the price field is tagged.
                if (priceEditText.getEditText().getTag() != null) {
                    String min = Common.roundPrice(minimalPrice.doubleValue(), decimalPlaces);
                    String max = Common.roundPrice(maximalPrice.doubleValue(), decimalPlaces);
                    if (price.doubleValue() < 0.00001) {
                        priceEditText.setError(getString(R.string.price_error_greater, "0"));
                    } else {
                        priceEditText.setError(getString(R.string.price_error_between, min, max));
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null-tolerant, because some buttons may be missing from the layout.
     */
    private void disableEnabledButton(View button) {
        if (button != null) {
            button.setEnabled(false);
        }
    }

    private void enableDisabledButton(View button) {
        if (button != null) {
            button.setEnabled(true);
        }
    }

    /**
     * Sets the place button to update or place, and the OCO button to create or cancel. The OCO
     * button is hidden when editing the OCO leg itself or an order that already has an OCO order.
     * Requires controlOCOListener to be attached.
     */
    public void updateOCOModeUI() {
        // update place order button
        placeOrderButton.setText(orderEditingMode ? R.string.update_order : R.string.place_order);
        // update oco button
        ocoOrderButton.setText((mCurrentMode != MODE_OCO && !controlOCOListener.hasOCORequest()) ? R.string.create_oco : R.string.cancel_oco);
        // update oco button visibility
        boolean shouldHideOCO = false;
        if ((mCurrentMode == MODE_OCO && initialOrderRequest != null) || (mCurrentMode == MODE_ORDER && initialOrderRequest != null && initialOrderRequest.getOcoOrder() != null)) {
            shouldHideOCO = true;
        }
        ocoOrderButton.setVisibility(shouldHideOCO ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies an edited order into the form: quantity, price, side, hedge flag, which is then
     * locked, good-till, and closing orders. Its only caller sets orderEditingMode first, so the
     * quantity is filled whether or not a signal is present.
     */
    private void fillOrderFields(NewStopLimitOrderRequestDTO request) {
        if (signal == null || isInEditingModeFromSignal()) {
            Common.setText(quantityEditText.getEditText(), Common.decimalFormat(request.getQuantity()));
        }
        Common.setText(priceEditText.getEditText(), Common.roundPrice(request.getTriggerPrice(), decimalPlaces));
        if (request.getDirection().equals("buy")) {
            toggleButtonBuy.setChecked(true);
        } else if (request.getDirection().equals("sell")) {
            toggleButtonSell.setChecked(true);
        }
        hedgeCheckBox.setChecked(request.getPositionMethodId() == Common.ORDER_MODE_HEDGE);
        hedgeCheckBox.setEnabled(false);
        // For GTD without an expiry date the widget keeps its earlier value.
        if ("GFD".equalsIgnoreCase(request.getApplicability())) {
            goodTillWidget.setDayEndSelected(true);
        } else if ("GTC".equalsIgnoreCase(request.getApplicability())) {
            goodTillWidget.setCancelledSelected(true);
        } else if ("GTD".equalsIgnoreCase(request.getApplicability())) {
            if (request.getExpiryDateTimeUTC() != null) {
                goodTillWidget.setGoodUntilDate(request.getExpiryDateTimeUTC());
            }
        }
        initOrders(request.getIfDone());
    }

    /**
     * Refills the form from a request snapshot. Quantity and price at or below 0.00001 are shown
     * as empty fields. Given null, it clears the form, resets good-till to GTC, clears the closing
     * orders, and checks the side opposite to mRequest's direction.
     */
    private void restoreOrder(NewStopLimitOrderRequestDTO request) {
        if (request != null) {
            Common.setText(quantityEditText.getEditText(), request.getQuantity() > 0.00001 ? Common.decimalFormat(request.getQuantity()) : "");
            Common.setText(priceEditText.getEditText(), request.getTriggerPrice() > 0.00001 ? Common.roundPrice(request.getTriggerPrice(), decimalPlaces) : "");
            if (request.getDirection().equals("buy")) {
                toggleButtonBuy.setChecked(true);
            } else if (request.getDirection().equals("sell")) {
                toggleButtonSell.setChecked(true);
            }
            if ("GFD".equalsIgnoreCase(request.getApplicability())) {
                goodTillWidget.setDayEndSelected(true);
            } else if ("GTC".equalsIgnoreCase(request.getApplicability())) {
                goodTillWidget.setCancelledSelected(true);
            } else if ("GTD".equalsIgnoreCase(request.getApplicability())) {
                if (request.getExpiryDateTimeUTC() != null) {
                    goodTillWidget.setGoodUntilDate(request.getExpiryDateTimeUTC());
                }
            }
            initSLOrders(request.getIfDone());
        } else {
            quantityEditText.getEditText().setText("");
            priceEditText.getEditText().setText("");
            toggleButtonBuy.setChecked(!(mRequest.getDirection().equals("buy")));
            toggleButtonSell.setChecked((mRequest.getDirection().equals("buy")));
            goodTillWidget.setCancelledSelected(true);
            initSLOrders(null);
        }
    }

    /**
     * Tints the arrow of the chosen side white and removes the tint from the other arrow.
     */
    private void updateDirectionArrowState() {
        if (toggleButtonSell.isChecked()) {
            sellPriceDirectionArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.WHITE), PorterDuff.Mode.SRC_IN);
            buyPriceDirectionArrow.setColorFilter(null);
        } else {
            sellPriceDirectionArrow.setColorFilter(null);
            buyPriceDirectionArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.WHITE), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The chosen side gets the selected colour. The other side gets the up or down colour from the
     * tick's direction, or the normal colour when there is no tick or the direction is 0.
     */
    private void updatePriceDirectionState() {
        int notChosenNormalColor = textNormalColor;
        if (lastPrice != null && lastPrice.getDirection() != 0) {
            notChosenNormalColor = lastPrice.getDirection() > 0 ? textUpColor : textDownColor;
        }
        if (toggleButtonSell.isChecked()) {
            sellPriceTextViewWrapper.setTextColor(textSelectedColor);
            buyPriceTextViewWrapper.setTextColor(notChosenNormalColor);
        } else {
            sellPriceTextViewWrapper.setTextColor(notChosenNormalColor);
            buyPriceTextViewWrapper.setTextColor(textSelectedColor);
        }
    }

    /**
     * A positive end date takes priority and selects a specific good-until date. Otherwise the
     * stored applicability index is selected, which defaults to item 0.
     */
    public void updateGoodTillWidgetState() {
        long goodTillDateMillis = getArguments().getLong(STATE_ORDER_END_DATE, 0);
        if (goodTillDateMillis > 0) {
            goodTillWidget.setGoodUntilDate(new Date(goodTillDateMillis));
        } else {
            int orderApplicabilityIndex = getArguments().getInt(STATE_ORDER_APPLICABILITY, 0);
            goodTillWidget.setSelectedItem(orderApplicabilityIndex);
        }
    }

    public void updateOCOGoodTillWidgetState() {
        updateGoodTillWidgetState();
    }

    /**
     * An empty or missing list clears the SL editor instead of loading orders.
     */
    private void initSLOrders(ApiIfDoneDTO[] orderS) {
        if (orderS == null || orderS.length == 0) {
            sLEditor.clearSLValues();
            return;
        }
        initOrders(orderS);
    }

    /**
     * Shows the confirmation after a successful trade and records analytics. For trades made from
     * OCO, the host's OCO request supplies the quantity, price and side shown. Otherwise the form
     * values are used. Pending events are tagged once and then cleared so they are not sent again.
     */
    private void showTradeSuccessfullDialog(final String orderId, boolean dmaOrder, final boolean haveErrors) {
        // Only new orders mark the signal as a favourite.
        if (!orderEditingMode && signal != null) {
            SignalsHelper.INSTANCE.setSignalsFavorite(signal);
        }
        // The dialog cannot be cancelled by an outside touch, but its cancel listener still sends
        // the user to the orders list.
        tradeDialog = new TradeDialogBuilder(getMainActivity(), R.layout.dialog_order_confirmation_template);
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_confirmation).
                setDialogReason(3).
                setOnCancelListener(new DialogInterface.OnCancelListener() { // back button goes to the orders list
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        Intent intent = new Intent(getMainActivity(), DealsListsActivity.class);
                        intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
                        startActivity(intent);
                        getMainActivity().finish();
                    }
                }).
                setCancelable(false);
        TextView ref = (TextView) tradeDialog.findView(R.id.trade_confirmation_ref_number);
        ref.setText(orderId);
        ((TextViewEx) tradeDialog.findView(R.id.trade_confirmation_market_name)).setText(info.getName());
        String quantity = quantityEditText.getEditText().getText().toString();
        String price = priceEditText.getEditText().getText().toString();
        String direction = getString(toggleButtonBuy.isChecked() ? R.string.buy : R.string.sell);
        if (controlOCOListener.isTradeMadeFromOCO()) {
            NewStopLimitOrderRequestDTO ocoRequest = controlOCOListener.getOCORequest();
            quantity = String.valueOf(ocoRequest.getQuantity());
            price = String.valueOf(ocoRequest.getTriggerPrice());
            direction = getString("buy".equals(ocoRequest.getDirection()) ? R.string.buy : R.string.sell);
            if (ocoOrderEvent != null && orderEvent != null) {
                LocalyticsUtils.tagOrderPlacedEvent(ocoOrderEvent.combineForOcoOrder(orderEvent));
                orderEvent = null;
                ocoOrderEvent = null;
            }
        } else {
            if (orderEvent != null) {
                // When an OCO order exists but no OCO event was built, nothing is tagged, yet both
                // events are still cleared below.
                if (controlOCOListener.hasOCOOrder()) {
                    if (ocoOrderEvent != null) {
                        LocalyticsUtils.tagOrderPlacedEvent(ocoOrderEvent.combineForOcoOrder(orderEvent));
                    }
                } else {
                    LocalyticsUtils.tagOrderPlacedEvent(orderEvent);
                }
                orderEvent = null;
                ocoOrderEvent = null;
            }
        }
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_direction)).setText(direction);
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_quantity)).setText(quantity);
        ((TextView) tradeDialog.findView(R.id.trade_confirmation_price)).setText(price);

        Button viewOpenPositionsButton = (Button) tradeDialog.findView(R.id.viewOpenPositions);
        viewOpenPositionsButton.setText(R.string.view_orders);
        viewOpenPositionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getMainActivity(), DealsListsActivity.class);
                intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
                startActivity(intent);
                getMainActivity().finish();
            }
        });

        Button bottomButton = (Button) tradeDialog.findView(com.dralevan.investforex.R.id.dialogButtonOk);
        bottomButton.setText(R.string.place_another_order);
        bottomButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes this ticket and opens a new one for the same market with the current side
                // and quantity.
                getMainActivity().finish();
                Common.requestOrderActivityForCurrentMarket(getMainActivity(),
                        info, getDirection(), Double.valueOf(quantityEditText.getEditText().getText().toString()),
                        "Order Activity");
            }
        });

        tradeDialog.show();
        // Ends the timing started in doTrade or requestUpdateOrder.
        AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_PLACE, haveErrors ? AppAnalyzer.KEY_ORDER_PLACE_ERROR
                : AppAnalyzer.KEY_ORDER_PLACE_SUCCESSFUL, true);
    }

    private void clearErrors() {
        quantityEditText.setError(null);
        priceEditText.setError(null);
    }

    /**
     * Saves the market info, account, last tick and a form snapshot. buildLayout restores all of
     * them except the tick.
     */
    @Override
    public void onSaveFragment(Bundle outState) {
        super.onSaveFragment(outState);
        outState.putSerializable(EXTRA_MARKET_INFO, info);
        outState.putSerializable(EXTRA_TRADING_ACCOUNT, tradingAccount);
        outState.putSerializable(EXTRA_PRICE, lastPrice);
        outState.putSerializable(STATE_ORDER, completeFillOrderRequest());
    }

    /**
     * Shows or hides the closing-orders section. Hiding it while a signal is present records that
     * the user closed it, which stops onResume from applying the signal again. When expanded, the
     * SL editor gets the current quantity and price. The icon and label depend on whether
     * associated orders are allowed.
     */
    private void expandSLSectionVisibility(boolean shouldExpand, boolean clearIfHide) {
        if (!shouldExpand && signal != null) {// user closed the section
            userClosedOrders = true;
        }
        // Only the user's tap passes clearIfHide, so programmatic collapsing keeps the entered
        // values.
        if (!shouldExpand && clearIfHide) {
            sLEditor.clearSLValues();
        }
        if (shouldExpand) {
            sLEditor.setQuantity(getQuantity().doubleValue());
            sLEditor.updatePrice(getPrice().doubleValue());
            sLEditor.updateEstimatePrice(getPrice().doubleValue());
            sLEditor.updateStopLimitPrice(getPrice().doubleValue());
        }
        sLEditor.setVisibility(shouldExpand ? View.VISIBLE : View.GONE);
        addClosingOrderIconView.setImageResource(shouldExpand ? R.drawable.ic_delete : R.drawable.ic_button_plus);
        int closingOrderStringResource = Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.add_associated_orders : R.string.add_closing_orders;
        int closingOrderStringResourceToDelete = Controller.getInstance().isAssociatedOrdersAllowed() ? R.string.associated_orders : R.string.remove_closing_orders;
        addClosingOrderTitleView.setText(shouldExpand ? closingOrderStringResourceToDelete : closingOrderStringResource);
        enableDisabledButtonsIfPossible();
    }

    /**
     * Rebuilds the open trade dialog for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (tradeDialog != null) {
            tradeDialog.refresh();
        }
    }

    /**
     * Stores the new good-till choice in the arguments so a recreated ticket restores it, and
     * mirrors it to the host for the OCO leg. A missing date is stored as 0.
     */
    @Override
    public void onGoodTillWidgetValueUpdated(GoodTillWidget widget) {
        getArguments().putInt(STATE_ORDER_APPLICABILITY, widget.getSelectedItem());
        long endDate = widget.getGoodUntilDate() == null ? 0 : widget.getGoodUntilDate().getTime();
        getArguments().putLong(STATE_ORDER_END_DATE, endDate);
        controlOCOListener.updateOCOGoodTill(widget.getSelectedItem(), endDate);
    }

    /**
     * Any stop/limit edit re-gates the buttons.
     */
    @Override
    public void onSLValueChanged() {
        enableDisabledButtonsIfPossible();
    }

    /**
     * The host must implement ControlOCOListener. Otherwise attaching fails at once with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ControlOCOListener) {
            controlOCOListener = (ControlOCOListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement ControlOCOListener");
        }
    }

    /**
     * In OCO mode, completeFillOrderRequest does not tag the request with the signal.
     */
    public boolean isOCOTradeOrder() {
        return mCurrentMode == MODE_OCO;
    }


    /**
     * Builds the OCO analytics event from the host's OCO request, which must be non-null, and from
     * this ticket's good-till choice. Only the first closing-order pair is inspected. A stop
     * counts as trailing when its trailing distance is above 0.
     */
    private void createOcoOrderEvent(boolean isUpdate) {
        ocoOrderEvent = new MarketEventDto();
        ocoOrderEvent.setEventType(isUpdate ? MarketEventDto.EventType.OCO_ORDER_AMENDED : MarketEventDto.EventType.OCO_ORDER);
        ocoOrderEvent.setSource(getArguments().getString("from_screen"));
        ocoOrderEvent.setType(info.getName());
        ocoOrderEvent.setMarketUnderlyingType(info.getMarketUnderlyingType());
        ocoOrderEvent.setOcoAdded(false);
        NewStopLimitOrderRequestDTO ocoOrder = controlOCOListener.getOCORequest();
        ocoOrderEvent.setDirection(ocoOrder.getDirection().equals("buy") ? "Buy" : "Sell");
        ocoOrderEvent.setGoodTill(goodTillWidget.isTimeSelected() ? "Date/Time" :
                goodTillWidget.isDayEndSelected() ? "Day End" : "Cancelled");
        if (ocoOrder.getIfDone() != null) {
            if (ocoOrder.getIfDone()[0].getStop() == null) {
                ocoOrderEvent.setStop(false);
            } else {
                ocoOrderEvent.setStop(true);
                ocoOrderEvent.setTrailing(ocoOrder.getIfDone()[0].getStop().getTrailingDistance() > 0);
                ocoOrderEvent.setGuaranteed(ocoOrder.getIfDone()[0].getStop().isGuaranteed());
            }
            ocoOrderEvent.setLimit(ocoOrder.getIfDone()[0].getLimit() != null);
        }
        ocoOrderEvent.defineOrderType();
    }

    /**
     * Builds the order analytics event from the form and the first pair in the SL editor. ocoAdded
     * reflects whether the host holds an OCO request.
     */
    private void createOrderEvent(boolean isUpdate) {
        orderEvent = new MarketEventDto();
        orderEvent.setEventType((isUpdate) ? MarketEventDto.EventType.ORDER_AMENDED : MarketEventDto.EventType.ORDER);
        orderEvent.setSource(getArguments().getString("from_screen"));
        orderEvent.setDirection(toggleButtonBuy.isChecked() ? "Buy" : "Sell");
        orderEvent.setType(info.getName());
        orderEvent.setOcoAdded(controlOCOListener.hasOCORequest());
        orderEvent.setGoodTill(goodTillWidget.isTimeSelected() ? "Date/Time" :
                goodTillWidget.isDayEndSelected() ? "Day End" : "Cancelled");
        if (sLEditor.getSLOrderPair() != null) {
            if (sLEditor.getSLOrderPair()[0].getStop() == null) {
                orderEvent.setStop(false);
            } else {
                orderEvent.setStop(true);
                orderEvent.setTrailing(sLEditor.getSLOrderPair()[0].getStop().getTrailingDistance() > 0);
                orderEvent.setGuaranteed(sLEditor.getSLOrderPair()[0].getStop().isGuaranteed());
            }
            orderEvent.setLimit(sLEditor.getSLOrderPair()[0].getLimit() != null);
        }
        orderEvent.setMarketUnderlyingType(info.getMarketUnderlyingType());
        orderEvent.defineOrderType();
    }

    /**
     * Uses the non-short-circuit operator, which on two booleans gives the same result as && after
     * evaluating both sides.
     */
    private boolean isInEditingModeFromSignal() {
        return signal != null & isInEditingMode();
    }

    /**
     * Order-list updates do not change this ticket.
     */
    @Override
    public void updateOrder(ApiStopLimitOrderDTO dto) {
    }

    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] stopLimitOrders) {
    }

    /**
     * Button state is driven by onSLValueChanged and validate rather than by this callback.
     */
    @Override
    public void onValidationCompleted(boolean allValidatedSuccessfully) {
    }

    /**
     * Shows an error dialog. For DMA the message is the response's status reason description,
     * which may be null. Otherwise it comes from Common.orderErrorMessage. Both the OK button and
     * cancelling re-run the button gating, so the ticket can be corrected and sent again.
     */
    private void shodErrorDialog(final ApiTradeOrderResponseDTO response, Resources res, boolean dma, ApiDmaNewTradeOrderResponseDTO responseDma) {
        tradeDialog = new TradeDialogBuilder(getMainActivity()).
                setLayout(R.layout.section_alert_dialog_ok);
        String orderMessage;
        if (dma) {
            orderMessage = responseDma == null ? null : responseDma.getStatusReasonDescription() != null ?
                    responseDma.getStatusReasonDescription() : null;
        } else {
            orderMessage = Common.orderErrorMessage(response, res, getApplication().getApplicationLocale());
            // For status reason 75, one leading newline is removed from the message.
            if (response.getStatusReason() == 75 && orderMessage.startsWith("\n")) {
                orderMessage = orderMessage.replaceFirst("\n", "");
            }
        }
        tradeDialog.setDialogReason(1);
        tradeDialog.setTitle(R.string.error);
        tradeDialog.setMessage(orderMessage);
        tradeDialog.setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                enableDisabledButtonsIfPossible();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                enableDisabledButtonsIfPossible();
            }
        }).show();
    }
}
