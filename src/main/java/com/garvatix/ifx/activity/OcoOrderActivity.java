/*
 * Lets the user create or edit an OCO stop/limit order attached to a main order, and returns it to
 * the calling screen in a result Intent. buildLayout reads the market info from the intent and
 * wires every view. onResume loads the order from the intent, or fetches the main order and
 * receives it in updateOrder, then subscribes to streaming prices. Each price tick in
 * marketUpdated updates the request's bid, offer and audit id, refreshes the price views and
 * recomputes the band of rejected trigger prices. Every edit calls validate, which re-parses
 * quantity and price into shared fields, collects the stop/limit pairs from the simple or advanced
 * editors, and enables or disables the main button. goToMainOrder and cancelOCOOrder build the
 * result and finish.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceClickListener;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.AdvancedSLEditor;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.SimpleSLEditor;
import com.garvatix.ifx.view.ValuePickerWidget;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

/**
 * The OCO order screen, used for either placing a new OCO order or editing existing. Receives market and order
 * information (the latter in case of the edit mode) from calling activity and displays information
 * about this order. There is some validation applied to the user's input, like quantity, price and Stop/Limit values.
 */
public class OcoOrderActivity extends BaseTradeActivity implements MarketStreamingListener, OrdersListListener, BaseSLEditor.ValidationResultListener {

    /**
     * Re-parsed from the quantity field by fetchEditTextValues on every validation, and set to -1
     * when the text is not a number so that it fails the low-threshold check; fillOrderFields also
     * sets it straight from the order request.
     */
    private BigDecimal tradeQuantity;
    /**
     * Re-parsed trigger price; it becomes zero when the field text is not a number, and validate,
     * useOrder and isOrderCorrect all treat zero as no price.
     */
    private BigDecimal tradePrice;

    private FlatPriceView buyPriceTextView;
    private FlatPriceView sellPriceTextView;
    /**
     * Created near the end of buildLayout around the flat price views; the toggle listeners use
     * them to colour the selected side's price.
     */
    private ITextView buyPriceTextViewWrapper;
    private ITextView sellPriceTextViewWrapper;
    private ValuePickerWidget quantityEditText;
    private ValuePickerWidget priceEditText;

    private ToggleButton toggleButtonBuy;
    private ToggleButton toggleButtonSell;

    /**
     * Read from the launching intent in buildLayout; most methods dereference it without a null
     * check, so buildLayout must run before the lifecycle callbacks use it.
     */
    private ApiMarketInformationDTO info;
    private ApiTradingAccountDTO tradingAccount;
    private TextView expiresOnTextView;
    /**
     * The most recent tick for this market. The toggle listeners replay it through marketUpdated
     * so the band follows the new side; it is null until the first tick, and that replay then
     * returns early.
     */
    private StreamingPriceDTO lastPrice;
    /**
     * The OCO order being edited. It comes from the intent, from saved state, from a clone of the
     * main order's OCO order in updateOrder, or is created empty in onResume; validate writes the
     * current stop/limit pairs into it.
     */
    private NewStopLimitOrderRequestDTO orderRequest;

    /**
     * Set once the main order has arrived, or when no fetch is needed, so that a later onResume
     * does not request it again.
     */
    private boolean completeDataReceived = false;
    /**
     * Remembers the keyboard state between global-layout callbacks, so validation runs only on the
     * shown-to-hidden transition.
     */
    protected boolean keyboardShown = false;

    private View stopAndLimitButton;
    private ClickButton mainOrderButton;

    private View root;
    private int decimalPlaces;

    /**
     * Bounds of the band around the current quote inside which the trigger price is rejected,
     * rounded to decimalPlaces. They are null until the first tick, and both price checks are
     * skipped while either bound is empty.
     */
    private String thresholdLowText;
    private String thresholdHighText;

    private SwitchCompat advancedSlSwitch;
    private ImageButton SLSelector;
    private View slSection;
    private int textNormalColor;
    private int textSelectedColor;

    PlaneMarketStatusSelector selector;
    IconHolder holder;

    AdvancedSLEditor stopEditor;
    AdvancedSLEditor limitEditor;

    /**
     * Built from the active order fetched in updateOrder; it is handed back only when the intent
     * carried a main order id.
     */
    private NewStopLimitOrderRequestDTO mainOrderRequest;

    SimpleSLEditor simpleSLEditor;

    /**
     * Bundle key under which orderRequest survives activity recreation.
     */
    private static final String STATE_KEY_ORDER_REQUES = "orderRequest";

