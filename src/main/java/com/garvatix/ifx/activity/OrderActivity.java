/*
 * Drives the screen for placing a new stop/limit entry order on one market, or for amending an
 * existing one. Streamed prices arrive through marketUpdated, which stores bid, offer and audit id
 * on the working request and recomputes a minimum-distance band around the price. Each edit then
 * runs validate, which parses the text fields into tradeQuantity and tradePrice and decides
 * whether the place, OCO and stop-and-limit buttons are enabled. completeFillOrderRequest copies
 * the screen state into orderRequest and gives the if-done and OCO legs their directions and
 * account before the request is sent, saved or compared. In amend mode initialOrderRequest keeps a
 * snapshot of the passed order, and isOrderAmended keeps the place button disabled until something
 * differs from it. Listeners added in onResume are removed in onPause, and a send sets
 * isOrderAmendRequested so validation fails until orderResponse shows its result.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceClickListener;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.AdvancedSLEditor;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.GoodTillWidget;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.SimpleSLEditor;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.ValuePickerWidget;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderActivity extends BaseTradeActivity implements MarketStreamingListener,
		OrdersListListener, OrderResultListener, MarketInformationListener, GoodTillWidget.ValueUpdatedListener,
		BaseSLEditor.ValidationResultListener, BaseSLEditor.SLValueChangeListener
{
	public static final  String TRADE_ORIGIN        = "Order Activity";
	/**
	 * Request code for the OCO screen; onActivityResult reads the returned OCO order only when the
	 * returned code matches this one.
	 */
	private static final int    OCO_ORDER_REQUEST_CODE = 0;
	/**
	 * completeFillOrderRequest writes this into orderRequest before every save or send, so the
	 * main order always goes out as not guaranteed.
	 */
	public static final  boolean DEFAULT_GUARANTEED = false;
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; the two methods must
	 * use the same strings.
	 */
	private static final String STATE_KEY_INITIALLY_OPENED_OCO_ORDER = "initiallyOpenedOcoOrder";
	private static final String STATE_KEY_INITIAL_ORDER_REQUEST      = "initialOrderRequest";
	private static final String STATE_KEY_ORDER_REQUEST              = "orderRequest";
	private static final String STATE_KEY_RECEIVED_FLAG              = "completeDataReceived";

	/**
	 * If true then screen field values should not be cleared
	 * after return from other activity (OcoOrderActivity)
	 */
	private boolean retainFieldValues = false;

	private FlatPriceView              buyPriceTextView, sellPriceTextView;
	/**
	 * Wrappers over the two price views, used only to recolour the price of the selected
	 * direction.
	 */
	private ITextView                  buyPriceTextViewWrapper, sellPriceTextViewWrapper;
	/**
	 * Market the order is for. It is read from the intent in buildLayout and replaced when
	 * updateMarketInformation delivers an entry with the same market id; most methods dereference
	 * it, so it must be set before anything else runs.
	 */
	private ApiMarketInformationDTO    info;
	private GoodTillWidget             goodTillWidget;
	private ValuePickerWidget          quantityEditText;
	/**
	 * Trigger price picker; its text is parsed into tradePrice by fetchEditTextValues.
	 */
	private ValuePickerWidget          priceEditText;
	private ToggleButton               toggleButtonBuy, toggleButtonSell;
	/**
	 * Place or update button; when disabled, a tap still reaches the disabled-click listener set
	 * in buildLayout, which forces every field to show its errors.
	 */
	private ClickButton                placeOrderButton;
	private Button                     ocoOrderButton;
	private View                       stopAndLimitButton;
	private TextView					expiresOnTextView;
	private ApiTradingAccountDTO       tradingAccount;
	/**
	 * Working request that gets edited and sent. Bid, offer, audit id, OCO order and expiry are
	 * set on it directly; the remaining fields are copied from the widgets by
	 * completeFillOrderRequest.
	 */
	private NewStopLimitOrderRequestDTO orderRequest;
	/**
	 * Parsed from the text fields by fetchEditTextValues: unreadable quantity text becomes -1 and
	 * unreadable price text becomes zero, and validate rejects both.
	 */
	private BigDecimal                 tradeQuantity   = BigDecimal.ZERO;
	private BigDecimal                tradePrice      = BigDecimal.ZERO;
	/**
	 * Number of price decimals from the market info; 0 when the market's value is not an integer
	 * string.
	 */
	private int                        decimalPlaces;
	/**
	 * Set by the first streamed price for this market and cleared in each onResume, so validate
	 * fails until a price arrives after resuming.
	 */
	private boolean                    isMarketsAvailable;
	/**
	 * Rounded bounds of the minimum-distance band around the current price; empty until the first
	 * price, and while empty the band check is skipped.
	 */
	private String                     thresholdLowText, thresholdHighText;
	/**
	 * Snapshot of the order being amended; null means a new order. isOrderAmended compares against
	 * it, and completeFillOrderRequest takes the order id, auto rollover and account id from it.
	 */
	private NewStopLimitOrderRequestDTO initialOrderRequest;
	/**
	 * Last streamed price for this market, replayed by the direction toggles so the band follows
	 * the newly chosen side; null before the first update, which marketUpdated ignores.
	 */
	private StreamingPriceDTO lastPrice;
	/**
	 * Set once the OCO screen has been opened for a main order id; orderResponse then reports a
	 * send as a new order unless an order bean was also passed.
	 */
	private boolean initiallyOpenedOcoOrder = false;
	/**
	 * Processing dialog shown while a request is in flight; cancelled in orderResponse and
	 * dismissed when the connection leaves the logged-in state.
	 */
	private AlertDialog dialog;
	/**
	 * true while a place or amend request is in progress.
	 */
	private boolean isOrderAmendRequested;
	private View                       root;
	/**
	 * validate returns false while this is false. It is set by fillOrderFields, updateOrder, the
	 * main-order-id path in buildLayout and state restore.
	 */
	private boolean completeDataReceived = false;
	private SwitchCompat hedgeCheckBox;
	/**
	 * Whether the amended order already had an OCO order; passed on to the OCO screen.
	 */
	private boolean hadOcoOrder = false;
	/**
	 * Price text colours for the unselected and selected direction, read from styled attributes in
	 * buildLayout.
	 */
	private int                        textNormalColor;
	private int                        textSelectedColor;
	/**
	 * Tracks the soft keyboard so the layout listener acts only on the transition from shown to
	 * hidden.
	 */
	protected boolean keyboardShown = false;
	/**
	 * Recreated in each onResume after the previous one is dismissed; orderResponse shows its
	 * dialogs through it.
	 */
	LookupsHelper lookupHelper;

	PlaneMarketStatusSelector selector;
	IconHolder                holder;
	private View       indicator;
	private SwitchCompat advancedSlSwitch;
	private ImageButton        SLSelector;
	private View        slSection;
	SimpleSLEditor     simpleSLEditor;
	AdvancedSLEditor   stopEditor;
	AdvancedSLEditor   limitEditor;

	/**
	 * Analytics key used as the success outcome in orderResponse: place-successful by default,
	 * switched to amend-successful in amend mode.
	 */
	private AppAnalyzer.GroupKey key;

	public OrderActivity()
	{
		key = AppAnalyzer.KEY_ORDER_PLACE_SUCCESSFUL;
	}

	/**
	 * Copies a request into the widgets and the stop/limit editors. Direction and hedge are
	 * applied only in amend mode, where the hedge switch is also locked. Applicability GFD, GTC
	 * and GTD (any case) map onto the good-till widget, and any other value leaves the widget as
	 * it is.
	 */
	private void fillOrderFields(NewStopLimitOrderRequestDTO order)
	{
		Common.setText(quantityEditText.getEditText(), Common.decimalFormat(order.getQuantity()));
		// Kept in step with the text here because initOrders, called below, compares if-done
		// quantities with tradeQuantity and must see this order's quantity, not the previous field
		// value.
		tradeQuantity = new BigDecimal(order.getQuantity());

		Common.setText(priceEditText.getEditText(), Common.roundPrice(order.getTriggerPrice(), decimalPlaces));

		Intent intent = getIntent();

		if (intent.hasExtra("com.garvatix.ifx.intent_extra.order_bean"))
		{
			if (order.getDirection().equals("buy"))
				toggleButtonBuy.setChecked(true);
			else if (order.getDirection().equals("sell"))
				toggleButtonSell.setChecked(true);

			hedgeCheckBox.setChecked(order.getPositionMethodId() == Common.ORDER_MODE_HEDGE);
			hedgeCheckBox.setEnabled(false);
		}

		if ("GFD".equalsIgnoreCase(order.getApplicability()))
		{
			goodTillWidget.setDayEndSelected(true);
		}
		else if ("GTC".equalsIgnoreCase(order.getApplicability()))
		{
			goodTillWidget.setCancelledSelected(true);
		}
		else if ("GTD".equalsIgnoreCase(order.getApplicability()))
		{
			// A GTD order without an expiry leaves the widget's date unchanged.
			if (order.getExpiryDateTimeUTC() != null)
				goodTillWidget.setGoodUntilDate(order.getExpiryDateTimeUTC());
		}

		initOrders(order.getIfDone());
		// Set last so validation can pass only once the fields and editors hold the order's
		// values.
		completeDataReceived = true;
	}

	/**
	 * Decides whether the place button may be enabled. A new order always counts as changed.
	 * Otherwise quantity and price differences above 1e-05 count, so 1000 against 1000.000001 is
	 * unchanged while 1000 against 1001 is changed; then a direction change, leaving the original
	 * good-till choice, a changed or missing GTD expiry, a changed OCO order or changed if-done
	 * orders.
	 */
	private boolean isOrderAmended()
	{
		if (initialOrderRequest == null)
		{
			// new order creation
			return true;
		}

		if (Math.abs(tradeQuantity.doubleValue() - initialOrderRequest.getQuantity()) > 1e-05 ||
				Math.abs(tradePrice.doubleValue() - initialOrderRequest.getTriggerPrice()) > 1e-05 ||
				(toggleButtonBuy.isChecked() && !initialOrderRequest.getDirection().equals("buy")) ||
				(toggleButtonSell.isChecked() && !initialOrderRequest.getDirection().equals("sell")))
		{
			return true;
		}

		if ("GFD".equals(initialOrderRequest.getApplicability()) && !goodTillWidget.isDayEndSelected())
		{
			return true;
		}

		if ("GTC".equals(initialOrderRequest.getApplicability()) && !goodTillWidget.isCancelledSelected())
		{
			return true;
		}

		if ("GTD".equals(initialOrderRequest.getApplicability()))
		{
			// For GTD the expiry on orderRequest, set through setDate by the widget, must equal
			// the original one; a missing original expiry always counts as a change.
			if (!goodTillWidget.isTimeSelected() || initialOrderRequest.getExpiryDateTimeUTC() == null ||
					!initialOrderRequest.getExpiryDateTimeUTC().equals(orderRequest.getExpiryDateTimeUTC()))
			{
				return true;
			}
		}

		// The if-dones on orderRequest are the ones validate last copied from the editors, so this
		// compares the editors' current state with the original.
		return isOcoAmended() || Common.isStopLimitOrderAmended(initialOrderRequest.getIfDone(), orderRequest.getIfDone());
	}

	/**
	 * The XOR is true when exactly one side has an OCO order, meaning one was added or removed.
	 * With both present, quantity and trigger price use the same 1e-05 tolerance as the main
	 * order, and then direction and the OCO order's own if-dones are compared.
	 */
	private boolean isOcoAmended()
	{
		if ((initialOrderRequest.getOcoOrder() == null) ^ (orderRequest.getOcoOrder() == null))
			return true;

		if (initialOrderRequest.getOcoOrder() == null && orderRequest.getOcoOrder() == null)
			return false;

		if (Math.abs(initialOrderRequest.getOcoOrder().getQuantity() - orderRequest.getOcoOrder().getQuantity()) > 1e-05 ||
				Math.abs(initialOrderRequest.getOcoOrder().getTriggerPrice() - orderRequest.getOcoOrder().getTriggerPrice()) > 1e-05 ||
				!orderRequest.getOcoOrder().getDirection().equals(initialOrderRequest.getOcoOrder().getDirection()))
		{
			return true;
		}

		return Common.isStopLimitOrderAmended(initialOrderRequest.getOcoOrder().getIfDone(), orderRequest.getOcoOrder().getIfDone());
	}

	/**
	 * Handles one streamed price. Prices for other markets and null, such as lastPrice before any
	 * update, are ignored. Bid, offer and audit id are stored on orderRequest so they travel with
	 * the request; the price views are refreshed, buttons are re-evaluated and the
	 * minimum-distance band is recomputed.
	 */
	@Override
	public void marketUpdated(StreamingPriceDTO bean)
	{
		if (bean == null || bean.getMarketId() != info.getMarketId())
			return;

		lastPrice = bean;
		isMarketsAvailable = true;
		orderRequest.setBidPrice(bean.getBid());
		orderRequest.setOfferPrice(bean.getOffer());
		orderRequest.setAuditId(bean.getAuditId());
		setTitle(info.getName());

		// Zoomed price display only for FX markets that are not option markets.
		final boolean useZoom = Common.isFXMarket(info) && !Common.isOptionMarket(info);
		sellPriceTextView.setUseZoom(useZoom);
		buyPriceTextView.setUseZoom(useZoom);

		Common.applyPriceToView(bean.getOffer(), buyPriceTextView, decimalPlaces);
		Common.applyPriceToView(bean.getBid(), sellPriceTextView, decimalPlaces);
		// Runs before the band below is recomputed, so this validation still uses the previous
		// band; the band from this price takes effect on the next validation.
		enableDisabledButtonsIfPossible();

		//calculate price thresholds
		double price;
		double estimatePrice;
		// The band centres on the offer for a buy order and on the bid for a sell order, while
		// estimatePrice takes the opposite side and goes to the simple editor.
		if ("buy".equalsIgnoreCase(getDirection()))
		{
			price = bean.getOffer();
		}
		else
		{
			price = bean.getBid();
		}
		if ("buy".equalsIgnoreCase(getDirection()))
		{
			estimatePrice = bean.getBid();
		}
		else
		{
			estimatePrice = bean.getOffer();
		}
		// Band example: if the minimum distance is 5 ticks and the tick arithmetic turns a price
		// of 1.2000 into 1.1995 and 1.2005, then with four decimal places the texts become
		// "1.1995" and "1.2005", and validate rejects any trigger strictly between them, such as
		// 1.2000.
		final double minDistance = OrderMinDistanceHelper.getMinDistanceInTicks(price, false, info);
		final PriceInTicks ticks = new PriceInTicks(price, info);
		final double lessThanBid = ticks.subtract(minDistance).ToPrice();
		final double moreThanBid = ticks.add(minDistance).ToPrice();

		thresholdLowText = Common.roundPrice(lessThanBid, decimalPlaces);
		thresholdHighText = Common.roundPrice(moreThanBid, decimalPlaces);
		updatePriceThresholds(thresholdLowText, thresholdHighText);

		// The simple editor follows the live price only while no positive trigger price has been
		// typed; after that the price TextWatcher feeds it the typed value.
		if (simpleSLEditor != null && tradePrice.compareTo(BigDecimal.ZERO) <= 0)
		{
			simpleSLEditor.updatePrice(price);
			simpleSLEditor.updateEstimatePrice(estimatePrice);
		}

	}

	/**
	 * Re-applied when updateMarketInformation delivers fresh info, so the editors' market data and
	 * the quantity picker's step, minimum and maximum follow the latest values. The maximum
	 * depends on the direction at call time.
	 */
	private void applyMarketInfo(ApiMarketInformationDTO info)
	{
		if (info != null) {
			simpleSLEditor.setMarketInfo(info);
			stopEditor.setMarketInfo(info);
			limitEditor.setMarketInfo(info);
			Common.setQuantityFilters(quantityEditText.getEditText(), info);
			quantityEditText.setIncrementStep(Common.calculateQuantityIncrementStep(Common.formatQuantityLowThresholdPure(info)));
			quantityEditText.setMin(Common.formatQuantityLowThresholdPure(info));
			quantityEditText.setMax(Common.formatQuantityHighThresholdPure(getDirection(), info));
		}
	}

	/**
	 * Applies each price in order; the single-price handler filters out other markets.
	 */
	@Override
	public void marketUpdated(List<StreamingPriceDTO> price)
	{
		for (int i = 0; i < price.size(); i++)
		{
			marketUpdated(price.get(i));
		}
	}

	/**
	 * Builds a separate request from an order field by field, recursing into its OCO order; null
	 * in gives null out. buildLayout calls it twice so initialOrderRequest and orderRequest start
	 * as two distinct objects with equal values.
	 */
	private NewStopLimitOrderRequestDTO saveInitialRequest(ApiStopLimitOrderDTO source)
	{
		if (source == null)
			return null;

		NewStopLimitOrderRequestDTO copy = new NewStopLimitOrderRequestDTO();
		copy.setApplicability(source.getApplicability());
		copy.setAutoRollover(source.isAutoRollover());
		copy.setDirection(source.getDirection());
		copy.setExpiryDateTimeUTC(source.getExpiryDateTimeUTC());
		copy.setQuantity(source.getQuantity());
		copy.setTriggerPrice(source.getTriggerPrice());
		copy.setGuaranteed(source.isGuaranteed());
		copy.setPositionMethodId(source.getPositionMethodId());
		copy.setOcoOrder(saveInitialRequest(source.getOcoOrder()));
		// If-dones are copied through Common.cloneIfDone rather than assigned directly.
		copy.setIfDone(Common.cloneIfDone(source.getIfDone()));
		copy.setTradingAccountId(source.getTradingAccountId());
		copy.setMarketId(source.getMarketId());
		copy.setOrderId(source.getOrderId());

		return copy;
	}

	/**
	 * Registers for order results, streaming prices, order lists and market information, starts
	 * streaming this market and asks for the cached price so the screen can fill without waiting
	 * for a live tick.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Any helper from an earlier resume is dismissed before a new one replaces it.
		if(lookupHelper != null) {
			lookupHelper.dismiss();
		}
		lookupHelper = new LookupsHelper(this);
		updateTradingAccount(getSessionSettings().getCurrentAccountId());
		// Reset so validation fails until a price for this market arrives again after resuming.
		isMarketsAvailable = false;
		if (orderRequest == null)
		{
			orderRequest = new NewStopLimitOrderRequestDTO();
		}
		getController().addOrderResultListener(this);
		getController().addMarketStreamingListener(this);
		getController().streamMarket(info.getMarketId(), true);
		getController().addOrderListListener(this);
		getController().addMarketInformationListener(this);
		// Runs while isMarketsAvailable is false, so this pass leaves the place, OCO and
		// stop-and-limit buttons disabled.
		enableDisabledButtonsIfPossible();
		getController().requestMarketStreamingCache(this, new int[]{info.getMarketId()});
		updateTimeDateFields();
	}

	/**
	 * Shows the market expiry date when the market info has one; otherwise the label keeps its
	 * text.
	 */
	protected void updateTimeDateFields()
	{
		if(info != null && info.getExpiryUtc() != null) {
			this.expiresOnTextView.setText(Common.formatDate(info.getExpiryUtc().getTime(), this));
		}
	}

	/**
	 * Mirrors onResume: hides the stop editor's pop-ups, dismisses lookups, stops streaming and
	 * unregisters every listener added there, so no controller callbacks reach the paused screen.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		stopEditor.hidePopUps();
		if(lookupHelper != null) {
			lookupHelper.dismiss();
		}
		getController().removeOrderResultListener(this);
		getController().streamMarket(info.getMarketId(), false);
		getController().removeMarketStreamingListener(this);
		getController().removeOrderListListener(this);
		getController().removeMarketInformationListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Runs first so the saved orderRequest reflects the current widgets, including direction,
		// applicability and if-dones.
		completeFillOrderRequest();
		outState.putSerializable(STATE_KEY_INITIAL_ORDER_REQUEST, this.initialOrderRequest);
		outState.putSerializable(STATE_KEY_ORDER_REQUEST, this.orderRequest);
		outState.putBoolean(STATE_KEY_RECEIVED_FLAG, this.completeDataReceived);
		outState.putBoolean(STATE_KEY_INITIALLY_OPENED_OCO_ORDER, this.initiallyOpenedOcoOrder);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		this.initialOrderRequest = (NewStopLimitOrderRequestDTO) savedInstanceState.getSerializable(STATE_KEY_INITIAL_ORDER_REQUEST);
		this.orderRequest = (NewStopLimitOrderRequestDTO) savedInstanceState.getSerializable(STATE_KEY_ORDER_REQUEST);
		// fillOrderFields sets completeDataReceived to true, so the saved flag is read afterwards
		// to restore its real value.
		fillOrderFields(this.orderRequest);
		this.completeDataReceived = savedInstanceState.getBoolean(STATE_KEY_RECEIVED_FLAG);

		if (orderRequest.getExpiryDateTimeUTC() != null)
		{
			setDate(orderRequest.getExpiryDateTimeUTC());
		}
	}

	/**
	 * Inflates the screen, wires widgets and listeners, and chooses new-order or amend mode from
	 * the intent. Order matters: info and decimalPlaces must be read before the editors and price
	 * filters use them, the toggle listeners must exist before the intent direction is applied,
	 * and the amend-mode fill runs after every listener is attached so the listeners react to the
	 * filled values.
	 */
	@Override
	protected void buildLayout(Bundle savedInstanceState)
	{
		// retrieve styled attributes (indices within TradeStyledAttrs)
		final TypedArray typedArray = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
		// Indices into TradeStyledAttrs; white is used when the theme does not set the attribute.
		textNormalColor = typedArray.getColor(31, Color.WHITE);
		textSelectedColor = typedArray.getColor(28, Color.WHITE);
		// Recycled as soon as the two colours are read, as TypedArray requires.
		typedArray.recycle();

		setContentView(R.layout.screen_order);
		selector = new PlaneMarketStatusSelector(this);
		advancedSlSwitch = (SwitchCompat) findViewById(R.id.AdvancedSLSwitch);
		SLSelector = (ImageButton) findViewById(R.id.SLSectionSelector);

		holder = new IconHolder((ImageView) findViewById(R.id.market_status));
		stopEditor = (AdvancedSLEditor) findViewById(R.id.advanced_stop_section);
		limitEditor = (AdvancedSLEditor) findViewById(R.id.advanced_limit_section);
		simpleSLEditor = (SimpleSLEditor) findViewById(R.id.simple_sl_section);
		indicator = findViewById(com.dralevan.investforex.R.id.indicator);
		expiresOnTextView = (TextView) findViewById(R.id.orderExpiresOn);
		quantityEditText = (ValuePickerWidget) findViewById(R.id.QuantityEditText);
		priceEditText = (ValuePickerWidget) findViewById(R.id.PriceEditText);
		placeOrderButton = (ClickButton) findViewById(R.id.PlaceOrderButton);
		stopAndLimitButton = findViewById(R.id.StopAndLimitButton);
		ocoOrderButton = (Button) findViewById(R.id.OCOOrderButton);
		root = findViewById(R.id.root);
		goodTillWidget = (GoodTillWidget) findViewById(R.id.goodTillWidget);
		buyPriceTextView = (FlatPriceView) findViewById(R.id.BuyPriceTextView);
		sellPriceTextView = (FlatPriceView) findViewById(R.id.SellPriceTextView);
		hedgeCheckBox = (SwitchCompat) findViewById(R.id.HedgeCheckBox);
		slSection = findViewById(R.id.SLOrdersSection);
		toggleButtonBuy = (ToggleButton) findViewById(R.id.RadioButtonBuy);
		toggleButtonSell = (ToggleButton) findViewById(R.id.RadioButtonSell);
		final OrderActivity context = this;

		info = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");

		stopEditor.setMarketInfo(info);
		stopEditor.setGuaranteedOrderDisabled(true);
		limitEditor.setMarketInfo(info);
		simpleSLEditor.setMarketInfo(info);
		simpleSLEditor.setEmptyValuesAsErrors(false);

		if (orderRequest == null) // Init the bean
		{
			orderRequest = new NewStopLimitOrderRequestDTO();
		}

		ApiStopLimitOrderDTO orderBeanUpdate = null;

		// An existing order was passed in: amend mode
		if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.order_bean"))
		{
			getController().setCurrActionState((byte) 11);
			orderBeanUpdate = (ApiStopLimitOrderDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.order_bean");
			// The passed order is copied twice: initialOrderRequest keeps the original for
			// comparison and orderRequest is the copy that gets edited.
			this.initialOrderRequest = saveInitialRequest(orderBeanUpdate);
			this.orderRequest = saveInitialRequest(orderBeanUpdate);
			hadOcoOrder = orderBeanUpdate.getOcoOrder() != null;
			setKey(AppAnalyzer.KEY_ORDER_AMEND_SUCCESSFUL);
			setText(placeOrderButton, R.string.update_order);
		}

		try
		{
			decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
		}
		catch (NumberFormatException ex)
		{
			Log.w(TAG, "Could not parse info.getPriceDecimalPlaces(): " + info.getPriceDecimalPlaces());
			// With 0 decimals prices are rounded to whole numbers throughout the screen.
			decimalPlaces = 0;
		}

		// All three editors report validation results and value changes back here, which keeps
		// orderRequest and the buttons in step with them.
		stopEditor.requireAssociatedLabels(false);
		stopEditor.setValidationResultListener(this);
		stopEditor.setSlValueChangeListener(this);
		limitEditor.requireAssociatedLabels(false);
		limitEditor.setValidationResultListener(this);
		limitEditor.setSlValueChangeListener(this);

		simpleSLEditor.updateStopLimitLabels(false);
		simpleSLEditor.setValidationResultListener(this);
		simpleSLEditor.setSlValueChangeListener(this);
		simpleSLEditor.setEmptyValuesAsErrors(false);



		if (info.getExpiryUtc() != null)
		{
			expiresOnTextView.setText(Common.formatDate(info.getExpiryUtc().getTime(), this));
		}

		hideExpiredOnIfNeed();

		// Leaving the quantity or price field marks it as touched by setting its tag. validate and
		// validatePrice show field errors only for tagged fields, so errors stay hidden until the
		// user has left a field once.
		View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					if (view.equals(quantityEditText))
					{
						quantityEditText.setTag(true);
						validate();
					}
					else if (view.equals(priceEditText))
					{
						priceEditText.setTag(true);
						validate();
					}
				}
			}
		};

		quantityEditText.setOnFocusChangeListener(onFocusChange);
		priceEditText.setOnFocusChangeListener(onFocusChange);
		priceEditText.setMin(new BigDecimal(0));
		// When the picker is first used with no value (null or the widget's default), it starts
		// from the mid price of the displayed sell and buy prices; for example 1.1000 and 1.1002
		// give 1.1001, computed with DECIMAL128 precision.
		priceEditText.onPreValueChange(new ValuePickerWidget.PreChangeListener()
		{
			@Override
			public void onValueChange(final ValuePickerWidget fpw, final BigDecimal newVal, int action)
			{
				if (newVal == null || newVal.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0)
				{
					fpw.setDecimalPlaces(decimalPlaces);
					fpw.setInitValue(new BigDecimal(sellPriceTextView.getText()).add(new BigDecimal(buyPriceTextView.getText())).divide(new BigDecimal(2), MathContext.DECIMAL128));
				}
			}
		});
		priceEditText.setNeedToFillTrailingZeroes(true);
		priceEditText.setDecimalPlaces(decimalPlaces);
		prepareToggleCellButtons();

		// Limit-up or long-only markets disable selling; limit-down or close-only markets disable
		// buying.
		if (info.getLimitUp() || info.getLongPositionOnly())
		{
			disableEnabledButton(toggleButtonSell);
		}
		else
		{
			enableDisabledButton(toggleButtonSell);
		}
		if (info.getLimitDown() || info.getCloseOnly())
		{
			disableEnabledButton(toggleButtonBuy);
		}
		else
		{
			enableDisabledButton(toggleButtonBuy);
		}
		goodTillWidget.setValueUpdatedListener(this);
		buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
		sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);

		// enableDisabledButtonsIfPossible runs first because its validate call re-parses the text
		// into tradeQuantity; the editors then receive the new quantity.
		quantityEditText.getEditText().addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				enableDisabledButtonsIfPossible();
				stopEditor.setQuantity((tradeQuantity != null) ? tradeQuantity.doubleValue() : 0);
				limitEditor.setQuantity((tradeQuantity != null) ? tradeQuantity.doubleValue() : 0);
				simpleSLEditor.setQuantity((tradeQuantity != null) ? tradeQuantity.doubleValue() : 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});
		Common.setPriceFilters(priceEditText.getEditText(), decimalPlaces);

		// The intent's quantity fills the field only on a fresh start; after recreation the
		// restored state is used instead.
		if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.quantity_amount") && (savedInstanceState == null))
		{
			Common.setText(quantityEditText.getEditText(), Common.formatQuantity(getIntent().getDoubleExtra("com.garvatix.ifx.intent_extra.quantity_amount", 0d)));
		}

		// Same order as the quantity watcher: validation refreshes tradePrice first, and then
		// every editor gets the typed price as both reference and estimate price.
		priceEditText.getEditText().addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				enableDisabledButtonsIfPossible();
				double price = tradePrice != null ? tradePrice.doubleValue() : 0;
				stopEditor.updatePrice(price);
				stopEditor.updateEstimatePrice(price);
				limitEditor.updatePrice(price);
				limitEditor.updateEstimatePrice(price);
				simpleSLEditor.updatePrice(price);
				simpleSLEditor.updateEstimatePrice(price);
			}
		});
		priceEditText.getEditText().setKeyListener(new SimpleDigitsKeyListener(false, true));

		// Opens the OCO screen with the market, any current OCO order and the chosen direction;
		// its result comes back in onActivityResult.
		ocoOrderButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(context, OcoOrderActivity.class);
				i.putExtra("com.garvatix.ifx.intent_extra.market_info", info);
				i.putExtra("com.garvatix.ifx.intent_extra.had_oco_order", hadOcoOrder);
				if (orderRequest.getOcoOrder() != null)
				{
					i.putExtra("com.garvatix.ifx.intent_extra.oco_order_bean", orderRequest.getOcoOrder());
				}
				i.putExtra("com.garvatix.ifx.intent_extra.trade_direction", toggleButtonBuy.isChecked() ? "buy" : "sell");
				if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.order_bean"))
				{
					// the main order is passed under the order bean key, not the OCO order bean key
					i.putExtra("com.garvatix.ifx.intent_extra.order_bean", getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.order_bean"));
				}
				// Opening the OCO screen for a main order id records that it has been opened,
				// which changes how orderResponse reports a later send.
				if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.main_order_id"))
				{
					initiallyOpenedOcoOrder = true;
					i.putExtra("com.garvatix.ifx.intent_extra.main_order_id", getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.main_order_id"));
				}
				startActivityForResult(i, OCO_ORDER_REQUEST_CODE);
				overridePendingTransition(R.anim.reverse_rotate, R.anim.rotate);
			}
		});
		// Sends the order. A prelogin session gets a login prompt and nothing is sent.
		placeOrderButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (Controller.getInstance().isPreloginMode())
				{
					ActivityHelper.showLoginPrompt(OrderActivity.this, R.string.login_prompt_trade);
					return;
				}

				// When offline, a generated network-error response goes through orderResponse so
				// the usual error dialog appears, and no request is sent.
				if (!getController().isConnected())
				{
					ApiTradeOrderResponseDTO response = Common.generateNetworkErrorResponse(0);
					orderResponse(response);
					flashConnectionState();
					return;
				}

				AppAnalyzer.start(AppAnalyzer.KEY_ORDER_PLACE);
				// Set before the button refresh so validate fails and the buttons disable while
				// the request is in flight; the error dialog in orderResponse clears it, and every
				// button of the success dialog closes the screen.
				isOrderAmendRequested = true;
				enableDisabledButtonsIfPossible();
				fetchEditTextValues();
				dialog = new CustomAlertDialogBuilder(OrderActivity.this)
						.setLayout(R.layout.section_alert_dialog_without_buttons)
						.setTitle(R.string.processing_request)
						.setMessage(R.string.your_request_is_being_processed)
						.setCancelable(true)
						.show();
				// Copies the widgets into orderRequest after the processing dialog is up and
				// before the request is built.
				completeFillOrderRequest();

				// MT4 accounts: sync if-done quantities with the trade quantity
				if (getController().isMT4Account())
				{
					ActivityHelper.updateIfDonesQuantity(tradeQuantity, orderRequest  == null ? null : orderRequest.getIfDone());
				}

				// In amend mode with the simple editor shown, associated orders that still sit in
				// the advanced editors with an order id above 0 are appended as zero-quantity
				// copies; isDeletedSLOrder treats such zero-quantity entries as deleted.
				if (initialOrderRequest != null)
				{
					if (!advancedSlSwitch.isChecked())
					{
						List<ApiStopLimitOrderDTO> stopOrders = checkOldOrders(stopEditor.getOrders());
						List<ApiStopLimitOrderDTO> limitOrders = checkOldOrders(limitEditor.getOrders());
						if (stopOrders.size()  > 0 || limitOrders.size() > 0)
						{
							ApiIfDoneDTO[] ifDones = Common.createIfDone(stopOrders, limitOrders);
							orderRequest.setIfDone(Common.addIfDone(orderRequest.getIfDone(), ifDones));
						}
					}
					getController().requestUpdateStopLimitOrder(orderRequest, info.isDma(), null);
				}
				else
				{
					getController().requestNewStopLimitOrder(orderRequest, info.isDma(), null);
					// The typed quantity is remembered per market; buildLayout reads it back to
					// prefill the field for the next new order on that market.
					getController().putMarketQuantity("" + orderRequest.getMarketId(), quantityEditText.getEditText().getText().toString());
				}
				// The deal-time measurement is stopped in orderResponse.
				Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
			}
		});

		// A tap on the disabled place button marks every field and editor for validation so all
		// current errors become visible.
		placeOrderButton.setOnDisabledClickListener(new View.OnClickListener() {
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
		// The hedge section appears only when the controller allows both AOP and hedging; its
		// starting state comes from the default-hedge preference.
		if (getController().allowAOP() && getController().allowHedge())
		{
			boolean hedgeDefaultValue = PreferenceManager.getDefaultSharedPreferences(
					getBaseContext()).getBoolean("preference_default_hedge_settings", false);
			hedgeCheckBox.setChecked(hedgeDefaultValue);

			findViewById(R.id.hedge_section).setVisibility(View.VISIBLE);


			findViewById(R.id.HedgeInfoButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					new CustomAlertDialogBuilder(context)
							.setLayout(R.layout.section_alert_dialog_ok)
							.setTitle(R.string.information)
							.setMessage(R.string.trade_will_hedge)
							.setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							})
							.show();
				}
			});
		}

		updateQuantityThresholds();

		// Applied after the toggle listeners are attached, so checking a toggle also sets the
		// editor directions and the price colour.
		if ("sell".equals(getIntent().getStringExtra("com.garvatix.ifx.intent_extra.trade_direction")))
		{
			toggleButtonSell.setChecked(true);
		}
		if ("buy".equals(getIntent().getStringExtra("com.garvatix.ifx.intent_extra.trade_direction")))
		{
			toggleButtonBuy.setChecked(true);
		}

		sellPriceTextView.setClickable(true);
		sellPriceTextView.setOnClickListener(new PriceClickListener(toggleButtonSell));

		buyPriceTextView.setClickable(true);
		buyPriceTextView.setOnClickListener(new PriceClickListener(toggleButtonBuy));

			//depends on height of keyboard
			ViewTreeObserver obs = root.getViewTreeObserver();
			// A gap of more than 100dp between the root view and the window counts as an open soft
			// keyboard. When it closes, the focused field is marked as touched and validated, so
			// its errors show as if the user had left it.
			ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					int heightDiff = root.getRootView().getHeight() - root.getHeight();
					int contentViewTop = Common.dpToPx(100, root.getContext());

					if (heightDiff > contentViewTop)
					{
						keyboardShown = true;
					}
					else if (keyboardShown)
					{
						keyboardShown = false;
						View focusView = root.findFocus();
						if (focusView != null)
						{
							if (focusView.equals(quantityEditText))
							{
								quantityEditText.setTag(true);
							}
							else if (focusView.equals(priceEditText))
							{
								priceEditText.setTag(true);
							}
							validate();
						}
					}
				}
			};
			obs.addOnGlobalLayoutListener(globalLayoutListener);

		setTitle(R.string.order);
		enableAccountButton(false);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Toggles the stop/limit section and revalidates, since validate checks the editors only
		// while that section is visible.
		SLSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandSLSectionVisibility(!(slSection.getVisibility() == View.VISIBLE));
				enableDisabledButtonsIfPossible();
			}
		});

		// Moves orders between the simple and advanced editors when the mode changes, then
		// rebuilds orderRequest and the button states.
		advancedSlSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						switchToAdvancedSLMode(b);
						// In amend mode the original if-dones are taken here so the advanced
						// editors can show them before the server answers.
						ApiIfDoneDTO[] ifDoneCopy = initialOrderRequest != null
								? Common.cloneIfDone(initialOrderRequest.getIfDone()) : null;
						if (b) {
							// When associated orders are allowed, the simple editor's stop/limit
							// pair moves into both advanced editors.
							if (isAssociatedOrdersAllowed()) {
								ApiIfDoneDTO[] pair = simpleSLEditor.getSLOrderPair();
								stopEditor.setOrders(pair);
								limitEditor.setOrders(pair);
							} else {
								// Otherwise the editors are seeded only while both are empty: from
								// the original if-dones, or from the simple pair when there are
								// none. Forced validation then shows any errors at once.
								if (stopEditor.getOrders().size() == 0 &&
										limitEditor.getOrders().size() == 0) {
									// set ifDone before API response come
									if (ifDoneCopy == null || ifDoneCopy.length <= 0){
										ifDoneCopy = simpleSLEditor.getSLOrderPair();
									}
									stopEditor.setOrders(ifDoneCopy);
									stopEditor.setForceValidation(true);
									limitEditor.setOrders(ifDoneCopy);
									limitEditor.setForceValidation(true);
								}
							}
						} else {
							// Switching back merges the advanced stops and limits into the simple
							// editor.
							simpleSLEditor.setOrders(Common.createIfDone(
									stopEditor.getOrders(), limitEditor.getOrders()));
						}
						completeFillOrderRequest();
						enableDisabledButtonsIfPossible();
					}
				});
		// init ui in update mode

		if (orderBeanUpdate != null)
		{
			// Runs after every listener is attached, so the filled direction, quantity and price
			// reach the toggle and text listeners. The opposite direction is then disabled, so an
			// amended order keeps its side.
			fillOrderFields(saveInitialRequest(orderBeanUpdate));

			if (orderBeanUpdate.getDirection().equals("buy"))
			{
				toggleButtonSell.setEnabled(false);
			}
			else
			{
				toggleButtonBuy.setEnabled(false);
			}
		}

		// Quantity remembered for this market fills only a new order's empty field, so the intent
		// quantity wins when one was given.
		if ((this.initialOrderRequest ==  null) &&
				TextUtils.isEmpty(quantityEditText.getEditText().getText().toString())) {
			String quantity = getController().getMarketQuantities("" + info.getMarketId());
			if (!TextUtils.isEmpty(quantity)) {
				quantityEditText.getEditText().setText(quantity);
			}
		}

		// In amend mode the original if-dones are also loaded into the editors, choosing simple or
		// advanced display.
		if (initialOrderRequest != null) {
			initOrders(Common.cloneIfDone(initialOrderRequest.getIfDone()));
		}

		// Opened with a main order id and the OCO screen not yet opened: go straight to the OCO
		// screen and mark data complete so validation can pass when this screen shows again.
		if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.main_order_id") && !initiallyOpenedOcoOrder) {
			ocoOrderButton.performClick();
			completeDataReceived = true;
		}

		applyMarketInfo(info);
	}

	private boolean isAssociatedOrdersAllowed()
	{
		return Controller.getInstance().isAssociatedOrdersAllowed();
	}

	/**
	 * setChecked fires the switch listener only when the state actually changes, so a call from
	 * initOrders runs the mode-switch logic, while the call made from inside the listener does not
	 * re-enter it.
	 */
	private void switchToAdvancedSLMode(boolean b) {
		advancedSlSwitch.setChecked(b);
		simpleSLEditor.setVisibility(b ? View.GONE : View.VISIBLE);
		findViewById(R.id.advanced_sl_section).setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows or hides the stop/limit section and flips the arrow icon to match.
	 */
	private void expandSLSectionVisibility(boolean newState) {
		slSection.setVisibility(newState ? View.VISIBLE : View.GONE);
		SLSelector.setImageResource(newState ? R.drawable.ic_arrow_up_24dp : R.drawable.ic_arrow_down_24dp);
	}

	/**
	 * Returns zero-quantity copies of the orders that already exist on the server (order id above
	 * 0) and drops new ones. For example, orders with ids 55 and 0 give a single copy of order 55
	 * with quantity 0.0.
	 */
	private List<ApiStopLimitOrderDTO> checkOldOrders(List<ApiStopLimitOrderDTO> orders)
	{
		List<ApiStopLimitOrderDTO> newOrders = new ArrayList<>();
		for (ApiStopLimitOrderDTO order : orders)
		{
			if (order.getOrderId() > 0)
			{
				ApiStopLimitOrderDTO changed = Common.cloneSl(order);
				changed.setQuantity(0.0);
				newOrders.add(changed);
			}
		}
		return newOrders;
	}

	/**
	 * Loads if-dones into the editors and opens the section; null or empty input changes nothing.
	 * Simple mode is used only for exactly one if-done whose quantities equal the trade quantity,
	 * whose stop is neither guaranteed nor trailing, and whose legs do not exceed the trade
	 * quantity. For example, a stop of 1000 on a 1000 order goes to the simple editor, while a
	 * trailing stop goes to the advanced editors.
	 */
	private void initOrders(ApiIfDoneDTO[] orders) {
		if (orders == null || orders.length == 0) {
			return;
		}

		expandSLSectionVisibility(true);

		if (orders != null && orders.length == 1 && slQuantitiesAreSameAsMainQuantity(orders) &&
				isAllStopsAreNormalType(orders))
		{
			ApiStopLimitOrderDTO stop = orders[0].getStop();
			ApiStopLimitOrderDTO limit = orders[0].getLimit();

			boolean canDisplayOrdersInSimpleMode = true;

			// Legs above the trade quantity by more than 0.00001 can't be shown in the simple
			// editor.
			if (tradeQuantity != null) {
				if ((stop != null && stop.getQuantity() - tradeQuantity.doubleValue() > 0.00001) ||
						(limit != null && limit.getQuantity() - tradeQuantity.doubleValue() > 0.00001)) {
					canDisplayOrdersInSimpleMode = false;
				}

			}
			if(canDisplayOrdersInSimpleMode)
			{
				simpleSLEditor.setOrders(orders);
				return;
			}
		}
		stopEditor.setOrders(orders);
		limitEditor.setOrders(orders);
		switchToAdvancedSLMode(true);
		enableDisabledButtonsIfPossible();
	}

	/**
	 * Reads the if-dones from whichever editor mode the switch shows; advanced stops and limits
	 * are combined into if-done pairs.
	 */
	private ApiIfDoneDTO[] getOrders() {
		if (advancedSlSwitch.isChecked()) {
			return Common.createIfDone(stopEditor.getOrders(), limitEditor.getOrders());
		} else {
			return simpleSLEditor.getSLOrderPair();
		}
	}

	/**
	 * @return true if every stop or limit order (or both) contain the exact same quantity as trade quantity field.
	 * Separate quantities in stop or limit ifDones are considered to be wrong.
	 */
	private boolean slQuantitiesAreSameAsMainQuantity(ApiIfDoneDTO[] orders) {

		// Quantities at or below 0.00001 count as absent. compareTo ignores scale, so a trade
		// quantity of 1000.0 matches a leg of 1000.
		for (ApiIfDoneDTO order : orders)
		{
			double stopQuantity = order.getStop() != null ?
					order.getStop().getQuantity() : 0;
			double limitQuantity = order.getLimit() != null ?
					order.getLimit().getQuantity() : 0;
			if ((stopQuantity > 0.00001 &&
					tradeQuantity.compareTo(BigDecimal.valueOf(stopQuantity)) != 0) ||
					(limitQuantity > 0.00001 &&
							tradeQuantity.compareTo(BigDecimal.valueOf(limitQuantity)) != 0)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A null array counts as all-normal; a guaranteed stop, or a trailing distance above 0.00001,
	 * makes it false.
	 */
	private boolean isAllStopsAreNormalType(ApiIfDoneDTO[] orders) {
		if (orders == null) {
			return true;
		}
		for (ApiIfDoneDTO order : orders) {
			ApiStopLimitOrderDTO stop = order.getStop();
			if (stop != null &&
					(stop.isGuaranteed() || stop.getTrailingDistance() > 0.00001)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);
		// The email menu item is hidden on this screen.
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow behaves like the back button.
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Makes the two toggles a radio pair that can't both be off: checking one unchecks the other,
	 * and unchecking the only checked one re-checks it. The editors get the opposite direction, in
	 * line with the opposite direction completeFillOrderRequest gives if-done legs. Each change
	 * recolours the selected price and replays lastPrice so the band follows the new side.
	 */
	private void prepareToggleCellButtons()
	{
		toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				if (b)
				{
					toggleButtonSell.setChecked(false);
					updateQuantityThresholds();
					enableDisabledButtonsIfPossible();
					simpleSLEditor.setDirection("sell");
					stopEditor.setDirection("sell");
					limitEditor.setDirection("sell");
				}
				else if (!b && !toggleButtonSell.isChecked())
				{
					// Re-checking fires this listener again with b true, which then runs the
					// checked branch.
					toggleButtonBuy.setChecked(true);
				}

				if (toggleButtonBuy.isChecked())
					buyPriceTextViewWrapper.setTextColor(textSelectedColor);
				else
					buyPriceTextViewWrapper.setTextColor(textNormalColor);

				marketUpdated(lastPrice);
			}
		});

		toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				if (b)
				{
					toggleButtonBuy.setChecked(false);
					updateQuantityThresholds();
					enableDisabledButtonsIfPossible();
					simpleSLEditor.setDirection("buy");
					stopEditor.setDirection("buy");
					limitEditor.setDirection("buy");
				}
				else if (!b && !toggleButtonBuy.isChecked())
				{
					toggleButtonSell.setChecked(true);
				}

				if (toggleButtonSell.isChecked())
					sellPriceTextViewWrapper.setTextColor(textSelectedColor);
				else
					sellPriceTextViewWrapper.setTextColor(textNormalColor);

				marketUpdated(lastPrice);
			}
		});
	}

	protected AppAnalyzer.GroupKey getKey()
	{
		return key;
	}

	private void setKey(AppAnalyzer.GroupKey key)
	{
		this.key = key;
	}

	/**
	 * Starts from the account for the market's settings type; with multiple accounts, the
	 * session's current account replaces it when the controller can find it.
	 */
	private void updateTradingAccount(String newAccountId)
	{
		this.tradingAccount = getController().getTradingAccount(info.getMarketSettingsTypeId());
		if (getController().isMultipleAccount())
		{
			ApiTradingAccountDTO account = getController().findTradingAccountById(newAccountId);
			if (account != null)
			{
				this.tradingAccount = account;
			}
		}
	}

	private void hideExpiredOnIfNeed()
	{
		// 24-hour markets and markets without an expiry hide the expiry row.
		if (info.getMarket24H() || info.getExpiryUtc() == null)
		{
			findViewById(R.id.expires_on_section).setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the screen state into orderRequest and normalises its legs; does nothing while no
	 * trading account is known. Applicability is GTD if a time is selected, else GFD if day end is
	 * selected, else GTC, and any non-GTD order has its expiry cleared. In amend mode the order
	 * id, auto rollover and original account id are kept so the update targets the same order.
	 */
	private void completeFillOrderRequest()
	{
		if (tradingAccount == null)
		{
			return;
		}
		int tradingAccountId = tradingAccount.getTradingAccountId();
		if (this.initialOrderRequest != null)
		{
			this.orderRequest.setOrderId(this.initialOrderRequest.getOrderId());
			this.orderRequest.setAutoRollover(this.initialOrderRequest.getAutoRollover());
			tradingAccountId = this.initialOrderRequest.getTradingAccountId();
		}
		this.orderRequest.setGuaranteed(DEFAULT_GUARANTEED);
		this.orderRequest.setDirection(toggleButtonBuy.isChecked() ? "buy" : "sell");
		this.orderRequest.setApplicability(goodTillWidget.isTimeSelected() ? "GTD" : goodTillWidget.isDayEndSelected() ? "GFD" : "GTC");
		if (!goodTillWidget.isTimeSelected())
		{
			this.orderRequest.setExpiryDateTimeUTC(null);
		}
		// The if-dones are rebuilt from the editors on every call, so the direction and account
		// changes below apply to fresh entries.
		this.orderRequest.setIfDone(getOrders());
		this.orderRequest.setMarketId(info.getMarketId());

		this.orderRequest.setTriggerPrice(this.tradePrice.doubleValue());
		this.orderRequest.setQuantity(this.tradeQuantity.doubleValue());
		this.orderRequest.setTradingAccountId(tradingAccountId);
		if (hedgeCheckBox.isChecked())
			this.orderRequest.setPositionMethodId(Common.ORDER_MODE_HEDGE);
		else
			this.orderRequest.setPositionMethodId(Common.ORDER_MODE_NON_HEDGE);

		// set up direction of IfDones (opposite to the main order)
		if (this.orderRequest.getIfDone() != null)
		{
			String ifDoneDirection;
			// For example a buy order gets sell stops and limits, and both legs carry the same
			// account id with their OCO link cleared.
			if (this.orderRequest.getDirection().equals("buy"))
			{
				ifDoneDirection = "sell";
			}
			else
			{
				ifDoneDirection = "buy";
			}

			for (int i = 0; i < this.orderRequest.getIfDone().length; i++)
			{
				if (this.orderRequest.getIfDone()[i].getLimit() != null)
				{
					this.orderRequest.getIfDone()[i].getLimit().setDirection(ifDoneDirection);
					this.orderRequest.getIfDone()[i].getLimit().setTradingAccountId(tradingAccountId);
					this.orderRequest.getIfDone()[i].getLimit().setOcoOrder(null);
				}
				if (this.orderRequest.getIfDone()[i].getStop() != null)
				{
					this.orderRequest.getIfDone()[i].getStop().setDirection(ifDoneDirection);
					this.orderRequest.getIfDone()[i].getStop().setTradingAccountId(tradingAccountId);
					this.orderRequest.getIfDone()[i].getStop().setOcoOrder(null);
				}
			}
		}

		//set up OCO orders
		if (this.orderRequest.getOcoOrder() != null)
		{
			// The OCO order shares the main order's applicability, expiry, prices, audit id,
			// market, rollover, account and position method; only its own direction, quantity,
			// trigger price and if-dones remain as set on the OCO screen.
			this.orderRequest.getOcoOrder().setApplicability(this.orderRequest.getApplicability());
			this.orderRequest.getOcoOrder().setAuditId(this.orderRequest.getAuditId());
			this.orderRequest.getOcoOrder().setBidPrice(this.orderRequest.getBidPrice());
			this.orderRequest.getOcoOrder().setExpiryDateTimeUTC(this.orderRequest.getExpiryDateTimeUTC());
			this.orderRequest.getOcoOrder().setOfferPrice(this.orderRequest.getOfferPrice());
			this.orderRequest.getOcoOrder().setMarketId(this.orderRequest.getMarketId());
			this.orderRequest.getOcoOrder().setAutoRollover(this.orderRequest.getAutoRollover());
			this.orderRequest.getOcoOrder().setTradingAccountId(tradingAccountId);
			this.orderRequest.getOcoOrder().setPositionMethodId(this.orderRequest.getPositionMethodId());
			String directionOCO;
			// Its if-dones take the side opposite the OCO order's own direction, not the main
			// order's.
			if ("buy".equals(this.orderRequest.getOcoOrder().getDirection()))
			{
				directionOCO = "sell";
			}
			else
			{
				directionOCO = "buy";
			}

			//set up direction of IfDones
			if (this.orderRequest.getOcoOrder().getIfDone() != null)
			{
				for (int i = 0; i < this.orderRequest.getOcoOrder().getIfDone().length; i++)
				{
					if (this.orderRequest.getOcoOrder().getIfDone()[i].getLimit() != null)
					{
						this.orderRequest.getOcoOrder().getIfDone()[i].getLimit().setDirection(directionOCO);
						this.orderRequest.getOcoOrder().getIfDone()[i].getLimit().setTradingAccountId(tradingAccountId);
						this.orderRequest.getOcoOrder().getIfDone()[i].getLimit().setOcoOrder(null);
						this.orderRequest.getOcoOrder().getIfDone()[i].getLimit().setMarketId(this.orderRequest.getMarketId());
					}
					if (this.orderRequest.getOcoOrder().getIfDone()[i].getStop() != null)
					{
						this.orderRequest.getOcoOrder().getIfDone()[i].getStop().setDirection(directionOCO);
						this.orderRequest.getOcoOrder().getIfDone()[i].getStop().setTradingAccountId(tradingAccountId);
						this.orderRequest.getOcoOrder().getIfDone()[i].getStop().setOcoOrder(null);
						this.orderRequest.getOcoOrder().getIfDone()[i].getStop().setMarketId(this.orderRequest.getMarketId());
					}
				}
			}
		}
	}

	/**
	 * Enables the given view if it is not null.
	 *
	 * @param button view to be enabled
	 */
	private void enableDisabledButton(View button)
	{
		if (button != null)
		{
			button.setEnabled(true);
		}
	}

	/**
	 * Disables the given view if it is not null.
	 *
	 * @param button view to be disabled
	 */
	private void disableEnabledButton(View button)
	{
		if (button != null)
		{
			button.setEnabled(false);
		}
	}

	/**
	 * Enables or disables the action buttons depending on the validation result.
	 */
	private void enableDisabledButtonsIfPossible()
	{
		if (validate())
		{
			// The stop-and-limit button is enabled only when the controller does not allow
			// associated orders.
			if (!getController().isAssociatedOrdersAllowed())
				enableDisabledButton(stopAndLimitButton);

			enableDisabledButton(ocoOrderButton);
			// Valid input alone is not enough: an amend with no changes keeps the place button
			// disabled.
			if (isOrderAmended())
			{
				enableDisabledButton(placeOrderButton);
			}
			else
			{
				disableEnabledButton(placeOrderButton);
			}
			enableInputFields(true);
		}
		else
		{
			disableEnabledButton(stopAndLimitButton);
			disableEnabledButton(placeOrderButton);
			disableEnabledButton(ocoOrderButton);
			// Even when validation fails, the good-till widget stays usable whenever price and
			// quantity are positive, so the expiry can be set before the rest is valid.
			enableGoodUntilIfPossible();
		}
	}

	/**
	 * Re-reads the fields, puts the current if-dones on orderRequest and returns whether the
	 * request may be sent. Checks in order: data received, a GTD expiry when a time is chosen,
	 * quantity within the market's low and high limits for the current direction, a direction
	 * chosen, valid editors when their section is visible, if-done quantity totals, the distance
	 * band, a positive price, a received price and no request in flight.
	 */
	private boolean validate()
	{
		fetchEditTextValues();

		ApiIfDoneDTO[] ifDones = getOrders();

		if (orderRequest != null){
			// The if-dones are stored before any early return, so orderRequest holds the editors'
			// values even when validation fails.
			orderRequest.setIfDone(ifDones);
		}

		if (!completeDataReceived)
		{
			return false;
		}

		if (goodTillWidget.isTimeSelected() && orderRequest.getExpiryDateTimeUTC() == null)
		{
			return false;
		}

		if (info != null)
		{
			validatePrice();
			// Example: with limits 1000 and 500000, a quantity of 500 fails here and, once the
			// field has been left, shows both limits as its error.
			if (tradeQuantity.compareTo(new BigDecimal(Common.getQuantityLowThresholdAsString(info))) >= 0 &&
					tradeQuantity.compareTo(new BigDecimal(Common.getQuantityHighThresholdAsString(getDirection(), info))) <= 0)
			{
				quantityEditText.setError(null);
				if (!toggleButtonBuy.isChecked() && !toggleButtonSell.isChecked())
				{
					return false;
				}
				else
				{
					boolean areOrdersValid;
					if (slSection.getVisibility() == View.VISIBLE) {
						// both editors are validated so that each shows its errors
						areOrdersValid = advancedSlSwitch.isChecked() ?
								(stopEditor.validate() & limitEditor.validate()) :
								simpleSLEditor.validate() ;
					} else {
						areOrdersValid = true;
					}

					if (getController().isMT4Account())
					{
						if (orderRequest != null)
						{
							ActivityHelper.updateIfDonesQuantity(tradeQuantity, orderRequest.getIfDone());
						}
					}
					else
					{
						//checks if sl orders quantity are higher than total quantity
						int ordersCount = (ifDones == null) ? 0 :  ifDones.length;
						double stopsQuantity = 0;
						double limitsQuantity = 0;

						for (int i = 0; i < ordersCount; i++)
						{
							ApiIfDoneDTO temp = ifDones[i];

							if (temp.getStop() != null)
							{
								stopsQuantity += temp.getStop().getQuantity();
							}
							if (temp.getLimit() != null)
							{
								limitsQuantity += temp.getLimit().getQuantity();
							}
						}

						if (stopsQuantity > tradeQuantity.doubleValue() || limitsQuantity > tradeQuantity.doubleValue())
						{
							return false;
						}
					}

					// The trigger price must lie outside the minimum distance band around the
					// market price.
					if (!TextUtils.isEmpty(thresholdLowText) && !TextUtils.isEmpty(thresholdHighText)
							&& tradePrice.compareTo(new BigDecimal(thresholdHighText)) < 0
							&& tradePrice.compareTo(new BigDecimal(thresholdLowText)) > 0)
					{
						return false;
					}

					// The price and in-flight checks come last, so an otherwise valid form keeps
					// the buttons off before the first price arrives and while a request is out.
					return areOrdersValid &&
							tradePrice.compareTo(BigDecimal.ZERO) > 0 && isMarketsAvailable && !isOrderAmendRequested;
				}
			}
			else
			{
				if (quantityEditText.getTag() != null)
				{
					quantityEditText.setError(String.format("%s\n%s", Common.formatQuantityLowThreshold(info), Common.formatQuantityHighThreshold(getDirection(), info)));
				}
			}
		}
		return false;
	}

	/**
	 * Only sets or clears the price field's error and has no effect on validate's result. It is
	 * skipped until a band exists and until the field has been left; a price below 1e-05 is also
	 * an error, and the message names both limits.
	 */
	private void validatePrice()
	{
		if (TextUtils.isEmpty(thresholdLowText) || TextUtils.isEmpty(thresholdHighText))
		{
			return;
		}
		final BigDecimal low = new BigDecimal(thresholdLowText);
		final BigDecimal high = new BigDecimal(thresholdHighText);
		if (priceEditText.getTag() != null)
		{
			// the price must be positive and lie outside the (low, high) band
			boolean error = tradePrice.doubleValue() < 1e-05 || (tradePrice.compareTo(high) < 0 && tradePrice.compareTo(low) > 0);
			if (error)
			{
				priceEditText.setError(getString(R.string.price_error_between, thresholdLowText, thresholdHighText));
			}
			else
			{
				priceEditText.setError(null);
			}
		}
	}

	private String getDirection()
	{
		// Anything other than a checked buy toggle, including neither toggle checked, counts as
		// sell.
		return toggleButtonBuy.isChecked() ? "buy" : "sell";
	}

	private void setDate(Date date)
	{
		// Only orderRequest holds the expiry; completeFillOrderRequest clears it again unless a
		// time is selected.
		orderRequest.setExpiryDateTimeUTC(date);
	}

	/**
	 * An OK result from the OCO screen replaces or removes the OCO order, and any other result
	 * leaves it as it was. retainFieldValues is set after any result, so later updateOrder
	 * callbacks no longer overwrite the edited fields.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == OCO_ORDER_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				if (data.hasExtra("com.garvatix.ifx.intent_extra.oco_order_bean"))
				{
					this.orderRequest.setOcoOrder((NewStopLimitOrderRequestDTO) data.getSerializableExtra("com.garvatix.ifx.intent_extra.oco_order_bean"));
				}
				else
				{
					this.orderRequest.setOcoOrder(null);
				}
			}
		}
		retainFieldValues = true;
	}

	/**
	 * Check if the diff has neither a limit nor a stop order.
	 *
	 * @param diff to test.
	 * @return true if diff doesn't contain modifications.
	 */
	public static boolean isEmptySlOrder(ApiIfDoneDTO diff)
	{
		return diff.getLimit() == null && diff.getStop() == null;
	}

	/**
	 * Check if SL order is user defined as "Delete it".
	 *
	 * @param diff to check.
	 * @return true when SL order is deleted.
	 */
	public static boolean isDeletedSLOrder(ApiIfDoneDTO diff)
	{
		// Quantities under 1e-05 count as deleted, so a zero-quantity copy from checkOldOrders
		// qualifies, as does a diff with neither leg.
		return (diff.getLimit() == null || diff.getLimit().getQuantity() < 1e-05) &&
				(diff.getStop() == null || diff.getStop().getQuantity() < 1e-05);
	}

	/**
	 * Empty text also throws NumberFormatException in the BigDecimal constructor, so an empty
	 * quantity becomes -1 and an empty price becomes zero.
	 */
	private void fetchEditTextValues()
	{
		try
		{
			tradeQuantity = new BigDecimal(quantityEditText.getEditText().getText().toString());
		}
		catch (NumberFormatException e)
		{
			tradeQuantity = new BigDecimal(-1);
		}

		try
		{
			tradePrice = new BigDecimal(priceEditText.getEditText().getText().toString());
		}
		catch (NumberFormatException e)
		{
			tradePrice = BigDecimal.ZERO;
		}
	}

	/**
	 * Stops the deal-time measurement started at send, reports the result as an update or a new
	 * order, and shows an error dialog or a confirmation dialog through the lookup helper. The
	 * error dialog clears isOrderAmendRequested on OK or cancel so the user can retry; the
	 * confirmation dialog can't be cancelled and each of its buttons closes the screen.
	 */
	@Override
	public void orderResponse(final ApiTradeOrderResponseDTO response)
	{
		final boolean error = !Common.isTradeSuccessful(response);
		final Resources res = getResources();

		Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);

		// Counts as an update when an existing order was passed, or when a main order id was
		// passed and the OCO screen was not opened for it from here.
		boolean amend = this.getIntent().hasExtra("com.garvatix.ifx.intent_extra.order_bean") || 
				(this.getIntent().hasExtra("com.garvatix.ifx.intent_extra.main_order_id") && !this.initiallyOpenedOcoOrder);
		if (amend) {
			TrackingUtils.sendUpdateOrderEvent(info, orderRequest, 
					Controller.getInstance().getLegalPartyUniqueReference(), response);
		} else {
			TrackingUtils.sendOrderEvent(info, orderRequest,
					Controller.getInstance().getLegalPartyUniqueReference(), response);
		}

		lookupHelper.runWithLookups(7, new Runnable()
		{
			@Override
			public void run()
			{
				if (error)
				{
					// Confirmation values below come from the screen fields, not from the
					// response, apart from the order id.
					tradeDialog = new TradeDialogBuilder(OrderActivity.this).setLayout(R.layout.section_alert_dialog_ok);
					String message = Common.orderErrorMessage(response, res, ((TradingApplication) getApplication()).getApplicationLocale());
					tradeDialog.setDialogReason(1);
					if(response.getStatusReason() == 75 && message.startsWith("\n")) {
						message = message.replaceFirst("\n","");
					}
					tradeDialog.setTitle(R.string.error);
					tradeDialog.setMessage(message);
					tradeDialog.setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							isOrderAmendRequested = false;
							enableDisabledButtonsIfPossible();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							isOrderAmendRequested = false;
							enableDisabledButtonsIfPossible();
						}
					}).show();

				}
				else
				{
					int layoutId = R.layout.dialog_order_confirmation_template;
					tradeDialog = new TradeDialogBuilder(OrderActivity.this, layoutId);
					tradeDialog.setLayout(R.layout.section_alert_dialog_trade_confirmation).
							setDialogReason(3).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialogInterface)
						{
							// Only a new order opens the deals list in orders mode; after an amend
							// the screen just closes.
							if (initialOrderRequest == null)
							{
								Intent intent = new Intent(OrderActivity.this, DealsListsActivity.class);
								intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
								OrderActivity.this.startActivity(intent);
							}
							OrderActivity.this.finish();
						}
					}).setCancelable(false);

					((TextView) tradeDialog.findView(R.id.trade_confirmation_ref_number)).setText("" + response.getOrderId());
					((TextViewEx) tradeDialog.findView(R.id.trade_confirmation_market_name)).setText(info.getName());
					((TextView) tradeDialog.findView(R.id.trade_confirmation_direction)).setText(getString(toggleButtonBuy.isChecked() ? R.string.buy : R.string.sell));
					((TextView) tradeDialog.findView(R.id.trade_confirmation_quantity)).setText(quantityEditText.getEditText().getText().toString());
					((TextView) tradeDialog.findView(R.id.trade_confirmation_price)).setText(priceEditText.getEditText().getText().toString());
					Button openPositions = (Button) tradeDialog.findView(R.id.viewOpenPositions);
					openPositions.setText(R.string.view_orders);
					openPositions.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (initialOrderRequest == null)
							{
								Intent intent = new Intent(OrderActivity.this, DealsListsActivity.class);
								intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
								OrderActivity.this.startActivity(intent);
							}
							OrderActivity.this.finish();
						}
					});

					Button ok = (Button) tradeDialog.findView(com.dralevan.investforex.R.id.dialogButtonOk);
					ok.setText(R.string.place_another_order);
					ok.setOnClickListener(new View.OnClickListener()
					{ 
						@Override
						public void onClick(View v)
						{
							// Reopens this screen for the same market, direction and quantity so
							// the user can place another order straight away.
							Common.requestOrderActivityForCurrentMarket(OrderActivity.this, info, getDirection(), Double.valueOf(quantityEditText.getEditText().getText().toString()), "Order Activity");
							OrderActivity.this.finish();
						}
					});
					tradeDialog.show();
				}
				// Records the outcome under the error key or under the place or amend success key
				// chosen in buildLayout.
				AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_PLACE, error ? AppAnalyzer.KEY_ORDER_PLACE_ERROR : getKey(), true);
			}
		});

		// The processing dialog closes whether the send succeeded or failed.
		if (dialog != null)
		{
			dialog.cancel();
		}
	}

	@Override
	public void onError(Throwable error)
	{
		super.onError(error);
		// Any error reported through this callback closes the screen after the base class has
		// handled it.
		this.finish();
	}

	/**
	 * Enabling restores focusability of both fields and enables the good-till widget when price
	 * and quantity allow it.
	 */
	private void enableInputFields(boolean enable)
	{
		if (enable)
		{
			enableGoodUntilIfPossible();
			priceEditText.setFocusable(true);
			priceEditText.setFocusableInTouchMode(true);
			quantityEditText.setFocusable(true);
			quantityEditText.setFocusableInTouchMode(true);
		}
		else
		{
			priceEditText.setFocusable(false);
			quantityEditText.setFocusable(false);
			enableGoodUntil(false);
		}
	}

	/**
	 * Example: a price of 1.2 with a quantity of 0 keeps the widget disabled.
	 */
	protected void enableGoodUntilIfPossible()
	{
		boolean tradeAvailable = tradePrice.compareTo(BigDecimal.ZERO) > 0 &&
				tradeQuantity.compareTo(BigDecimal.ZERO) > 0;
		enableGoodUntil(tradeAvailable);
	}

	protected void enableGoodUntil(boolean enable)
	{
		if (enable)
		{
			enableDisabledButton(goodTillWidget);
		}
		else
		{
			disableEnabledButton(goodTillWidget);
		}

	}

	/**
	 * Fills the screen from an order the controller delivers, unless the user has already returned
	 * from the OCO screen. Only the first delivered order becomes the initialOrderRequest
	 * snapshot, so later updates don't move the comparison base.
	 */
	@Override
	public void updateOrder(ApiStopLimitOrderDTO dto)
	{
		if (!retainFieldValues)
		{
			if (dto != null)
			{
				Common.fillOrderRequest(orderRequest, dto);
				fillOrderFields(orderRequest);
				completeFillOrderRequest();
				if (initialOrderRequest == null)
				{
					initialOrderRequest = saveInitialRequest(dto);
				}
				completeDataReceived = true;

				if (orderRequest.getExpiryDateTimeUTC() != null)
				{
					// The expiry is applied to both the widget and orderRequest so the GTD check
					// in validate sees it.
					goodTillWidget.setGoodUntilDate(orderRequest.getExpiryDateTimeUTC());
					setDate(orderRequest.getExpiryDateTimeUTC());
				}
				enableDisabledButtonsIfPossible();
			}
		}
	}

	@Override
	public void updateOrders(ApiStopLimitOrderDTO[] order) {}

	@Override
	public boolean fullRebuildRequired()
	{
		return false;
	}

	@Override
	protected boolean shouldClearQueueInOnPause()
	{
		return false;
	}

	/**
	 * Takes the first entry for this market, re-applies its limits, re-requests the cached price
	 * and hides the loading indicator; entries for other markets are ignored.
	 */
	@Override
	public void updateMarketInformation(ApiMarketInformationDTO[] dtos)
	{
		super.updateMarketInformation(dtos);
		for (ApiMarketInformationDTO dto : dtos)
		{
			if (dto != null && dto.getMarketId() == info.getMarketId())
			{
				info = dto;
				updateQuantityThresholds();
				getController().requestMarketStreamingCache(this, new int[]{info.getMarketId()});
				setIndicatorVisible(false);
				applyMarketInfo(info);
				return;
			}
		}
	}

	private void setIndicatorVisible(boolean b)
	{
		indicator.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	@Override
	public void connectionStatusChanged(byte st, byte newSt)
	{
		// Any connection state other than logged in closes the processing dialog before the base
		// class reacts.
		if (dialog != null && newSt != CommonController.STATE_CONNECTION_LOGGED_IN)
		{
			dialog.dismiss();
		}
		super.connectionStatusChanged(st, newSt);
	}

	private void updateQuantityThresholds()
	{
	}

	private void updatePriceThresholds(final String low, final String high)
	{
	}

	@Override
	public int getMarketId()
	{
		return info.getMarketId();
	}

	@Override
	public void onGoodTillWidgetValueUpdated(GoodTillWidget gtw)
	{
		// The widget's date is stored first; completeFillOrderRequest then keeps it only if a time
		// is selected, and the buttons are re-evaluated.
		setDate(goodTillWidget.getGoodUntilDate());
		completeFillOrderRequest();
		enableDisabledButtonsIfPossible();
	}

	@Override
	public void onValidationCompleted(boolean success) {
		// run full validation on first change/textbox blur after partial validation
		// in order to display errors
		if (advancedSlSwitch.isChecked()) {
			validate();
		}
	}

	@Override
	public void onSLValueChanged() {
		// Editor changes go into orderRequest and then into the button states, the same two steps
		// the good-till callback uses.
		completeFillOrderRequest();
		enableDisabledButtonsIfPossible();
	}
}
