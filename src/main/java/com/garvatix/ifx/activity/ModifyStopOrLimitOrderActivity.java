/*
 * Lets the user edit the stops or limits of one open position and send them back as an update of
 * that position. buildLayout reads the market, position and order ids from the intent; onResume
 * subscribes to streaming prices, open positions and order results and asks for the position once.
 * The first position delivered builds the stop or limit editor, and each streamed price feeds the
 * editor. The update button is enabled only while the editor exists, a price has arrived, no
 * request is in flight and the editor validates. updateOrders sends the request and orderResponse
 * shows the result, closing the screen on success.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.AdvancedSLEditor;
import com.garvatix.ifx.view.BaseSLEditor;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.GoodTillWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the stops or the limits attached to an open position: the kind of the order that was
 * tapped (order_id) decides which, and all orders of that kind are listed. The other kind is sent
 * back unchanged in the position's update.
 */
public class ModifyStopOrLimitOrderActivity extends ThemeLanguageAwareActivity implements OpenPositionsListener,
        MarketStreamingListener, OrderResultListener, BaseSLEditor.ValidationResultListener,
        BaseSLEditor.SLValueChangeListener, GoodTillWidget.ValueUpdatedListener {

    /**
     * Selects which leg of each stop/limit pair is edited and which editor section is shown.
     */
    private static final int TYPE_STOP = 2;
    private static final int TYPE_LIMIT = 3;

    /**
     * Read from the intent and used without a null check from buildLayout on, so the extra is
     * required.
     */
    private ApiMarketInformationDTO info;
    /**
     * Both ids are -1 when the extra is missing; then findOrder matches nothing and orderType
     * stays TYPE_STOP.
     */
    private int positionId;
    private int orderId;
    /**
     * Null until the first position arrives; it also marks that the position was already received,
     * so later deliveries and resumes leave the screen as it is.
     */
    private ApiTradeOrderDTO position;
    /**
     * The position's pairs as loaded. Only clones go to the editor and to the request, so these
     * stay unchanged for each new try.
     */
    private ApiIfDoneDTO[] initialIfDones;
    private int orderType = TYPE_STOP;
    /** The side that closes the position, which is the side of its stops and limits. */
    private String closingDirection;

    private AdvancedSLEditor editor;
    private GoodTillWidget goodTillWidget;
    private boolean showGoodUntilSection;
    private ClickButton updateButton;

    /**
     * Latest streamed price of this market; it supplies the request's bid and offer and is one
     * condition for enabling the button.
     */
    private StreamingPriceDTO lastPrice;
    /**
     * True from sending until the error dialog is closed, which keeps the button disabled.
     */
    private boolean isUpdateRequested;
    private LookupsHelper lookupHelper;
    /**
     * Non-cancellable dialog shown while the update is in flight.
     */
    private AlertDialog progressDialog;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_modify_stop_or_limit_order);

        info = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
        positionId = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.position_id", -1);
        orderId = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.order_id", -1);
        showGoodUntilSection = getIntent().getBooleanExtra("com.garvatix.ifx.intent_extra.show_good_until_section", false);

        goodTillWidget = (GoodTillWidget) findViewById(R.id.goodTillWidget);
        goodTillWidget.setValueUpdatedListener(this);

        updateButton = (ClickButton) findViewById(R.id.update_orders_button);
        // Button text can come from the intent; otherwise the default update text is used.
        updateButton.setText(getIntent().getIntExtra("com.garvatix.ifx.intent_extra.button_text", R.string.update_orders));
        // Stays disabled until enableUpdateButtonIfPossible finds the editor, a price and valid
        // input.
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In prelogin mode the tap shows a login prompt and nothing is sent.
                if (Controller.getInstance().isPreloginMode()) {
                    ActivityHelper.showLoginPrompt(ModifyStopOrLimitOrderActivity.this, R.string.login_prompt_trade);
                    return;
                }
                updateOrders();
            }
        });
        updateButton.setOnDisabledClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the disabled button turns on the editor's forced validation and
                // validates again; before the position has loaded there is no editor and the tap
                // does nothing.
                if (editor != null) {
                    editor.setForceValidation(true);
                    editor.validate();
                }
            }
        });

        setTitle(info.getName());
        enableAccountButton(false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lookupHelper = new LookupsHelper(this);
        // Listeners are added before the streaming cache is requested, so the cached price can
        // reach marketUpdated before the next tick.
        getController().addOpenPositionsListener(this);
        getController().addMarketStreamingListener(this);
        getController().addOrderResultListener(this);
        getController().streamMarket(info.getMarketId(), true);
        getController().requestMarketStreamingCache(this, new int[]{info.getMarketId()});
        // The position is asked for only while none is held, so a resume after it loaded keeps the
        // user's edits.
        if (position == null) {
            getController().requestOpenPosition(String.valueOf(positionId), this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lookupHelper.dismiss();
        if (editor != null) {
            editor.hidePopUps();
        }
        // Mirrors onResume: streaming stops and the listeners are removed, so a paused screen gets
        // no updates.
        getController().streamMarket(info.getMarketId(), false);
        getController().removeOpenPositionsListener(this);
        getController().removeMarketStreamingListener(this);
        getController().removeOrderResultListener(this);
    }

    @Override
    protected boolean shouldClearQueueInOnPause() {
        return false;
    }

    @Override
    public boolean fullRebuildRequired() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] openPositions) {
    }

    /**
     * The position arrives once; without it (closed meanwhile) there is nothing to edit.
     */
    @Override
    public void updateOpenPosition(ApiTradeOrderDTO dto) {
        // Only the first delivery counts, so the editor is built once and later updates do not
        // overwrite edits.
        if (position != null) {
            return;
        }
        if (dto == null) {
            finish();
            return;
        }
        position = dto;
        // With associated orders the position has at most one pair; otherwise it has an array. A
        // missing value becomes an empty array so the loops below run over nothing.
        if (getController().isAssociatedOrdersAllowed()) {
            initialIfDones = dto.getAssociatedOrders() != null ? new ApiIfDoneDTO[]{dto.getAssociatedOrders()} : new ApiIfDoneDTO[0];
        } else {
            initialIfDones = dto.getIfDone() != null ? dto.getIfDone() : new ApiIfDoneDTO[0];
        }
        // Must run before the editor is looked up, because it sets orderType.
        ApiStopLimitOrderDTO order = findOrder(initialIfDones);
        // A knockout position is always closed with sell; otherwise the opposite side is used,
        // e.g. a buy position gives sell.
        closingDirection = info.isKnockout() ? "sell" : "buy".equals(dto.getDirection()) ? "sell" : "buy";

        fillAttachedPosition();

        editor = (AdvancedSLEditor) findViewById(orderType == TYPE_STOP ? R.id.advanced_stop_section : R.id.advanced_limit_section);
        editor.setVisibility(View.VISIBLE);
        editor.setMarketInfo(info);
        editor.setGuaranteedOrderDisabled(info.isKnockout());
        editor.setValidationResultListener(this);
        editor.setSlValueChangeListener(this);
        editor.setDirection(closingDirection);
        // With associated orders the quantity comes from the controller's position quantity for
        // this market and account, not from the single position.
        editor.setQuantity(getController().isAssociatedOrdersAllowed() ?
                getController().getNfaPositionQuantity(info.getMarketId(), String.valueOf(dto.getTradingAccountId())) :
                dto.getQuantity());
        // The editor works on clones, leaving initialIfDones as loaded for buildIfDones.
        editor.setOrders(Common.cloneIfDone(initialIfDones));
        // The position's opening price is the estimate; a live closing price is applied right away
        // if one has already streamed in.
        editor.updateEstimatePrice(dto.getPriceDouble());
        if (lastPrice != null) {
            editor.updatePrice(getClosingPrice(lastPrice));
        }

        // A good-till-date order with an expiry date shows that date, a good-for-day order selects
        // day end, and anything else, including no matching order, selects the cancelled option.
        if (showGoodUntilSection) {
            goodTillWidget.setVisibility(View.VISIBLE);
            if (order != null && Common.GTD_STR.equals(order.getApplicability()) && order.getExpiryDateTimeUTC() != null) {
                goodTillWidget.setGoodUntilDate(order.getExpiryDateTimeUTC());
            } else if (order != null && Common.GFD_STR.equals(order.getApplicability())) {
                goodTillWidget.setDayEndSelected(true);
            } else {
                goodTillWidget.setCancelledSelected(true);
            }
        }
        AppAnalyzer.stop(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);
        enableUpdateButtonIfPossible();
    }

    /**
     * The tapped order, whose kind (stop or limit) is the one edited.
     */
    private ApiStopLimitOrderDTO findOrder(ApiIfDoneDTO[] ifDones) {
        // Pairs are scanned in order and, within a pair, the stop before the limit; the first id
        // match decides the kind. With no match orderType keeps its value and null is returned.
        for (ApiIfDoneDTO ifDone : ifDones) {
            if (ifDone.getStop() != null && ifDone.getStop().getOrderId() == orderId) {
                orderType = TYPE_STOP;
                return ifDone.getStop();
            }
            if (ifDone.getLimit() != null && ifDone.getLimit().getOrderId() == orderId) {
                orderType = TYPE_LIMIT;
                return ifDone.getLimit();
            }
        }
        return null;
    }

    private void fillAttachedPosition() {
        View section = findViewById(R.id.attached_position_section);
        // Hidden unless the intent asks for the attached position to be shown.
        if (!getIntent().getBooleanExtra("showAttachedPosition", false)) {
            section.setVisibility(View.GONE);
            return;
        }
        section.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.attached_position_direction)).setText(
                "buy".equals(position.getDirection()) ? R.string.buy : R.string.sell);
        ((TextView) findViewById(R.id.attached_position_quantity)).setText(Common.decimalFormat(position.getQuantity()));
        ((TextView) findViewById(R.id.attached_position_price)).setText(
                Common.roundPrice(position.getPriceDouble(), Integer.parseInt(info.getPriceDecimalPlaces())));
    }

    @Override
    public void marketUpdated(StreamingPriceDTO bean) {
        // Prices of other markets are ignored, as is a null price.
        if (bean == null || bean.getMarketId() != info.getMarketId()) {
            return;
        }
        lastPrice = bean;
        if (editor != null) {
            editor.updatePrice(getClosingPrice(bean));
        }
        enableUpdateButtonIfPossible();
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> prices) {
        // The list form, such as the cached prices, goes through the single-price path one by one.
        for (StreamingPriceDTO price : prices) {
            marketUpdated(price);
        }
    }

    /**
     * Stops and limits are checked against the price the position would close at.
     */
    private double getClosingPrice(StreamingPriceDTO bean) {
        // A buy closes at the offer and a sell at the bid, so a long position, closed with sell,
        // is checked against the bid.
        return "buy".equals(closingDirection) ? bean.getOffer() : bean.getBid();
    }

    @Override
    public void onValidationCompleted(boolean isValid) {
        enableUpdateButtonIfPossible();
    }

    @Override
    public void onSLValueChanged() {
        enableUpdateButtonIfPossible();
    }

    @Override
    public void onGoodTillWidgetValueUpdated(GoodTillWidget source) {
        enableUpdateButtonIfPossible();
    }

    private void enableUpdateButtonIfPossible() {
        // The good-till choice is invalid only when the section is shown, the time option is
        // selected and no date is set.
        boolean goodTillValid = !showGoodUntilSection || !goodTillWidget.isTimeSelected()
                || goodTillWidget.getGoodUntilDate() != null;
        // validate() is evaluated last, so it runs only once the editor exists and the other
        // conditions hold.
        updateButton.setEnabled(editor != null && lastPrice != null && !isUpdateRequested
                && goodTillValid && editor.validate());
    }

    /**
     * The position's stop/limit pairs are kept: each order of the edited kind is replaced by its
     * edited copy (removed ones come back with quantity 0), and orders added in the editor go in
     * pairs of their own.
     */
    private ApiIfDoneDTO[] buildIfDones() {
        // A copy, because takeOrder removes each matched order and whatever remains counts as
        // newly added.
        List<ApiStopLimitOrderDTO> edited = new ArrayList<>(editor.getOrders());
        for (ApiStopLimitOrderDTO order : edited) {
            // Applicability is set on every edited order only when the section is shown; otherwise
            // each keeps what the editor returned.
            if (showGoodUntilSection) {
                if (goodTillWidget.isTimeSelected()) {
                    order.setApplicability(Common.GTD_STR);
                    order.setExpiryDateTimeUTC(goodTillWidget.getGoodUntilDate());
                } else {
                    order.setApplicability(goodTillWidget.isDayEndSelected() ? Common.GFD_STR : Common.GTC_STR);
                    order.setExpiryDateTimeUTC(null);
                }
            }
            // Source and OCO link are cleared on every edited order before sending.
            order.setSource(null);
            order.setOcoOrder(null);
        }

        List<ApiIfDoneDTO> result = new ArrayList<>();
        // Example: pairs [stop 10, limit 11] and [stop 12] while editing stops, with the editor
        // holding 10, 12 and one added stop, give [edited 10, limit 11], [edited 12] and a new
        // pair holding only the added stop.
        for (ApiIfDoneDTO ifDone : Common.cloneIfDone(initialIfDones)) {
            ApiStopLimitOrderDTO leg = orderType == TYPE_STOP ? ifDone.getStop() : ifDone.getLimit();
            // A pair with no leg of the edited kind, or whose leg is not in the editor's list, is
            // sent as loaded.
            ApiStopLimitOrderDTO editedLeg = leg != null ? takeOrder(edited, leg.getOrderId()) : null;
            if (editedLeg != null) {
                setLeg(ifDone, editedLeg);
            }
            result.add(ifDone);
        }
        // Orders that matched no existing leg each get a new pair with only the edited kind's leg.
        for (ApiStopLimitOrderDTO added : edited) {
            ApiIfDoneDTO ifDone = new ApiIfDoneDTO();
            setLeg(ifDone, added);
            result.add(ifDone);
        }
        return result.toArray(new ApiIfDoneDTO[0]);
    }

    private ApiStopLimitOrderDTO takeOrder(List<ApiStopLimitOrderDTO> orders, int id) {
        for (ApiStopLimitOrderDTO order : orders) {
            if (order.getOrderId() == id) {
                // Returning right after remove ends the loop, so the list is not iterated after it
                // changed. With duplicate ids only the first is taken.
                orders.remove(order);
                return order;
            }
        }
        return null;
    }

    private void setLeg(ApiIfDoneDTO ifDone, ApiStopLimitOrderDTO order) {
        if (orderType == TYPE_STOP) {
            ifDone.setStop(order);
        } else {
            ifDone.setLimit(order);
        }
    }

    private void updateOrders() {
        // Offline, no request is sent; a generated network error goes through orderResponse so the
        // usual error dialog is shown.
        if (!getController().isConnected()) {
            orderResponse(Common.generateNetworkErrorResponse(0));
            flashConnectionState();
            return;
        }
        // Set before sending so the button is disabled at once.
        isUpdateRequested = true;
        enableUpdateButtonIfPossible();
        AppAnalyzer.start(AppAnalyzer.KEY_ORDER_PLACE);

        // The request repeats the position's own fields; only the pairs carry changes. lastPrice
        // is set here because the button is enabled only once a price has arrived.
        UpdateTradeOrderRequestDTO request = new UpdateTradeOrderRequestDTO();
        request.setAutoRollover(position.isAutoRollover());
        request.setCurrency(Common.getCurrency(position.getCurrencyId()));
        request.setDirection(position.getDirection());
        request.setMarketId(position.getMarketId());
        request.setOrderId(position.getOrderId());
        request.setQuantity(position.getQuantity());
        request.setTradingAccountId(position.getTradingAccountId());
        request.setBidPrice(lastPrice.getBid());
        request.setOfferPrice(lastPrice.getOffer());
        request.setIfDone(buildIfDones());

        progressDialog = new CustomAlertDialogBuilder(this)
                .setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(false)
                .show();
        // The market's DMA flag goes with the request.
        getController().requestUpdateTradeOrder(request, info.isDma(), this);
        getController().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * After a saved update the screen closes with the result dialog; after an error it stays for
     * another try.
     */
    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO response) {
        // May be null when reached from the offline branch of updateOrders.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        getController().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
        final boolean error = !Common.isTradeSuccessful(response);
        AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_PLACE,
                error ? AppAnalyzer.KEY_ORDER_PLACE_ERROR : AppAnalyzer.KEY_STOP_AND_LIMIT_UPDATE_FULL_FILLED, true);
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                String message = error ?
                        Common.orderErrorMessage(response, getResources(), getController().getApplication().getApplicationLocale()) :
                        getString(R.string.your_order_has_been_saved);
                // The OK button and cancelling both end in onResultDialogClosed, so either closes
                // the dialog the same way.
                new TradeDialogBuilder(ModifyStopOrLimitOrderActivity.this)
                        .setLayout(R.layout.section_alert_dialog_ok)
                        .setDialogReason(error ? 1 : 0)
                        .setTitle(error ? R.string.error : R.string.success)
                        .setMessage(message)
                        .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onResultDialogClosed(error);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onResultDialogClosed(error);
                            }
                        })
                        .show();
            }
        });
    }

    private void onResultDialogClosed(boolean error) {
        // After an error the button can be enabled again; after success the screen closes.
        if (error) {
            isUpdateRequested = false;
            enableUpdateButtonIfPossible();
        } else {
            finish();
        }
    }

    @Override
    public void connectionStatusChanged(byte oldStatus, byte newStatus) {
        // Any status other than logged in removes the progress dialog, which cannot be cancelled
        // by the user.
        if (progressDialog != null && newStatus != CommonController.STATE_CONNECTION_LOGGED_IN) {
            progressDialog.dismiss();
        }
        super.connectionStatusChanged(oldStatus, newStatus);
    }
}