    /**
     * Populates all order related fields from the current order request.
     */
    private void fillOrderFields() {

        // The quantity is taken from the request, not the field, so initOrders can compare the
        // pair quantities against it before any text is set.
        tradeQuantity = new BigDecimal(orderRequest.getQuantity());

        initOrders(orderRequest.getIfDone());

        // Checking a toggle fires its listener, which also sets the opposite side on the
        // stop/limit editors.
        if (orderRequest.getDirection().equals("buy")) {
            switchTradeDirectionToBuy();
        } else if (orderRequest.getDirection().equals("sell")) {
            switchTradeDirectionToSell();
        }

        // A request with zero quantity, such as the one cancelOCOOrder returns, leaves the price
        // and quantity fields as they are.
        if (orderRequest.getQuantity() > 0) {
            priceEditText.getEditText().setText(Common.decimalFormat(orderRequest.getTriggerPrice()));
            quantityEditText.getEditText().setText(Common.decimalFormat(orderRequest.getQuantity()));
        }

        enableButtonsIfPossible();
    }

    /**
     * Builds the main order request from a fetched active order. The shared helper fills it first;
     * the setters after it run later, so they overwrite any of the same fields the helper set.
     */
    private void fillMainOrderRequest(NewStopLimitOrderRequestDTO orderRequest, ApiStopLimitOrderDTO order) {

        Common.fillOrderRequest(orderRequest, order);

        orderRequest.setAutoRollover(order.isAutoRollover());
        orderRequest.setApplicability(order.getApplicability());
        orderRequest.setDirection(order.getDirection());
        orderRequest.setExpiryDateTimeUTC(order.getExpiryDateTimeUTC());
        orderRequest.setOrderId(order.getOrderId());
        orderRequest.setQuantity(order.getQuantity());
        orderRequest.setTriggerPrice(order.getTriggerPrice());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A limit-up or long-only market blocks selling and a limit-down or close-only market
        // blocks buying; the only setEnabled(true) calls here are for the main and stop/limit
        // buttons, so the toggles are not re-enabled here.
        if (info.getLimitUp() || info.getLongPositionOnly()) {
            disableEnabledButton(toggleButtonSell);
        }

        if (info.getLimitDown() || info.getCloseOnly()) {
            disableEnabledButton(toggleButtonBuy);
        }


        updateTimeDateFields();
        hideExpiredOnIfNeed();

        // An order passed by the caller replaces any request restored from saved state. onPause
        // removes this extra, so later resumes keep the user's edits instead of reloading the
        // original.
        if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.oco_order_bean")) {
            orderRequest = (NewStopLimitOrderRequestDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.oco_order_bean");
            fillOrderFields();
            // In controller action state 11, when the caller reports an existing OCO order, the
            // direction is locked to the order's side by disabling the opposite toggle.
            if(getController().getCurrActionState() == 11 &&
                    getIntent().getBooleanExtra("com.garvatix.ifx.intent_extra.had_oco_order", false)) {
                if(orderRequest.getDirection().equals("buy")) {
                    toggleButtonSell.setEnabled(false);
                } else {
                    toggleButtonBuy.setEnabled(false);
                }
            }
        }

        getController().addOrderListListener(this);

        // Gives marketUpdated, validate and the result paths a request to write into.
        if (orderRequest == null) {
            orderRequest = new NewStopLimitOrderRequestDTO();
        }

        // Starts streaming for this market and asks for the cached price so the views fill before
        // the next tick; onPause stops the stream and removes both listeners.
        getController().addMarketStreamingListener(this);
        getController().streamMarket(info.getMarketId(), true);
        getController().requestMarketStreamingCache(this, new int[]{info.getMarketId()});

        // When editing an existing main order, its full data is requested once and the reply
        // arrives through updateOrder; without that id there is nothing to wait for.
        if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.main_order_id") && !completeDataReceived) {
            int orderId = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.main_order_id", -1);
            getController().requestActiveOrder("" + orderId, this);
        } else {
            completeDataReceived = true;
        }

        updateTradingAccount(getSessionSettings().getCurrentAccountId());

