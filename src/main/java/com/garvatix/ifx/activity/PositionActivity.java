/*
 * Shows one open position in a market, which may be a single trade or an amalgamated group of
 * trades, and lets the user close it, manage its stops and limits, toggle auto rollover and place
 * a price alert. buildLayout takes the position bean and market info from the intent, wires the
 * views and builds one reusable close request. onResume registers the activity with the Controller
 * and starts market and margin streaming, and onPause undoes that. Price ticks, margin updates and
 * open-position replies all change positionBean in place and then redraw through
 * refreshChangingFields. A close goes toggleClose, then requestTrade, then
 * completeFillOrderRequest, with the reply in orderResponse. Stop and limit edits and deletions
 * reply through slResultsListener instead.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiKnockoutDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderActionResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.AddAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.AddSLDialogBuilder;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CloseTradeDialogBuilder;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.DealerWatchListHelper;
import com.garvatix.ifx.activity.helper.InformationDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.QuoteModeHelper;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.activity.helper.TradeDialogHelper;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.adapter.ImageViewWrapper;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.util.WatchlistPopupManager;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.LinearListView;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.ValuePickerWidget;
import com.garvatix.ifx.view.tradingView.TradingView;
import com.garvatix.ifx.view.tradingView.TradingViewIntervalSpinner;
import com.garvatix.ifx.view.tradingView.TradingViewMapper;
import com.garvatix.markets.MarketHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements many Controller listener interfaces so the Controller can call back into it. All are
 * registered in onResume; all but order streaming are removed in onPause, and order streaming is
 * removed in onStop, so it keeps receiving order updates while paused but not stopped.
 */
