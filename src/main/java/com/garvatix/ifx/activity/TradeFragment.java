/*
 * Drives a deal ticket screen: the user picks buy or sell, enters a quantity and optional
 * stop/limit closing orders, and submits either a standard trade order or a DMA order through the
 * shared Controller. Streaming prices arrive through marketUpdated, which redraws bid and offer
 * and copies them into the reused orderRequest. Quantity edits schedule a 500 ms debounced
 * simulate-trade call, and its response fills the margin and pip value rows and can block trading
 * when funds are short. validate and enableButtonIfPossible gate the trade button on quantity
 * range, closing-order validity, direction, price availability and the in-flight flag
 * isTradeAmendRequested. Controller listeners are added in onResume and removed in onPause. On
 * associated-order accounts, stored closing orders are deleted first, and the open positions
 * refresh that follows calls doTrade again.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.DmaNewOrderRequestDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.retrofit.RetrofitManager;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.DealerWatchListHelper;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.PriceClickListener;
import com.garvatix.ifx.activity.helper.QuoteModeHelper;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.DmaNewOrderResultListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.DmaUtils;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.PriceInputLayout;
import com.garvatix.ifx.view.SLEditor;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.markets.MarketHelper;
import com.garvatix.signals.ui.entities.UISignal;
import com.garvatix.signals.utils.SignalsHelper;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.List;

/**
 * Acts as its own listener for quote mode, dealer watch-list, order streaming, stop/limit
 * validation and simulation, and DMA order results, so each helper and Controller call below
 * passes this as the callback target.
 */