        // Reloads the stop/limit pairs into the editors; initOrders returns at once for a null or
        // empty array.
        initOrders(orderRequest != null ? orderRequest.getIfDone() : null);
    }

    /**
     * Starts from the account that matches the market's settings type; for multi-account users it
     * switches to the account with the given id when the controller can find it, and otherwise
     * keeps the first choice.
     */
    private void updateTradingAccount(String newAccountId) {
        tradingAccount = getController ().getTradingAccount (info.getMarketSettingsTypeId ());

        if (getController().isMultipleAccount()) {
            ApiTradingAccountDTO noAccount = getController().findTradingAccountById(newAccountId);//account that must be set
            if (noAccount != null) {
                tradingAccount = noAccount;
            }
        }
    }

    /**
     * Shows the market's expiry date only when the market info carries one.
     */
    protected void updateTimeDateFields() {
        if (info != null && info.getExpiryUtc() != null)
            expiresOnTextView.setText (Common.formatDate (info.getExpiryUtc ().getTime (), this));
    }

    /**
     * The expiry row is hidden for 24-hour markets and for markets with no expiry date.
     */
    private void hideExpiredOnIfNeed () {
        if (info.getMarket24H() || info.getExpiryUtc() == null) {
            findViewById(R.id.expires_on_section).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the stop editor is told to hide its pop-ups here.
        stopEditor.hidePopUps();
        // Dropping the extra makes the next onResume keep the in-memory orderRequest instead of
        // overwriting it with the caller's copy.
        getIntent().removeExtra("com.garvatix.ifx.intent_extra.oco_order_bean");
        getController().streamMarket(info.getMarketId(), false);
        getController().removeMarketStreamingListener(this);
        getController().removeOrderListListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back saves and returns the order the same way as the main order button, so the user's
        // edits are not discarded.
        goToMainOrder();
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // The theme supplies colours for the unselected and selected price sides, with white used
        // when an attribute is missing.
        TypedArray a = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = a.getColor(26, Color.WHITE);
        textSelectedColor = a.getColor(28, Color.WHITE);

        // The TypedArray must be recycled once its values have been read.
        a.recycle();

        setContentView(R.layout.screen_oco_order);

        selector = new PlaneMarketStatusSelector(this);

        holder = new IconHolder((ImageView) findViewById(R.id.market_status));

        info = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
        advancedSlSwitch = (SwitchCompat) findViewById(R.id.AdvancedSLSwitch);
        SLSelector = (ImageButton)findViewById(R.id.SLSectionSelector);

        stopEditor = (AdvancedSLEditor)findViewById(R.id.advanced_stop_section);
        stopEditor.requireAssociatedLabels(false);
        // Guaranteed stops are turned off on the stop editor; saveOrderData likewise sets
        // guaranteed to false on the request.
        stopEditor.setGuaranteedOrderDisabled(true);
        stopEditor.setMarketInfo(info);
        stopEditor.setValidationResultListener(this);

        limitEditor = (AdvancedSLEditor) findViewById(R.id.advanced_limit_section);
        limitEditor.requireAssociatedLabels(false);
        limitEditor.setMarketInfo(info);
        limitEditor.setValidationResultListener(this);

        simpleSLEditor = (SimpleSLEditor) findViewById(R.id.simple_sl_section);
        simpleSLEditor.updateStopLimitLabels(false);
        simpleSLEditor.setMarketInfo(info);
        simpleSLEditor.setValidationResultListener(this);
        simpleSLEditor.setEmptyValuesAsErrors(false);

        // A non-numeric decimal-places string is logged, and 0 decimal places is used instead of
        // letting the screen fail.
        try {
            decimalPlaces = Integer.parseInt (info.getPriceDecimalPlaces ());
        } catch (NumberFormatException e) {
            Log.w (TAG, "Could not parse info.getPriceDecimalPlaces(): " + info.getPriceDecimalPlaces ());
            decimalPlaces = 0;
        }

        // Shared by both input fields. Losing focus marks the field as touched through its tag,
        // and validate shows a field's error only once its tag is non-null, so untouched fields
        // stay free of errors.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (view.equals(quantityEditText)) {
                        quantityEditText.setTag(true);
                        validate();
                    } else if (view.equals(priceEditText)) {
                        priceEditText.setTag(true);
                        validate();
                    }

                }
            }
        };

        quantityEditText = (ValuePickerWidget) findViewById(R.id.QuantityEditText);
        quantityEditText.setOnFocusChangeListener(focusListener);

        priceEditText = (ValuePickerWidget) findViewById(R.id.PriceEditText);
        priceEditText.setOnFocusChangeListener(focusListener);

        buyPriceTextView = (FlatPriceView) findViewById(R.id.BuyPriceTextView);
        sellPriceTextView = (FlatPriceView) findViewById(R.id.SellPriceTextView);

        expiresOnTextView = (TextView) findViewById(R.id.orderExpiresOn);
        stopAndLimitButton = findViewById(R.id.StopAndLimitButton);

        mainOrderButton = (ClickButton) findViewById(R.id.MainOrderButton);
        Button cancelButton = (Button) findViewById(R.id.CancelOCOButton);

        root = findViewById(R.id.root);

        // This watcher refreshes the trade quantity that validation and the stop/limit editors
        // use.
        quantityEditText.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // enableButtonsIfPossible must run first: its validate call re-parses
                // tradeQuantity, so the editors receive the newly typed value rather than the
                // previous one.
                enableButtonsIfPossible();

                stopEditor.setQuantity(tradeQuantity != null ? tradeQuantity.doubleValue() : 0);
                limitEditor.setQuantity(tradeQuantity != null ? tradeQuantity.doubleValue() : 0);
                simpleSLEditor.setQuantity(tradeQuantity != null ? tradeQuantity.doubleValue() : 0);
            }
        });

        // Key presses also trigger revalidation; returning false leaves the event to the widget's
        // normal handling.
        priceEditText.setOnKeyListener(new View.OnKeyListener () {

            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event) {
                enableButtonsIfPossible ();
                return false;
            }
        });

        priceEditText.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // As with quantity, validation runs first so that tradePrice holds the new text
                // before it is passed to the editors.
                enableButtonsIfPossible();

                double price = tradePrice != null ? tradePrice.doubleValue() : 0;
                stopEditor.updatePrice(price);
                stopEditor.updateEstimatePrice(price);

                limitEditor.updatePrice(price);
                limitEditor.updateEstimatePrice(price);

                simpleSLEditor.updatePrice(price);
                limitEditor.updatePrice(price);
            }
        });

        priceEditText.getEditText().setKeyListener(new SimpleDigitsKeyListener(false, true));
        // Keeps the picker from stepping below zero.
        priceEditText.setMin(new BigDecimal(0));
        priceEditText.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
            @Override
            public void onValueChange(ValuePickerWidget widget, BigDecimal newValue, int step) {
                // no value yet: start from the mid price
                if(newValue == null || newValue.compareTo(ValuePickerWidget.DEFAULT_VALUE) ==0) {
                    // Example: with sell showing 1.2000 and buy 1.2004, the seed is (1.2000 +
                    // 1.2004) / 2 = 1.2002. DECIMAL128 gives the division a bounded precision, so
                    // quotients that do not terminate do not throw.
                    widget.setDecimalPlaces(decimalPlaces);
                    widget.setInitValue(new BigDecimal(sellPriceTextView.getText()).add(
                        new BigDecimal(buyPriceTextView.getText())).divide(new BigDecimal(2),
                                    MathContext.DECIMAL128));
                }
            }
        });
        priceEditText.setDecimalPlaces(decimalPlaces);

        getController().isAssociatedOrdersAllowed();

        mainOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reached only while the button is enabled; taps on the disabled button go to the
                // listener below.
                goToMainOrder();
            }
        });

        // A tap on the disabled button marks both fields as touched and forces the three editors
        // to validate, so every reason the order is invalid is shown at once.
        mainOrderButton.setOnDisabledClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityEditText.setTag(true);
                priceEditText.setTag(true);
                simpleSLEditor.setForceValidation(true);
                stopEditor.setForceValidation(true);
                limitEditor.setForceValidation(true);
                validate();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                cancelOCOOrder();
            }
        });

        toggleButtonBuy = (ToggleButton) findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) findViewById(R.id.RadioButtonSell);

        // Buy and sell behave as a radio pair: checking one unchecks the other, and unchecking the
        // only checked one checks it again. The stop/limit editors are given the opposite
        // direction to the trade.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switchTradeDirectionToBuy();
                    toggleButtonSell.setChecked(false);
                    updateQuantityThresholds();
                    stopEditor.setDirection("sell");
                    limitEditor.setDirection("sell");
                    simpleSLEditor.setDirection("sell");
                } else if(!toggleButtonSell.isChecked()){
                    toggleButtonBuy.setChecked(true);
                    return;
                }

                if(toggleButtonBuy.isChecked()) {
                    buyPriceTextViewWrapper.setTextColor(textSelectedColor);
                } else {
                    buyPriceTextViewWrapper.setTextColor(textNormalColor);
                }

                // Replaying the last tick recomputes the band from the new side's quote, which is
                // the offer for buy and the bid for sell.
                marketUpdated(lastPrice);
            }
        });

        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switchTradeDirectionToSell();
                    toggleButtonBuy.setChecked(false);
                    updateQuantityThresholds();
                    stopEditor.setDirection("buy");
                    limitEditor.setDirection("buy");
                    simpleSLEditor.setDirection("buy");
                } else if(!toggleButtonBuy.isChecked()) {
                    toggleButtonSell.setChecked(true);
                }

                if(toggleButtonSell.isChecked()) {
                    sellPriceTextViewWrapper.setTextColor(textSelectedColor);
                } else {
                    sellPriceTextViewWrapper.setTextColor(textNormalColor);
                }

                marketUpdated(lastPrice);
            }
        });

        Common.setPriceFilters(priceEditText.getEditText(), decimalPlaces);

        // Initial validation parses the fields, which also makes tradeQuantity and tradePrice
        // non-null before any save path can read them.
        enableButtonsIfPossible();
        updateQuantityThresholds();

        sellPriceTextView.setClickable(true);
        // Tapping a price passes the matching toggle to PriceClickListener, so the user can choose
        // a side from the quote itself.
        sellPriceTextView.setOnClickListener(new PriceClickListener(toggleButtonSell));

        buyPriceTextView.setClickable(true);
        buyPriceTextView.setOnClickListener(new PriceClickListener(toggleButtonBuy));

        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);

        // detects the soft keyboard being hidden and validates the focused field
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Treats the keyboard as shown when the root view is more than 100 dp shorter than
                // the window. Example: a 2000 px window, a 1200 px root and a density of 3 give a
                // 300 px limit, so the 800 px gap counts as shown. When the gap drops back, the
                // focused field is marked touched and validated, as if it had lost focus.
                int heightDiff = root.getRootView().getHeight() - root.getHeight();
                int diff = Common.dpToPx(100, root.getContext());
                if (heightDiff > diff) {
                    keyboardShown = true;
                } else if (keyboardShown){
                    keyboardShown = false;
                    View focused = root.findFocus();
                    if (focused != null) {
                        if(focused.equals(quantityEditText)) {
                            quantityEditText.setTag(true);
                        } else if(focused.equals(priceEditText)) {
                            priceEditText.setTag(true);
                        }
                        validate();
                    }
                }
            }
        });
        setTitle(info.getName());
        // The account button stays disabled while this screen is open.
        enableAccountButton(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        slSection = findViewById(R.id.SLOrdersSection);

        // Opens or collapses the stop/limit section and flips its arrow; initOrders clicks it in
        // code to open the section before loading pairs.
        SLSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(slSection.getVisibility() == View.VISIBLE) {
                    slSection.setVisibility(View.GONE);
                    SLSelector.setImageResource(R.drawable.ic_arrow_down_24dp);
                } else {
                    slSection.setVisibility(View.VISIBLE);
                    SLSelector.setImageResource(R.drawable.ic_arrow_up_24dp);
                }
            }
        });

        // Shows either the simple editor or the advanced section. Turning advanced mode on seeds
        // both advanced editors with one shared, empty stop/limit pair sized to the current trade
        // quantity; the simple editor's values are not copied across.
        advancedSlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                simpleSLEditor.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                findViewById(R.id.advanced_sl_section).setVisibility(isChecked ? View.VISIBLE : View.GONE);

                if (isChecked) {
                    ApiIfDoneDTO dto = new ApiIfDoneDTO();
                    ApiStopLimitOrderDTO stop = new ApiStopLimitOrderDTO();
                    ApiStopLimitOrderDTO limit = new ApiStopLimitOrderDTO();

                    if (tradeQuantity != null) {
                        stop.setQuantity(tradeQuantity.doubleValue());
                        limit.setQuantity(tradeQuantity.doubleValue());
                    }

                    dto.setStop(stop);
                    dto.setLimit(limit);

                    ApiIfDoneDTO[] dtos = new ApiIfDoneDTO[]{dto};
                    stopEditor.setOrders(dtos);
                    limitEditor.setOrders(dtos);
                }
            }
        });

        applyMarketInfo(info);

    }

    /**
     * Passes the market info to all three editors and sets the quantity field's filters, step,
     * minimum and maximum. The maximum depends on direction, so it uses whichever toggle is
     * checked at the time of the call.
     */
    private void applyMarketInfo(ApiMarketInformationDTO marketInfo) {
        if(marketInfo!=null) {
            simpleSLEditor.setMarketInfo(marketInfo);
            stopEditor.setMarketInfo(marketInfo);
            limitEditor.setMarketInfo(marketInfo);

            Common.setQuantityFilters(quantityEditText.getEditText(), marketInfo);
            quantityEditText.setIncrementStep(Common.calculateQuantityIncrementStep(Common.formatQuantityLowThresholdPure(marketInfo)));
            quantityEditText.setMin(Common.formatQuantityLowThresholdPure(marketInfo));
            quantityEditText.setMax(Common.formatQuantityHighThresholdPure(getDirection(), marketInfo));
        }
    }

    /**
     * Opens the section and chooses an editor for the pairs. One pair whose stop and limit
     * quantities exceed the trade quantity by at most 1e-05 goes to the simple editor, and
     * anything else to the advanced one. Example: with a trade of 10, stop 10 and limit 5 stay
     * simple, a stop of 12 switches to advanced, and two pairs are always advanced. A null
     * tradeQuantity skips the quantity check.
     */
    private void initOrders(ApiIfDoneDTO[] ordersPair) {
        if(ordersPair == null || ordersPair.length == 0) {
            return;
        }

        if (slSection.getVisibility() == View.GONE) {
            SLSelector.performClick();
        }

        // a single pair not exceeding the trade quantity fits the simple editor
        boolean simpleEditor=true;
        if(ordersPair.length == 1) {

            ApiStopLimitOrderDTO stop = ordersPair[0].getStop();
            ApiStopLimitOrderDTO limit = ordersPair[0].getLimit();

            if (tradeQuantity != null) {
                if (stop != null && (stop.getQuantity() - tradeQuantity.doubleValue()) > 1e-05) {
                    simpleEditor = false;
                }
                if (limit != null && (limit.getQuantity() - tradeQuantity.doubleValue()) > 1e-05) {
                    simpleEditor = false;
                }
            }
        } else {
            simpleEditor = false;

        }

        if(simpleEditor) {
            simpleSLEditor.setOrders(ordersPair);
        } else {
            // performClick fires the switch listener, which resets both advanced editors to an
            // empty pair; the setOrders calls right after replace it with the real pairs.
            if (!advancedSlSwitch.isChecked()) {
                advancedSlSwitch.performClick();
            }

            stopEditor.setOrders(ordersPair);
            limitEditor.setOrders(ordersPair);
        }
    }

    /**
     * In advanced mode the stop and limit editors' orders are combined by Common.createIfDone; in
     * simple mode the simple editor supplies its single pair.
     */
    private ApiIfDoneDTO[] getOrders() {
        if (advancedSlSwitch.isChecked()) {
            return Common.createIfDone(stopEditor.getOrders(), limitEditor.getOrders());
        }
        return simpleSLEditor.getSLOrderPair();
    }

    private void updateQuantityThresholds() {

    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        // The email action is hidden on this screen.
        ActivityHelper.showMenuItem (R.id.menu_email, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The action bar's up arrow follows the same save-and-return path as back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores order entered data into initially passed DTO
     */
    private void saveOrderData() {
        orderRequest.setDirection(toggleButtonBuy.isChecked() ? "buy" : "sell");
        orderRequest.setGuaranteed(false);

        // These are read without null checks; the validate call made during buildLayout has
        // already assigned both fields.
        orderRequest.setTriggerPrice(tradePrice.doubleValue());
        orderRequest.setQuantity(tradeQuantity.doubleValue());

    }

    /**
     * Example: an empty quantity field gives -1 and "1.5" gives 1.5; an empty price field gives 0.
     * The fallbacks fail the range and positive-price checks instead of throwing.
     */
    private void fetchEditTextValues() {
        try {
            tradeQuantity = new BigDecimal(quantityEditText.getEditText().getText().toString());
        } catch (NumberFormatException ex) {
            tradeQuantity = new BigDecimal(-1);
        }
        try {
            tradePrice = new BigDecimal(priceEditText.getEditText().getText().toString());
        } catch (NumberFormatException ex) {
            tradePrice = BigDecimal.ZERO;
        }
    }

    // enables the given button if present
    private void enableDisabledButton(View button) {
        if (button != null) {
            button.setEnabled(true);
        }
    }

    private void disableEnabledButton(View button) {
        if (button != null) {
            button.setEnabled(false);
        }
    }

    /**
     * Always allowed to cancel an existing order
     */
    private boolean useOrder() {
        // Example: a new order with quantity 0 has order id 0 and no positive quantity, so it
        // gives false, and goToMainOrder then returns null in place of the request.
        return ((tradeQuantity.compareTo(BigDecimal.ZERO) > 0 && tradePrice.compareTo(BigDecimal.ZERO) > 0
                && (toggleButtonBuy.isChecked() || toggleButtonSell.isChecked()))
                || (orderRequest.getOrderId() > 0)
                );

    }

    /**
     * Order could not be created if it is total invalid
     */
    private boolean isOrderCorrect() {
        // Accepts a positive price with a non-negative quantity, or price and quantity both zero,
        // and needs a chosen side. Example: quantity 5 at price 0 fails, 0 at 0 passes, and the -1
        // parse fallback fails.
        return (tradeQuantity.compareTo(BigDecimal.ZERO) >= 0 && (tradePrice.compareTo(BigDecimal.ZERO) > 0 ||
                (tradePrice.compareTo(BigDecimal.ZERO) == 0 && tradeQuantity.compareTo(BigDecimal.ZERO) == 0))
                && (toggleButtonBuy.isChecked() || toggleButtonSell.isChecked()));
    }

    /**
     * A passing validation enables the main button, and enables the stop/limit button only when
     * the controller reports associated orders as not allowed; any failure disables both.
     */
    private void enableButtonsIfPossible() {
        if (validate()) {
            enableDisabledButton(mainOrderButton);
            if (!getController().isAssociatedOrdersAllowed()) {
                enableDisabledButton(stopAndLimitButton);
            }
        } else {
            disableEnabledButton(mainOrderButton);
            disableEnabledButton(stopAndLimitButton);
        }
    }

    private boolean validate() {
        // It has side effects before any check: the fields are re-parsed and the current pairs are
        // written into orderRequest even when the order turns out to be invalid.
        fetchEditTextValues();
        ApiIfDoneDTO[] doneDTOs = getOrders();

        if(orderRequest!=null) {
            orderRequest.setIfDone(doneDTOs);
        }

        if(info == null) {
            return false;
        }
        // validatePrice only sets the price field's error text; the band check that affects the
        // result is repeated further down.
        validatePrice();

        boolean correct = true;

        // Example: with thresholds 1 and 100, a quantity of 0.5, or the -1 fallback, fails. The
        // high threshold is looked up for the current direction.
        if(tradeQuantity.compareTo(new BigDecimal(Common.getQuantityLowThresholdAsString(info))) < 0  ||
                tradeQuantity.compareTo(new BigDecimal(Common.getQuantityHighThresholdAsString(getDirection(), info)))> 0) {
            correct = false;

            // The range error appears only once the field has been touched, but it is cleared
            // whenever the quantity is back in range.
            if(quantityEditText.getTag() != null) {
                quantityEditText.setError(String.format("%s\n%s", Common.formatQuantityLowThreshold(info),
                        Common.formatQuantityHighThreshold(getDirection(), info)));
            }
        } else {
            quantityEditText.setError(null);
        }

        if(!(toggleButtonBuy.isChecked() || toggleButtonSell.isChecked())) {
            correct = false;
        }

        if (correct) {
            boolean validS;
            boolean validL;

            // The editors in use decide the stop/limit validity; the simple editor's single result
            // counts for both the stop and the limit side.
            if (advancedSlSwitch.isChecked()) {
                validS = stopEditor.validate();
                validL = limitEditor.validate();
            } else {
                validS = validL = simpleSLEditor.validate();
            }

            correct = correct & validS && validL;

            boolean isMT4 = getController().isMT4Account();
            // For MT4 accounts the request's pairs are passed to
            // ActivityHelper.updateIfDonesQuantity with the trade quantity in place of the sum
            // check below.
            if (isMT4) {
                if (orderRequest != null)
                    ActivityHelper.updateIfDonesQuantity(tradeQuantity, orderRequest.getIfDone());
            } else {
                // The stop quantities and the limit quantities are summed separately, and each
                // total must not exceed the trade quantity. Example: a trade of 10 with stops of 6
                // and 5 totals 11 and fails, while limits of 6 and 4 total exactly 10 and pass.
                int len = (doneDTOs == null) ? 0 : doneDTOs.length;
                double summStop = 0;
                double summLimit = 0;

                for (int i = 0; i < len; i++) {
                    ApiIfDoneDTO currentDTO = doneDTOs[i];

                    if (currentDTO.getStop() != null) {
                        summStop += currentDTO.getStop().getQuantity();
                    }
                    if (currentDTO.getLimit() != null) {
                        summLimit += currentDTO.getLimit().getQuantity();
                    }
                }

                if (summStop > tradeQuantity.doubleValue() || summLimit > tradeQuantity.doubleValue()) {
                    correct = false;
                }
            }
            correct = correct & tradePrice.compareTo(BigDecimal.ZERO) > 0;

            // The trigger price must lie outside the minimum distance band around the market price.
            if (!TextUtils.isEmpty(thresholdLowText) && !TextUtils.isEmpty(thresholdHighText)
                    && tradePrice.compareTo(new BigDecimal(thresholdHighText)) < 0
                    && tradePrice.compareTo(new BigDecimal(thresholdLowText)) > 0) {
                correct = false;
            }
        }

        return correct;
    }

    /**
     * The error is shown only once the price field has been touched. A price below 1e-05 counts as
     * missing and gets the same between-bounds message.
     */
    private void validatePrice() {
        if(TextUtils.isEmpty(thresholdLowText) || TextUtils.isEmpty(thresholdHighText)) {
            return;
        }
        BigDecimal low = new BigDecimal(this.thresholdLowText);
        BigDecimal high = new BigDecimal(this.thresholdHighText);
        if (priceEditText.getTag() != null) {

            // the trigger price must lie outside the minimum distance band around the market price
            if(!(tradePrice.doubleValue()<1e-05) && (tradePrice.compareTo(high) >= 0 ||
                    tradePrice.compareTo(low) <= 0)) {
                priceEditText.setError(null);
            } else
                priceEditText.setError(getString(R.string.price_error_between, this.thresholdLowText, this.thresholdHighText));
        }
    }

    private String getDirection() {
        // Any state other than buy checked reads as sell.
        return toggleButtonBuy.isChecked() ? "buy" : "sell";
    }

    private void switchTradeDirectionToBuy() {
        // Validation runs before the check; setChecked fires the toggle listener only when the
        // checked state actually changes.
        enableButtonsIfPossible();
        toggleButtonBuy.setChecked(true);
    }

    private void switchTradeDirectionToSell() {
        enableButtonsIfPossible();
        toggleButtonSell.setChecked(true);
    }

    /**
     * Goes back to main order creation/editing process.
     */
    private void goToMainOrder() {

        Intent result = new Intent();
        // The entered values are saved even when invalid; the result code below tells the caller
        // whether to accept them.
        saveOrderData();
        boolean isMT4 = getController().isMT4Account();

        if (isMT4) {
            if (orderRequest != null)
                ActivityHelper.updateIfDonesQuantity(tradeQuantity, orderRequest.getIfDone());
        }

        // When useOrder is false, a null OCO order is returned, meaning nothing is attached.
        result.putExtra("com.garvatix.ifx.intent_extra.oco_order_bean", useOrder() ? orderRequest : null);

        if(getIntent().hasExtra("com.garvatix.ifx.intent_extra.main_order_id")) {
            if(mainOrderRequest!=null) {
                result.putExtra("com.garvatix.ifx.intent_extra.order_bean", mainOrderRequest);
            }
        }

        // Example: an existing order returned with quantity 0 and price 0 passes isOrderCorrect
        // and gives RESULT_OK. An order with a quantity but price 0 gives RESULT_CANCELED, unless
        // it has no order id, in which case useOrder is false and the result is OK with a null OCO
        // extra.
        setResult(isOrderCorrect() || !useOrder() ? RESULT_OK : RESULT_CANCELED, result);

        finish();
        overridePendingTransition(R.anim.reverse_rotate, R.anim.rotate);
    }

    /**
     * Returns RESULT_OK whatever the input. An existing OCO order, one with an id above 0, is sent
     * back with quantity 0; a new, unsaved one adds no OCO extra. The fetched main order goes back
     * when the screen was opened for one.
     */
    private void cancelOCOOrder() {

        Intent result = new Intent();

        if(getIntent().hasExtra("com.garvatix.ifx.intent_extra.main_order_id")) {
            if(mainOrderRequest!=null) {
                result.putExtra("com.garvatix.ifx.intent_extra.order_bean", mainOrderRequest);
            }
        }

        if(orderRequest.getOrderId() > 0) {
            orderRequest.setQuantity(0);
            result.putExtra("com.garvatix.ifx.intent_extra.oco_order_bean", orderRequest);
        }

        setResult(RESULT_OK, result);

        finish();
        overridePendingTransition(R.anim.reverse_rotate, R.anim.rotate);
    }

    @Override
    public void marketUpdated(StreamingPriceDTO marketPrices) {
        // Ticks for other markets are ignored, since the list version forwards every entry it
        // receives.
        if(marketPrices == null || marketPrices.getMarketId() != info.getMarketId()) {
            return;
        }
        lastPrice = marketPrices;

        // orderRequest is non-null here: onResume creates it before subscribing to the stream.
        orderRequest.setBidPrice(marketPrices.getBid());
        orderRequest.setOfferPrice(marketPrices.getOffer());
        orderRequest.setAuditId(marketPrices.getAuditId());

        // The quantity limits and hint are refreshed on every tick from the current direction and
        // market info.
        quantityEditText.setMin(Common.formatQuantityLowThresholdPure(info));
        quantityEditText.setMax(Common.formatQuantityHighThresholdPure(getDirection(), info));
        quantityEditText.getEditText().setHint(getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(info)));

        // Price zoom is used only for FX markets that are not options.
        boolean isThisFxMarket = Common.isFXMarket(info) && !Common.isOptionMarket(info);
        sellPriceTextView.setUseZoom(isThisFxMarket);
        buyPriceTextView.setUseZoom(isThisFxMarket);

        Common.applyPriceToView(marketPrices.getOffer(), buyPriceTextView, decimalPlaces);
        Common.applyPriceToView(marketPrices.getBid(), sellPriceTextView, decimalPlaces);
        // This validation still sees the band from the previous tick; the bounds computed below
        // apply from the next validate call.
        enableButtonsIfPossible();

        // The band is centred on the quote for the chosen side and extends the market's minimum
        // distance in ticks each way. Example: if a tick were 0.0001, a quote of 1.2000 and a
        // distance of 5 would give 1.1995 and 1.2005.
        double quote = "buy".equalsIgnoreCase(getDirection()) ? marketPrices.getOffer() : marketPrices.getBid();
        double minDistance = OrderMinDistanceHelper.getMinDistanceInTicks(quote, false, info);
        PriceInTicks priceInTicks  = new PriceInTicks(quote, info);

        thresholdLowText = Common.roundPrice(priceInTicks.subtract(minDistance).ToPrice(), decimalPlaces);
        thresholdHighText = Common.roundPrice(priceInTicks.add(minDistance).ToPrice(), decimalPlaces);

        updatePriceThresholds(thresholdLowText, thresholdHighText);

    }

    private void updatePriceThresholds(String low, String high) {
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> marketPrices) {
        if(marketPrices == null || marketPrices.size() == 0) {
            return;
        }
        for(int i=0;i< marketPrices.size();i++) {
            marketUpdated(marketPrices.get(i));
        }
    }

    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] orders) {

    }

    @Override
    public void updateOrder(ApiStopLimitOrderDTO order) {
        mainOrderRequest = new NewStopLimitOrderRequestDTO();
        fillMainOrderRequest(mainOrderRequest, order);

        orderRequest = Common.cloneOcoOrder(mainOrderRequest.getOcoOrder());

        completeDataReceived = true;

        fillOrderFields();

        if (orderRequest.getDirection().equals("buy")) {
            toggleButtonSell.setEnabled(false);
        } else {
            toggleButtonBuy.setEnabled(false);
        }

        initOrders(orderRequest != null ? orderRequest.getIfDone() : null);

        enableInputFields(true);
    }

    private void enableInputFields(boolean enable) {
        // Enabling restores both focus modes on the two input fields.
        if(enable) {
            priceEditText.setFocusable(true);
            priceEditText.setFocusableInTouchMode(true);
            quantityEditText.setFocusable(true);
            quantityEditText.setFocusableInTouchMode(true);
        } else {
            priceEditText.setFocusable(false);
            quantityEditText.setFocusable(false);
        }
    }

    @Override
    public int getMarketId() {
        return info.getMarketId();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The request is saved so rotation keeps the user's edits; onRestoreInstanceState runs
        // before onResume, which keeps this copy unless the intent still carries the caller's
        // order.
        outState.putSerializable(STATE_KEY_ORDER_REQUES, orderRequest);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        orderRequest = (NewStopLimitOrderRequestDTO) state.getSerializable(STATE_KEY_ORDER_REQUES);
    }

    @Override
    public void onValidationCompleted(boolean success) {
        if(advancedSlSwitch.isChecked()) {
            validate();
        }
    }
}