public class PositionActivity extends BaseTradeActivity implements TradeMarginListener,
        SharedPreferences.OnSharedPreferenceChangeListener, MarketStreamingListener, OrderResultListener,
        QuoteModeHelper.QuoteModeOutput, OrderStreamingListener, DealerWatchListHelper.DwlModeOutput,
        TradingView.Listener, OpenPositionsListener, WatchlistsListener, AlertsListListener {

    /**
     * Callback the OrderAdapter fires with the order id of a tapped stop or limit row.
     * initSLOrders installs either a version that opens the edit screen for that id, or one that
     * ignores the id and opens the add stop/limit dialog.
     */
    public interface OnOrderClickListener {
        void onClick(int orderId);
    }

    /**
     * Origin label passed to Common.requestOrderActivityForCurrentMarket when the user picks
     * "place another trade" from the confirmation dialog.
     */
    private static final String TRADE_ORIGIN = "Position Activity";

    private static final int ADD_SL_ORDER_PERMIT_COUNT = 1;
    /**
     * Request code checked in onActivityResult; a RESULT_OK reply carrying a market_info extra
     * replaces info.
     */
    private static final int SHOW_MARKET_INFORMATION = 2;

    /**
     * Comes from an intent extra in onCreate, or from saved state through restore, which runs
     * after it. When true the close button stays disabled and the first-layout listener will not
     * open the close dialog.
     */
    private boolean tradeDisabled;
    /**
     * Set in onPause when the progress dialog is still up, meaning a close was in flight while the
     * screen left the foreground. updateOpenPosition then shows the closed notice on a null reply
     * even though isPositionClosing is set. Both success dialogs clear it.
     */
    private boolean isInterruptedPositionClosing;
    private View acceptQuoteLayout;
    private Button acceptQuote;
    private Button closeButton;
    private ImageView closeButtonPhoneView;
    protected LinearListView mList;
    private View addSLLayout;
    private View addSLLayoutClickingArea;
    private View addClosingOrderIconView;
    /**
     * Last trade order from updateOpenPosition or updateOpenPositions. createUpdateRequest reads
     * its rollover flag and ifDones, placeAnotherTrade reads its direction and quantity, and
     * viewOpenPositions opens orders mode while it is still null.
     */
    private ApiTradeOrderDTO order;
    /**
     * One request object reused for every close. marketUpdated writes bid, offer and audit id on
     * each tick, refillQuottedOrderRequest writes quote values, and completeFillOrderRequest fills
     * the rest just before sending.
     */
    private NewTradeOrderRequestDTO orderRequest;
    /**
     * Mirrors the show argument of the last toggleClose call and is cleared when a non-quote close
     * dialog is cancelled.
     */
    private boolean isCloseLayoutOpened;
    private ApiMarketInformationDTO info;
    /**
     * Status summary of the last tick. It decides whether the close button opens the close dialog
     * or dials support, and enableButtonsIfPossible requires it to be normal.
     */
    private int marketStatus = Common.MARKET_STATUS_UNDEFINE;

    /**
     * Not null only while an auto rollover update is in flight. orderResponse checks it first and,
     * when set, treats the reply as the rollover result instead of a close result.
     */
    private AlertDialog autoRolloverDialog;
    /**
     * Value the switch was moved to; written to positionBean only after a successful reply, so a
     * failed update leaves the stored flag unchanged.
     */
    protected boolean newAutoRolloverValue;

    private FlatPriceView positionOpeningPriceTextView;
    private FlatPriceView positionCurrentPriceTextView;
    private FlatPriceView positionProfitAndLossTextView;
    private TextViewEx positionQuantityTextView;
    private TextView positionTypeTextView;
    private FlatPriceView positionMarginTextView;
    private TradingView tradingView;
    private TradingViewIntervalSpinner intervalSpinner;
    private TextView chartNoDataTextView;
    private ImageView btnDetailedChart;
    private View chartArea;
    private SwitchCompat autoRolloverCheckBox;
    private OrderAdapter mAdapter;
    /**
     * Position passed in the intent; it may be an OpenPositionsAdapterAmalgamatedDTO. Ticks,
     * margin updates and open-position replies mutate it in place.
     */
    private OpenPositionsAdapterDTO positionBean;
    /**
     * For a multidirection amalgamated position, the buy-only or sell-only subset picked in
     * onClosePositionClick. When set, close dialog quantity, direction, P&L and price, and the
     * close request's direction and order ids, use it instead of positionBean.
     */
    private OpenPositionsAdapterAmalgamatedDTO combinedPositionToClose;

    /**
     * Analytics event built in completeFillOrderRequest; orderResponse adds the realised P&L and
     * tags it once a close returns orders.
     */
    private MarketEventDto positionClosedEvent;
    /**
     * Account used for close and rollover requests: the market-settings account, or the current
     * account when the client has several and it is found.
     */
    private ApiTradingAccountDTO tradingAccount;

    private AddSLDialogBuilder addSLDialog;

    private AddAlertDialogBuilder addPriceAlertDialog;

    private CloseTradeDialogBuilder closeTradeDialog;

    private CheckableProgressDialog progressDialog;

    private QuoteModeHelper quoteHelper;
    private DealerWatchListHelper dealerWatchListHelper;

    private ImageView directionArrow;

    protected int marketIconNormalChangeUp;

    protected int marketIconNormalChangeDown;

    protected int marketIconNormalChangeUndefine;

    protected int marketIconClosed;

    protected int marketIconSuspended;

    protected int marketIconPhoneOnly;

    protected int marketIconIndicativeChangeUp;

    protected int marketIconIndicativeChangeDown;

    private boolean isPositionClosing;

    /**
     * Up, down and steady colours read in buildLayout and used for P&L text, current price text
     * and price colours passed to dialogs. They are separate from the *Colour fields read in
     * onCreate.
     */
    private int valueUpColor;

    private int valueDownColor;

    private int valueSteadyColor;

    /**
     * Recreated on each onResume after the previous one is dismissed. Error and result handlers
     * run their UI work through runWithLookups.
     */
    LookupsHelper lookupHelper;

    /**
     * P&L from the last refreshChangingFields, used to fill a newly opened close dialog when it is
     * not in quote mode.
     */
    private Common.PnLInfo lastPnL;

    /**
     * Result of the last initSLOrders. showAddSlDialog restores the add area's enabled state from
     * it after a one-second lock.
     */
    private boolean isAddingNewSlAvailable;

    /**
     * Dealer wait dialog from showQuoteWaitDialog; hideToastsAndDialogs dismisses it only while no
     * close request is pending.
     */
    private AlertDialog dealerDialog;

    /**
     * Latest tick after quoteHelper.adjustPrice. It is null until the first tick for this market
     * arrives, and it is passed as is to the stop/limit, alert and close dialogs.
     */
    private StreamingPriceDTO lastPriceBean;

    private CustomAlertDialogBuilder alertDialog;

    /**
     * Set by setDeleteEventDetails when a delete is confirmed, and reset by localyticsEvent after
     * it uses currentLimit.
     */
    private boolean isDeleteEvent;

    private MarketEventDto.EventLimit currentLimit;

    private MarketEventDto amendTradeEvent;

    /**
     * Alert level typed in the alert dialog; empty text maps to ValuePickerWidget.DEFAULT_VALUE.
     * completeFillAlertRequest compares it with the live price.
     */
    private BigDecimal alertPrice;

    private MarketEventDto alertEvent;

    /**
     * Close quantity as text, starting at "0" and then following the close dialog's quantity
     * field. completeFillOrderRequest parses it with Double.parseDouble, so it must hold a number
     * when a close is sent.
     */
    private String quantity;

    protected int valueNormalColour;

    protected int marketClosedColour;

    protected int valueUpColour;

    protected int valueDownColour;

    protected int valueSteadyColour;

    /**
     * False from the moment a non-quote close is submitted until orderResponse arrives, so
     * hideToastsAndDialogs leaves the spinner up meanwhile. A lost login forces it back to true.
     */
    private boolean isRequestFinished = true;

    private WatchlistPopupManager mWatchlistManager;

    private Tooltip tooltip;

    /**
     * With quantity "0" the close button check in enableButtonsIfPossible fails, because 0 is not
     * above 0.00001, until the dialog supplies a real quantity.
     */
    public PositionActivity() {
        this.quantity = "0";
        this.tradeDisabled = false;
        this.isInterruptedPositionClosing = false;
        this.marketStatus = Common.MARKET_STATUS_UNDEFINE;
    }

    /**
     * Redraws the values that change with every tick or margin update: current price, P&L, margin,
     * quantity, rollover switch and any open close dialog. A parse or price failure in the first
     * block is only logged, so the P&L and margin below are still drawn.
     */
    private void refreshChangingFields(OpenPositionsAdapterDTO bean) {
        try {
            int decimalPoints = Integer.parseInt(info.getPriceDecimalPlaces());
            double currentPrice = getCurrentPrice(info, bean);
            // Knockout prices are shown with 1 decimal place and others with the market's decimal
            // places. A result of -1 means there is no price yet, and the view is left alone.
            if (currentPrice > -1) {
                Common.applyPriceToView(currentPrice, positionCurrentPriceTextView, info.isKnockout() ? 1 : decimalPoints);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while refresh changing fields.", e);
        }

        Common.PnLInfo pnlInfo = Common.calculatePnL(bean, info);
        lastPnL = pnlInfo;

        // The dialog first gets the three-argument P&L and is then set again. In quote mode both
        // calls pass that same value. Otherwise the second call passes the combined subset's P&L
        // when a subset is chosen, or the position's own P&L.
        if (closeTradeDialog != null) {
            closeTradeDialog.updatePnL(Common.calculatePnL(bean, info, true));

            Common.PnLInfo dialogPnL = combinedPositionToClose != null ? Common.calculatePnL(combinedPositionToClose, info) : pnlInfo;
            closeTradeDialog.updatePnL(closeTradeDialog.isQuoteMode() ? Common.calculatePnL(bean, info, true) : dialogPnL);
        }

        // An empty result leaves the previous text and colour on screen.
        if (!pnlInfo.Empty) {
            positionProfitAndLossTextView.setText(
                    Common.formatMoneyWithCurrencyCode(pnlInfo.PnlCurrency, pnlInfo.PnL)
            );
            // A band of ±0.00001 counts as flat, so a P&L of 0.000004 shows the steady colour,
            // 12.3 the up colour and -0.5 the down colour.
            if (pnlInfo.PnL > 0.00001) {
                positionProfitAndLossTextView.setTextColor(valueUpColor);
            } else {
                if (pnlInfo.PnL < -0.00001) {
                    positionProfitAndLossTextView.setTextColor(valueDownColor);
                } else {
                    positionProfitAndLossTextView.setTextColor(valueSteadyColor);
                }
            }
        }
        // While a rollover update is pending the switch is not reset from the bean, so a tick
        // cannot undo the user's toggle before the reply comes back.
        if (autoRolloverDialog == null) {
            autoRolloverCheckBox.setChecked(positionBean.isAutoRollover());
        }
        // Margin is shown in the client account currency taken from the Controller, not the
        // position's currency.
        positionMarginTextView.setText(
                Common.formatMoneyWithCurrencyCode(
                        Controller.getInstance().getClientAccountCurrency(),
                        bean.getMarginRequirementConverted().doubleValue()
                )
        );

        positionCurrentPriceTextView.setTextColor(getCurrentPriceColor(bean.getPriceDirection()));

        positionQuantityTextView.setText(Common.decimalFormat(bean.getQuantity()));
    }

    /**
     * Positive direction gives up, zero gives steady and anything negative gives down.
     */
    private int getCurrentPriceColor(int priceDirection) {
        if (priceDirection > 0) {
            return valueUpColor;
        }
        if (priceDirection == 0) {
            return valueSteadyColor;
        }
        return valueDownColor;
    }

    /**
     * Full redraw: title, opening price, direction label and stop/limit rows, then the changing
     * fields. It ends by asking the Controller for fresh data, which comes back through
     * updateOpenPositions for amalgamated beans or updateOpenPosition for single ones.
     */
    private void refresh(OpenPositionsAdapterDTO bean) {
        // Knockout markets get a styled name that includes this position's knockout level; others
        // use the plain market name.
        setTitle(info.isKnockout() ?
                MarketHelper.INSTANCE.createSpannedMarketName(
                        info,
                        this,
                        bean.getKnockOutLevel()
                ) :
                info.getName()
        );

        // Price zoom is used only for FX markets that are not option markets.
        boolean useZoom = Common.isFXMarket(info) && !Common.isOptionMarket(info);
        int priceDecPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
        positionOpeningPriceTextView.setUseZoom(useZoom);
        Common.applyPriceToView(
                getOpenPrice(info, bean),
                positionOpeningPriceTextView,
                info.isKnockout() ?
                        1 :
                        priceDecPlaces
        );
        positionCurrentPriceTextView.setUseZoom(useZoom);

        positionQuantityTextView.setText(Common.decimalFormat(bean.getQuantity()));

        // Any position with a knockout level is labelled and coloured as buy whatever its
        // direction; the others follow their direction.
        positionTypeTextView.setText(
                (bean.getKnockOutLevel() != null
                        || bean.getDirection().equals("buy")) ?
                        R.string.buy :
                        R.string.sell
        );
        positionTypeTextView.setBackgroundColor(
                Common.getAttributeValue(this,
                        bean.getKnockOutLevel() != null
                                || "buy".equals(bean.getDirection()) ?
                                R.attr.colorChangeUp :
                                R.attr.colorChangeDown)
        );

        // The stop/limit area is hidden for option markets and for amalgamated positions when
        // associated orders are not allowed.
        if ((bean.isAmalgamated() && !getController().isAssociatedOrdersAllowed()) || Common.isOptionMarket(info)) {
            addSLLayout.setVisibility(View.GONE);
        } else {
            initSLOrders(bean.getIfDone());
        }

        // Keeps the soft keyboard hidden whenever the screen is redrawn.
        if (null != getWindow()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
        }

        enableButtonsIfPossible(quantity);
        refreshChangingFields(bean);

        if (bean.isAmalgamated()) {
            getController().requestOpenPositions(bean.getTradingAccountId() + "", this);
        } else {
            getController().requestOpenPosition(bean.getOrderId() + "", this);
        }
    }

    /**
     * For knockout markets KnockoutUtil turns the underlying price into a knockout price using the
     * position's level. Otherwise any value at or below -1 becomes -1, so -3 becomes -1 and -0.5
     * stays -0.5; callers treat -1 as no price.
     */
    private double getCurrentPrice(ApiMarketInformationDTO apiMarketInformationDTO, OpenPositionsAdapterDTO bean) {
        if (info.isKnockout()) {
            return KnockoutUtil.INSTANCE.calculateKnockoutPrice(bean.getCurrentPrice(), bean.getKnockOutLevel(), apiMarketInformationDTO);
        } else {
            double currentPrice = bean.getCurrentPrice();
            return currentPrice > -1 ? currentPrice : -1;
        }
    }

    /**
     * Same rule as getCurrentPrice, applied to the opening price.
     */
    private double getOpenPrice(ApiMarketInformationDTO apiMarketInformationDTO, OpenPositionsAdapterDTO bean) {
        if (info.isKnockout()) {
            return KnockoutUtil.INSTANCE.calculateKnockoutPrice(bean.getPriceDouble(), bean.getKnockOutLevel(), apiMarketInformationDTO);
        } else {
            double priceDouble = bean.getPriceDouble();
            return priceDouble > -1 ? priceDouble : -1;
        }
    }

    /**
     * A null view is ignored, so callers do not need to check the wrapper.
     */
    private void applyMarketStatusIcon(IImageView view, int marketStatusSummary, int priceDirection) {
        if (view == null) {
            return;
        }
        view.setImageResource(
                getMarketStatusIconId(marketStatusSummary, priceDirection)
        );
    }

    /**
     * Ticks for other markets are dropped. The tick is first adjusted by quoteHelper and kept in
     * lastPriceBean, so every dialog fed from it sees the adjusted price.
     */
    @Override
    public void marketUpdated(StreamingPriceDTO bean) {
        if (positionBean.getMarketId() == bean.getMarketId()) {
            bean = quoteHelper.adjustPrice(bean);
            lastPriceBean = bean;

            // A buy position is valued at the bid and a sell at the offer, the side it would be
            // closed against. Price direction is taken from the same side.
            final double newGo = "buy".equals(positionBean.getDirection()) ?
                    bean.getBid() :
                    bean.getOffer();
            positionBean.setCurrentPrice(newGo);
            positionBean.setPriceDirection(
                    "buy".equals(positionBean.getDirection()) ?
                            bean.getBidDirection() :
                            bean.getOfferDirection()
            );
            positionBean.setMarketStatusSummary(bean.getStatusSummary());
            // Each trade in an amalgamated group is priced by its own direction, because a
            // multidirection group holds both buys and sells.
            if (positionBean instanceof OpenPositionsAdapterAmalgamatedDTO) {
                for (OpenPositionsAdapterDTO position : ((OpenPositionsAdapterAmalgamatedDTO) positionBean).getPositionsList()) {
                    position.setCurrentPrice(
                            "buy".equals(position.getDirection()) ?
                                    bean.getBid() :
                                    bean.getOffer()
                    );
                    position.setPriceDirection(
                            "buy".equals(position.getDirection()) ?
                                    bean.getBidDirection() :
                                    bean.getOfferDirection()
                    );
                }
            }

            // The chosen closing subset and its trades are repriced the same way, so the close
            // dialog follows the market.
            if (combinedPositionToClose != null) {
                final double newGo1 = "buy".equals(combinedPositionToClose.getDirection()) ?
                        bean.getBid() :
                        bean.getOffer();
                combinedPositionToClose.setCurrentPrice(newGo1);
                combinedPositionToClose.setPriceDirection(
                        "buy".equals(combinedPositionToClose.getDirection()) ?
                                bean.getBidDirection() :
                                bean.getOfferDirection()
                );
                for (OpenPositionsAdapterDTO position : combinedPositionToClose.getPositionsList()) {
                    position.setCurrentPrice(
                            "buy".equals(position.getDirection()) ?
                                    bean.getBid() :
                                    bean.getOffer()
                    );
                    position.setPriceDirection(
                            "buy".equals(position.getDirection()) ?
                                    bean.getBidDirection() :
                                    bean.getOfferDirection()
                    );
                }
                combinedPositionToClose.setMarketStatusSummary(bean.getStatusSummary());
            }

            int decimalPoints = Integer.parseInt(info.getPriceDecimalPlaces());

            // Every tick refreshes the close request's prices and audit id, so a close sent at any
            // moment carries the latest quote. enableButtonsIfPossible also requires this bid to
            // be non-negative.
            orderRequest.setBidPrice(bean.getBid());
            orderRequest.setOfferPrice(bean.getOffer());
            orderRequest.setAuditId(bean.getAuditId());

            refreshChangingFields(positionBean);

            // marketStatus is updated only after refreshChangingFields, and it drives the close
            // button logic below.
            marketStatus = bean.getStatusSummary();
            IImageView view = new ImageViewWrapper(directionArrow);
            applyMarketStatusIcon(
                    view,
                    positionBean.getMarketStatusSummary(),
                    positionBean.getPriceDirection()
            );

            if (closeTradeDialog != null) {
                updatePriceOnCloseDialog();
            }

            if (addPriceAlertDialog != null) {
                addPriceAlertDialog.updatePrice(bean, decimalPoints, info,
                        getMarketStatusIconId(positionBean.getMarketStatusSummary(), positionBean.getPriceDirection()),
                        getCurrentPriceColor(positionBean.getPriceDirection())
                );
            }

            // With the stop/limit dialog open its prices follow the tick, converted with the
            // knockout level for knockout markets. With associated orders it also gets a
            // conversion price from the Controller's NFA average price, and a failure there is
            // ignored.
            if (addSLDialog != null) {
                if (info.isKnockout()) {
                    addSLDialog.updatePrice(bean,
                            decimalPoints,
                            positionBean.getKnockOutLevel().doubleValue()
                    );
                } else {
                    addSLDialog.updatePrice(bean, decimalPoints);
                }

                if (Controller.getInstance().isAssociatedOrdersAllowed()) {
                    try {
                        double nfaAveragePrice = getController().getNfaAveragePrice(info, positionBean.getTradingAccountId() + "");
                        double rawPrice = info.isKnockout() ?
                                KnockoutUtil.INSTANCE.calculateKnockoutPrice(nfaAveragePrice, positionBean.getKnockOutLevel(), info)
                                : nfaAveragePrice;
                        BigDecimal price = new BigDecimal(rawPrice);
                        addSLDialog.updateConversionPrice(price.doubleValue());
                    } catch (Exception e) {

                    }
                }
            }

            // shouldShowPhone is true for a normal market, true for phone-only only when a support
            // phone number is set, and false for every other status. It enables the close button
            // and the rollover switch.
            boolean shouldShowPhone = false;
            switch (marketStatus) {
                case Common.MARKET_STATUS_NORMAL:
                    shouldShowPhone = true;
                    break;
                case Common.MARKET_STATUS_PHONE_ONLY:
                    shouldShowPhone = !TextUtils.isEmpty(Controller.getSupportPhone());
                    break;
            }

            // The chart button is disabled while the close dialog is open (see toggleClose), so
            // checking it keeps the close button disabled during a close. Multidirection positions
            // and disabled trading also keep it off.
            closeButton.setEnabled(
                    btnDetailedChart.isEnabled() &&
                            shouldShowPhone &&
                            !positionBean.isMultidirection() &&
                            !tradeDisabled
            );
            // In phone-only status the label is cleared and the phone overlay is shown in its
            // place.
            closeButton.setText((marketStatus != Common.MARKET_STATUS_PHONE_ONLY) ? getString(R.string.close_trade) : "");
            closeButtonPhoneView.setVisibility(marketStatus == Common.MARKET_STATUS_PHONE_ONLY ? View.VISIBLE : View.GONE);

            // The click action is replaced on each tick: normal status opens the close dialog and
            // phone-only status dials support. Any other status keeps the last listener, but
            // shouldShowPhone has disabled the button.
            if (
                    marketStatus
                            == Common.MARKET_STATUS_NORMAL
                    ) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleClose(true, false);
                        getController().setCurrActionState(
                                (byte) 6
                        );
                    }
                });
            } else {
                if (
                        marketStatus
                                == Common.MARKET_STATUS_PHONE_ONLY
                        ) {
                    closeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ActivityHelper.requestCustomerServiceDialing(
                                    PositionActivity.this
                            );
                        }
                    });
                }
            }
            enableButtonsIfPossible(quantity);
            autoRolloverCheckBox.setEnabled(shouldShowPhone);
            // Stores the market's decimal places on the tick object, which is the same object now
            // held in lastPriceBean.
            try {
                bean.setPriceDecimalPlaces(Integer.parseInt(info
                        .getPriceDecimalPlaces()));
            } catch (Exception e) {

            }

        }
    }

    /**
     * Also locks the close dialog's cancel button while a close is in progress.
     */
    public void setPositionClosing(boolean closing) {
        this.isPositionClosing = closing;
        if (closeTradeDialog != null) {
            closeTradeDialog.setCancelButtonEnabled(!closing);
        }
    }

    /**
     * Handles a batch by passing each tick to the single-tick handler in order.
     */
    @Override
    public void marketUpdated(List<StreamingPriceDTO> beans) {
        for (int i = 0; i < beans.size(); i++) {
            marketUpdated(beans.get(i));
        }
    }

    /**
     * Completes the shared close request just before it is sent. Quantity comes from the dialog
     * text, the account from tradingAccount, ifDone is cleared so no stop or limit rides along,
     * and the closed order ids come from the subset when one is chosen, or else from the whole
     * position.
     */
    private void completeFillOrderRequest() {
        orderRequest.setAutoRollover(autoRolloverCheckBox.isChecked());
        orderRequest.setMarketId(info.getMarketId());
        orderRequest.setQuantity(Double.parseDouble(quantity));
        orderRequest.setTradingAccountId(tradingAccount.getTradingAccountId());
        orderRequest.setIfDone(null);
        orderRequest.setOrigin(
                Controller.getInstance().getOrigin(false)
        );
        if (null != combinedPositionToClose) {
            // The close direction is the opposite of the position, except that knockout down
            // markets always send "buy". For example a sell subset gives "buy", and a buy subset
            // on a normal market gives "sell".
            orderRequest.setDirection(
                    isKODownMarket(info)
                            || !"buy".equals(combinedPositionToClose.getDirection()) ?
                            "buy" :
                            "sell"
            );
            orderRequest.setClose(combinedPositionToClose.getOrderIds());
        } else {
            orderRequest.setDirection(
                    isKODownMarket(info)
                            || !"buy".equals(positionBean.getDirection()) ?
                            "buy" :
                            "sell"
            );
            orderRequest.setClose(positionBean.getOrderIds());
        }

        // Analytics record for the close. Its direction is the position's own direction
        // capitalised, or "buy" on knockout down markets.
        positionClosedEvent = new MarketEventDto();
        positionClosedEvent.setSource(
                positionBean.isAmalgamated()
                        ? "Amalgamated Positions detail screen"
                        : "Single Position detail screen"
        );
        positionClosedEvent.setType(info.getName());
        positionClosedEvent.setDirection(
                !isKODownMarket(info) ?
                        (positionBean.getDirection().equals("buy") ?
                                "Buy" :
                                "Sell") :
                        "buy"
        );
        positionClosedEvent.setMarketUnderlyingType(info.getMarketUnderlyingType());
    }

    /**
     * Handles replies to close requests and to auto rollover updates. isRequestFinished is set
     * before any other work, so hideToastsAndDialogs can dismiss the spinner again. The rest runs
     * through the lookups helper.
     */
    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO response) {
        isRequestFinished = true;
        TrackingUtils.sendTradeEvent(
                info,
                orderRequest,
                Controller.getInstance().getLegalPartyUniqueReference(),
                response
        );
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                // A rollover dialog means this reply is the rollover result. Success commits
                // newAutoRolloverValue; failure puts the switch back to the stored value and shows
                // the error. It returns before the close handling.
                if (autoRolloverDialog != null) {
                    autoRolloverDialog.cancel();
                    autoRolloverDialog = null;
                    if (Common.isTradeSuccessful(response)) {
                        positionBean.setAutoRollover(newAutoRolloverValue);
                    } else {
                        String errorMsg = Common.orderErrorMessage(response,
                                getResources(), ((TradingApplication) getApplication()).getApplicationLocale());
                        autoRolloverCheckBox.setChecked(
                                positionBean.isAutoRollover()
                        );
                        failedDialog(errorMsg);
                    }
                    AppAnalyzer.stop(
                            AppAnalyzer.KEY_SINGLE_POSITION_CLOSE
                    );
                    return;
                }

                // A success with no orders only restores the screen. With orders it tags the
                // analytics event and shows the confirmation with the first order's price and the
                // summed P&L.
                if (Common.isTradeSuccessful(response)) {
                    if (response.getOrders() == null
                            || response.getOrders().length <= 0) {
                        progressDialog.dismiss();
                        setPositionClosing(false);
                        enableButtonsIfPossible(quantity);
                    } else {
                        positionClosedEvent.setRealisedPL(getPnlValue(response));
                        LocalyticsUtils.tagPositionClosedEvent(positionClosedEvent);

                        String pnl = fetchPnl(response);
                        tradeSucceededDialog(response.getOrderId(), response
                                .getOrders()[0].getPrice(), pnl);
                    }
                } else if (Common.isDmaTradeSuccessful(response)) {
                    dmaTradeSucceededDialog(
                            Common.codeOrderMessage(
                                    "",
                                    response.getOrders()[0].getStatusReason(),
                                    ((TradingApplication) getApplication()).getApplicationLocale()
                            )
                    );
                } else {
                    // On failure the quote helper or the dealer watch list may take over. If
                    // either does, a fresh price is requested and cached quotes are processed; if
                    // neither does, the decline dialog is shown. The quote id is cleared in every
                    // failure case.
                    boolean dealerDialogShowing = quoteHelper.showDealerDialogIfNeed(response);
                    boolean dwlShowing = dealerWatchListHelper.startWaitingDealerIfNeed(response);
                    if (dealerDialogShowing || dwlShowing) {
                        requestPrice();
                    }
                    if (!dealerDialogShowing && !dwlShowing) {
                        String errorMsg = Common.orderErrorMessage(response,
                                getResources(), ((TradingApplication) getApplication()).getApplicationLocale());
                        tradeFailedDialog(errorMsg);
                    }

                    orderRequest.setQuoteId(null);
                    if (dealerDialogShowing || dwlShowing) {
                        quoteHelper.processingCachedQuotes();
                    }
                }
                AppAnalyzer.stop(
                        AppAnalyzer.KEY_SINGLE_POSITION_CLOSE
                );
                Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
            }
        });
    }

    /**
     * Posted to the handler so the request runs after the current callback. It asks for the cached
     * streaming price of this market, and nothing is asked when info is null.
     */
    private void requestPrice() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    getController().requestMarketStreamingCache(
                            PositionActivity.this,
                            new int[]{
                                    info.getMarketId()
                            });
                }
            }
        });
    }

    /**
     * True only for knockout markets whose knockout direction is DOWN.
     */
    private boolean isKODownMarket(ApiMarketInformationDTO marketInfo) {
        return marketInfo.isKnockout()
                && marketInfo.getKnockout().getDirection() == ApiKnockoutDTO.Direction.DOWN;
    }

    /**
     * Wraps the reason in the "trade was declined" text before showing it.
     */
    public void tradeFailedDialog(String reason) {
        failedDialog(ResourceUtils.format(this, R.string.sorry_your_trade_was_declined)
                + "\n\n" + ResourceUtils.format(this, R.string.reason_colon_x, reason));
    }

    /**
     * Both the OK button and cancelling clear the closing flag, let the quote helper recover and
     * re-check the close buttons, so the user can try again.
     */
    private void failedDialog(String message) {
        progressDialog.dismiss();
        tradeDialog = new TradeDialogBuilder(PositionActivity.this);
        tradeDialog
                .setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(1)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk,
                        new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setPositionClosing(false);
                                quoteHelper.restoreAfterError();
                                enableButtonsIfPossible(quantity);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setPositionClosing(false);
                        quoteHelper.restoreAfterError();
                        enableButtonsIfPossible(quantity);
                    }
                }).show();
    }

    /**
     * Order streaming path; passing no P&L hides the P&L section of the confirmation.
     */
    @Override
    public void tradeSucceededDialog(OrderDTO order) {
        tradeSucceededDialog(order.getOrderId(), order.getPrice(), null);
    }

    /**
     * Label of the side that closes the position: a buy position gives "sell", anything else gives
     * "buy".
     */
    public String fetchTradeDirection(){
        return ResourceUtils.format(this,"buy".equals(positionBean.getDirection()) ? R.string.sell : R.string.buy);
    }

    /**
     * Close confirmation. It cannot be dismissed by back or outside touch, and a cancel finishes
     * the activity. Its buttons open the positions list or the new order screen, and both also
     * finish this screen.
     */
    private void tradeSucceededDialog(int id, double price, String pnl) {
        progressDialog.dismiss();
        isInterruptedPositionClosing = false;
        tradeDialog = new TradeDialogBuilder(PositionActivity.this,
                R.layout.dialog_order_confirmation_template);
        tradeDialog
                .setLayout(R.layout.section_alert_dialog_trade_confirmation)
                .setDialogReason(3)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).setCancelable(false);

        TextView title = (TextView) tradeDialog.findView(R.id.dialog_title);
        title.setText(R.string.trade_confirmation_partial_closing_position);

        TextView refNumber = (TextView) tradeDialog.findView(R.id.trade_confirmation_ref_number);
        refNumber.setText(String.valueOf(id));

        TextView marketName = (TextView) tradeDialog.findView(R.id.trade_confirmation_market_name);
        marketName.setText(
                MarketHelper.INSTANCE.createSpannedMarketName(
                        info,
                        this,
                        null
                )
        );

        if (info.isKnockout()) {
            tradeDialog.findView(R.id.trade_confirmation_ko_level_section).setVisibility(View.VISIBLE);
            TextView KOLevel = (TextView) tradeDialog.findView(R.id.trade_confirmation_ko_level);
            KOLevel.setText(
                    KnockoutUtil.INSTANCE.formatKnockoutLevel(
                            positionBean.getKnockOutLevel(),
                            info
                    )
            );
        } else {
            tradeDialog.findView(R.id.trade_confirmation_ko_level_section).setVisibility(View.GONE);
        }

        TextView tradeDirection = (TextView) tradeDialog.findView(R.id.trade_confirmation_direction);
        // Knockout markets always show "sell"; otherwise the label follows the direction actually
        // sent in orderRequest, compared case-insensitively.
        tradeDirection.setText((info.isKnockout() || !"buy".equalsIgnoreCase(orderRequest.getDirection()))
                ? R.string.sell : R.string.buy);

        TextView tradeQuantityTitle = ((TextView) tradeDialog.findView(R.id.trade_confirmation_quantity_title));
        tradeQuantityTitle.setText(getString(TradeDialogHelper.INSTANCE.getTradeSucceededDialogTitle(info)));

        TextView tradeQuantity = (TextView) tradeDialog.findView(R.id.trade_confirmation_quantity);
        // Quantity shown is the one sent in the request, which may be a partial close, not the
        // position's full size.
        tradeQuantity.setText(String.valueOf(orderRequest.getQuantity()));

        TextView priceText = (TextView) tradeDialog.findView(R.id.trade_confirmation_price);
        priceText.setText(
                info.isKnockout()
                        ? KnockoutUtil.INSTANCE.calculateFormattedKnockoutPrice(price, positionBean.getKnockOutLevel(), info)
                        : String.valueOf(price)
        );

        TextView pnlText = (TextView) tradeDialog.findView(R.id.trade_confirmation_pnl);
        // A null P&L means no figure was available, and the P&L section is hidden below.
        pnlText.setText(pnl);

        View pnlSection = tradeDialog.findView(R.id.trade_confirmation_pnl_section);
        pnlSection.setVisibility(pnl == null ? View.GONE : View.VISIBLE);

        Button button = (Button) tradeDialog.findView(R.id.viewOpenPositions);
        button.setText(R.string.view_open_positions);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewOpenPositions();
            }
        });

        button = (Button) tradeDialog.findView(com.dralevan.investforex.R.id.dialogButtonOk);
        button.setText(R.string.place_another_trade);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeAnotherTrade();
            }
        });

        tradeDialog.show();
    }

    /**
     * Same structure as the close confirmation, for a DMA order accepted with a status reason
     * instead of a fill.
     */
    private void dmaTradeSucceededDialog(String reason) {
        progressDialog.dismiss();
        isInterruptedPositionClosing = false;
        tradeDialog = new TradeDialogBuilder(PositionActivity.this,
                R.layout.dialog_order_confirmation_template);
        tradeDialog
                .setLayout(R.layout.section_alert_dialog_trade_dma_confirmation)
                .setDialogReason(3)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).setCancelable(false);

        TextView title = (TextView) tradeDialog.findView(R.id.dialog_title);
        title.setText(reason);

        tradeDialog.findView(R.id.viewOpenPositions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewOpenPositions();
            }
        });

        tradeDialog.findView(com.dralevan.investforex.R.id.dialogButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeAnotherTrade();
            }
        });

        tradeDialog.show();
    }

    /**
     * Opens the deals list, switched to orders mode when no trade order has been loaded yet, and
     * closes this screen.
     */
    private void viewOpenPositions() {
        Intent intent = new Intent(this, DealsListsActivity.class);

        if (order == null) {
            intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Reads order's direction and quantity, so it needs an order loaded through updateOpenPosition
     * or updateOpenPositions.
     */
    private void placeAnotherTrade() {
        Common.requestOrderActivityForCurrentMarket(this,
                info,
                order.getDirection(),
                order.getQuantity(),
                TRADE_ORIGIN
        );
        finish();
    }

    /**
     * Adds up P&L over every action and uses the last non-null currency seen. Actions of 12.5 GBP
     * and -2.5 GBP give Common.formatMoney(10.0) + " GBP". A null action array gives null, which
     * hides the P&L section.
     */
    private String fetchPnl(ApiTradeOrderResponseDTO response) {
        ApiOrderActionResponseDTO[] actions = response.getActions();
        String pnl = null;
        if (actions != null) {
            double totalPnl = 0;
            String currency = "";
            for (ApiOrderActionResponseDTO action : actions) {
                if (action.getProfitAndLossCurrency() != null) {
                    currency = action.getProfitAndLossCurrency();
                }
                totalPnl += action.getProfitAndLoss();
            }
            pnl = Common.formatMoney(totalPnl) + " " + currency;
        }
        return pnl;
    }

    /**
     * Numeric version of fetchPnl for analytics; returns 0 when there are no actions.
     */
    private double getPnlValue(ApiTradeOrderResponseDTO response) {
        double totalPnl = 0;
        ApiOrderActionResponseDTO[] actions = response.getActions();
        if (actions != null) {
            for (ApiOrderActionResponseDTO action : actions) {
                totalPnl += action.getProfitAndLoss();
            }
        }
        return totalPnl;
    }

    /**
     * Registers the preference listener that onDestroy removes. tradeDisabled is read from the
     * intent first, and restore then replaces it when there is saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp.registerOnSharedPreferenceChangeListener(this);

        if (getIntent() != null && getIntent().hasExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled")) {
            tradeDisabled = getIntent().getExtras().getBoolean("com.garvatix.ifx.intent_extra.position_activity_close_disabled", false);
        }

        restore(savedInstanceState);

        ActivityHelper.checkIfSessionAlive(this);
        mWatchlistManager = new WatchlistPopupManager(this);

        // Colours and icon resource ids are read by index from TradeStyledAttrs, falling back to
        // transparent or 0. The array is recycled once they are copied.
        TypedArray ta = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        valueUpColour = ta.getColor(35, Color.TRANSPARENT);
        valueDownColour = ta.getColor(32, Color.TRANSPARENT);
        valueSteadyColour = ta.getColor(34, Color.TRANSPARENT);
        valueNormalColour = ta.getColor(33, Color.TRANSPARENT);

        marketClosedColour = ta.getColor(14, Color.TRANSPARENT);

        marketIconNormalChangeUp = ta.getResourceId(21, 0);
        marketIconNormalChangeDown = ta.getResourceId(19, 0);
        marketIconClosed = ta.getResourceId(15, 0);
        marketIconSuspended = ta.getResourceId(24, 0);
        marketIconPhoneOnly = ta.getResourceId(22, 0);
        marketIconIndicativeChangeUp = ta.getResourceId(18, 0);
        marketIconIndicativeChangeDown = ta.getResourceId(17, 0);
        ta.recycle();
    }

    /**
     * Normal status shows the up icon for a positive direction and the down icon otherwise, so
     * zero counts as down. Indicative status does the same with its own icons. Phone-only,
     * suspended and closed have fixed icons, and any other status falls to the default field.
     */
    private int getMarketStatusIconId(int marketStatusSummary, int priceDirection) {
        switch (marketStatusSummary) {
            case Common.MARKET_STATUS_NORMAL: {
                return priceDirection > 0 ? marketIconNormalChangeUp : marketIconNormalChangeDown;
            }
            case Common.MARKET_STATUS_INDICATIVE: {
                return priceDirection > 0 ? marketIconIndicativeChangeUp : (priceDirection < 0 ? marketIconIndicativeChangeDown : marketIconIndicativeChangeDown);
            }
            case Common.MARKET_STATUS_PHONE_ONLY: {
                return marketIconPhoneOnly;
            }
            case Common.MARKET_STATUS_SUSPENDED: {
                return marketIconSuspended;
            }
            case Common.MARKET_STATUS_CLOSED: {
                return marketIconClosed;
            }
            default: {
                return marketIconNormalChangeUndefine;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A fresh LookupsHelper is made on each resume. Listeners mirror those removed in onPause,
     * watchlists are refreshed, and the market stream plus a cached price are requested so the
     * first tick comes quickly. The redraw and chart need positionBean and info from buildLayout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lookupHelper != null) {
            lookupHelper.dismiss();
        }
        lookupHelper = new LookupsHelper(this);
        final Controller controller = getController();
        controller.requestConversionRatesForFxMarkets();
        controller.addOrderResultListener(this);
        controller.addOrderResultListener(slResultsListener);
        controller.addOrderStreamingListener(PositionActivity.this);
        controller.addTradeMarginListener(this);
        controller.addMarketStreamingListener(this);
        controller.addOpenPositionsListener(this);
        controller.addWatchlistsListener(this);
        controller.requestWatchlists(false);
        controller.addAlertsListListener(this);

        // Trade margin streaming is started when streaming data is not calculated locally, or when
        // margin is to be shown.
        if (!Controller.calculateStreamingData || controller.showMargin()) {
            controller.streamTradeMargin(true);
        }

        controller.streamMarket(positionBean.getMarketId(), true);
        controller.requestMarketStreamingCache(this, new int[]{info.getMarketId()});

        refresh(positionBean);
        refreshChart();

        // Colours start steady until the first tick sets them by direction.
        positionProfitAndLossTextView.setTextColor(valueSteadyColor);
        positionCurrentPriceTextView.setTextColor(valueSteadyColor);
        quoteHelper.resumeQuotes();
    }

    /**
     * Option markets get a "no data" message instead of a chart.
     */
    private void refreshChart() {
        if (!Common.isOptionMarket(info)) {
            setupChart();
        } else {
            hideChart();
        }
    }

    /**
     * Cancels any quote and closes the close flow before unregistering, so no quote or close
     * dialog stays on screen. A progress dialog still showing marks the close as interrupted for
     * updateOpenPosition.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelQuote();
        toggleClose(false, false);
        if (closeTradeDialog != null && closeTradeDialog.getDialog() != null
                && closeTradeDialog.getDialog().isShowing()) {
            closeTradeDialog.getDialog().dismiss();
        }
        if (lookupHelper != null) {
            lookupHelper.dismiss();
        }
        if (tooltip != null) {
            tooltip.dismiss();
        }
        isInterruptedPositionClosing = progressDialog != null && progressDialog.isShowing();
        Controller controller = Controller.getInstance();
        controller.streamMarket(positionBean.getMarketId(), false);
        controller.streamTradeMargin(false);
        controller.removeTradeMarginListener(this);
        controller.removeMarketStreamingListener(this);
        controller.removeOrderResultListener(this);
        controller.removeOrderResultListener(slResultsListener);
        controller.removeOpenPositionsListener(this);
        controller.removeWatchlistsListener(this);
        controller.removeAlertsListListener(this);
        quoteHelper.pauseQuotes();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Controller.getInstance().removeOrderStreamingListener(PositionActivity.this);
    }

    /**
     * Reads the position and market info from the intent and wires every view and click action.
     * When there is no market info it opens the deals list and finishes before the rest is set up.
     */
    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_position);

        View rootview = findViewById(R.id.chartArea);
        positionBean = (OpenPositionsAdapterDTO) getIntent()
                .getSerializableExtra("com.garvatix.ifx.intent_extra.position_bean");
        info = (ApiMarketInformationDTO) getIntent()
                .getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");

        // Runs on layout passes to handle the one-shot intent flags, which are removed after
        // reading. Since isCloseOpened returns isCloseLayoutOpened, the close test reduces to: the
        // close extra was set and the close dialog is not open. The listener removes itself only
        // on a pass that opens neither dialog.
        rootview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean showCloseInSimplifiedChart = getIntent().getBooleanExtra(
                        "com.garvatix.ifx.intent_extra.position_activity_close_action", false);
                getIntent().removeExtra("com.garvatix.ifx.intent_extra.position_activity_close_action");
                boolean showSlDialog = getIntent().getBooleanExtra(
                        "com.garvatix.ifx.intent_extra.show_sl_dialog", false);
                getIntent().removeExtra("com.garvatix.ifx.intent_extra.show_sl_dialog");
                if (showSlDialog) {
                    showAddSlDialog();
                } else if (!isCloseOpened() &&
                        (showCloseInSimplifiedChart || isCloseLayoutOpened) &&
                        !tradeDisabled) {
                    onClosePositionClick(positionBean.getOrderId());
                } else {
                    toggleClose(false, false);
                    rootview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        if (info == null) {
            Intent intent = new Intent(this, DealsListsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.PICKACTIVITY");
            startActivity(intent);
            finish();
            return;
        }

        mAdapter = new OrderAdapter(this);

        mList = (LinearListView) findViewById(R.id.SLOrdersList);
        mList.setAdapter(mAdapter);

        this.orderRequest = new NewTradeOrderRequestDTO();

        this.addSLLayout = findViewById(R.id.add_sl_layout);
        this.addSLLayoutClickingArea = findViewById(R.id.add_closing_order_click_area);
        this.addClosingOrderIconView = findViewById(R.id.add_closing_order_icon);

        if (Common.isOptionMarket(info)) {
            addSLLayout.setVisibility(View.GONE);
        } else {
            this.addSLLayoutClickingArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAddSlDialog();
                }
            });
        }

        // Only three colours are read here; the array is recycled straight after.
        TypedArray ta = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        directionArrow = (ImageView) findViewById(R.id.price_direction_arrow);

        this.valueUpColor = ta.getColor(35, Color.BLACK);
        this.valueSteadyColor = ta.getColor(26, Color.BLACK);
        this.valueDownColor = ta.getColor(32, Color.BLACK);

        ta.recycle();

        positionOpeningPriceTextView = (FlatPriceView) findViewById(R.id.positionCellOpenPrice);
        positionCurrentPriceTextView = (FlatPriceView) findViewById(R.id.positionCellCurrentPrice);
        positionProfitAndLossTextView = (FlatPriceView) findViewById(R.id.positionProfitAndLoss);
        positionMarginTextView = (FlatPriceView) findViewById(R.id.positionMargin);
        positionQuantityTextView = (TextViewEx) findViewById(R.id.positionCellCount);
        positionTypeTextView = (TextView) findViewById(R.id.positionCellType);

        closeButton = (ClickButton) findViewById(R.id.positionCloseButton);

        closeButtonPhoneView = (ImageView) findViewById(R.id.close_button_phone_overlay);

        // A mixed buy and sell group cannot be closed as one. It is closed one side at a time
        // through onClosePositionClick, which picks the side.
        if (positionBean.isMultidirection()) {
            closeButton.setEnabled(false);
        }

        autoRolloverCheckBox = (SwitchCompat) findViewById(R.id.AutoRolloverCheckBox);
        // Starts disabled; marketUpdated enables it only when shouldShowPhone is true.
        autoRolloverCheckBox.setEnabled(false);
        autoRolloverCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns early when the new state equals the stored flag, so programmatic resets
                // through setChecked do not send a request.
                if (isChecked == positionBean.isAutoRollover())
                    return;
                UpdateTradeOrderRequestDTO request = new UpdateTradeOrderRequestDTO();
                request.setOrderId(positionBean.getOrderId());
                request.setDirection(positionBean.getDirection());
                request.setCurrency(Common
                        .getCurrency(positionBean.getCurrencyId()));
                request.setAutoRollover(isChecked);
                request.setMarketId(info.getMarketId());
                request.setQuantity(positionBean.getQuantity());
                request.setTradingAccountId(tradingAccount.getTradingAccountId());
                // Blocking, non-cancelable dialog. orderResponse or handleException closes it and
                // clears the field.
                autoRolloverDialog = (new CustomAlertDialogBuilder(
                        PositionActivity.this))
                        .setLayout(R.layout.section_alert_dialog_without_buttons)
                        .setTitle(R.string.processing_request)
                        .setMessage(R.string.your_request_is_being_processed)
                        .setCancelable(false).show();
                newAutoRolloverValue = isChecked;
                getController().requestUpdateTradeOrder(request, info.isDma(), PositionActivity.this);
            }
        });
        // Rollover is offered only for non-knockout, non-amalgamated positions on markets that
        // allow it.
        findViewById(R.id.autorollover_section).setVisibility(
                !info.isKnockout() && !positionBean.isAmalgamated() && info.isAllowRollover() ?
                        View.VISIBLE :
                        View.GONE
        );


        btnDetailedChart = (ImageView) findViewById(R.id.BtnDetailedChart);
        // Opens the full chart with the short market name when one exists, plus the current
        // interval and whether a close button may appear.
        btnDetailedChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PositionActivity.this, TradingViewActivity.class);
                intent.putExtra("MarketName",
                        TextUtils.isEmpty(info.getMobileShortName()) ? info.getName() : info.getMobileShortName());
                intent.putExtra("MarketNumber", positionBean.getMarketId());
                intent.putExtra("MarketPriceDecimalPlaces", positionBean.getPriceDecimalPlaces());
                intent.putExtra("com.garvatix.ifx.intent_extra.market_info", info);
                intent.putExtra("chart_interval", tradingView.getInterval());
                intent.putExtra("com.garvatix.ifx.intent_extra.position_close_button_visible",
                        Controller.getInstance().isCloseButtonVisibleForDetailedChart(positionBean));
                startActivity(intent);

                getController().startPerformanceMeasuring(AppMetric.Type.CHART);
            }
        });

        acceptQuote = (Button) findViewById(R.id.acceptQuote);
        // Disabled at once so a second tap cannot send a second trade. The quote timer is stopped
        // before sending.
        acceptQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptQuote.setEnabled(false);
                quoteHelper.stopAcceptQuoteTimer();
                requestTrade();
            }
        });

        ((Button) findViewById(R.id.cancelQuote)).setOnClickListener(new View.OnClickListener() {
            // Cancelling a quote also re-checks the close buttons for the current quantity.
            @Override
            public void onClick(View v) {
                cancelQuote();
                enableButtonsIfPossible(quantity);
            }
        });

        tradingAccount = getController().getTradingAccount(info.getMarketSettingsTypeId());
        if (getController().isMultipleAccount()) {
            ApiTradingAccountDTO accountDTO = getController().findTradingAccountById(getSessionSettings().getCurrentAccountId());
            if (accountDTO != null) {
                tradingAccount = accountDTO;
            }
        }

        acceptQuoteLayout = findViewById(R.id.acceptQuoteLayout);
        acceptQuoteLayout.setVisibility(View.GONE);

        // Created once. Back does not dismiss it directly; its cancel path calls onBackPressed.
        if (progressDialog == null) {
            progressDialog = new CheckableProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getText(
                    R.string.your_request_is_being_processed));
            progressDialog.setCancelable(false);
            progressDialog.setDoubleBackApproach(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }

        quoteHelper = new QuoteModeHelper(this, this);
        quoteHelper.setMarketInformation(info);
        dealerWatchListHelper = new DealerWatchListHelper(this);

        chartArea = findViewById(R.id.chartArea);
        // Once the window fills the screen width or height, a chart area shorter than 85 dp is
        // hidden and the listener removes itself; earlier passes do nothing.
        chartArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWindow().getDecorView().getWidth() == getResources().getDisplayMetrics().widthPixels
                        || getWindow().getDecorView().getHeight() == getResources().getDisplayMetrics().heightPixels) {
                    if (chartArea.getHeight() < Common.dpToPx(85, PositionActivity.this)) {
                        chartArea.setVisibility(View.GONE);
                    }
                    chartArea
                            .getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                }
            }
        });

        ((TextView) findViewById(R.id.add_closing_order_title))
                .setText(getController().isAssociatedOrdersAllowed() ?
                        R.string.associated_stops_and_limits :
                        R.string.add_stops_and_limits
                );
        enableAccountButton(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LocalyticsUtils.tagPageViewedEvent(positionBean.isAmalgamated()
                ? "Amalgamated Positions detail screen" : "Single Position detail screen");

        tradingView = (TradingView) findViewById(R.id.trading_view);
        intervalSpinner = (TradingViewIntervalSpinner) findViewById(R.id.interval_spinner);
        chartNoDataTextView = (TextView) findViewById(R.id.chart_no_data_text_view);

        // Non-DMA market info is refreshed through MarketHelper after the layout is built.
        if (!info.isDma()) {
            MarketHelper.INSTANCE.updateMarketInfo(info);
        }
    }

    /**
     * Handles replies for stop/limit updates and deletions, kept apart from orderResponse so they
     * never follow the close or rollover paths. Its other callbacks forward to the activity.
     */
    OrderResultListener slResultsListener = new OrderResultListener() {

        @Override
        public void orderResponse(final ApiTradeOrderResponseDTO response) {
            // Success shows the saved dialog and tags the amend event, with the delete details
            // when a delete was confirmed. Failure shows the error after lookups. The position is
            // redrawn and the deal timer stopped in both cases.
            progressDialog.dismiss();

            if (Common.isTradeSuccessful(response)) {
                showOrderResultDialog(getResources().getString(R.string.your_order_has_been_saved), false);
                AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
                localyticsEvent(isDeleteEvent);
            } else {
                lookupHelper.runWithLookups(7, new Runnable() {
                    @Override
                    public void run() {
                        String errorMsg = Common.orderErrorMessage(response,
                                getResources(), getController().getApplication().getApplicationLocale());
                        showOrderResultDialog(errorMsg, true);
                        AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
                    }
                });
            }

            refresh(positionBean);
            Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
        }

        // Result dialog whose OK button has no action of its own.
        private void showOrderResultDialog(String message, boolean isError) {
            tradeDialog = new TradeDialogBuilder(PositionActivity.this);
            tradeDialog
                    .setLayout(R.layout.section_alert_dialog_ok)
                    .setDialogReason(isError ? 1 : 0)
                    .setTitle(isError ? R.string.error : R.string.success)
                    .setMessage(message)
                    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk,
                            new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            })
                    .show();
        }

        @Override
        public Handler getHandler() {
            return PositionActivity.this.getHandler();
        }

        @Override
        public void onError(Throwable ex) {
            PositionActivity.this.onError(ex);
        }

        @Override
        public void handleException(ApiException ex, byte id) {
            PositionActivity.this.handleException(ex, id);
        }

        @Override
        public void logIn(int id, String message) {
            PositionActivity.this.logIn(id, message);
        }

        @Override
        public void showLatencyWarning() {
            PositionActivity.this.showLatencyWarning();
        }
    };

    /**
     * Points the simplified chart at this market using the session, locale, theme and saved chart
     * settings. Multidirection amalgamated positions are drawn as separate buy and sell groups,
     * and the position's stops and limits are overlaid.
     */
    private void setupChart() {
        tradingView.setUrl(getController().getSimpleTradingViewUrl());
        tradingView.setSessionId(Controller.getInstance().getSessionId());
        tradingView.setUserName(Controller.getInstance().getApplication().getSessionSettings().getUsername());
        tradingView.setTimeZone(Common.getSettingsTimeZone(this));
        tradingView.setMarketId(positionBean.getMarketId());
        tradingView.setLocale(((TradingApplication) getApplication()).getApplicationLocale());
        tradingView.setDarkMode(Common.isDarkTheme(this));
        tradingView.setMarketName(info.getName());
        tradingView.setChartType(TradingViewChartHelper.INSTANCE.getExtendedSimpleChartType(positionBean.getMarketId()));
        tradingView.setKnockout(info.isKnockout());
        tradingView.setPriceType(TradingViewChartHelper.INSTANCE.getExtendedPriceType(positionBean.getMarketId()));
        tradingView.setHideMarketName(true);
        tradingView.setTradingViewListener(this);
        tradingView.setCloseButtonVisible(Controller.getInstance().isCloseButtonVisibleForSimplifiedChart(positionBean));
        if (positionBean.isAmalgamated() && positionBean.isMultidirection()) {
            showMultidirectionPositions();
        } else {
            tradingView.showPositions(TradingViewMapper.mapPosition(positionBean));
        }
        updateChartOrders(positionBean.getIfDone());
        intervalSpinner.setupWithTradingView(tradingView, positionBean.getMarketId());
    }

    private void hideChart() {
        tradingView.hide();
        intervalSpinner.hide();
        btnDetailedChart.setVisibility(View.INVISIBLE);
        chartNoDataTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Flattens the ifDones into one list of limits and stops. Guaranteed stops with a knockout
     * level are left off the chart; the ifDones array must not be null.
     */
    private void updateChartOrders(final ApiIfDoneDTO[] ifDones) {
        ArrayList<ApiStopLimitOrderDTO> orders = new ArrayList<ApiStopLimitOrderDTO>() {
            {
                for (ApiIfDoneDTO ifDone : ifDones) {
                    if (ifDone.getLimit() != null) {
                        add(ifDone.getLimit());
                    }
                    if (ifDone.getStop() != null && !isKnockoutGuaranteed(ifDone.getStop())) {
                        add(ifDone.getStop());
                    }
                }
            }
        };
        this.tradingView.showOrders(TradingViewMapper.mapOrders(orders));
    }

    /**
     * True when the order has a knockout level and is guaranteed.
     */
    private boolean isKnockoutGuaranteed(ApiStopLimitOrderDTO apiStopLimitOrderDTO) {
        return apiStopLimitOrderDTO.getKnockOutLevel() != null && apiStopLimitOrderDTO.isGuaranteed();
    }

    /**
     * Builds the add stop/limit dialog on the closing side of the position. The price comes from
     * lastPriceBean and the quantity from NFA data or the shown quantity, and knockout markets
     * lose the trailing and guaranteed options. The OK button sends updateSLOrders.
     */
    private void showAddSlDialog() {
        this.addSLDialog = new AddSLDialogBuilder(this)
                .setLayout(R.layout.section_add_sl_dialog)
                .setMarketInfo(info)
                .setDirection(
                        "buy".equals(positionBean.getDirection()) ?
                                "sell" :
                                "buy"
                );
        int decimalPoints = Integer.parseInt(info.getPriceDecimalPlaces());

        if (info.isKnockout()) {
            addSLDialog.updatePrice(lastPriceBean, decimalPoints, positionBean.getKnockOutLevel().doubleValue());
        } else {
            addSLDialog.updatePrice(lastPriceBean, decimalPoints);
        }

        // With associated orders the conversion price is the position's own price,
        // knockout-converted when needed; a parse failure is ignored.
        if (Controller.getInstance().isAssociatedOrdersAllowed()) {
            try {
                double oldNfaAvg = Double.parseDouble(positionBean.getPrice());

                double rawPrice = info.isKnockout() ?
                        KnockoutUtil.INSTANCE.calculateKnockoutPrice(oldNfaAvg, positionBean.getKnockOutLevel(), info)
                        : oldNfaAvg;
                BigDecimal price = new BigDecimal(rawPrice);
                addSLDialog.updateConversionPrice(price.doubleValue());
            } catch (Exception e) {

            }
        }
        // The quantity is the NFA position quantity for the market and account when associated
        // orders are allowed, or else the quantity text on screen. The step is the market's low
        // threshold.
        BigDecimal quantity = getController().isAssociatedOrdersAllowed()
                ? BigDecimal.valueOf(getController().getNfaPositionQuantity(positionBean.getMarketId(), positionBean.getTradingAccountId() + ""))
                : new BigDecimal(positionQuantityTextView.getText().toString());

        BigDecimal quantityStep = new BigDecimal(Common.getQuantityLowThresholdAsString(info));
        addSLDialog.setQuantity(quantity, quantityStep);

        if (info.isKnockout()) {
            addSLDialog.setTrailingOrderDisabled();
            addSLDialog.setGuaranteedOrderDisabled();
            addSLDialog.setKoProperties(positionBean.getKnockOutLevel());
        }

        addSLDialog.setOpenPrice(getOpenPrice(info, positionBean));

        addSLDialog.setButton(com.dralevan.investforex.R.id.dialogButtonOk,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!getController().isConnected()) {
                            flashConnectionState();
                            return;
                        }
                        if (Controller.getInstance().isPreloginMode()) {
                            ActivityHelper.showLoginPrompt(PositionActivity.this,
                                    R.string.login_prompt_trade);
                            return;
                        }
                        updateSLOrders(addSLDialog.getOrders());
                    }
                }, getString(R.string.set_sl));

        // Prefills the Controller's associated ifDone. A missing stop or limit is added as an
        // empty order sized to the NFA quantity. When the Controller has no associated ifDone the
        // method returns here and the dialog is not shown.
        if (getController().isAssociatedOrdersAllowed()) {
            String accountId = tradingAccount != null ? tradingAccount.getTradingAccountId() + "" : "";
            double nfaQty = getController().getNfaPositionQuantity(info.getMarketId(), accountId);
            ApiIfDoneDTO nfaIfDone = getController().getNfaIfDones(info.getMarketId(), accountId);
            if (nfaIfDone == null) {
                return;
            }
            if (nfaIfDone.getStop() == null) {
                nfaIfDone.setStop(new ApiStopLimitOrderDTO());
                nfaIfDone.getStop().setQuantity(nfaQty);
            }

            if (nfaIfDone.getLimit() == null) {
                nfaIfDone.setLimit(new ApiStopLimitOrderDTO());
                nfaIfDone.getLimit().setQuantity(nfaQty);
            }
            addSLDialog.setInitialOrders(positionBean.getKnockOutLevel(), nfaIfDone);
        } else {
            // Without associated orders, existing ifDones are prefilled through Common.cloneIfDone
            // when there are any.
            ApiIfDoneDTO[] ifDones = positionBean.getIfDone();
            if (ifDones != null && ifDones.length > 0) {
                addSLDialog.setInitialOrders(positionBean.getKnockOutLevel(), Common.cloneIfDone(ifDones));
            }
        }
        AlertDialog dialog = addSLDialog.show();
        // Dim amount 0 keeps the position screen fully visible behind the dialog.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0);
        }
        // The add area is locked for 1000 ms, so a second tap in that time is ignored, and then
        // set back to isAddingNewSlAvailable.
        addSLLayoutClickingArea.setEnabled(false);
        addSLLayoutClickingArea.postDelayed(new Runnable() {
            @Override
            public void run() {
                addSLLayoutClickingArea.setEnabled(isAddingNewSlAvailable);
            }
        }, 1000);
    }

    /**
     * Tooltip next to the add-alert menu item, no wider than 60% of the close button and mirrored
     * in right-to-left layouts. It is marked as shown for this user only when the user dismisses
     * it. Any failure while building or showing it is ignored.
     */
    private void showTooltip() {
        View anchorView = findViewById(R.id.action_add_alert);
        try {
            tooltip = new Tooltip.Builder(this).anchorView(anchorView)
                    .showOverlay(true)
                    .showArrow(true)
                    .margin(-Common.dpToPx(10, this))
                    .contentView(new SpannableString(getString(R.string.tooltip_add_an_alert)), getString(R.string.tooltip_got_it),
                            TooltipUtils.DefaultType.DEFAULT)
                    .gravity(android.view.Gravity.START)
                    .maxWidth(closeButton.getWidth() * 0.6f)
                    .isReversed(Common.isRightToLeftLayout())
                    .onDismissListener(new Tooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(Tooltip tooltip, boolean byUser) {
                            if (byUser) {
                                TooltipPreferenceHelper.getInstance(PositionActivity.this).setShown(
                                        PositionActivity.this.TAG,
                                        Controller.getInstance().getClientAccountUserName()
                                );
                            }
                        }
                    }).build();
            tooltip.show();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the position's ifDones when the dialog gave nothing; otherwise Common.addIfDone of
     * the existing ones and the first result.
     */
    private ApiIfDoneDTO[] mergeOrders(ApiIfDoneDTO[] dialogResult) {
        return dialogResult == null || dialogResult.length == 0 ?
                positionBean.getIfDone() :
                Common.addIfDone(positionBean.getIfDone(), dialogResult[0]);
    }

    /**
     * Open dialogs rebuild their layout for the new configuration, and the watchlist popup is
     * closed unless forced to stay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWatchlistManager.dismissNotForce();

        if (addPriceAlertDialog != null) {
            addPriceAlertDialog.refresh();
        }

        if (closeTradeDialog != null) {
            closeTradeDialog.refresh();
        }

        if (addSLDialog != null) {
            addSLDialog.refresh();
        }
    }

    /**
     * Hides edit, shows add-alert, and hides email when the news panel is allowed. The tooltip is
     * posted so it runs after this call returns, and only for logged-in users who have not
     * dismissed it before.
     */
    @Override
    protected void prepareOptionsMenu(final Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_edit, menu, false);
        ActivityHelper.showMenuItem(R.id.action_add_alert, menu, true);
        MenuItem emailMenu = menu.findItem(R.id.menu_email);
        if (emailMenu != null && Controller.getInstance().isNewsPanelAllow()) {
            emailMenu.setVisible(false);
        }
        if (!Controller.getInstance().isPreloginMode() && !TooltipPreferenceHelper.getInstance(this).alreadyShown(TAG, Controller.getInstance().getClientAccountUserName())) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showTooltip();
                }
            });
        }
    }

    /**
     * Add-alert opens the alert dialog unless one is already showing; home acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_alert) {
            if (addPriceAlertDialog != null
                    && addPriceAlertDialog.getDialog() != null
                    && addPriceAlertDialog.getDialog().isShowing()) {
                return true;
            }
            this.addPriceAlertDialog = new AddAlertDialogBuilder(this)
                    .setLayout(R.layout.section_add_alert_dialog);
            addPriceAlertDialog
                    .setValueChangeListener(new TextWatcher() {
                        // Each edit re-checks the close buttons with the typed text and updates
                        // alertPrice; empty text gives the default value.
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            enableButtonsIfPossible(s.toString());
                            alertPrice = TextUtils.isEmpty(s.toString())
                                    ? ValuePickerWidget.DEFAULT_VALUE :
                                    new BigDecimal(s.toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
            // The dialog starts from lastPriceBean with the same icon and colour rules as the
            // price area.
            addPriceAlertDialog.updatePrice(lastPriceBean,
                    Integer.parseInt(info.getPriceDecimalPlaces()), info,
                    getMarketStatusIconId(positionBean.getMarketStatusSummary(), positionBean.getPriceDirection()),
                    getCurrentPriceColor(positionBean.getPriceDirection())
            );
            addPriceAlertDialog.setButton(com.dralevan.investforex.R.id.dialogButtonOk,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!getController().isConnected()) {
                                flashConnectionState();
                                return;
                            }
                            if (Controller.getInstance().isPreloginMode()) {
                                ActivityHelper.showLoginPrompt(PositionActivity.this,
                                        R.string.login_prompt_place_alerts);
                                return;
                            }
                            Common.hideKeyboard(PositionActivity.this);
                            // Runs placeAlert 1 ms later through the chart view's queue, after the
                            // keyboard hide call.
                            chartArea.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    placeAlert();
                                }
                            }, 1);
                        }

                    }, getString(R.string.alert_place));
            addPriceAlertDialog.show();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends edited stops and limits for this position. Offline, a generated network error goes to
     * slResultsListener, so the user sees the same error dialog. The request is built from
     * createUpdateRequest and then its ifDone is replaced by the dialog's orders.
     */
    private void updateSLOrders(ApiIfDoneDTO[] orders) {
        if (!getController().isConnected()) {
            slResultsListener.orderResponse(Common.generateNetworkErrorResponse(0));
            flashConnectionState();
            return;
        }
        progressDialog.show();
        UpdateTradeOrderRequestDTO request = createUpdateRequest();
        // The last tick's prices are attached when there has been one; otherwise the request has
        // no bid or offer.
        if (lastPriceBean != null) {
            request.setBidPrice(lastPriceBean.getBid());
            request.setOfferPrice(lastPriceBean.getOffer());
        }

        request.setIfDone(orders);
        // Only the first ifDone is touched: its stop and limit have their source and OCO link
        // cleared before sending.
        if (request.getIfDone() != null && request.getIfDone()[0] != null) {
            if (request.getIfDone()[0].getStop() != null) {
                request.getIfDone()[0].getStop().setSource(null);
                request.getIfDone()[0].getStop().setOcoOrder(null);
            }

            if (request.getIfDone()[0].getLimit() != null) {
                request.getIfDone()[0].getLimit().setSource(null);
                request.getIfDone()[0].getLimit().setOcoOrder(null);
            }
        }

        getController().requestUpdateTradeOrder(request, info.isDma(), slResultsListener);
        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * Stops offline or when the alert limit is reached, in which case the Controller shows its own
     * message. Otherwise it shows the spinner and sends the request, with updateAlert receiving
     * the reply.
     */
    private void placeAlert() {
        if (!getController().isConnected()) {
            flashConnectionState();
            return;
        }

        if (Controller
                .getInstance()
                .checkIfAlertsLimitReached(this,
                        false,
                        R.string.alert_limit_reached_dialog_now_message)) {
            return;
        }

        progressDialog.show();

        getController().requestNewAlert(
                completeFillAlertRequest(), this
        );
        AppAnalyzer.start(AppAnalyzer.KEY_ALERT_PLACE);
    }

    /**
     * Builds the alert from the dialog. The criterion compares alertPrice with the live offer for
     * buy alerts or the bid for sell alerts. For example a buy alert at 1.2100 with offer 1.2050
     * is "at or above". An equal price sets no criterion, and a fill rate is set only for a
     * positive price.
     */
    private SaveAlertRequestDTO completeFillAlertRequest() {
        SaveAlertRequestDTO alertRequest = new SaveAlertRequestDTO();
        alertRequest.setMarketId(info.getMarketId());

        if (addPriceAlertDialog != null) {
            alertRequest.setDirection(addPriceAlertDialog.getAlertDirection());
        }

        double avgOfCurrent = 0;

        // 1 is the offer side, 2 the bid side
        if (addPriceAlertDialog.getAlertDirection() == Common.DIRECTION_BUY_CODE) {
            alertRequest.setDirection(Common.DIRECTION_BUY_CODE);
            avgOfCurrent = lastPriceBean.getOffer();
        }

        if (addPriceAlertDialog.getAlertDirection() == Common.DIRECTION_SELL_CODE) {
            alertRequest.setDirection(Common.DIRECTION_SELL_CODE);
            avgOfCurrent = lastPriceBean.getBid();
        }

        if (alertPrice.doubleValue() > avgOfCurrent) {
            alertRequest.setCriterion(Common.CRITERION_AT_OR_ABOVE);
        } else if (alertPrice.doubleValue() < avgOfCurrent) {
            alertRequest.setCriterion(Common.CRITERION_AT_OR_BELOW);
        }

        if (alertPrice.compareTo(BigDecimal.ZERO) > 0) {
            alertRequest.setFillRate(alertPrice.doubleValue());
        }

        String emailAddress = getController().getClientAccountEmailAddress();
        alertRequest.setEmailAddress(emailAddress);

        // A good-till value of 1 sends expiry 1 with an empty date. A value of 3 with a chosen
        // date sends expiry 2 and the date as JSON; any other case sends no expiry.
        switch (addPriceAlertDialog.getGoodTillValue()) {
            case 1:
                alertRequest.setExpiry(1);
                alertRequest.setExpiryDate("");
                break;
            case 3:
                if (addPriceAlertDialog.getGoodUntilDate() != null) {
                    alertRequest.setExpiry(2);
                    alertRequest.setExpiryDate(Common
                            .dateToJSONString(addPriceAlertDialog
                                    .getGoodUntilDate()));
                }
                break;
        }

        // Analytics record kept until updateAlert tags it after a successful placement.
        alertEvent = new MarketEventDto();
        alertEvent.setSource(positionBean.isAmalgamated()
                ? "Amalgamated Positions detail screen" : "Single Position detail screen");
        alertEvent.setDirection(alertRequest.getDirection() == Common.DIRECTION_BUY_CODE ? "Buy" : "Sell");
        alertEvent.setType(info.getName());
        alertEvent.setGoodTill(
                addPriceAlertDialog.getGoodTillValue() == 1
                        ? "Cancelled" : "Date/Time");
        alertEvent.setMarketUnderlyingType(info.getMarketUnderlyingType());

        alertRequest.setNotificationMethod(ActivityHelper.getPriceAlertNotificationMethodCode(this));

        return alertRequest;
    }

    /**
     * Clears the quote id so the next close request is not tied to the cancelled quote, and
     * unlocks closing.
     */
    protected void cancelQuote() {
        acceptQuote.setEnabled(false);
        quoteHelper.cancelQuote();
        showAcceptQuoteLayout(false);
        setPositionClosing(false);
        orderRequest.setQuoteId(null);
    }

    /**
     * An API error during a rollover update closes its dialog and resets the switch to the stored
     * value before the base handler runs.
     */
    @Override
    public void handleException(ApiException ex, byte code) {
        quoteHelper.restoreAfterError();
        if (autoRolloverDialog != null) {
            autoRolloverDialog.cancel();
            autoRolloverDialog = null;
            autoRolloverCheckBox.setChecked(positionBean.isAutoRollover());
        }
        super.handleException(ex, code);
    }

    /**
     * Offline, a generated network error is passed through orderResponse so the normal failure
     * path runs. Otherwise it fills the request and adds a price tolerance for non-DMA markets
     * before sending.
     */
    private void requestTrade() {
        if (!getController().isConnected()) {
            orderResponse(Common
                    .generateNetworkErrorResponse(0));
            flashConnectionState();
            return;
        }
        progressDialog.show();
        completeFillOrderRequest();
        if (!info.isDma()) {
            orderRequest.setPriceTolerance(info.getPriceToleranceForTradeRequest());
        }
        getController().requestNewTradeOrder(orderRequest, info.isDma(), PositionActivity.this);

        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * The market info returned by SHOW_MARKET_INFORMATION replaces info.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHOW_MARKET_INFORMATION && resultCode == RESULT_OK) {
            if (data.hasExtra("com.garvatix.ifx.intent_extra.market_info")) {
                info = (ApiMarketInformationDTO) data.getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
            }
        }
    }

    @Override
    public void fillQuottedPrices(double bid, double offer) {
    }

    /**
     * Stores the dealer quote's prices, id and audit id, so the next requestTrade accepts that
     * quote.
     */
    @Override
    public void refillQuottedOrderRequest(double bid, double offer,
                                          int quoteId, String auditId) {
        orderRequest.setBidPrice(bid);
        orderRequest.setOfferPrice(offer);
        orderRequest.setQuoteId(quoteId + "");
        orderRequest.setAuditId(auditId);
    }

    /**
     * Clears the quote before checking paused, so an expiry while paused still resets state but
     * shows no dialog. OK dismisses the close dialog.
     */
    @Override
    public void showQuoteExpiredDialog() {
        setPositionClosing(false);
        orderRequest.setQuoteId("");
        if (paused) {
            return;
        }
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(R.string.error)
                .setMessage(R.string.quote_period_has_expired)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeTradeDialog.getDialog().dismiss();
                            }
                        }).show();
    }

    /**
     * Both the cancel-trade button and cancelling the dialog finish the activity.
     */
    @Override
    public void showQuoteWaitDialog() {
        dealerDialog = new TradeDialogBuilder(this)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(2)
                .setTitle(R.string.wait_for_a_quote)
                .setMessage(R.string.your_trade_has_been_sent_to_dealer)
                .setNeutralButtonText(R.string.cancel_trade)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk,
                        new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }

    @Override
    public void quoteRejected(final QuoteDTO data) {
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                String errorMsg = Common.quoteErrorMessage(data,
                        ((TradingApplication) getApplication()).getApplicationLocale());
                tradeFailedDialog(errorMsg);
            }
        });
    }

    /**
     * Leaves the spinner and dealer dialog alone while a close request is still pending.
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

    /**
     * true opens the close dialog in quote mode with the close button hidden and the rollover
     * switch locked; false closes it and restores them.
     */
    @Override
    public void showAcceptQuoteLayout(boolean show) {
        closeButton.setClickable(!show);
        autoRolloverCheckBox.setEnabled(!show);
        acceptQuote.setEnabled(true);
        closeButton.setVisibility(show ? View.GONE : View.VISIBLE);
        toggleClose(show, true);
    }

    /**
     * Needs an open close dialog to show the quote countdown.
     */
    @Override
    public void acceptQuoteProgress(int progress, int amount) {
        closeTradeDialog.setProgress(progress, amount);
    }

    /**
     * Amalgamated positions take margin updates for their market and pass them to the chosen
     * subset as well. Single positions take only updates for their own order and copy its
     * converted OTE as P&L.
     */
    @Override
    public void updateTradeMargin(TradeMarginDTO bean) {
        //update on trade margin
        if (positionBean instanceof OpenPositionsAdapterAmalgamatedDTO) {
            if (positionBean.getMarketId() == bean.getMarketId()) {
                ((OpenPositionsAdapterAmalgamatedDTO) positionBean).updateTradeMargin(bean);
                if (combinedPositionToClose != null) {
                    combinedPositionToClose.updateTradeMargin(bean);
                }
                refreshChangingFields(positionBean);
            }
        } else {
            if (bean.getOrderId() == positionBean.getOrderId()) {
                positionBean.setProfitAndLoss((double) bean.getOTEConverted());
                positionBean.setOteConvertedCurrencyISOCode(bean.getOTEConvertedCurrencyISOCode());
                refreshChangingFields(positionBean);
            }
        }
    }

    /**
     * An empty list does nothing; otherwise each update is applied in order.
     */
    @Override
    public void updateTradeMargin(List<TradeMarginDTO> beans) {
        if (beans.size() == 0)
            return;
        for (TradeMarginDTO bean : beans)
            updateTradeMargin(bean);
    }

    /**
     * Every order update goes to the dealer watch list helper. A full redraw happens for any order
     * in this market when the position is amalgamated, or only for this order otherwise.
     */
    @Override
    public void orderUpdated(OrderDTO bean, DmaOrderDTO dmaBean) {
        if (bean != null) {
            dealerWatchListHelper.orderUpdated(bean);
            if (positionBean.isAmalgamated()) {
                if (bean.getMarketId() == positionBean.getMarketId()) {
                    refresh(positionBean);
                }
            } else if (positionBean.getOrderId() == bean.getOrderId()) {
                refresh(positionBean);
            }
        }
    }

    /**
     * A "red card" status on an amalgamated position gets a fixed message; other failures build
     * their message after lookups.
     */
    @Override
    public void tradeFailedDialog(final OrderDTO bean) {
        if (positionBean.isAmalgamated() && "red card".equalsIgnoreCase(bean.getStatus())) {
            tradeFailedDialog(getString(R.string.amalgamated_trade_failed_message));
        } else {
            lookupHelper.runWithLookups(7, new Runnable() {
                @Override
                public void run() {
                    tradeFailedDialog(Common.orderStreamingErrorMessage(bean, ((TradingApplication) getApplication()).getApplicationLocale()));
                }
            });
        }
    }

    /**
     * Acts only while a close dialog exists. The close action button needs normal status, a
     * quantity above 0.00001, no close in progress and a bid of 0 or more: "1.5" passes, while ""
     * or "abc" becomes -1 and fails. In quote mode a failing check does not disable it.
     */
    private void enableButtonsIfPossible(String quantity) {
        double quantityValue = -1;
        if (closeTradeDialog != null) {
            if (!TextUtils.isEmpty(quantity.toString())) {
                try {
                    quantityValue = Double.parseDouble(quantity.toString());
                } catch (Exception e) {

                }
            }
            if (marketStatus == Common.MARKET_STATUS_NORMAL
                    && quantityValue > 0.00001
                    && !isPositionClosing
                    && orderRequest.getBidPrice() >= 0) {
                closeTradeDialog.setCloseBuySellButtonEnabled(true);
            } else {
                if (!closeTradeDialog.isQuoteMode()) {
                    closeTradeDialog.setCloseBuySellButtonEnabled(false);
                }
            }

            // Outside quote mode cancel is locked during a close; in quote mode it stays enabled
            // so the quote can be declined.
            if (!closeTradeDialog.isQuoteMode()) {
                closeTradeDialog.setCancelButtonEnabled(!isPositionClosing);
            } else {
                closeTradeDialog.setCancelButtonEnabled(true);
            }
        }
    }

    /**
     * Rebuilds an amalgamated position from the account's open trades. A single-position bean
     * ignores a non-empty reply, and an empty or null reply reports the position closed unless a
     * close is in progress.
     */
    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] dto) {
        // Update Open Positions.
        if (dto != null && dto.length > 0) {
            if (!(positionBean instanceof OpenPositionsAdapterAmalgamatedDTO)) {
                return;
            }
            OpenPositionsAdapterAmalgamatedDTO openPositionsAdapterAmalgamatedDTO = (OpenPositionsAdapterAmalgamatedDTO) positionBean;
            List<OpenPositionsAdapterDTO> newPositions = new ArrayList<>();
            for (ApiTradeOrderDTO position : dto) {
                // Trades from other markets are skipped, and for knockout groups so are trades
                // with a different knockout level.
                if (positionBean.getMarketId() != position.getMarketId()) {
                    continue;
                }

                if (positionBean.getKnockOutLevel() != null
                        && !positionBean.getKnockOutLevel().equals(KnockoutUtil.INSTANCE.getKOLevel(position))) {
                    continue;
                }

                // Each trade is rebuilt from the reply but keeps the P&L already known for its
                // order id, since the reply is used without it.
                OpenPositionsAdapterDTO oldPosition = openPositionsAdapterAmalgamatedDTO.getPositions().get(position.getOrderId());
                OpenPositionsAdapterDTO newUpdatePosition = new OpenPositionsAdapterDTO(position);
                if (oldPosition != null) {
                    // Keep the previously known profit and loss.
                    newUpdatePosition.setProfitAndLoss(
                            oldPosition.getProfitAndLoss()
                    );
                }
                newPositions.add(newUpdatePosition);
            }

            openPositionsAdapterAmalgamatedDTO.clearPositions();
            for (OpenPositionsAdapterDTO newPosition : newPositions) {
                openPositionsAdapterAmalgamatedDTO.addPosition(newPosition);
            }
            if (positionBean.isMultidirection()) {
                showMultidirectionPositions();
            } else {
                this.tradingView.showPositions(TradingViewMapper.mapPosition(openPositionsAdapterAmalgamatedDTO));
            }
            // With associated orders the Controller's single associated ifDone, or none, drives
            // the stop/limit rows and chart; otherwise the chart's order overlay is cleared.
            if (getController().isAssociatedOrdersAllowed()) {
                ApiIfDoneDTO associatedOrders = getController().getNfaIfDones(openPositionsAdapterAmalgamatedDTO.getMarketId(), openPositionsAdapterAmalgamatedDTO.getTradingAccountId() + "");
                ApiIfDoneDTO[] ifDones = associatedOrders == null ? new ApiIfDoneDTO[0] : new ApiIfDoneDTO[]{associatedOrders};
                initSLOrders(ifDones);
                updateChartOrders(ifDones);
            } else {
                updateChartOrders(new ApiIfDoneDTO[]{});
            }
            refreshChangingFields(openPositionsAdapterAmalgamatedDTO);
            AppAnalyzer.stop(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
            this.order = openPositionsAdapterAmalgamatedDTO;
        } else {
            if (!isPositionClosing) {
                notifyPositionClosed();
            }
        }
    }

    /**
     * Copies quantity and ifDones from the reply and redraws. A null reply reports the position
     * closed unless a close is in progress that did not span a pause.
     */
    @Override
    public void updateOpenPosition(ApiTradeOrderDTO dto) {
        if (dto != null) {
            positionBean.setQuantity(dto.getQuantity());
            positionBean.setIfDone(dto.getIfDone());
            refreshChangingFields(positionBean);
            AppAnalyzer.stop(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);
            if (positionBean.isAmalgamated() && positionBean.isMultidirection()) {
                showMultidirectionPositions();
            } else {
                this.tradingView.showPositions(TradingViewMapper.mapPosition(positionBean));
            }
            this.order = dto;

            // With associated orders the single associated ifDone is wrapped in a one-element
            // array (an empty one when there is none), so both paths share initSLOrders and
            // updateChartOrders.
            ApiIfDoneDTO[] ifDones =
                    Controller.getInstance().isAssociatedOrdersAllowed() ?
                            (dto.getAssociatedOrders() == null ? new ApiIfDoneDTO[0] : new ApiIfDoneDTO[]{ dto.getAssociatedOrders() }) :
                            dto.getIfDone();

            initSLOrders(ifDones);

            updateChartOrders(ifDones);
        } else {
            // A null reply with no close in progress shows the notice. With a close in progress it
            // is shown only when the close was interrupted by onPause; otherwise the close
            // confirmation handles it.
            if (!isPositionClosing) {
                showPositionClosedDialog();
            } else {
                if (isInterruptedPositionClosing) {
                    showPositionClosedDialog();
                }
            }
        }
    }

    // SL Orders
    protected void initSLOrders(ApiIfDoneDTO... ifDones) {
        mAdapter.clear();

        int stopCount = 0;
        int limitCount = 0;
        for (ApiIfDoneDTO ifDone : ifDones == null ? new ApiIfDoneDTO[0] : ifDones) {
            ApiStopLimitOrderDTO stop = ifDone.getStop();
            if (stop != null &&
                    (!stop.isGuaranteed() ||
                            stop.getKnockOutLevel() == null ||
                            stop.getKnockOutLevel().isNaN())) {

                mAdapter.add(stop);
                stopCount++;
            }

            ApiStopLimitOrderDTO limit = ifDone.getLimit();
            if (limit != null &&
                    (!limit.isGuaranteed() ||
                            limit.getKnockOutLevel() == null ||
                            limit.getKnockOutLevel().isNaN())) {
                mAdapter.add(limit);
                limitCount++;
            }
        }

        mAdapter.notifyDataSetChanged();

        // Adding stays possible unless there is exactly one stop and one limit: one stop and no
        // limit allows it, one of each blocks it, and two stops allow it. DMA markets turn adding
        // off entirely.
        isAddingNewSlAvailable = stopCount != 1 || limitCount != 1;

        if (info.isDma()) {
            isAddingNewSlAvailable = false;
            addSLLayout.setEnabled(false);
            addSLLayoutClickingArea.setEnabled(false);
            addClosingOrderIconView.setEnabled(false);
        }

        // More than one stop or limit hides the add area and makes row taps open the edit screen
        // for that order; otherwise a row tap reopens the add dialog.
        boolean showEditAvailable = stopCount > 1 || limitCount > 1;

        addSLLayout.setVisibility(
                (stopCount == 1 && limitCount == 1) || showEditAvailable ? View.GONE : View.VISIBLE
        );
        addSLLayout.setAlpha(isAddingNewSlAvailable ? 1.0f : 0.4f);
        addSLLayoutClickingArea.setEnabled(isAddingNewSlAvailable);
        mAdapter.setOnOrderClickListener(showEditAvailable ?
                new OnOrderClickListener() {
                    @Override
                    public void onClick(int orderId) {
                        AppAnalyzer.start(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);
                        Intent intent = new Intent(PositionActivity.this,
                                ModifyStopOrLimitOrderActivity.class);
                        intent.putExtra("com.garvatix.ifx.intent_extra.market_info",
                                getIntent().getSerializableExtra(
                                        "com.garvatix.ifx.intent_extra.market_info"));
                        intent.putExtra("com.garvatix.ifx.intent_extra.position_id",
                                positionBean.getOrderId());
                        intent.putExtra("com.garvatix.ifx.intent_extra.order_id",
                                orderId);
                        startActivity(intent);
                    }
                } : new OnOrderClickListener() {
                    @Override
                    public void onClick(int orderId) {
                        showAddSlDialog();
                    }
                }
        );
    }

    /**
     * Closes the close flow first so only the closed notice remains.
     */
    protected void showPositionClosedDialog() {
        hideSoftKeyboard();
        toggleClose(false, false);
        notifyPositionClosed();
    }

    /**
     * Both OK and any dismissal finish the activity, because the position no longer exists.
     */
    protected void notifyPositionClosed() {
        AlertDialog alertDialog = (new CustomAlertDialogBuilder(PositionActivity.this))
                .setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(R.string.notification)
                .setMessage(R.string.position_was_closed_notification)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Any state other than logged in ends the pending request and clears the spinner and dealer
     * dialog before the base class handles the change.
     */
    @Override
    public void connectionStatusChanged(byte oldValue, byte newValue) {
        if (newValue != CommonController.STATE_CONNECTION_LOGGED_IN) {
            isRequestFinished = true;
            hideToastsAndDialogs();
        }
        super.connectionStatusChanged(oldValue, newValue);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only tradeDisabled is saved; restore reads it back.
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.garvatix.ifx.intent_extra.position_activity_close_disabled", tradeDisabled);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restore(savedInstanceState);
    }

    protected void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            tradeDisabled = savedInstanceState.getBoolean("com.garvatix.ifx.intent_extra.position_activity_close_disabled", false);
        }
    }

    @Override
    public void updateWatchlists(ApiClientAccountWatchlistDTO[] beans) {
        mWatchlistManager.setWatchLists(beans);
    }

    /**
     * A failed watchlists request closes the watchlist popup; other errors are ignored here.
     */
    @Override
    public void onError(BaseRequest request, Throwable ex) {
        if (request instanceof CommonController.WatchlistsRequest) {
            mWatchlistManager.dismiss();
        }
    }

    @Override
    public int getMarketId() {
        return info.getMarketId();
    }

    /**
     * Action bar height in pixels from the theme, or 0 when the attribute does not resolve. It is
     * subtracted from the root height to size the close dialog.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    @Override
    public void updateAlert(AlertDTO alert) {
        // DO Nothing
    }

    @Override
    public void updateAlerts(AlertDTO[] alerts) {
        // Do nothing
    }

    /**
     * true builds and shows the close dialog, sized to the root view minus the action bar, in
     * normal or quote mode; false only resets the buttons. Both paths store the state, toggle the
     * chart and close buttons, and request a fresh price.
     */
    public void toggleClose(boolean show, final boolean quoteMode) {
        if (show) {
            closeTradeDialog = new CloseTradeDialogBuilder(
                    this,
                    findViewById(R.id.root).getHeight() - getActionBarHeight(),
                    quoteMode,
                    getController().isNfaCloseTargetEnabled()
            );
            // The typed quantity re-checks the buttons and is stored in quantity, which
            // completeFillOrderRequest later sends.
            closeTradeDialog.setQuantityChangeListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    enableButtonsIfPossible(s.toString());
                    quantity = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // After the dialog changes its layout, its height is recomputed on the next layout
            // pass, and that listener removes itself.
            closeTradeDialog.setCloseTradeDialogListener(new CloseTradeDialogBuilder.CloseTradeDialogListener() {
                @Override
                public void onDialogLayoutRefreshed() {
                    findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            closeTradeDialog.updateDialogHeight(
                                    findViewById(R.id.root).getHeight() - getActionBarHeight()
                            );
                            findViewById(R.id.root).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            });
            // Quote mode keeps the quantity already typed; otherwise the dialog starts at the full
            // size of the chosen subset or the position. The minimum and step both come from the
            // market's low threshold.
            if (combinedPositionToClose != null) {
                closeTradeDialog.setQuantity(
                        new BigDecimal(
                                quoteMode ? quantity
                                        : Common.decimalFormat(combinedPositionToClose.getQuantity())
                        ),
                        new BigDecimal(Common.getQuantityLowThresholdAsString(info)),
                        Common.calculateQuantityIncrementStep(
                                Common.formatQuantityLowThresholdPure(info)
                        )
                );
                closeTradeDialog.setDirection(combinedPositionToClose.getDirection(), info);
                Common.PnLInfo pnlInfo = Common.calculatePnL(combinedPositionToClose, info, true);
                closeTradeDialog.updatePnL(pnlInfo);
            } else {
                closeTradeDialog.setQuantity(
                        new BigDecimal(
                                quoteMode ? quantity : positionQuantityTextView.getText().toString()
                        ),
                        new BigDecimal(Common.getQuantityLowThresholdAsString(info)),
                        Common.calculateQuantityIncrementStep(
                                Common.formatQuantityLowThresholdPure(info)
                        )
                );
                closeTradeDialog.setDirection(positionBean.getDirection(), info);
                // Outside quote mode the cached lastPnL is used when there is one; quote mode
                // computes the three-argument P&L.
                if (!quoteMode) {
                    if (lastPnL != null) {
                        closeTradeDialog.updatePnL(lastPnL);
                    }
                } else {
                    Common.PnLInfo pnlInfo = Common.calculatePnL(positionBean, info, true);
                    closeTradeDialog.updatePnL(pnlInfo);
                }
            }

            // Offline, a generated network error goes through orderResponse. A normal close marks
            // the request pending, starts timing, locks closing and sends; a quote close stops the
            // quote timer and sends.
            closeTradeDialog.setButton(com.dralevan.investforex.R.id.dialogButtonOk,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!getController().isConnected()) {
                                orderResponse(Common.generateNetworkErrorResponse(0));
                                flashConnectionState();
                                return;
                            }

                            if (!quoteMode) {
                                isRequestFinished = false;
                                AppAnalyzer.start(
                                        AppAnalyzer.KEY_SINGLE_POSITION_CLOSE
                                );
                                setPositionClosing(true);
                                enableButtonsIfPossible(quantity);
                                requestTrade();
                                if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.trade_origin")) {
                                    getIntent().getStringExtra("com.garvatix.ifx.intent_extra.trade_origin");
                                }
                            } else {
                                quoteHelper.stopAcceptQuoteTimer();
                                requestTrade();
                            }
                        }
                    },
                    getString(quoteMode ? R.string.accept_quote : R.string.close_trade));
            // Cancelling a normal close re-enables the chart and close buttons under the same rule
            // as marketUpdated; cancelling in quote mode drops the quote.
            closeTradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!quoteMode) {
                        isCloseLayoutOpened = false;
                        btnDetailedChart.setEnabled(true);
                        closeButton.setEnabled(
                                (marketStatus == Common.MARKET_STATUS_NORMAL
                                        || (marketStatus == Common.MARKET_STATUS_PHONE_ONLY
                                        && (!TextUtils.isEmpty(Controller.getSupportPhone()))))
                                        && !positionBean.isMultidirection()
                                        && !tradeDisabled
                        );
                        getController().setCurrActionState(
                                (byte) 7
                        );
                    } else {
                        cancelQuote();
                        enableButtonsIfPossible(quantity);
                    }
                }
            });
            closeTradeDialog.show();

            // Fills the dialog's price at once when a tick has already arrived, instead of waiting
            // for the next one.
            if (lastPriceBean != null) {
                updatePriceOnCloseDialog();
            }

            closeTradeDialog.setQuotes(info);
        }
        isCloseLayoutOpened = show;
        if (!show) {
            btnDetailedChart.setEnabled(true);
            // Same enable rule as on cancel: normal status, or phone-only with a support number,
            // and not multidirection or disabled.
            closeButton.setEnabled(
                    (marketStatus == Common.MARKET_STATUS_NORMAL
                            || (marketStatus == Common.MARKET_STATUS_PHONE_ONLY && (!TextUtils.isEmpty(Controller.getSupportPhone()))))
                            && (!positionBean.isMultidirection()) && (!tradeDisabled)
            );
            getController().setCurrActionState(
                    (byte) 7
            );
        } else {
            btnDetailedChart.setEnabled(false);
            closeButton.setEnabled(false);
            enableButtonsIfPossible(quantity);
        }
        requestPrice();
    }

    public boolean isCloseOpened() {
        return this.isCloseLayoutOpened;
    }

    /**
     * A negative id means the alert was not placed. Success tags the alert event, and its OK or
     * cancel checks the alert limit. The spinner is dismissed after the dialog is shown.
     */
    @Override
    public void updateAlert(Integer alertId) {
        boolean error = alertId < 0;
        Resources resources = getResources();
        if (error) {
            alertDialog = new TradeDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok_new)
                    .setDialogReason(1);
            alertDialog.setMessage(resources.getString(R.string.alert_transaction_failed));
        } else {
            alertDialog = new InformationDialogBuilder(this)
                    .setLayout(R.layout.section_alert_dialog_ok_new)
                    .setDialogTitle(getString(R.string.alert_place_success));
            LocalyticsUtils.tagAlertCreatedEvent(alertEvent, info.isDma());
        }
        alertDialog.setCanceledOnTouchOutside(true).setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!error) {
                            if (Controller.getInstance().checkIfAlertsLimitReached(
                                    PositionActivity.this,
                                    false,
                                    R.string.alert_limit_reached_dialog_now_message)) {
                                return;
                            }
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (!error) {
                    if (Controller.getInstance().checkIfAlertsLimitReached(
                            PositionActivity.this, false,
                            R.string.alert_limit_reached_dialog_now_message)) {
                        return;
                    }
                }
            }
        });
        alertDialog.show();
        progressDialog.dismiss();
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_PLACE);
    }

    /**
     * Builds an update from positionBean, but takes the rollover flag and ifDones from order, so
     * it needs an order already loaded. The ifDones go through checkIfDones first.
     */
    private UpdateTradeOrderRequestDTO createUpdateRequest() {
        UpdateTradeOrderRequestDTO request = new UpdateTradeOrderRequestDTO();
        request.setAutoRollover(order.isAutoRollover());
        request.setCurrency(Common
                .getCurrency(positionBean.getCurrencyId()));
        request.setDirection(positionBean.getDirection());
        request.setMarketId(positionBean.getMarketId());
        request.setOrderId(positionBean.getOrderId());
        request.setQuantity(positionBean.getQuantity());
        request.setTradingAccountId(positionBean.getTradingAccountId());
        request.setIfDone(checkIfDones(order.getIfDone()));
        return request;
    }

    /**
     * Trailing stops are sent as non-guaranteed with a trigger price of 0. The ifDones are changed
     * in place and the same array is returned; null passes through.
     */
    public ApiIfDoneDTO[] checkIfDones(ApiIfDoneDTO[] ifdones) {
        if (ifdones != null) {
            for (ApiIfDoneDTO ifdone : ifdones) {
                if (ifdone.getStop() != null) {
                    if (ifdone.getStop().getTrailingDistance() > 0) {
                        ifdone.getStop().setGuaranteed(false);
                        ifdone.getStop().setTriggerPrice(0.0);
                    }
                }
            }
        }
        return ifdones;
    }

    /**
     * Confirmation before deleting one stop or limit. On confirm it records the delete details for
     * analytics, then sends the delete through slResultsListener and starts the deal timer.
     */
    private void showCancelOrderDialog(final ApiStopLimitOrderDTO order) {
        (new CustomAlertDialogBuilder(PositionActivity.this)).setLayout(R.layout.section_alert_dialog_two_buttons)
                .setTitle(R.string.delete_closing_order)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_order)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDeleteEventDetails(order);
                        Controller.getInstance().requestDeleteOrder(order.getOrderId(), String.valueOf(order.getTradingAccountId()), info.isDma(), slResultsListener);
                        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
                    }
                })
                .setPositiveButtonText(R.string.delete)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setNegativeButtonText(R.string.cancel)
                .show();
    }

    /**
     * For a multidirection amalgamated position, id 0 picks the buy side and any other id the sell
     * side as the subset to close. Normal status opens the close dialog on the UI thread,
     * phone-only dials support, and other statuses do nothing.
     */
    @Override
    public void onClosePositionClick(int orderId) {
        if (positionBean.isAmalgamated() && positionBean.isMultidirection()) {
            combinedPositionToClose = Common.getAmalgamatedBuySellPositions(
                    (OpenPositionsAdapterAmalgamatedDTO) positionBean,
                    orderId == 0 ? "buy" : "sell",
                    info.getPriceDecimalPlaces()
            );
        }
        if (marketStatus
                == Common.MARKET_STATUS_NORMAL
                ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleClose(true, false);
                    getController().setCurrActionState(
                            (byte) 6
                    );
                }
            });
        }
        if (marketStatus
                == Common.MARKET_STATUS_PHONE_ONLY
                ) {
            ActivityHelper.requestCustomerServiceDialing(
                    this
            );
        }
    }

    /**
     * Finds the order to delete by id, in the associated ifDone when associated orders are
     * allowed, or else across every ifDone, where a later match replaces an earlier one. An id
     * that is not found does nothing.
     */
    @Override
    public void onCancelOrderClick(int id) {
        ApiStopLimitOrderDTO order = null;
        if (getController().isAssociatedOrdersAllowed()) {
            order = findOrderOrNull(id, positionBean.getAssociatedOrders());
        } else {
            for (ApiIfDoneDTO ifDone : positionBean.getIfDone()) {
                ApiStopLimitOrderDTO orderCandidate =
                        findOrderOrNull(id, ifDone);

                if (orderCandidate != null) {
                    order = orderCandidate;
                }
            }
        }
        if (order != null) {
            showCancelOrderDialog(order);
        }
    }

    /**
     * The stop is checked before the limit; null when neither matches.
     */
    private ApiStopLimitOrderDTO findOrderOrNull(int id, ApiIfDoneDTO ifDone) {
        if (ifDone.getStop() != null && ifDone.getStop().getOrderId() == id) {
            return ifDone.getStop();
        } else if (ifDone.getLimit() != null && ifDone.getLimit().getOrderId() == id) {
            return ifDone.getLimit();
        }
        return null;
    }

    /**
     * Splits the group into buy and sell subsets and draws them as one pair on the chart.
     */
    private void showMultidirectionPositions() {
        OpenPositionsAdapterAmalgamatedDTO position = (OpenPositionsAdapterAmalgamatedDTO) positionBean;

        OpenPositionsAdapterAmalgamatedDTO buyPositions = Common.getAmalgamatedBuySellPositions(
                position,
                "buy",
                info.getPriceDecimalPlaces()
        );

        OpenPositionsAdapterAmalgamatedDTO sellPositions = Common.getAmalgamatedBuySellPositions(
                position,
                "sell",
                info.getPriceDecimalPlaces()
        );

        this.tradingView.showPositions(
                TradingViewMapper.mapAmalgamatedPositions(
                        new Pair<>(
                                buyPositions,
                                sellPositions
                        )
                )
        );
    }

    /**
     * Prices the close dialog from the chosen subset when there is one, so its icon, colour and
     * direction match what will be closed.
     */
    private void updatePriceOnCloseDialog() {
        OpenPositionsAdapterDTO bean = combinedPositionToClose == null ? positionBean : combinedPositionToClose;
        closeTradeDialog.updatePrice(
                lastPriceBean,
                bean.getKnockOutLevel(),
                Integer.parseInt(info.getPriceDecimalPlaces()),
                getMarketStatusIconId(
                        bean.getMarketStatusSummary(),
                        bean.getPriceDirection()
                ),
                getCurrentPriceColor(bean.getPriceDirection()),
                bean.getDirection(),
                info
        );
    }

    /**
     * Guaranteed orders are recorded as guaranteed stops; other stops are recorded as trailing
     * when they have a trailing distance; everything else counts as a limit.
     */
    private void setDeleteEventDetails(ApiStopLimitOrderDTO order) {
        isDeleteEvent = true;
        if (order.isGuaranteed()) {
            currentLimit = MarketEventDto.EventLimit.STOP_GUARANTEED;
        } else {
            if (order.getTypeId() == Common.STOP) {
                currentLimit = order.getTrailingDistance() > 0 ? MarketEventDto.EventLimit.STOP_TRAILING : MarketEventDto.EventLimit.STOP;
            } else {
                currentLimit = MarketEventDto.EventLimit.LIMIT;
            }
        }
    }

    /**
     * Builds the amend event. Stop, trailing, guaranteed and limit flags come from the add
     * dialog's first ifDone when there is one. For a delete, currentLimit then clears the matching
     * flags, and isDeleteEvent is reset so the next save is not seen as a delete.
     */
    private void localyticsEvent(boolean isDelete) {
        amendTradeEvent = new MarketEventDto();
        amendTradeEvent
                .setEventType(
                        getController().isNfaEnabledClient()
                                ? MarketEventDto.EventType.NFA_TRADE_AMENDED
                                : MarketEventDto.EventType.TRADE_AMENDED
                );
        amendTradeEvent.setSource(getIntent().getStringExtra("from_screen"));
        amendTradeEvent
                .setDirection(positionBean.getDirection().equals("buy") ? "Buy" : "Sell");
        amendTradeEvent.setType(info.getName());

        ApiIfDoneDTO[] orders = addSLDialog != null ? addSLDialog.getOrders() : new ApiIfDoneDTO[0];
        if (orders.length > 0) {
            if (orders[0].getStop() == null) {
                amendTradeEvent.setStop(false);
            } else {
                amendTradeEvent.setStop(true);
                amendTradeEvent.setTrailing(orders[0].getStop().getTrailingDistance() > 0 ? true : false);
                amendTradeEvent.setGuaranteed(orders[0].getStop().isGuaranteed());
            }

            if (orders[0].getLimit() == null) {
                amendTradeEvent.setLimit(false);
            } else {
                amendTradeEvent.setLimit(true);
            }
        }

        // Delete Event
        if (isDelete) {
            switch (currentLimit) {
                case STOP:
                    amendTradeEvent.setStop(false);
                    break;
                case STOP_GUARANTEED:
                    amendTradeEvent.setStop(false);
                    amendTradeEvent.setGuaranteed(false);
                    break;
                case STOP_TRAILING:
                    amendTradeEvent.setStop(false);
                    amendTradeEvent.setTrailing(false);
                    break;
                case LIMIT:
                    amendTradeEvent.setLimit(false);
                    break;
                default:
                    break;
            }
            isDeleteEvent = false;
        }
        amendTradeEvent.setMarketUnderlyingType(info.getMarketUnderlyingType());

        amendTradeEvent.defineOrderType();
        LocalyticsUtils.tagTradePlacedEvent(amendTradeEvent, info.isDma());
    }

    /**
     * Chart, preference, alert and chart-load callbacks from the listener interfaces need no
     * action on this screen.
     */
    @Override
    public void onIntervalChanged(String interval) {
        //No implementation
    }

    @Override
    public void onPriceTypeChanged(int priceType) {
        //No implementation
    }

    @Override
    public void onChartSettingsChange(String chartSettings) {
        //No implementation
    }

    @Override
    public void onChartTypeChanged(Integer chartType) {
        //No implementation
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //no implementation
    }

    @Override
    public void onDeleteAlert(boolean alertHasBeenDeleted) {
    }

    @Override
    public void onChartLoaded() {
        //Do nothing
    }

    /**
     * One row per stop or limit order. Rows are recycled, with the container and delete button
     * cached in view tags so recycled rows skip the lookups.
     */
    private class OrderAdapter extends ArrayAdapter<ApiStopLimitOrderDTO> {
        private OnOrderClickListener onOrderClickListener;

        public OrderAdapter(Context context) {
            super(context, R.layout.section_position_sl_cell, new ArrayList<ApiStopLimitOrderDTO>());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.section_position_sl_cell, null);
            }
            final ApiStopLimitOrderDTO bean = getItem(position);

            TextView typeView = (TextView) convertView.findViewById(R.id.positionOrderCellType);
            // The row label comes from the position: a non-buy position on a market that is not
            // knockout down shows "buy", and anything else shows "sell". The background colour
            // comes from the order's own direction under a similar rule.
            typeView.setText(getTradeType(info, positionBean));
            typeView.setBackgroundColor(getTradeTypeBackground(info, bean));

            FlatPriceView priceView = (FlatPriceView) convertView.findViewById(R.id.price);
            FlatPriceView quantityView = (FlatPriceView) convertView.findViewById(R.id.quantity);
            TextView orderTypeView = (TextView) convertView.findViewById(R.id.orderType);

            int decimalPoints = Integer.parseInt(info.getPriceDecimalPlaces());
            // Guaranteed orders are labelled first. Stops then show the associated, trailing or
            // plain label, and other orders the associated or plain limit label.
            if (bean.isGuaranteed()) {
                orderTypeView.setText(R.string.guaranteed);
            } else if (bean.getTypeId() == Common.STOP) {
                orderTypeView.setText(getController().isAssociatedOrdersAllowed()
                        ? R.string.associated_br_stop
                        : bean.getTrailingDistance() > 0 ? R.string.trailing : R.string.stop);
            } else {
                orderTypeView.setText(getController().isAssociatedOrdersAllowed()
                        ? R.string.associated_br_limit
                        : R.string.limit);
            }

            // Trigger prices are knockout-converted with the position's level where needed and
            // rounded to 1 decimal for knockout markets.
            priceView.setText(Common.roundPrice(
                    getPrice(info, bean.getTriggerPrice().doubleValue(), positionBean.getKnockOutLevel()),
                    info.isKnockout() ? 1 : decimalPoints));
            quantityView.setText(Common.decimalFormat(bean.getQuantity()));

            // The container view is cached in the cell's tag and the delete button in the container's tag
            View container;
            if (convertView.getTag() == null) {
                container = convertView.findViewById(R.id.container);
                convertView.setTag(container);
            } else {
                container = (View) convertView.getTag();
            }

            View deleteButton;
            if (container.getTag() == null) {
                deleteButton = convertView.findViewById(R.id.positionOrderCellDeleteButton);
                container.setTag(deleteButton);
            } else {
                deleteButton = (View) container.getTag();
            }

            // Ids taken from hashCode let left and right focus move between the row and its delete
            // button.
            container.setId(container.hashCode());
            deleteButton.setId(deleteButton.hashCode());
            container.setNextFocusLeftId(deleteButton.getId());
            deleteButton.setNextFocusRightId(container.getId());

            deleteButton.setEnabled(true);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCancelOrderDialog(bean);
                }
            });
            // Row taps go to whichever listener initSLOrders last installed, and do nothing before
            // one is set.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onOrderClickListener != null) {
                        onOrderClickListener.onClick(bean.getOrderId());
                    }
                }
            });
            return convertView;
        }

        public void setOnOrderClickListener(OnOrderClickListener onOrderClickListener) {
            this.onOrderClickListener = onOrderClickListener;
        }

        /**
         * A missing knockout level is treated as 0.0 when converting.
         */
        private double getPrice(ApiMarketInformationDTO market, double price, Double koLevel) {
            return info.isKnockout()
                    ? KnockoutUtil.INSTANCE.calculateKnockoutPrice(price,
                    koLevel != null ? koLevel.doubleValue() : 0.0, market)
                    : price;
        }

        /**
         * Returns the buy label only for non-buy positions on markets that are not knockout down.
         */
        private int getTradeType(ApiMarketInformationDTO market, OpenPositionsAdapterDTO bean) {
            return (!market.isKnockout() || market.getKnockout().getDirection() != ApiKnockoutDTO.Direction.DOWN)
                    && !bean.getDirection().equals("buy") ? R.string.buy : R.string.sell;
        }

        private int getTradeTypeBackground(ApiMarketInformationDTO market, ApiStopLimitOrderDTO bean) {
            return Common.getAttributeValue(getContext(),
                    (!market.isKnockout() || market.getKnockout().getDirection() != ApiKnockoutDTO.Direction.DOWN)
                            && "buy".equals(bean.getDirection()) ? R.attr.colorChangeUp : R.attr.colorChangeDown);
        }
    }
}