public class TradeFragment extends BaseDealFragment implements QuoteModeHelper.QuoteModeOutput, OrderStreamingListener,
    DealerWatchListHelper.DwlModeOutput,
    BaseSLEditor.ValidationResultListener, BaseSLEditor.SimulationListener, DmaNewOrderResultListener {

    /**
     * Static, so it is shared by every instance in the process; trackSuccessfulTrade sets it after
     * the first successful trade, and the tracking event is then not sent again until the process
     * restarts.
     */
    private static boolean appsFlyerNotify;
    private static final String STATE_SIMPLE_SL_ORDERS = "TradeFragment_state_simple_sl_orders";
    private static final String STATE_ADVANCED_SL_ORDERS = "TradeFragment_state_advanced_sl_orders";
    private static final String STATE_QUANTITY = "TradeFragment_state_quantity";
    private static final String STATE_DIRECTION = "TradeFragment_state_direction";
    private static final String STATE_HEDGE = "TradeFragment_state_hedge";

    private CheckableProgressDialog progressDialog = null;
    /**
     * Set false by doTrade once a request is sent and true again when an order or DMA response
     * arrives; hideToastsAndDialogs leaves the progress and dealer dialogs up while it is false.
     */
    private boolean isRequestFinished = true;

    private TextView spreadTextView;

    private FlatPriceView buyPriceTextView;
    private FlatPriceView sellPriceTextView;
    private ImageView buyPriceDirectionArrow;
    private ImageView sellPriceDirectionArrow;

    private ITextView sellPriceTextViewWrapper;
    private ITextView buyPriceTextViewWrapper;

    private ToggleButton toggleButtonBuy;
    private ToggleButton toggleButtonSell;
    private SwitchCompat hedgeCheckBox;
    private SwitchCompat autoRollover;
    private Button acceptQuote;
    private View acceptQuoteLayout;
    private int connectionState;
    private View root;


    private EditText stopEditText;

    private EditText limitEditText;

    private ClickButton doTradeButton;

    private EditText quantityEditText;

    private int decimalPlaces;

    private View slClickArea;
    private View addSLLayout;
    private ImageView addClosingOrderIconView;
    private TextView addClosingOrderTitleView;

    private MarketEventDto localyticEvent;

    private TextView marginReq;
    private TextView marginReqLabel;
    private View marginReqContainer;
    private TextView marginReqWarning;
    private TextView pipValue;
    private TextView pipValueLabel;

    private View expiresOnSection;
    private TextView expiresOnTextView;

    private View indicator;

    private SLEditor sLEditor;

    /**
     * True while the last simulation reported insufficient funds; enableButtonIfPossible keeps the
     * trade button disabled while it is set, and onStop clears it.
     */
    private boolean isMarReqFundsWarnEnabled = false;

    /**
     * A single shared instance, so requestMarginReq and onStop can cancel a pending run with
     * removeCallbacks before they post again or stop.
     */
    private Runnable MarginReqRunnable = new Runnable() {
        @Override
        public void run() {
            simulateTrade();
        }
    };
    /**
     * Parsed from the quantity field by fetchEditTextValues; unparsable text becomes -1, which
     * always fails the low-threshold check in validate and requestMarginReq.
     */
    private BigDecimal tradeQuantity;
    /**
     * Reused for every submit and simulation: marketUpdated keeps its bid, offer and audit id
     * current, and the quote callbacks overwrite those with quoted values and a quote id.
     */
    private NewTradeOrderRequestDTO orderRequest;
    /**
     * Clone of the last request sent for simulation; simulateTrade skips a new call when
     * orderRequest still equals it. onResume and connectionChangedToConnected replace it with a
     * fresh DTO so that the next simulation is sent.
     */
    private NewTradeOrderRequestDTO lastOrderRequest;

    TradeDialogBuilder tradeDialog;
    private TextInputLayout inputLayoutTradeQuantity;

    private ApiTradingAccountDTO tradingAccount;

    private boolean isMarketsAvailable;

    private int slimArrowChangeUpColor;
    private int slimArrowChangeDownColor;

    private int textUpColor;
    private int textDownColor;
    private int textSelectedColor;

    private double bidPrice;
    private double offerPrice;

    /**
     * flag that new order requested
     */
    private boolean isTradeAmendRequested;

    /**
     * Holds the quote expired or quote wait dialog so hideToastsAndDialogs can dismiss it once no
     * request is in flight.
     */
    private AlertDialog dealerDialog;
    private StreamingPriceDTO streamingPriceBean;

    private TextView quoteExpiresTimeView;

    private QuoteModeHelper quoteHelper;
    private DealerWatchListHelper dealerWatchListHelper;

    /**
     * Kept after a DMA submit because the DMA success dialog reads the submitted order price from
     * it.
     */
    private DmaNewOrderRequestDTO dmaNewOrderRequestDTO;

    IconHolder holder;

    LookupsHelper lookupsHelper;

    PlaneMarketStatusSelector selector;


    /**
     * True while QuoteModeHelper has turned a rejected trade into a quote; while set, the margin
     * row stays hidden and onPause cancels the quote.
     */
    private boolean isQuoteMode = false;




    /**
     * Keeps the stop/limit editor's own quote flag in step; the editor is null until buildLayout
     * runs.
     */
    private void setQuoteMode(boolean quoteMode) {
        isQuoteMode = quoteMode;
        if (sLEditor != null) {
            sLEditor.setQuoteMode(quoteMode);
        }
    }

    /**
     * Quote mode always wins: the margin row stays hidden in quote mode even when isVisible is
     * true.
     */
    private void setMarginReqVisible(boolean isVisible) {
        if (marginReqContainer != null) {
            if (isVisible && !isQuoteMode()) {
                marginReqContainer.setVisibility(View.VISIBLE);
            } else {
                marginReqContainer.setVisibility(View.GONE);
            }
        }
    }

    private boolean isQuoteMode() {
        return isQuoteMode;
    }

    /**
     * Receives the result of deleting a stored associated stop or limit order; the error callbacks
     * go straight to the fragment's own handlers.
     */
    private OrderResultListener deleteNfaOrderListener = new OrderResultListener() {

        @Override
        public Handler getHandler() {
            return TradeFragment.this.getHandler();
        }

        @Override
        public void onError(Throwable t) {
            TradeFragment.this.onError(t);
        }

        @Override
        public void handleException(ApiException exception, byte errorLevel) {
            TradeFragment.this.handleException(exception, errorLevel);
        }

        @Override
        public void logIn(int resultDescription, String exceptionMessage) {
            TradeFragment.this.logIn(resultDescription, exceptionMessage);
        }

        @Override
        public void showLatencyWarning() {
            TradeFragment.this.showLatencyWarning();
        }

        @Override
        public void orderResponse(final ApiTradeOrderResponseDTO bean) {


            // After a successful delete, open positions are requested with
            // updateNfaPositionsListener, whose updateOpenPositions calls doTrade again. An empty
            // account id is sent when no trading account is set.
            if (Common.isTradeSuccessful(bean)) {
                getController().requestOpenPositions(tradingAccount != null ? ""
                        + tradingAccount.getTradingAccountId() : "", updateNfaPositionsListener);
            } else {
                // A failed delete ends the flow with the same declined dialog used for trade
                // failures; the add-funds button is offered only for an insufficient-funds red
                // card reason and when an account page link exists.
                lookupsHelper.runWithLookups(7, new Runnable() {

                    @Override
                    public void run() {
                        String errorTxt = Common.orderErrorMessage(bean, getResources(), getApplication().getApplicationLocale());
                        tradeFailedDialog(R.string.error, errorTxt, Common.isInsufficientFundRedCardsStatusReason(bean)
                        && !TextUtils.isEmpty(Controller.getInstance().getHtmlAccountPageLink()), bean.getStatusReason());
                    }
                });
            }
        }
    };

    /**
     * Registered in onResume; while registered, every open positions batch it receives restarts
     * doTrade.
     */
    private OpenPositionsListener updateNfaPositionsListener = new OpenPositionsListener() {

        @Override
        public Handler getHandler() {
            return TradeFragment.this.getHandler();
        }

        @Override
        public void onError(Throwable t) {
            TradeFragment.this.onError(t);
        }

        @Override
        public void handleException(ApiException exception, byte errorLevel) {
            TradeFragment.this.handleException(exception, errorLevel);
        }

        @Override
        public void logIn(int resultDescription, String exceptionMessage) {
            TradeFragment.this.logIn(resultDescription, exceptionMessage);
        }

        @Override
        public void showLatencyWarning() {
            TradeFragment.this.showLatencyWarning();
        }

        @Override
        public void updateOpenPositions(ApiTradeOrderDTO[] positions) {

            // doTrade repeats the associated-order deletion check, and the trade request is sent
            // only on a pass where that check returns false.
            doTrade();


        }

        @Override
        public void updateOpenPosition(ApiTradeOrderDTO bean) {
        }
    };



    /**
     * Set from the arguments near the end of buildLayout. When non-null, the quantity is not
     * prefilled or cleared, hiding the closing orders marks userClosedOrders, and
     * completeFillOrderRequest tags the order with source "PS" and the signal id.
     */
    private UISignal signal;

    /**
     * Reads back the keys written by the other factory. A missing quantity reads as 0, and the
     * other factory drops values that are not above 0, so the quantity key is then not stored at
     * all.
     */
    public static TradeFragment createInstance(Bundle b) {

        return TradeFragment.createInstance(
            (ApiMarketInformationDTO) b.getSerializable("com.garvatix.ifx.intent_extra.market_info"),
            b.getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0),
            b.getString("com.garvatix.ifx.intent_extra.trade_direction"),
            b.getString("com.garvatix.ifx.intent_extra.trade_origin"),
            b.getString("from_screen"),
            (UISignal) b.getParcelable("extra_signal"));
    }

    /**
     * Stores each value only when present: null market info or signal, blank strings and a
     * quantity that is null or not above 0 are left out, so buildLayout's containsKey and null
     * checks see them as absent.
     */
    public static TradeFragment createInstance(ApiMarketInformationDTO marketInformationDTO, Double quantity, String
        direction, String origin, String fromScreen, UISignal signal) {
        TradeFragment instance = new TradeFragment();
        Bundle b = new Bundle();
        if (marketInformationDTO != null) {
            b.putSerializable("com.garvatix.ifx.intent_extra.market_info", marketInformationDTO);
        }

        if (quantity != null && quantity > 0) {
            b.putDouble("com.garvatix.ifx.intent_extra.quantity_amount", quantity);
        }

        if (!TextUtils.isEmpty(direction)) {
            b.putString("com.garvatix.ifx.intent_extra.trade_direction", direction);
        }

        if (!TextUtils.isEmpty(origin)) {
            b.putString("com.garvatix.ifx.intent_extra.trade_origin", origin);
        }

        if (!TextUtils.isEmpty(fromScreen)) {
            b.putString("from_screen", fromScreen);
        }

        if (signal != null) {
            b.putParcelable("extra_signal", signal);
        }

        instance.setArguments(b);
        return instance;
    }

    /**
     * Shows the declined dialog after a failed trade, delete, quote or DMA order. With
     * showAddFundsFlag the two-button layout adds a positive button that opens the funding page.
     * The OK button, the add-funds button and cancel all clear isTradeAmendRequested, re-check the
     * trade button and restore the quote helper, so the ticket is usable again after any
     * dismissal.
     */
    private AlertDialog tradeFailedDialog(final int headerTxt, String errorTxt, boolean showAddFundsFlag, final int statusReason) {
        final int OPERATION_TRADE = 1;
        // progressDialog is created in buildLayout, so this must not be reached before the view is
        // built.
        progressDialog.dismiss();

        if (showAddFundsFlag) {
            tradeDialog = new TradeDialogBuilder(getMainActivity()).setLayout(R.layout.section_alert_dialog_two_buttons);
            tradeDialog.setDialogReason(OPERATION_TRADE).setCanceledOnTouchOutside(false);
            tradeDialog.setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    isTradeAmendRequested = false;
                    enableButtonIfPossible();
                    quoteHelper.restoreAfterError();
                }
            })
                .setNegativeButtonText(R.string.ok)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        isTradeAmendRequested = false;
                        enableButtonIfPossible();
                        quoteHelper.restoreAfterError();
                        final Intent intent = HTMLAccountPageActivity.makeIntent(getContext(), "funding");
                        LocalyticsUtils.myAccountRoutesEvent("Red Card Trade rejection");
                        getContext().startActivity(intent);
                    }
                }).setPositiveButtonText(R.string.add_funds_label);
        } else {
            tradeDialog = new TradeDialogBuilder(getMainActivity()).setLayout(R.layout.section_alert_dialog_ok);
            tradeDialog.setDialogReason(OPERATION_TRADE);
            tradeDialog.setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    isTradeAmendRequested = false;
                    enableButtonIfPossible();
                    quoteHelper.restoreAfterError();
                }
            });
        }
        // status reason 75 shows the message without the "reason" prefix
        if(statusReason != 75){
            tradeDialog.setTitle(headerTxt)
                .setMessage(ResourceUtils.format(getContext(), R.string.sorry_your_trade_was_declined) + "\n\n"
                    + ResourceUtils.format(getContext(), R.string.reason_colon_x, errorTxt));
        } else {
            tradeDialog.setTitle(headerTxt)
                .setMessage(ResourceUtils.format(getContext(), R.string.sorry_your_trade_was_declined) + "\n"
                    + errorTxt);
        }

        tradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isTradeAmendRequested = false;
                enableButtonIfPossible();
                quoteHelper.restoreAfterError();

            }
        });
        // Closes the timing started by doTrade under the error key.
        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_ERROR, true);
        return tradeDialog.show();
    }

    /**
     * Takes the price of the first order in the response, so the response must carry at least one
     * order; direction and quantity come from the current toggles and tradeQuantity, not from the
     * response.
     */
    private void tradeSucceededDialog(ApiTradeOrderResponseDTO orderResponse) {
        tradeSucceededDialog(String.valueOf(orderResponse.getOrderId()), info.getName(), fetchTradeDirection(),
            tradeQuantity.toPlainString(), roundPrice(orderResponse.getOrders()[0].getPrice()),
            true);
    }

    @Override
    public void tradeSucceededDialog(OrderDTO order) {

        tradeSucceededDialog(String.valueOf(order.getOrderId()), info.getName(), fetchTradeDirection(),
            tradeQuantity.toPlainString(), roundPrice(order.getPrice()),
            true);
    }

    /**
     * Example: price 1.234567 with "4" decimal places goes through Common.roundPrice with 4; a
     * null or non-numeric decimal places value throws NumberFormatException and returns "1.234567"
     * unchanged.
     */
    private String roundPrice(double price) {
        String returnValue;
        try {
            returnValue = Common.roundPrice(price, Integer.parseInt(info.getPriceDecimalPlaces()));
        } catch (NumberFormatException e) {
            returnValue = String.valueOf(price);
        }
        return returnValue;
    }

    /**
     * Returns a localized Buy or Sell label for display; getDirection returns the lowercase
     * "buy"/"sell" keys used in requests.
     */
    public final String fetchTradeDirection() {
        return ResourceUtils.format(getContext(),
            toggleButtonBuy.isChecked() ? R.string.buy : R.string.sell);
    }

    /**
     * Every caller in this class passes closeActivity true. Cancel and View open positions open
     * the deals list and finish this activity, while OK finishes and restarts the same activity
     * with its own intent for a fresh ticket and starts the deal ticket measurement again.
     */
    private void tradeSucceededDialog(final String referenceNumber, final String marketName, final String direction,
        final String quantity, final String price, final boolean closeActivity) {
        progressDialog.dismiss();
        tradeDialog = new TradeDialogBuilder(getMainActivity(), R.layout.dialog_trade_confirmation_template);
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_confirmation)
            .setDialogReason(3)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (closeActivity) {
                        startActivity(createAfterTradeIntent(-1));
                        getMainActivity().finish();
                        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
                    }
                }

            })
            .setCancelable(false);
        TextView referenceNumberTextView = (TextView) tradeDialog.findView(R.id.trade_confirmation_ref_number);
        referenceNumberTextView.setText(referenceNumber);

        TextViewEx marketNameTextView = (TextViewEx) tradeDialog.findView(R.id.trade_confirmation_market_name);
        marketNameTextView.setText(marketName);

        TextView directionTextView = (TextView) tradeDialog.findView(R.id.trade_confirmation_direction);
        directionTextView.setText(direction);

        TextView quantityTextView = (TextView) tradeDialog.findView(R.id.trade_confirmation_quantity);
        quantityTextView.setText(quantity);

        TextView priceTextView = (TextView) tradeDialog.findView(R.id.trade_confirmation_price);
        priceTextView.setText(price);

        tradeDialog.findView(R.id.viewOpenPositions).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (closeActivity) {
                    startActivity(createAfterTradeIntent(-1));
                    getMainActivity().finish();
                    AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
                }
            }
        });
        tradeDialog.findView(com.dralevan.investforex.R.id.dialogButtonOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (closeActivity) {
                    getMainActivity().finish();
                    getMainActivity().startActivity(getMainActivity().getIntent());
                    AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
                    Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
                }
            }
        });
        tradeDialog.show();

        // localyticEvent is only built by completeFillOrderRequest when the arguments hold
        // from_screen.
        LocalyticsUtils.tagTradePlacedEvent(localyticEvent, info.isDma());
        // Picks which success key closes the trade timing: the stop variant is used when the first
        // submitted closing-order pair contains a stop.
        ApiIfDoneDTO[] simpleSL = sLEditor.getSLOrderPair();
        boolean isStopInSimpleSL = false;
        if (simpleSL != null && simpleSL.length > 0) {
            if (simpleSL[0].getStop() != null) {
                isStopInSimpleSL = true;
            }
        }

        if (isStopInSimpleSL) {
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_WITH_STOP_SUCCESSFUL, true);
        } else {
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_SUCCESSFUL, true);
        }
    }


    /**
     * DMA success variant: the coded status message is put in the title view and there is no
     * closeActivity flag, so every button always leaves the ticket.
     */
    private void dmaTradeSucceededDialog(final String order) {
        progressDialog.dismiss();
        tradeDialog = new TradeDialogBuilder(getMainActivity(), R.layout.dialog_trade_confirmation_template);
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_dma_confirmation)
            .setDialogReason(3)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    startActivity(createAfterTradeIntent(-1));
                    getMainActivity().finish();
                    AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
                }

            })
            .setCancelable(false);

        TextView messageTextView = (TextView) tradeDialog.findView(R.id.dialog_title);
        messageTextView.setText(order);

        tradeDialog.findView(R.id.viewOpenPositions).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(createAfterTradeIntent(-1));
                getMainActivity().finish();
                AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
            }
        });
        tradeDialog.findView(com.dralevan.investforex.R.id.dialogButtonOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getMainActivity().finish();
                getMainActivity().startActivity(getMainActivity().getIntent());
                AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK);
                Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
            }
        });
        tradeDialog.show();

        LocalyticsUtils.tagTradePlacedEvent(localyticEvent, info.isDma());
    }

    /**
     * Starts the KEY_TRADE_OK timing that the dialog buttons stop after finishing this activity;
     * the returned intent opens the deals list with the after-trade flag.
     */
    protected Intent createAfterTradeIntent(int tabIndex) {
        AppAnalyzer.start(AppAnalyzer.KEY_TRADE_OK);
        Intent dealsListActivity = new Intent(getContext(), DealsListsActivity.class);
        dealsListActivity.putExtra("afterTradeScreenFlag", true);
        return dealsListActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return buildLayout(inflater, savedInstanceState);
    }

    /**
     * Builds the ticket in this order: theme colors, market info, view lookups, stop/limit editor
     * setup, field and button listeners, the progress dialog, quote and dealer helpers, the hedge
     * section, closing-order section state and the quantity prefill. quoteHelper must exist before
     * applyMarketInfo runs, because applyMarketInfo passes the market info to it.
     */
    protected View buildLayout(final LayoutInflater inflater, final Bundle savedInstanceState) {

        // colors (indices into R.styleable.TradeStyledAttrs)
        TypedArray styledAttrs = getActivity().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textSelectedColor = styledAttrs.getColor(28, Color.WHITE);

        textUpColor = styledAttrs.getColor(35, Color.WHITE);
        textDownColor = styledAttrs.getColor(32, Color.WHITE);


        slimArrowChangeUpColor = styledAttrs.getResourceId(12, 0);
        slimArrowChangeDownColor = styledAttrs.getResourceId(11, 0);
        styledAttrs.recycle();

        // Falls back to an empty DTO so the info field is never null afterwards; the rest of the
        // method calls info methods without null checks.
        info = (ApiMarketInformationDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.market_info");
        if (info == null) {
            info = new ApiMarketInformationDTO();
        }
        View view = inflater.inflate(R.layout.screen_trade_pure, null);

        slClickArea = view.findViewById(R.id.add_closing_order_click_area);
        addSLLayout = view.findViewById(R.id.add_sl_layout);
        sLEditor = (SLEditor) view.findViewById(R.id.trade_simple_sl_section);
        marginReq = (TextView) view.findViewById(R.id.margin_req);
        marginReqLabel = (TextView) view.findViewById(R.id.req_margin_label);
        marginReqContainer = view.findViewById(R.id.margin_req_container);
        marginReqWarning = (TextView) view.findViewById(R.id.req_margin_warning);
        pipValueLabel = (TextView) view.findViewById(R.id.pip_value_label);
        pipValue = (TextView) view.findViewById(R.id.pip_value);
        expiresOnSection = view.findViewById(R.id.expires_on_section);
        expiresOnTextView = (TextView) view.findViewById(R.id.expiresOn);
        indicator = view.findViewById(com.dralevan.investforex.R.id.indicator);

        stopEditText = ((PriceInputLayout) view.findViewById(R.id.StopPriceInputLayout)).getPriceEditTextLayout()
            .getEditText();
        limitEditText = ((PriceInputLayout) view.findViewById(R.id.LimitPriceInputLayout)).getPriceEditTextLayout()
            .getEditText();
        inputLayoutTradeQuantity = (TextInputLayout) view.findViewById(R.id.input_layout_trade_quantity);
        quantityEditText = (EditText) view.findViewById(R.id.quantityEditText);
        buyPriceTextView = (FlatPriceView) view.findViewById(R.id.BuyPriceTextView);
        sellPriceTextView = (FlatPriceView) view.findViewById(R.id.SellPriceTextView);


        autoRollover = (SwitchCompat) view.findViewById(R.id.AutoRolloverCheckBox);
        acceptQuoteLayout = view.findViewById(R.id.acceptQuoteLayout);
        toggleButtonBuy = (ToggleButton) view.findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) view.findViewById(R.id.RadioButtonSell);

        sellPriceDirectionArrow = (ImageView) view.findViewById(R.id.sell_price_direction_arrow);
        buyPriceDirectionArrow = (ImageView) view.findViewById(R.id.buy_price_direction_arrow);

        spreadTextView = (TextView) view.findViewById(R.id.spread_text_view);

        quoteExpiresTimeView = (TextView) view.findViewById(R.id.quote_expires_time);
        acceptQuote = (Button) view.findViewById(R.id.acceptQuote);

        root = view.findViewById(R.id.root);

        addClosingOrderIconView = (ImageView) view.findViewById(R.id.add_closing_order_icon);
        addClosingOrderTitleView = (TextView) view.findViewById(R.id.add_closing_order_title);

        // FX markets label the value row as pip value, other markets as point value.
        pipValueLabel.setText(Common.isFXMarket(info) ?
            R.string.pip_value_colon : R.string.point_value_colon);

        // Required margin: the label without the amount, which margin_req shows beside it
        marginReqLabel.setText(this.getString(R.string.required_margin_x, "").trim());

        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // S.L.
        sLEditor.setEmptyValuesAsErrors(false);
        sLEditor.setMarketInfo(info);
        sLEditor.setValidationResultListener(this);
        sLEditor.setSimulationRequestListener(this);
        sLEditor.setAdvancedMode(defaultSP.getBoolean(
            "preference_default_advanced_stops_limits_enabled", false));
        sLEditor.setNeedToAppendPnlMinusSign(true);

        expiresOnSection.setVisibility(View.GONE);


        selector = new PlaneMarketStatusSelector(getContext());
        holder = new IconHolder((ImageView) view.findViewById(R.id.market_status));

        // A null or non-numeric decimal places value logs a warning and uses 0, which then drives
        // the editor and price formatting.
        try {
            decimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
        } catch (NumberFormatException e) {
            Log.w(TAG, "Could not parse info.getPriceDecimalPlaces(): " + info.getPriceDecimalPlaces());
            decimalPlaces = 0;
        }
        sLEditor.setDecimalPlaces(decimalPlaces);

        if (info.getExpiryUtc() != null) {
            expiresOnTextView.setText(Common.formatDate(info.getExpiryUtc().getTime(), getContext()));
        }


        hideExpiredOnIfNeed();

        // Toggles the closing-order editor. Values are cleared on hide only when associated orders
        // are not allowed; on associated-order accounts hiding keeps the entered values.
        slClickArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                expandSLSectionVisibility(sLEditor.getVisibility() != View.VISIBLE,
                    !Controller.getInstance().isAssociatedOrdersAllowed());
            }
        });

        // Both price wrappers start in the down color; updatePriceDirectionState recolors them
        // once a direction is selected or a price arrives.
        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
        ((FlatPriceViewWrapper) buyPriceTextViewWrapper).setKeepBackground(true);
        buyPriceTextViewWrapper.setTextColor(textDownColor);

        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
        ((FlatPriceViewWrapper) sellPriceTextViewWrapper).setKeepBackground(true);
        sellPriceTextViewWrapper.setTextColor(textDownColor);

        view.findViewById(R.id.autorollover_section).setVisibility(info.isAllowRollover() ? View.VISIBLE :
            View.GONE);
        // Stays disabled until marketUpdated sees a normal market status.
        autoRollover.setEnabled(false);

        acceptQuoteLayout.setVisibility(View.INVISIBLE);
        doTradeButton = (ClickButton) view.findViewById(R.id.DoTradeButton);
        Button cancelQuote = (Button) view.findViewById(R.id.cancelQuote);


        // Returning false lets the EditText still handle the key; the listener only re-checks the
        // trade button on each key event.
        quantityEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                enableButtonIfPossible();
                return false;
            }
        });

        // Quantity
        if (getArguments().containsKey("com.garvatix.ifx.intent_extra.quantity_amount") && signal == null) {
            Common.setText(
                quantityEditText,
                Common.formatQuantity(getArguments()
                    .getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0)));
        }
        // Does nothing while the closing-order area is disabled, as it is on option and DMA
        // markets. Losing focus sets a tag to mark the field as touched, which lets validate show
        // quantity errors. A stop field losing focus also runs the editor's validation, while the
        // limit field is only marked.
        View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!slClickArea.isEnabled()) {
                    return;
                }

                if (!hasFocus && v.equals(quantityEditText)) {
                    quantityEditText.setTag(true);
                    validate();
                }
                if(!Common.isOptionMarket(info) && v != null) {
                    if (v.equals(stopEditText) &&
                        !hasFocus) {
                        stopEditText.setTag(true);
                        sLEditor.validate();
                    }

                    if (v.equals(limitEditText) &&
                        !hasFocus) {
                        limitEditText.setTag(true);
                    }
                }

            }
        };

        // beforeTextChanged marks the field as touched, onTextChanged schedules the margin
        // simulation and resyncs the editor quantity, and afterTextChanged validates before
        // clearing the mark. Later validate calls from other sources therefore do not set a new
        // quantity error until the field is touched again.
        quantityEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                quantityEditText.setTag(true);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                requestMarginReq();
                updateSLQuantity();
                if (getController().isAssociatedOrdersAllowed()) {
                    setSLDirectionForNFA(toggleButtonSell.isChecked() ? "sell" : "buy",
                        getQuantity());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                validate();
                enableButtonIfPossible();
                quantityEditText.setTag(null);
            }
        });

        quantityEditText.setOnFocusChangeListener(focusChange);
        sLEditor.addOnFocusChangeListener(focusChange);
        // The hint shows the market's minimum quantity from
        // Common.getQuantityLowThresholdAsString.
        quantityEditText.setHint(getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(info)));
        // Starts disabled; only enableButtonIfPossible turns it on once validate passes.
        doTradeButton.setEnabled(false);
        doTradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doTrade();
            }
        });
        // A tap on the disabled button forces both quantity and closing-order errors to show, so
        // the user sees why trading is blocked.
        doTradeButton.setOnDisabledClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                quantityEditText.setTag(true);
                sLEditor.setForceValidation(true);
                validate();
            }
        });

        // The two toggles act as a radio pair. Checking buy unchecks sell, and unchecking buy
        // while sell is also unchecked re-checks buy, so one side stays selected. Closing orders
        // take the opposite side of the trade unless associated orders are allowed, in which case
        // the side comes from the net position. Example: checking buy calls
        // setSLDirection("sell").
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                if (isChecked) {
                    toggleButtonSell.setChecked(false);
                    enableButtonIfPossible();
                    if (getController().isAssociatedOrdersAllowed()) {
                        setSLDirectionForNFA("buy", getQuantity());
                    } else {
                        setSLDirection("sell");
                    }
                } else if (!isChecked && !toggleButtonSell.isChecked()) {
                    toggleButtonBuy.setChecked(true);
                }
                requestMarginReq();
                updateDirectionArrowState();
                updatePriceDirectionState();
                updateSLQuantity();
            }
        });
        // Mirror of the buy toggle: checking sell unchecks buy and points closing orders at buy,
        // or at the net-position side on associated-order accounts.
        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                if (isChecked) {
                    toggleButtonBuy.setChecked(false);
                    enableButtonIfPossible();
                    if (getController().isAssociatedOrdersAllowed()) {
                        setSLDirectionForNFA("sell", getQuantity());
                    } else {
                        setSLDirection("buy");
                    }
                } else if (!isChecked && !toggleButtonBuy.isChecked()) {
                    toggleButtonSell.setChecked(true);
                }
                requestMarginReq();
                updateDirectionArrowState();
                updatePriceDirectionState();
                updateSLQuantity();
            }
        });

        // Applies the market's direction limits first, so the preselection from the arguments only
        // checks a toggle that is still enabled.
        setEnabledBuySellButtons(true);
        if ("buy".equals(getArguments().getString("com.garvatix.ifx.intent_extra.trade_direction")) && toggleButtonBuy.isEnabled()) {
            toggleButtonBuy.setChecked(true);
        } else if ("sell".equals(getArguments().getString("com.garvatix.ifx.intent_extra.trade_direction"))
            && toggleButtonSell.isEnabled()) {
            toggleButtonSell.setChecked(true);
        }

        // Disabling the button and stopping the timer prevents a second accept. doTrade then sends
        // orderRequest, which already carries the quote id and quoted prices set through
        // refillQuottedOrderRequest.
        acceptQuote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                acceptQuote.setEnabled(false);
                quoteHelper.stopAcceptQuoteTimer();
                doTrade();

            }
        });

        cancelQuote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                cancelQuote();
            }
        });

        // Created once per fragment instance and not cancelable by touch; the double-back cancel
        // is forwarded to the activity's back handling.
        if (progressDialog == null) {
            progressDialog = new CheckableProgressDialog(getMainActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getText(R.string.your_request_is_being_processed));
            progressDialog.setCancelable(false);
            progressDialog.setDoubleBackApproach(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getMainActivity().onBackPressed();
                }
            });
        }

        quoteHelper = new QuoteModeHelper(getMainActivity(), this);
        quoteHelper.setMarketInformation(info);

        dealerWatchListHelper = new DealerWatchListHelper(this);

        hedgeCheckBox = (SwitchCompat) view.findViewById(R.id.TradeHedgeCheckBox);
        
        // The hedge section appears only when both AOP and hedge are allowed, starting from the
        // saved preference; otherwise it stays hidden, but its checked state is still read when
        // requests are built.
        if (getController().allowAOP() && getController().allowHedge()) {
            boolean isHedge = defaultSP.getBoolean(
                "preference_default_hedge_settings", false);
            hedgeCheckBox.setChecked(isHedge);
            view.findViewById(R.id.hedge_section).setVisibility(View.VISIBLE);

            view.findViewById(R.id.HedgeInfoButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new CustomAlertDialogBuilder(getMainActivity()).setLayout(R.layout.section_alert_dialog_ok)
                        .setTitle(R.string.information)
                        .setMessage(R.string.trade_will_hedge)
                        .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
                }
            });
        }

        // Hedging changes the position method in the request, so the margin simulation is
        // requested again.
        hedgeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                requestMarginReq();
            }
        });


        sellPriceTextView.setClickable(true);
        sellPriceTextView.setOnClickListener(new PriceClickListener(toggleButtonSell));

        buyPriceTextView.setClickable(true);
        buyPriceTextView.setOnClickListener(new PriceClickListener(toggleButtonBuy));

        // info was made non-null above, so this is true here; onResume resets it to false until
        // the next price arrives.
        isMarketsAvailable = info != null;

        boolean isAssociatedOrdersAllowed = getController().isAssociatedOrdersAllowed();

        applyMarketInfo(info);

        // Option and DMA markets cannot carry closing orders, so the editor is hidden and the add
        // area is disabled and dimmed. Associated-order accounts expand the editor only when it is
        // hidden and the expand preference is on; other accounts follow the preference directly.
        if (Common.isOptionMarket(info) || info.isDma()) {
            sLEditor.setVisibility(View.GONE);
            slClickArea.setEnabled(false);
            addSLLayout.setEnabled(false);
            addSLLayout.setAlpha(0.4f);
            addClosingOrderIconView.setEnabled(false);
        } else if (isAssociatedOrdersAllowed) {
            updateSLQuantity();
            if (sLEditor.getVisibility() == View.GONE && Controller.getInstance().isExpandClosingOrders()) {
                expandSLSectionVisibility(true, false);
            }
        } else {
            slClickArea.setEnabled(true);
            expandSLSectionVisibility(Controller.getInstance().isExpandClosingOrders(), false);
        }

        signal = (UISignal) getArguments().getParcelable("extra_signal");

        if (getArguments().containsKey("com.garvatix.ifx.intent_extra.quantity_amount") && signal == null) {
            Common.setText(
                quantityEditText,
                Common.formatQuantity(getArguments()
                    .getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0)));
        }

        // Only non-DMA market info is passed to MarketHelper.
        if (!info.isDma()) {
            MarketHelper.INSTANCE.updateMarketInfo(info);
        }

        return view;
    }

    /**
     * On associated-order accounts the editor is shown whenever it already holds values. The
     * editor always receives the net order quantity from getOrderQuantity rather than the raw
     * field value.
     */
    private void updateSLQuantity() {
        if (Controller.getInstance().isAssociatedOrdersAllowed()) {
            slClickArea.setEnabled(true);
            expandSLSectionVisibility(!sLEditor.areSLValuesEmpty(), false);
        }

        sLEditor.setQuantity(getOrderQuantity());
    }

    /**
     * Decides whether a stored associated order may be deleted. It returns true when associated
     * orders are off, when the trade is on the position's side, or when an opposite trade does not
     * exceed the position within 1e-5. Example: position sell 10, buying 15 gives 10 - 15 = -5,
     * which returns false. Any exception, such as a missing position or account, returns true.
     */
    private boolean nfaAllowsToDeleteOrder() {
        if (!Controller.getInstance().isAssociatedOrdersAllowed()) {
            return true;
        }

        try {
            OpenPositionsAdapterAmalgamatedDTO nfaPositionsDTO = getController().getNfaPosition(getMarketId(),
                "" + tradingAccount.getTradingAccountId());
            String slDirection = toggleButtonSell.isChecked() ? "sell" : "buy";
            if (slDirection.equalsIgnoreCase(nfaPositionsDTO.getDirection())) {
                return true;
            } else {
                return nfaPositionsDTO.getQuantity() - getQuantity() >= -1e-5;
            }

        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Receives the closing-order side, so a buy trade arrives here as "sell" and uses the offer,
     * while a sell trade uses the bid. Without a streaming price both values stay 0. On
     * associated-order accounts the conversion price is the blended position price from
     * getNfaPrice.
     */
    private void setSLDirection(String direction) {
        double stopLimitPrice = 0;
        double estimatePrice = 0;
        if (streamingPriceBean != null) {
            stopLimitPrice = "sell".equalsIgnoreCase(direction) ? streamingPriceBean.getOffer()
                : streamingPriceBean.getBid();
            estimatePrice = "sell".equalsIgnoreCase(direction) ? streamingPriceBean.getOffer()
                : streamingPriceBean.getBid();
        }
        sLEditor.setDirection(direction);
        sLEditor.updatePrice(stopLimitPrice);
        sLEditor.updateEstimatePrice(estimatePrice);
        sLEditor.updateStopLimitPrice(stopLimitPrice);
        if (Controller.getInstance().isAssociatedOrdersAllowed()) {
            sLEditor.setConversionPrice(getNfaPrice(getDirection(), stopLimitPrice, getQuantity()));
        }
    }

    /**
     * Closing orders take the side opposite to the net position after this trade.
     */
    private void setSLDirectionForNFA(String direction, double transactionQty) {
        String nfaDirection = getNFADirection(direction, transactionQty);
        setSLDirection("buy".equalsIgnoreCase(nfaDirection) ? "sell" : "buy");
    }

    /**
     * Estimates the position price after this trade. On the same side it is the quantity-weighted
     * average: buy 10 at 1.20 plus buy 5 at 1.26 gives (12 + 6.3) / 15 = 1.22. An opposite trade
     * smaller than the position keeps the old price, and an opposite trade at least as large
     * returns the trade price. Any exception returns the trade price.
     */
    private double getNfaPrice(String additionalDirection, double price, double additionalQuantity) {
        try {
            double returnPrice = price;
            OpenPositionsAdapterAmalgamatedDTO nfaPositionsDTO = getController().getNfaPosition(getMarketId(),
                "" + tradingAccount.getTradingAccountId());

            nfaPositionsDTO.setPriceDecimalPlaces(Integer.valueOf(info.getPriceDecimalPlaces()));
            double oldPrice = new BigDecimal(nfaPositionsDTO.getPrice()).doubleValue();
            if (nfaPositionsDTO.getDirection().equals(additionalDirection)) {
                returnPrice = (oldPrice * nfaPositionsDTO.getQuantity() + price * additionalQuantity) /
                    (nfaPositionsDTO.getQuantity() + additionalQuantity);
            } else if (nfaPositionsDTO.getQuantity() > additionalQuantity) {
                returnPrice = oldPrice;
            }
            return returnPrice;
        } catch (Exception e) {
            return price;
        }
    }

    /**
     * Gives the side of the net position after this trade: the trade's side when it matches the
     * position or when it is at least as large, within 1e-5; otherwise the position's side.
     * Example: position sell 10 with buy 4 stays sell, while buy 12 gives buy. Any exception
     * returns the trade's side.
     */
    private String getNFADirection(String additionalDirection, double additionalQuantity) {
        try {
            String returnDirection = additionalDirection;
            OpenPositionsAdapterAmalgamatedDTO nfaPositionsDTO = getController().getNfaPosition(getMarketId(),
                "" + tradingAccount.getTradingAccountId());
            if (!TextUtils.isEmpty(additionalDirection) && additionalDirection.equalsIgnoreCase(nfaPositionsDTO.getDirection())) {
                returnDirection = additionalDirection;
            } else if (!(nfaPositionsDTO.getQuantity() - additionalQuantity < 1e-5)) {
                returnDirection = nfaPositionsDTO.getDirection();
            }
            return returnDirection;
        } catch (Exception e) {
            return additionalDirection;
        }
    }

    /**
     * Returns 0 before the first parse and -1 for unparsable text, because that is what
     * fetchEditTextValues stores.
     */
    private double getQuantity() {
        return tradeQuantity != null ? tradeQuantity.doubleValue() : 0;
    }

    /**
     * Net position quantity after the trade on associated-order accounts. Example: position sell
     * 10 with buy 4 gives |4 - 10| = 6; buying exactly 10 gives 0, which is reported as -1 because
     * it is within 1e-5. Without a stored position, or without associated orders, it is the raw
     * quantity.
     */
    private double getOrderQuantity() {
        if (getController().isAssociatedOrdersAllowed()) {
            String accountId = tradingAccount != null ? ""
                + tradingAccount.getTradingAccountId() : "";

            OpenPositionsAdapterAmalgamatedDTO nfaPositionsDTO = getController().getNfaPosition(getMarketId(),
                accountId);

            if (nfaPositionsDTO == null) {
                return getQuantity();
            }

            int multiplier = getDirection().equalsIgnoreCase(nfaPositionsDTO.getDirection()) ? 1 : -1;

            double result = Math.abs(getQuantity() +
                getController().getNfaPositionQuantity(getMarketId(), accountId) * multiplier);
            return result <= 1e-5 ? -1 : result;
        } else {
            return getQuantity();
        }
    }

    /**
     * Hiding the editor on a signal ticket records userClosedOrders. The icon and label switch
     * between add and remove forms, with separate wording for associated-order accounts, and the
     * trade button is re-checked because editor visibility affects validate.
     */
    private void expandSLSectionVisibility(boolean isVisible, boolean needToClearValues) {
        if (!isVisible && signal != null) {
            userClosedOrders = true;
        }

        if (!isVisible && needToClearValues) {
            sLEditor.clearSLValues();
        }

        sLEditor.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        addClosingOrderIconView.setImageResource(isVisible ? R.drawable.ic_delete : R.drawable.ic_button_plus);

        int addOrDeleteLabel = Controller.getInstance().isAssociatedOrdersAllowed() ?
            R.string.add_associated_orders : R.string.add_closing_orders;
        int addOrDeleteLabelWithSpecifiedConfig = Controller.getInstance().isAssociatedOrdersAllowed() ?
            R.string.associated_orders : R.string.remove_closing_orders;

        int labelResourceId = isVisible ? addOrDeleteLabelWithSpecifiedConfig : addOrDeleteLabel;
        addClosingOrderTitleView.setText(labelResourceId);

        enableButtonIfPossible();
    }

    /**
     * Re-reads the quantity and hides the margin row first, so stale figures are never shown for a
     * changed request. It also cancels any pending simulation and then returns without scheduling
     * when no side is selected or the quantity is outside the market's range for the chosen
     * direction.
     */
    private void requestMarginReq() {

        fetchEditTextValues();
        setMarginReqVisible(false);
        quantityEditText.removeCallbacks(MarginReqRunnable);

        if (!(toggleButtonSell.isChecked() || toggleButtonBuy.isChecked())) {
            return;
        }

        if (tradeQuantity.doubleValue() < Common.getQuantityLowThreshold(info) ) {
            return;
        }

        if (tradeQuantity.doubleValue() > Common.getQuantityHighThreshold(getDirection(), info) ) {
            return;
        }

        // If another change happen within the next 500ms, this will not get called and instead, it
        // will call again after another 500ms
        quantityEditText.postDelayed(MarginReqRunnable, 500l);
    }

    /**
     * Drops the quote: the quantity is cleared unless trading a signal, the trade button is
     * re-checked, and orderRequest is replaced so the quote id and quoted prices are discarded.
     * The quantity saved for this market is put back and a fresh price snapshot is requested to
     * refill the prices.
     */
    private void cancelQuote() {
        if (signal == null) {
            clearEnteredData();
        }
        isTradeAmendRequested = false;
        enableButtonIfPossible();
        quoteHelper.cancelQuote();
        orderRequest = new NewTradeOrderRequestDTO();
        String quan = Controller.getInstance().getMarketQuantities("" + info.getMarketId());
        if (!TextUtils.isEmpty(quan) && signal == null) {
            quantityEditText.setText(quan);
        }
        requestPrice();
    }

    private void clearEnteredData() {
        quantityEditText.setText("");
    }

    /**
     * Starts from the account for the market's settings type; on multi-account clients the
     * session's current account replaces it when found. Associated-order data and the
     * closing-order side are then reloaded for that account.
     */
    private void updateTradingAccount(String accountId) {
        tradingAccount = getController().getTradingAccount(info.getMarketSettingsTypeId());
        if (getController().isMultipleAccount()) {
            ApiTradingAccountDTO newSelectedAccount = getController().findTradingAccountById(accountId);
            if (newSelectedAccount != null) {
                tradingAccount = newSelectedAccount;
            }
        }
        if (getController().isAssociatedOrdersAllowed()) {
            updateAssociatedOrdersInfo();
            setSLDirectionForNFA(toggleButtonSell.isChecked() ? "sell" : "buy", getQuantity());
        }
    }

    /**
     * Loads the account's stored closing orders for this market into the editor; nothing changes
     * when none are stored.
     */
    private void updateAssociatedOrdersInfo() {
        ApiIfDoneDTO slOrders = getController().getNfaIfDones(info.getMarketId(),
            tradingAccount != null ? "" + tradingAccount.getTradingAccountId() : "");
        if (slOrders != null) {
            sLEditor.setOrders(slOrders);
            updateSLQuantity();
        }
    }

    /**
     * Limit-up and long-only markets never allow sell, and limit-down and close-only markets never
     * allow buy, whatever newState is; otherwise both follow newState.
     */
    protected void setEnabledBuySellButtons(boolean newState) {
        if (info.getLimitUp() || info.getLongPositionOnly()) {
            toggleButtonSell.setEnabled(false);
        } else {
            toggleButtonSell.setEnabled(newState);
        }
        if (info.getLimitDown() || info.getCloseOnly()) {
            toggleButtonBuy.setEnabled(false);
        } else {
            toggleButtonBuy.setEnabled(newState);
        }
    }

    private void hideExpiredOnIfNeed() {
        if (info.getMarket24H() || info.getExpiryUtc() == null) {
            expiresOnSection.setVisibility(View.GONE);
        }
    }

    /**
     * Runs in this order: prefill the quantity, replace the lookups helper, start fresh order
     * requests, register the four listeners, mark prices unavailable until the next update,
     * resolve the account, resume quotes and configure the editor. Registration happens here so
     * that onPause can remove exactly the same listeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        fillEmptyQuantityIfNeeded();
        if (lookupsHelper != null) {
            lookupsHelper.dismiss();
        }
        lookupsHelper = new LookupsHelper(getMainActivity());

        orderRequest = new NewTradeOrderRequestDTO();

        lastOrderRequest = new NewTradeOrderRequestDTO();

        getController().addOrderStreamingListener(this);
        getController().addOrderResultListener(deleteNfaOrderListener);
        getController().addOpenPositionsListener(updateNfaPositionsListener);
        getController().addDmaNewOrderListener(this);
        isMarketsAvailable = false;
        updateTradingAccount(getMainActivity().getSessionSettings().getCurrentAccountId());

        quoteHelper.resumeQuotes();

        updateTimeDateFields();

        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (signal != null) {
            sLEditor.setSignalMode(true);
            // setPriceFromSignal is cleared after its first use, so later resumes pass false to
            // the editor.
            updateSLEditorWithSignal(signal, sLEditor, setPriceFromSignal);
            setPriceFromSignal = false;
            sLEditor.setSignalAdvancedMode(defaultSP.getBoolean(
                    "preference_default_advanced_stops_limits_enabled", false),
                signal);
        } else {
            sLEditor.setAdvancedMode(defaultSP.getBoolean(
                    "preference_default_advanced_stops_limits_enabled", false));
        }

        updateSLQuantity();

    }

    /**
     * An empty field on a non-signal ticket is filled with the quantity saved for this market, and
     * the text watcher then requests the simulation. A field that already holds text requests it
     * directly, and an empty field with nothing saved does neither.
     */
    private void fillEmptyQuantityIfNeeded() {
        String quan;
        if (TextUtils.isEmpty(quantityEditText.getText().toString()) && signal == null) {
            quan = Controller.getInstance().getMarketQuantities("" + info.getMarketId());
            if (!TextUtils.isEmpty(quan)) {
                quantityEditText.setText(quan);
            }
        } else {
            requestMarginReq();
        }
    }

    /**
     * An active quote is cancelled before leaving, and the listeners added in onResume are
     * removed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isQuoteMode) {
            cancelQuote();
        }
        if (lookupsHelper != null) {
            lookupsHelper.dismiss();
        }

        getController().removeOrderStreamingListener(this);
        getController().removeOrderResultListener(deleteNfaOrderListener);
        getController().removeOpenPositionsListener(updateNfaPositionsListener);
        getController().removeDmaNewOrderResultListener(this);
        sLEditor.hidePopUps();


    }


    /**
     * Clears the funds warning and any pending simulation so neither survives into the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        isMarReqFundsWarnEnabled = false;
        marginReqWarning.setVisibility(View.GONE);
        quantityEditText.removeCallbacks(MarginReqRunnable);
    }

    protected void updateTimeDateFields() {
        if (info != null && info.getExpiryUtc() != null) {
            expiresOnTextView.setText(Common.formatDate(info.getExpiryUtc().getTime(), getContext()));
        }
    }

    /**
     * Example: "1000" becomes 1000, while "" or "abc" throws NumberFormatException and becomes -1.
     */
    private void fetchEditTextValues() {
        try {
            tradeQuantity = new BigDecimal(quantityEditText.getText().toString());
        } catch (NumberFormatException e) {
            tradeQuantity = new BigDecimal(-1);
        }
    }

    private void enableButtonIfPossible() {
        if (doTradeButton != null) {
            // A pending insufficient-funds warning blocks the button even when every field is
            // valid.
            boolean validated = validate() && !isMarReqFundsWarnEnabled;
            doTradeButton.setEnabled(validated);
        }
    }

    /**
     * Parses the quantity and shows a range error only when the quantity field is marked as
     * touched. The result is true only when the quantity is in range, the visible editor is valid,
     * a side is checked, a price has arrived, orderRequest prices are not negative and no trade is
     * in flight. Example: minimum 1000 and quantity 500 is too low and returns false.
     */
    private boolean validate() {
        fetchEditTextValues();
        if (info == null) {
            return false;
        }
        boolean isSLSectionValid = true;
        if (sLEditor.getVisibility() == View.VISIBLE) {
            isSLSectionValid = sLEditor.isValid();

        }
        boolean cancel = false;
        boolean tooLowQuantity = (tradeQuantity.compareTo(
            new BigDecimal(Common.getQuantityLowThresholdAsString(this.info))) < 0);
        if (tooLowQuantity
            || tradeQuantity.compareTo(
            new BigDecimal(Common.getQuantityHighThresholdAsString(getDirection(), this.info))) > 0) {
            cancel = true;
        }
        String error = null;
        if (!cancel) // quantity within the allowed range
        {
            inputLayoutTradeQuantity.setError(null);
        } else // quantity too low or too high
        {
            if (quantityEditText.getTag() != null) {
                setMarginReqVisible(false);

                if (tooLowQuantity) {
                    error = getString(R.string.min_quantity_error,
                        Common.getQuantityLowThresholdAsString(this.info));
                } else {
                    error = getString(R.string.max_quantity_error,
                        Common.getQuantityHighThresholdAsString(getDirection(), this.info));
                }
                // The error is set only when its text differs from the one already shown.
                if (!error.equals(inputLayoutTradeQuantity.getError() != null
                    ? inputLayoutTradeQuantity.getError().toString() : null)) {
                    inputLayoutTradeQuantity.setError(error);
                }
            }
            // An out-of-range quantity forces the overall result to false through this flag.
            isSLSectionValid = false;
        }

        return (isSLSectionValid && (toggleButtonBuy.isChecked() || toggleButtonSell.isChecked()) &&
            isMarketsAvailable && orderRequest != null && orderRequest.getBidPrice() >= 0 &&
            orderRequest.getOfferPrice() >= 0 && !isTradeAmendRequested);

    }

    private String getDirection() {
        return toggleButtonBuy.isChecked() ? "buy" : "sell";
    }

    /**
     * Pre-login users get a login prompt, and a lost connection goes through orderResponse with a
     * generated network error so the normal failure dialog appears. The progress dialog is shown
     * before the deletion check, so it stays up while a stored associated order is deleted and
     * doTrade is called again.
     */
    private void doTrade() {
        if (Controller.getInstance().isPreloginMode()) {
            ActivityHelper.showLoginPrompt(getMainActivity(), R.string.login_prompt_trade);
            return;
        }
        if(!getController().isConnected()) {
            orderResponse(Common.generateNetworkErrorResponse(0));
            getMainActivity().flashConnectionState();
            return;
        }

        AppAnalyzer.start(AppAnalyzer.KEY_TRADE_DO);
        progressDialog.show();

        if (deleteNfaAssociatedOrdersIfNeed()) {
            return;
        }

        // Disables the trade button through validate until a response or error path clears the
        // flag.
        isTradeAmendRequested = true;
        enableButtonIfPossible();
        completeFillOrderRequest();

        // DMA orders are built separately from the current streaming price and hedge mode; other
        // markets send the shared orderRequest with the market's price tolerance.
        if(info.isDma()) {
            dmaNewOrderRequestDTO = DmaUtils.INSTANCE.createDmaRequest(true, getDirection(), null,
                streamingPriceBean, tradingAccount.getTradingAccountId(),
                info.getMarketId(), getQuantity(), null, null, hedgeCheckBox.isChecked() ? Common.ORDER_MODE_HEDGE : Common.ORDER_MODE_NON_HEDGE);
            getController().requestDmaNewOrder(dmaNewOrderRequestDTO, this);
        } else {
            orderRequest.setPriceTolerance(info.getPriceToleranceForTradeRequest());
            getController().requestNewTradeOrder(orderRequest, info.isDma(), this);
        }

        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);

        SessionSettings sessionSettings = getMainActivity().getSessionSettings();

        if (sessionSettings.isFirstDirectTradeAfterNotification()) {
            sessionSettings.resetFirstTradeAfterNotificationFlags();
        } else if (sessionSettings.isFirstIndirectTradeAfterNotification()) {
            sessionSettings.resetFirstTradeAfterNotificationFlags();
        }

        // Saves the entered text per market so fillEmptyQuantityIfNeeded and cancelQuote can
        // restore it on the next ticket.
        getController().putMarketQuantity("" + orderRequest.getMarketId(), quantityEditText.getText().toString());

        isRequestFinished = false;

    }

    /**
     * Sends at most one delete per call and returns true when it did, so doTrade stops and waits
     * for the delete result. A stored stop is deleted when getSLOrderPair is null or its first
     * pair has no stop or a zero-quantity stop, and nfaAllowsToDeleteOrder agrees; otherwise the
     * same test runs for the limit. Example: the editor keeps the limit but drops the stop, so the
     * stop is deleted first.
     */
    private boolean deleteNfaAssociatedOrdersIfNeed() {
        ApiIfDoneDTO orders = getController().getNfaIfDones(info.getMarketId(),
            tradingAccount != null ? "" + tradingAccount.getTradingAccountId() : "");
        ApiIfDoneDTO[] slOrderPair = sLEditor.getSLOrderPair();
        if (orders == null) {
            return false;
        }

        ApiStopLimitOrderDTO deleteStopOrder = orders.getStop();
        ApiStopLimitOrderDTO deleteLimitOrder = orders.getLimit();


        boolean nfaAssociatedOrdersIsEmpty = slOrderPair == null || slOrderPair.length <= 0;

        boolean slOrderPairHasStopPrice = !nfaAssociatedOrdersIsEmpty;
        boolean slOrderPairHasLimitPrice = !nfaAssociatedOrdersIsEmpty;


        boolean associatedOrderStopIsEmptyOrZeroQuantity = slOrderPairHasStopPrice &&
            (slOrderPair[0].getStop() == null || slOrderPair[0].getStop().getQuantity() == 0);

        boolean associatedOrderLimitIsEmptyOrZeroQuantity = slOrderPairHasLimitPrice &&
            (slOrderPair[0].getLimit() == null || slOrderPair[0].getLimit().getQuantity() == 0);


        slOrderPairHasStopPrice = slOrderPair == null || associatedOrderStopIsEmptyOrZeroQuantity;
        slOrderPairHasLimitPrice = slOrderPair == null || associatedOrderLimitIsEmptyOrZeroQuantity;

        if (deleteStopOrder != null && slOrderPairHasStopPrice && nfaAllowsToDeleteOrder()) {
            // Clearing the stop in the editor means the next pass does not send it with the trade.
            sLEditor.setStopOrder(null);
            getController().requestDeleteOrder(deleteStopOrder.getOrderId(),
                String.valueOf(deleteStopOrder.getTradingAccountId()), info.isDma(), deleteNfaOrderListener);
            return true;
        } else if (deleteLimitOrder != null && slOrderPairHasLimitPrice && nfaAllowsToDeleteOrder()) {
            sLEditor.setLimitOrder(null);
            getController().requestDeleteOrder(deleteLimitOrder.getOrderId(),
                String.valueOf(deleteLimitOrder.getTradingAccountId()), info.isDma(), deleteNfaOrderListener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs from the debounced runnable on the main thread. It returns without a request when the
     * activity is gone or the network is down, in which case the connection state is flashed. A
     * request identical to the last one is not sent again; the margin row hidden by
     * requestMarginReq is shown again with the figures it already holds.
     */
    private void simulateTrade() {
        final ThemeLanguageAwareActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }

        RetrofitManager.INSTANCE.updateCurrentConnectionState();
        if (!getController().isNetworkAvailable()) {
            mainActivity.flashConnectionState();
            return;
        }

        AppAnalyzer.start(AppAnalyzer.KEY_TRADE_MARGIN);

        if (validate() && sLEditor.validate()) {
            completeFillOrderRequest();
            if (!orderRequest.equals(lastOrderRequest)) {
                if (Controller.getInstance().isNetworkAvailable()) {
                    getController().requestSimulateTrade(orderRequest, this);

                    // A clone keeps the snapshot apart from orderRequest, which marketUpdated
                    // keeps changing.
                    lastOrderRequest = orderRequest.clone();
                }
            } else {
                setMarginReqVisible(true);
            }
        }
    }

    /**
     * Copies the ticket state into orderRequest: side, rollover, market, quantity, position
     * method, account, closing orders, origin and signal tags. It needs tradingAccount to be set
     * and tradeQuantity to be parsed first.
     */
    private void completeFillOrderRequest() {
        orderRequest.setDirection(toggleButtonBuy.isChecked() ? "buy" : "sell");
        orderRequest.setAutoRollover(autoRollover.isChecked());
        orderRequest.setMarketId(info.getMarketId());
        orderRequest.setQuantity(tradeQuantity.doubleValue());
        if(hedgeCheckBox.isChecked()){
            orderRequest.setPositionMethodId(Common.ORDER_MODE_HEDGE);
        } else {
            orderRequest.setPositionMethodId(Common.ORDER_MODE_NON_HEDGE);
        }
        orderRequest.setTradingAccountId(tradingAccount.getTradingAccountId());

        ApiIfDoneDTO[] simpleAlerts = sLEditor.getSLOrderPair();

        // With the editor hidden, closing orders that already exist on the server (order id above
        // 0) are sent with quantity 0, and new ones are dropped from the pair.
        if (sLEditor.getVisibility() != View.VISIBLE && simpleAlerts != null && simpleAlerts.length > 0) {
            ApiStopLimitOrderDTO limit = simpleAlerts[0].getLimit();
            if (limit != null) {
                if (limit.getOrderId() > 0) {
                    limit.setQuantity(0);
                } else {
                    simpleAlerts[0].setLimit(null);
                }
            }

            ApiStopLimitOrderDTO stop = simpleAlerts[0].getStop();
            if (stop != null) {
                if (stop.getOrderId() > 0) {
                    stop.setQuantity(0);
                } else {
                    simpleAlerts[0].setStop(null);
                }
            }
        }

        orderRequest.setIfDone(simpleAlerts);

        if (orderRequest.getIfDone() != null && orderRequest.getIfDone().length > 0) {
            if (orderRequest.getIfDone()[0].getLimit() != null) {
                orderRequest.getIfDone()[0].getLimit().setTradingAccountId(tradingAccount.getTradingAccountId());
            }
            if (orderRequest.getIfDone()[0].getStop() != null) {
                orderRequest.getIfDone()[0].getStop().setTradingAccountId(tradingAccount.getTradingAccountId());
            }
        }

        // The origin depends on whether the trade is hedged.
        orderRequest.setOrigin(Controller.getInstance().getOrigin(hedgeCheckBox.isChecked()));

        if (signal != null) {
            //source and orderReference should be populated with orderRequest only in case we place trade from signal
            orderRequest.setSource("PS");
            orderRequest.setOrderReference(String.valueOf(signal.getSignalId()));
        }


        // The analytics event is built only when the ticket was opened with a from_screen
        // argument; the stop, limit, trailing and guaranteed flags come from the first
        // closing-order pair.
        if (getArguments() != null && getArguments().containsKey("from_screen")) {
            localyticEvent = new MarketEventDto();
            localyticEvent.setEventType(getController().isNfaEnabledClient() ? MarketEventDto.EventType.NFA_TRADE
                : MarketEventDto.EventType.TRADE);
            localyticEvent.setSource(getArguments().getString("from_screen"));
            localyticEvent.setDirection(toggleButtonBuy.isChecked() ? "Buy" : "Sell");
            localyticEvent.setType(info.getName());
            if (sLEditor.getSLOrderPair() != null) {

                if (sLEditor.getSLOrderPair()[0].getStop() == null) {
                    localyticEvent.setStop(false);
                } else {
                    localyticEvent.setStop(true);
                    localyticEvent.setTrailing(sLEditor.getSLOrderPair()[0].getStop().getTrailingDistance() > 0);
                    localyticEvent.setGuaranteed(sLEditor.getSLOrderPair()[0].getStop().isGuaranteed());
                }

                localyticEvent.setLimit(sLEditor.getSLOrderPair()[0].getLimit() == null ? false : true);

            }
            localyticEvent.setMarketUnderlyingType(info.getMarketUnderlyingType());
            localyticEvent.defineOrderType();
        }
    }

    /**
     * Ignores updates for other markets and updates that arrive while the fragment is detached.
     * Prices are passed through quoteHelper.adjustPrice before use. Each update feeds the editor,
     * copies bid, offer and audit id into orderRequest, and redraws prices, spread, arrows and the
     * rollover switch.
     */
    @Override
    public void marketUpdated(StreamingPriceDTO updatedBean) {
        if (!isAdded()) {
            return;
        }
        if (updatedBean.getMarketId() != this.info.getMarketId()) {
            return;
        }

        streamingPriceBean = quoteHelper.adjustPrice(updatedBean);

        // The first price for this market makes validate able to pass.
        isMarketsAvailable = true;

        double currentPrice = 0.0;
        double slCalcPrice = 0.0;
        String direction = Controller.getInstance().isAssociatedOrdersAllowed() ?
            getDirection() : getNFADirection(getDirection(),
            getQuantity());
        // The sell side uses the bid and the buy side uses the offer for the editor's current and
        // estimate prices.
        if ("sell".equalsIgnoreCase(direction)) {
            currentPrice = streamingPriceBean.getBid();
            slCalcPrice = streamingPriceBean.getBid();
        } else {
            currentPrice = streamingPriceBean.getOffer();
            slCalcPrice = streamingPriceBean.getOffer();
        }
        sLEditor.updatePrice(currentPrice);
        sLEditor.updateEstimatePrice(slCalcPrice);
        if (Controller.getInstance().isAssociatedOrdersAllowed()) {
            sLEditor.setConversionPrice(getNfaPrice(getDirection(), currentPrice, getQuantity()));
        }
        bidPrice = streamingPriceBean.getBid();
        offerPrice = streamingPriceBean.getOffer();
        if (orderRequest != null) {
            orderRequest.setBidPrice(streamingPriceBean.getBid());
            orderRequest.setOfferPrice(streamingPriceBean.getOffer());

            //update auditId
            orderRequest.setAuditId(streamingPriceBean.getAuditId());
        }

        boolean useZoomFont = Common.isFXMarket(info) && !Common.isOptionMarket(info);
        sellPriceTextView.setUseZoom(useZoomFont);
        buyPriceTextView.setUseZoom(useZoomFont);

        // The buy view shows the offer and the sell view shows the bid.
        Common.applyPriceToView(streamingPriceBean.getOffer(), buyPriceTextView, decimalPlaces);
        Common.applyPriceToView(streamingPriceBean.getBid(), sellPriceTextView, decimalPlaces);

        enableButtonIfPossible();
        updatePriceDirectionState();

        // Auto rollover can only be toggled while the market status is normal.
        autoRollover.setEnabled(streamingPriceBean.getStatusSummary() == Common.MARKET_STATUS_NORMAL);

        spreadTextView.setText(Common.calculateSpread(this.info, streamingPriceBean));

        sellPriceDirectionArrow
            .setImageResource(streamingPriceBean.getBidDirection() > 0 ? slimArrowChangeUpColor
                : slimArrowChangeDownColor);

        buyPriceDirectionArrow
            .setImageResource(streamingPriceBean.getOfferDirection() > 0 ? slimArrowChangeUpColor
                : slimArrowChangeDownColor);

        // The stop/limit reference price comes from the unadjusted update: the offer for a sell
        // ticket and the bid for a buy ticket.
        if ("sell".equals(getDirection())) {
            sLEditor.updateStopLimitPrice(updatedBean.getOffer());
        } else {
            sLEditor.updateStopLimitPrice(updatedBean.getBid());
        }

    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> list) {
        for (int i = 0; i < list.size(); i++) {
            marketUpdated(list.get(i));
        }
    }

    /**
     * Has three outcomes. A standard success shows the confirmation and marks a signal as
     * favorite. A DMA success shows the coded DMA message. Any other response may switch to quote
     * mode or dealer waiting, and only when neither starts is the declined dialog shown. The
     * deal-time measurement stops in every case.
     */
    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO bean) {
        isRequestFinished = true;
        TrackingUtils.sendTradeEvent(info, orderRequest,
            Controller.getInstance().getLegalPartyUniqueReference(),
            bean);
        if (Common.isTradeSuccessful(bean)) {
            trackSuccessfulTrade();
            tradeSucceededDialog(bean);
            if(signal != null){
                SignalsHelper.INSTANCE.setSignalsFavorite(signal);
            }
        } else if (Common.isDmaTradeSuccessful(bean)) {
            trackSuccessfulTrade();
            lookupsHelper.runWithLookups(7, new Runnable() {
                @Override
                public void run() {
                    dmaTradeSucceededDialog(Common.codeOrderMessage("", bean.getOrders()[0].getStatusReason(),
                        getApplication().getApplicationLocale()));
                }
            });
        } else {
            // setQuoteMode receives whether QuoteModeHelper opened a quote for this rejection.
            setQuoteMode(quoteHelper.showDealerDialogIfNeed(bean));
            boolean showDealerDialog = dealerWatchListHelper.startWaitingDealerIfNeed(bean);


            // Quote and dealer flows need fresh prices so the closing-order editor can show
            // values.
            if (isQuoteMode() || showDealerDialog) {
                //need request price for SL settings with prices
                requestPrice();
            }
            if (!isQuoteMode() && !showDealerDialog) {
                lookupsHelper.runWithLookups(7, new Runnable() {
                    @Override
                    public void run() {
                        String errorTxt = Common.orderErrorMessage(bean, getResources(), getApplication().getApplicationLocale());
                        tradeFailedDialog(R.string.error, errorTxt, Common.isInsufficientFundRedCardsStatusReason(bean)
                            && !TextUtils.isEmpty(Controller.getInstance().getHtmlAccountPageLink()), bean.getStatusReason());
                    }
                });
            }

            // The quote id is cleared so the next submit does not reuse a quote from this
            // response.
            orderRequest.setQuoteId(null);

            if (isQuoteMode() || showDealerDialog) {
                quoteHelper.processingCachedQuotes();
            }
        }
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * Posts a one-off streaming cache request for this market on the fragment's handler; the reply
     * arrives through marketUpdated because this fragment is passed as the listener.
     */
    private void requestPrice() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {

                if (info != null) {
                    getController().requestMarketStreamingCache(TradeFragment.this, new int[] { info.getMarketId() });
                }
            }
        });

    }

    /**
     * A success with no quantity error shows margin and pip value and clears the funds warning. An
     * insufficient-funds reason still shows the figures but sets the warning, which blocks the
     * trade button. Any other result clears the warning and leaves the margin row hidden.
     */
    @Override
    public void simulateTradeResponse(final ApiSimulateTradeOrderResponseDTO bean) {
        Log.d(TAG, String.format("Simulate trade response : status: %s; reason: %s",
            bean.getStatus(), bean.getStatusReason()));
        if (Common.isTradeSuccessful(bean.getStatus(), bean.getStatusReason())
            && TextUtils.isEmpty(inputLayoutTradeQuantity.getError())) {
            calculateMarginRequired(bean);
            isMarReqFundsWarnEnabled = false;
            marginReqWarning.setVisibility(View.GONE);
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_MARGIN, AppAnalyzer.KEY_TRADE_MARGIN_SUCCESSFUL, true);
        } else if (Common.isInsufficientFundRedCardsStatusReason(bean)) {
            calculateMarginRequired(bean);
            isMarReqFundsWarnEnabled = true;
            marginReqWarning.setVisibility(View.VISIBLE);
        } else { //validating failed
            isMarReqFundsWarnEnabled = false;
            marginReqWarning.setVisibility(View.GONE);
        }

        enableButtonIfPossible();
    }

    /**
     * Required margin is the simulated total minus the current total, meaning the extra margin
     * this trade needs: 1500 - 1200 shows 300 in the response currency. On CFD markets the pip
     * value converts quantity times the trailing stop conversion factor from market currency to
     * account currency; other markets show the quantity itself.
     */
    private void calculateMarginRequired(ApiSimulateTradeOrderResponseDTO bean) {
        String currencyCode = Common.getCurrency(bean.getCurrencyId());
        double diff = bean.getSimulatedTotalMarginRequirement() - bean.getActualTotalMarginRequirement();
        setMarginReqVisible(true);

        marginReq.setText(Common.formatMoneyWithCurrencyCode(currencyCode, diff));
        //pip value
        double quantity = 0;
        if (tradeQuantity != null) {
            quantity = tradeQuantity.doubleValue();
        }
        String value;
        if (Common.isCFDMarket(info)) {
            int marketCurrencyId = info.getMarketCurrencyId();
            int clientAccountCurrencyId = Common.getCurrencyId(Controller.getInstance().getClientAccountCurrency());

            value = Common.formatMoneyWithCurrencyCode(currencyCode,
                Common.convertFX(Controller.getInstance().getConversionRateInfo(marketCurrencyId, clientAccountCurrencyId),
                    quantity * info.getTrailingStopConversionFactor(),
                    fetchTradeDirection(),
                    marketCurrencyId,
                    clientAccountCurrencyId));
        } else {
            value = Common.formatMoneyWithCurrencyCode(currencyCode, quantity);
        }
        pipValue.setText(value);

    }

    /**
     * Clears the in-flight flag and restores quote state before the base handling, so the ticket
     * can be submitted again after an API error.
     */
    @Override
    public void handleException(ApiException exception, byte errorLevel) {
        isTradeAmendRequested = false;
        quoteHelper.restoreAfterError();
        super.handleException(exception, errorLevel);
    }

    @Override
    public void fillQuottedPrices(double bid, double offer) {
        buyPriceTextView.setText(Common.roundPrice(bid, Integer.parseInt(info.getPriceDecimalPlaces())));
        sellPriceTextView.setText(Common.roundPrice(offer, Integer.parseInt(info.getPriceDecimalPlaces())));
    }

    /**
     * Stores the quoted prices, quote id and audit id on orderRequest so that accepting the quote
     * sends them with doTrade.
     */
    @Override
    public void refillQuottedOrderRequest(double bid, double offer, int quoteId, String savedAuditId) {
        orderRequest.setBidPrice(bid);
        orderRequest.setOfferPrice(offer);
        orderRequest.setQuoteId("" + quoteId);
        orderRequest.setAuditId(savedAuditId);
    }

    /**
     * Re-enables Accept and shows the declined dialog; -1 as status reason keeps the reason prefix
     * in the message.
     */
    @Override
    public void quoteRejected(final QuoteDTO bean) {

        lookupsHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                acceptQuote.setEnabled(true);
                String errorTxt = Common.quoteErrorMessage(bean, getApplication().getApplicationLocale());
                tradeFailedDialog(R.string.error, errorTxt, false, -1);
            }
        });
    }

    /**
     * Showing the accept layout hides the keyboard, stops dealer waiting and disables the host's
     * tabs; hiding it re-enables the tabs and leaves quote mode. The host activity must be a
     * DealTicketActivity for these casts. A fresh price is requested either way.
     */
    @Override
    public void showAcceptQuoteLayout(boolean visible) {
        if (visible) {
            acceptQuoteLayout.setVisibility(View.VISIBLE);

            acceptQuote.setFocusable(true);
            acceptQuote.setFocusableInTouchMode(true);
            Common.hideKeyboard(getMainActivity());
            acceptQuote.setFocusable(false);
            acceptQuote.setFocusableInTouchMode(false);
            dealerWatchListHelper.stopWaitingDealer();
            //need disable tabs, because on tabs not correct click if quoteaccept layout visible
           ((DealTicketActivity) getMainActivity()).setTabEnabled(false);
        } else {
            acceptQuoteLayout.setVisibility(View.GONE);
            ((DealTicketActivity) getMainActivity()).setTabEnabled(true);
            enableButtonIfPossible();
            setQuoteMode(false);
        }
        acceptQuote.setEnabled(true);
        requestPrice();
    }

    @Override
    public void acceptQuoteProgress(int progress, int maxProgress) {
        quoteExpiresTimeView.setText(Common.getQuoteExpiresTime(progress));
    }

    /**
     * Clears the quote id and the in-flight flag so the ticket can trade again once the expiry
     * dialog closes.
     */
    @Override
    public void showQuoteExpiredDialog() {
        orderRequest.setQuoteId("");

        isTradeAmendRequested = false;
        dealerDialog = new TradeDialogBuilder(getMainActivity()).setLayout(R.layout.section_alert_dialog_ok)
            .setDialogReason(1)
            .setTitle(R.string.error)
            .setMessage(R.string.quote_period_has_expired)
            .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show();

    }

    /**
     * Waiting for a quote can only end by leaving: both the OK button and cancel finish the
     * activity, and the dialog is shown without dimming the ticket.
     */
    @Override
    public void showQuoteWaitDialog() {
        Common.hideKeyboard(getActivity());
        dealerDialog = new TradeDialogBuilder(getMainActivity()).setLayout(R.layout.section_alert_dialog_request_quote)
            .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().finish();
                }
            })
            .setCanceledOnTouchOutside(false)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getMainActivity().finish();
                }
            })
            .show();
        dealerDialog.getWindow().setDimAmount(0);

    }

    /**
     * Both dialogs stay up while a request is still in flight; the dealer dialog reference is
     * dropped once it is dismissed.
     */
    @Override
    public void hideToastsAndDialogs() {
        if (progressDialog != null && isRequestFinished) {
            progressDialog.dismiss();
        }
        if (dealerDialog != null && dealerDialog.isShowing() && isRequestFinished) {
            dealerDialog.dismiss();
            dealerDialog = null;
        }
    }

    @Override
    public void orderUpdated(OrderDTO bean, DmaOrderDTO dma) {
        dealerWatchListHelper.orderUpdated(bean);
    }

    /**
     * Failures reported through order streaming use the streaming error text and the standard
     * declined layout without an add-funds button.
     */
    @Override
    public void tradeFailedDialog(final OrderDTO bean) {
        lookupsHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                tradeFailedDialog(R.string.error, Common.orderStreamingErrorMessage(bean, getApplication().getApplicationLocale()), false,
                    -1);
            }
        });

    }

    /**
     * Replaces the market info only for this ticket's market and stops at the first match; the
     * loop variable shadows the field, hence the explicit this.info.
     */
    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] infos) {
        for (ApiMarketInformationDTO info : infos) {
            if (info != null && info.getMarketId() == this.info.getMarketId()) {
                this.info = info;
                applyMarketInfo(this.info);
                indicator.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Pushes the market info into the quantity filters, the editor and the quote helper, so all
     * three use the same market settings.
     */
    private void applyMarketInfo(ApiMarketInformationDTO info) {
        if (info != null) {
            Common.setQuantityFilters(quantityEditText, info);
            sLEditor.setMarketInfo(info);
            quoteHelper.setMarketInformation(info); //for calculating proper prices everywhere where are this helper
        }
    }

    /**
     * Lets an open trade dialog redraw after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (tradeDialog != null) {
            tradeDialog.refresh();
        }
    }

    /**
     * When the keyboard closes, the focused field is validated, and the quantity field is marked
     * as touched first so its range error can appear.
     */
    @Override
    public void keyboardIsShown(boolean shown) {
        super.keyboardIsShown(shown);
        if (!shown) {
            View view = root.findFocus();
            if (view != null) {
                if (view.equals(quantityEditText)) {
                    quantityEditText.setTag(true);
                }
                validate();
            }


        }
    }

    /**
     * Tints the arrow on the selected side white and clears the tint on the other side.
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

    @Override
    public void onValidationCompleted(boolean success) {
        enableButtonIfPossible();
    }

    /**
     * Sends the tracking event only when the static flag is still false.
     */
    private void trackSuccessfulTrade(){
        //AppsFlyer successful trade event is sent only once
        if(!appsFlyerNotify){
            AppsFlyerLib.getInstance().trackEvent(getActivity(), getResources().getString(R.string.appsflyer_successful_trade), null);
            appsFlyerNotify  = true;
        }
    }

    /**
     * A fresh lastOrderRequest guarantees that the next simulation is sent instead of being
     * skipped as a duplicate.
     */
    public void connectionChangedToConnected() {
        lastOrderRequest = new NewTradeOrderRequestDTO();
        requestMarginReq();
    }

    /**
     * The selected side uses the selected color; the other side uses the up color when the
     * streaming direction is positive and the down color otherwise. Example: sell checked with
     * direction 1 gives sell in the selected color and buy in the up color.
     */
    private void updatePriceDirectionState() {
        int sellColor = textDownColor;
        if (streamingPriceBean != null) {
            sellColor = streamingPriceBean.getDirection() > 0 ? textUpColor : textDownColor;
        }
        if(toggleButtonSell.isChecked()) {
            sellPriceTextViewWrapper.setTextColor(textSelectedColor);
            buyPriceTextViewWrapper.setTextColor(sellColor);
        } else {
            sellPriceTextViewWrapper.setTextColor(sellColor);
            buyPriceTextViewWrapper.setTextColor(textSelectedColor);
        }
    }

    /**
     * The editor's simulation requests are honored only when both the ticket and the editor
     * validate.
     */
    @Override
    public void needSimulationRequest() {
        if (validate() && sLEditor.validate()) {
            requestMarginReq();
        }
    }

    /**
     * A failed DMA order shows the declined dialog and clears the quote id. A successful one is
     * tracked, and the confirmation is shown only when the response carries a status reason id.
     */
    @Override
    public void dmaNewOrderResponse(final ApiDmaNewTradeOrderResponseDTO dma) {
        isRequestFinished = true;
        if (!Common.isDmaTradeSuccessfull(dma)) {
            lookupsHelper.runWithLookups(7, new Runnable() {
                @Override
                public void run() {
                    // The failure dialog appears even without a description (shown empty) or an
                    // id (-1), as it ends the progress and unlocks the ticket. It always offers
                    // adding funds.
                    tradeFailedDialog(R.string.error, dma.getStatusReasonDescription() != null ? dma.getStatusReasonDescription() : "", true,
                            dma.getStatusReasonId() != null ? dma.getStatusReasonId() : -1);
                }
            });

            orderRequest.setQuoteId(null);
        } else {
            trackSuccessfulTrade();
            if(dma.getStatusReasonId() != null) {
                lookupsHelper.runWithLookups(7, new Runnable() {
                    @Override
                    public void run() {
                        tradeSucceededDialog(dma);
                    }
                });
            }
        }
    }

    /**
     * Shows the confirmation only when the response has an execution report and the submitted DMA
     * order has a price; the client order id serves as the reference and the displayed price is
     * the submitted one.
     */
    private void tradeSucceededDialog(ApiDmaNewTradeOrderResponseDTO dma) {
        if (dma.getExecutionReport() != null) {
            if (dmaNewOrderRequestDTO != null && dmaNewOrderRequestDTO.getOrder() != null
                && dmaNewOrderRequestDTO.getOrder().getPrice() != null) {
                tradeSucceededDialog(dma.getExecutionReport().getClientOrderId(), info.getName(),
                    fetchTradeDirection(), tradeQuantity.toPlainString(),
                    roundPrice(dmaNewOrderRequestDTO.getOrder().getPrice().doubleValue()), true);
            }
        }
    }

}
