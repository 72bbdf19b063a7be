/*
 * Shows the active stop/limit and DMA orders of the current trading account as a list, and keeps
 * the rows, market details and prices current. onResume registers this fragment with the
 * Controller and calls requestOrders. The full list comes back through updateOrders, which then
 * requests market information, cached prices and price streaming for every market in the list.
 * Later pushes arrive through updateOrder and orderUpdated, and each one either merges the order
 * into its row, adds a new row or removes the row. A delete request from a row first prepares an
 * analytics event in orderDeleteIntent; orderResponse or dmaOrderResponse then removes the row,
 * sends that event and shows a result dialog. Every listener added in onResume is removed again in
 * onPause, which also drops all market subscriptions.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.activity.recycle.OrdersAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OrderDeleteIntentListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

import java.util.List;

/**
 * List fragment whose OrdersAdapter holds ActiveOrdersAdapterDTO rows. The fragment itself is the
 * listener registered with the Controller for order lists, order pushes, prices, market details,
 * trade results and connection changes, so all of these callbacks land on this instance.
 */
public class OrderListFragment
        extends
        BaseDealListFragment<ActiveOrdersAdapterDTO, OrdersAdapter>
        implements OrdersListListener, DmaOrderResultListener,
        OrderStreamingListener, MarketStreamingListener,
        MarketInformationListener, OrderResultListener,
        BaseMarketAdapter.OnChangeFieldChangedListener, BaseRecyclerAdapter.OnItemClickListener<ActiveOrdersAdapterDTO>, ConnectionStateListener, OrderDeleteIntentListener {

    /**
     * Holds the last delete-result dialog that was built, so that onConfigurationChanged can
     * refresh it. Each call to showDeleteResultDialog replaces it.
     */
    private TradeDialogBuilder tradeDialog;
    private TextView changeColumnHeader;
    /**
     * Created again on each onResume and dismissed and nulled in onPause. The error path of
     * orderResponse uses it to build the message only after the lookups have loaded.
     */
    LookupsHelper lookupHelper;

    /**
     * Set by localyticsEventUpdate when a row asks for a deletion. The first successful
     * orderResponse or dmaOrderResponse sends it and clears it. It is not set when the order has
     * no parent position.
     */
    private MarketEventDto amendTradeEvent;

    /**
     * The arguments Bundle is empty, and nothing in this class reads from it.
     */
    public static OrderListFragment createInstance() {
        Bundle args = new Bundle();

        OrderListFragment ret = new OrderListFragment();
        ret.setArguments(args);

        return ret;
    }

    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] beans) {
        if (getListAdapter() != null) {
            Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), false);
        }
        getListAdapter().updateOrders(beans);
        Controller.getInstance().requestMarketInformation(getListAdapter().getMarketIds());
        // The cache supplies current prices at once, instead of leaving the rows empty until the
        // next tick.
        Controller.getInstance().requestMarketStreamingCache(this, getListAdapter().getMarketIds());
        Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), true);
        setLoadingIndicatorVisible(false);
        AppAnalyzer.stop(AppAnalyzer.KEY_ORDERS_LOAD);
        // The login measurement ends when the first order list is shown. If that never happens,
        // onStop cancels it.
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    public void updateOrder(ApiStopLimitOrderDTO bean) {
        if (bean == null) {
            return;
        }

        // Status ids 3, 4, 5, 6, 8, 9 and 10 remove the row. Any other id, including 7, is merged
        // or added. For example, statusId 3 calls processDeletedOrder, while statusId 1 calls
        // processAcceptedOrder, asks for market information for all listed markets and starts
        // streaming for this order's market.
        switch (bean.getStatusId()) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                processDeletedOrder(bean.getOrderId());
                break;

            default:
                processAcceptedOrder(bean);
                // The request covers every market id in the adapter, not just this order's market,
                // so a row added just above gets its market details along with the rows already
                // shown.
                getController().requestMarketInformation(getListAdapter().getMarketIds());
                getController().streamMarket(bean.getMarketId(), true);
                getController().requestMarketStreamingCache(this,
                        new int[]{bean.getMarketId()});
                break;
        }
    }

    @Override
    public void orderUpdated(OrderDTO bean, DmaOrderDTO dmaBean) {
        // A non-null value is given for the appropriate field
        if (bean != null) {
            //is the order closed, deleted, etc
            if (!"closed".equalsIgnoreCase(bean.getStatus()) &&
                    !"open".equalsIgnoreCase(bean.getStatus()) &&
                    !"cancelled".equalsIgnoreCase(bean.getStatus()) &&
                    !"rejected".equalsIgnoreCase(bean.getStatus())) {
                // For example, any status other than the four listed, such as "Pending", is
                // fetched again, while "Cancelled" in any letter case removes the row. The order
                // id is turned into a string for the request.
                getController().requestActiveOrder("" + bean.getOrderId(), this);
            } else {
                processDeletedOrder(bean.getOrderId());
            }
        } else { //must be DMA
            switch (dmaBean.getOrderStatus()) {
                // status "0" is re-requested, any other status removes the order
                case "0": {
                    // The re-requested DMA order also arrives through updateOrder, which then
                    // merges or removes it according to its statusId.
                    getController().requestActiveOrder("" + dmaBean.getOrderId(), this);
                    break;
                }
                default: {
                    processDeletedOrder(dmaBean.getOrderId());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void processAcceptedOrder(ApiStopLimitOrderDTO beanOrder) {
        OrdersAdapter adapter = getListAdapter();

        if (adapter.contains(beanOrder.getOrderId())) {
            int position = adapter.getItemPosition(beanOrder.getOrderId());
            ActiveOrdersAdapterDTO existingOrdersAdapterDTO = adapter.getItem(position);

            // Only the fields below are copied. Every other field of the existing row, such as its
            // market, keeps its old value.
            existingOrdersAdapterDTO.setExpiryDateTimeUTC(beanOrder.getExpiryDateTimeUTC());
            existingOrdersAdapterDTO.setLastChangedDateTimeUTC(beanOrder.getLastChangedDateTimeUTC());
            existingOrdersAdapterDTO.setIfDone(beanOrder.getIfDone());
            existingOrdersAdapterDTO.setOcoOrder(beanOrder.getOcoOrder());
            existingOrdersAdapterDTO.setQuantity(beanOrder.getQuantity());
            existingOrdersAdapterDTO.setTriggerPrice(beanOrder.getTriggerPrice());
            existingOrdersAdapterDTO.setStatusId(beanOrder.getStatusId());
            existingOrdersAdapterDTO.setTypeId(beanOrder.getTypeId());
            existingOrdersAdapterDTO.setApplicability(beanOrder.getApplicability());
            existingOrdersAdapterDTO.setKnockOutLevel(beanOrder.getKnockOutLevel());
        } else {
            if (!Controller.getInstance().isMultipleAccount()) {
                addCreatedOrder(beanOrder);
            } else {
                // The numeric account id is concatenated with "" so it can be compared as a string
                // with the session's account id. For example, account 1234 against current "1234"
                // is added, while against "5678" it is skipped.
                if ((beanOrder.getTradingAccountId() + "").equals(Controller.getInstance().getApplication()
                        .getSessionSettings().getCurrentAccountId())) {
                    addCreatedOrder(beanOrder);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the order as a new row. Market information and streaming are requested only when the
     * adapter reports that it does not yet know this market, which avoids duplicate requests for
     * markets already listed.
     */
    private void addCreatedOrder(ApiStopLimitOrderDTO beanOrder) {
        OrdersAdapter adapter = getListAdapter();

        adapter.addOrder(beanOrder);

        if (!adapter.haveMarketId(beanOrder.getMarketId())) {
            getController().requestMarketInformation(beanOrder.getMarketId());
            getController().streamMarket(new int[]{beanOrder.getMarketId()},
                    true);
        }
    }

    /**
     * The adapter is redrawn only when remove returns true. An id that is not in the list, for
     * example an order belonging to another account, causes no redraw.
     */
    private void processDeletedOrder(int orderId) {
        OrdersAdapter adapter = getListAdapter();
        if (adapter.remove(orderId)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void marketUpdated(StreamingPriceDTO bean) {
        // A single price tick is handed to the adapter, which applies it to the matching rows.
        getListAdapter().updatePrice(bean);
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> beanList) {
        // A null or empty list becomes an empty array, so the adapter never receives null.
        getListAdapter().updatePrices(
                ((beanList != null) && (beanList.size() > 0)) ? beanList
                        .toArray(new StreamingPriceDTO[beanList.size()])
                        : new StreamingPriceDTO[0]);
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] beans) {
        // The base class is updated first, and then the adapter stores the market details used for
        // clicks and display.
        super.updateMarketInformation(beans);
        getListAdapter().updateMarkets(beans);
    }

    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO bean) {
        final boolean error = !Common.isTradeSuccessful(bean);

        ActiveOrdersAdapterDTO item = getListAdapter().getItemById(
                bean.getOrderId());

        if (item != null) {
            TrackingUtils.sendOrderEvent(
                    getListAdapter().getMarketInfo(item.getMarketId()),
                    item, Controller.getInstance().getLegalPartyUniqueReference(), bean);
        } else {
            TrackingUtils.sendOrderDeletedEvent(bean, Controller.getInstance().getLegalPartyUniqueReference());
        }

        // On error the row stays in the list. Building the message needs lookup data, so the text
        // is built and shown inside runWithLookups.
        if (error) {
            //wrap into lookups loader
            lookupHelper.runWithLookups(7, new Runnable() {
                @Override
                public void run() {
                    String msg = Common.orderErrorMessage(bean, getContext().getResources(), getController().getApplication().getApplicationLocale());
                    showDeleteResultDialog(msg, error);
                    AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
                }
            });
        } else {
            // The prepared amend event is sent only once and then cleared, so later responses
            // cannot send it again.
            if (amendTradeEvent != null) {
                LocalyticsUtils.tagTradePlacedEvent(amendTradeEvent, false);
                amendTradeEvent = null;
            }
            processDeletedOrder(bean.getOrderId());
            LocalyticsUtils.orderDeleted();
            showDeleteResultDialog(getResources().getString(R.string.your_order_has_been_deleted),
                    error);
            AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
        }

        // The deal-time measurement ends on every response, whether it succeeded or failed.
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    @Override
    public void dmaOrderResponse(ApiTradeDmaOrderResponseDTO bean) {
        if (Common.isDmaOrderSuccessful(bean)) {
            if (amendTradeEvent != null) {
                LocalyticsUtils.tagTradePlacedEvent(amendTradeEvent, true);
                amendTradeEvent = null;
            }
            processDeletedOrder(Integer.parseInt(bean.getCancelledExecutionReport().getOrderId()));
            LocalyticsUtils.dmaOrderDeleted();
            showDeleteResultDialog(getResources().getString(R.string.your_order_has_been_deleted), false);
        } else {
            showDeleteResultDialog(bean.getCancelRejectReasonText(), true);
        }
        AppAnalyzer.stop(AppAnalyzer.KEY_ORDER_DELETE);
    }

    private void showDeleteResultDialog(String msg, boolean isError) {
        // No dialog is shown while a CloseAllOrdersDialog is open, which it finds by its tag. This
        // means the single responses produced by delete-all show no dialog of their own. The
        // dialog reason is 1 for an error and 0 for success, and the OK handler is empty.
        if (getBaseActivity().getSupportFragmentManager().findFragmentByTag(CloseAllOrdersDialog.TAG)
                == null) {

            tradeDialog = new TradeDialogBuilder(getBaseActivity())
                    .setLayout(R.layout.section_alert_dialog_ok);
            tradeDialog
                    .setDialogReason(isError ? 1 : 0)
                    .setTitle(isError ? R.string.error : R.string.success)
                    .setMessage(msg)
                    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Controller.getInstance().isPreloginMode()) {
            setLoadingIndicatorVisible(true);
            if (lookupHelper != null) {
                lookupHelper.dismiss();
            }
            lookupHelper = new LookupsHelper(getBaseActivity());

            Controller core = getController();

            core.setCurrActionState((byte) 9);
            core.addOrderListListener(this);
            core.addOrderStreamingListener(this);
            core.addMarketStreamingListener(this);
            core.addMarketInformationListener(this);
            core.addOrderResultListener(this);
            // This variant passes no market ids, unlike the calls in updateOrders.
            core.requestMarketStreamingCache(this);
            core.addConnectionStateListener(this);
            getListAdapter().setIntentListener(this);

            // The DMA result and streaming listeners are added only for DMA users. onPause removes
            // them under the same check.
            if (core.isDmaUser) {
                core.addDmaOrderResultListener(this);
                core.addDmaOrderStreamingListener(this);
            }

            requestOrders(getBaseActivity().getSessionSettings().getCurrentAccountId());
        } else {
            setLoadingIndicatorVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!Controller.getInstance().isPreloginMode()) {
            if (lookupHelper != null) {
                lookupHelper.dismiss();
                lookupHelper = null;
            }

            Controller core = getController();

            core.removeOrderListListener(this);
            core.removeOrderStreamingListener(this);
            core.removeOrderResultListener(this);
            core.removeMarketStreamingListener(this);
            core.removeMarketInformationListener(this);
            core.removeConnectionStateListener(this);
            core.unsubscribeFromAllMarkets();
            getListAdapter().setIntentListener(null);

            if (core.isDmaUser) {
                core.removeDmaOrderResultListener(this);
                core.removeDmaOrderStreamingListener(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    protected View buildLayout(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_order_list, null);
    }

    @Override
    public boolean displayNotLoggedIn() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View footerView = inflater.inflate(
                R.layout.section_close_all_action_footer, null);
        ((TextView) footerView.findViewById(R.id.footerLabel))
                .setText(R.string.delete_all_orders);
        ((TextView) view.findViewById(R.id.sectionActionLabel))
                .setText(R.string.delete_all_orders);
        setFooterView(footerView);

        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAction();
            }
        });

        OrdersAdapter adapter = new OrdersAdapter(getContext(), new int[0]);
        adapter.setOnChangeFieldChangeListener(this);
        setListAdapter(adapter);

        changeColumnHeader = (TextView) view.findViewById(R.id.changeColumnHeader);
        View changeContainer = view.findViewById(R.id.changeContainer);

        if (changeContainer != null) {
            changeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrdersAdapter a = getListAdapter();
                    if (a != null) {
                        a.nextChangeField();
                    }
                }
            });
        }

        // Called directly once, so that the header text matches the adapter's starting field
        // before the user switches it.
        onChangeFieldChanged(adapter, adapter.getCurrentChangeField());

        setActionPanelView((ViewGroup) view.findViewById(R.id.closeAllSection));
        view.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAction();
            }
        });

        return view;
    }

    @Override
    public void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField newValue) {
        if (changeColumnHeader != null) {
            switch (newValue.id()) {
                case R.id.ChangeField_distance_away:
                    changeColumnHeader.setText(R.string.distance_away);
                    break;
                case R.id.ChangeField_oco_id:
                    changeColumnHeader.setText(R.string.oco_id);
                    break;
            }
        }
    }

    private void startAction() {
        // Asks for confirmation before deleting all orders. Choosing Yes shows a
        // CloseAllOrdersDialog under its tag, and showDeleteResultDialog checks for that tag. The
        // cancel handler is empty.
        final ThemeLanguageAwareActivity ctx = getBaseActivity();

        View view = ctx.getLayoutInflater().inflate(
                R.layout.section_alert_dialog_two_buttons,
                (ViewGroup) ctx.findViewById(R.id.dialogRoot));

        new CustomAlertDialogBuilder(ctx)
                .setMessage(R.string.delete_all_orders_confirmation)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CloseAllOrdersDialog dialog = new CloseAllOrdersDialog();
                        dialog.show(ctx.getSupportFragmentManager(),
                                CloseAllOrdersDialog.TAG);
                    }
                }).setPositiveButtonText(R.string.yes)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                }).setNegativeButtonText(R.string.cancel).setView(view).show();

    }

    @SuppressWarnings("unchecked")
    private void requestOrders(String accountId) {
        setLoadingIndicatorVisible(true);
        getController().requestActiveOrders(this, accountId);
    }

    @SuppressWarnings("unused")
    private void reloadOrders(String accountId) {
        getController().reloadActiveOrders(this, accountId);
    }

    @Override
    public void tradingAccountSwitched(String newAccountId) {
        super.tradingAccountSwitched(newAccountId);
        if (getController().isMultipleAccount()) {
            requestOrders(newAccountId);
        }
    }

    @Override
    public void clientAccountSwitched(String switchedAccountName) {
        super.clientAccountSwitched(switchedAccountName);
        if (!getController().isMultipleAccount()) {
            requestOrders(getBaseActivity().getSessionSettings()
                    .getCurrentAccountId());
        }
    }

    @Override
    public void saveState(Bundle outState) {
    }

    @Override
    public void applyFilter(String accountId) {
        if (!isAdded()) {
            return;
        }

        OrdersAdapter adapter = getListAdapter();
        if (adapter != null) {
            adapter.clear();
        }

        requestOrders(accountId);
    }

    @Override
    public void onItemClick(View v, ActiveOrdersAdapterDTO order, int position) {

        if (isLoadingIndicatorVisible()) {
            return;
        }

        if (!getListAdapter().haveMarketInfo(order.getMarketId())) {
            return;
        }

        if (order.isDmaOrder()) {
            return;
        }

        if (TextUtils.isEmpty(order.getParentOrderId()) && !order.isAssociated()) {
            Intent i = new Intent(getActivity(), DealTicketActivity.class);
            i.putExtra("com.garvatix.ifx.intent_extra.market_info", getListAdapter()
                    .getMarketInfo(order.getMarketId()));
            i.putExtra("com.garvatix.ifx.intent_extra.order_bean",
                    order);
            if (getActivity() != null) {
                i.putExtra("from_screen", LocalyticsUtils.getScreenNameForLocalytics(getActivity()));
            }

            // if this order is the OCO order of another one, open the ticket for that main order
            for (int x = 0; x < getListAdapter().getOriginCount(); x++) {
                // Scans every row. If the clicked order is the OCO order of another row, that main
                // row replaces the order extra and its id is added. For example, if row 10 has OCO
                // order 11, clicking 11 sends main order id 10 and bean 10.
                ActiveOrdersAdapterDTO bean = getListAdapter().getItemAtPosition(x);
                if (bean.getOcoOrder() != null
                        && bean.getOcoOrder().getOrderId() == order
                        .getOrderId()) {
                    i.putExtra("com.garvatix.ifx.intent_extra.main_order_id", bean.getOrderId());
                    i.putExtra("com.garvatix.ifx.intent_extra.order_bean", bean);
                    break;
                }
            }

            startActivity(i);

            Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);

        } else {

            AppAnalyzer.start(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);
            ApiMarketInformationDTO infoBean = getListAdapter().getMarketInfo(order.getMarketId());

            OpenPositionsAdapterDTO bean = null;
            // The parent order id is stored as a string and parsed before the lookup.
            ApiTradeOrderDTO parentPositionBean = TextUtils.isEmpty(order.getParentOrderId()) ? null
                    : Controller.getInstance().getParentPositionByOrder(Integer.parseInt(order.getParentOrderId()));
            Intent i = new Intent(getContext(), PositionActivity.class);

            // NFA: use the amalgamated open position of the market
            if (this.getController().isAssociatedOrdersAllowed()) {
                // When associated orders are allowed, the amalgamated position for this market and
                // account is used, and its decimal places are parsed from the market details.
                bean = Controller.getInstance().getNfaPosition(infoBean.getMarketId(), order.getTradingAccountId() + "");
                if (bean != null) {
                    bean.setPriceDecimalPlaces(
                            Integer.parseInt(infoBean.getPriceDecimalPlaces()));
                }
            }
            // If there is no such position, the parent position is wrapped instead. If that is
            // missing too, nothing is opened.
            if (bean == null) {
                if (parentPositionBean == null) {
                    return;
                }
                bean = new OpenPositionsAdapterDTO(parentPositionBean);
            }

            bean.setMarketStatusSummary(order.getMarketStatusSummary());

            // The knock-out level extra is added only for knock-out markets whose order has a
            // level.
            if (infoBean.isKnockout() && order.getKnockOutLevel() != null) {
                i.putExtra("extra_ko_level", String.valueOf(order.getKnockOutLevel()));
            }

            i.putExtra("com.garvatix.ifx.intent_extra.market_info", infoBean);
            i.putExtra("com.garvatix.ifx.intent_extra.position_bean", bean);
            i.putExtra("com.garvatix.ifx.intent_extra.show_sl_dialog", true);
            startActivity(i);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (tradeDialog != null) {
            tradeDialog.refresh();
        }
    }

    @Override
    public void connectionStatusChanged(byte oldStatus, byte newStatus) {
        requestOrders(getBaseActivity().getSessionSettings().getCurrentAccountId());
    }

    private void localyticsEventUpdate(ApiMarketInformationDTO marketInfo, OpenPositionsAdapterDTO position,
                                       MarketEventDto.EventLimit eventLimit) {
        // With no activity attached, no event is built and amendTradeEvent keeps its previous
        // value.
        if (getActivity() == null) {
            return;
        }

        amendTradeEvent = new MarketEventDto();
        amendTradeEvent.setEventType(getController().isNfaEnabledClient() ? MarketEventDto.EventType.NFA_TRADE_AMENDED :
                MarketEventDto.EventType.TRADE_AMENDED);
        amendTradeEvent.setSource(LocalyticsUtils.getScreenNameForLocalytics(getActivity()));
        // The comparison with "buy" is case-sensitive, and any other value becomes "Sell".
        amendTradeEvent.setDirection(position.getDirection().equals("buy") ? "Buy" : "Sell");
        amendTradeEvent.setType(marketInfo.getName());

        ApiIfDoneDTO[] ifDoneArr = position.getIfDone();
        // Only the first if-done entry is read. An empty array leaves the stop, limit, trailing
        // and guaranteed flags unset.
        if (ifDoneArr.length > 0) {
            if (ifDoneArr[0].getStop() == null) {
                amendTradeEvent.setStop(false);
            } else {
                amendTradeEvent.setStop(true);
                amendTradeEvent.setTrailing(ifDoneArr[0].getStop().getTrailingDistance() > 0);
                amendTradeEvent.setGuaranteed(ifDoneArr[0].getStop().isGuaranteed());
            }
            amendTradeEvent.setLimit(ifDoneArr[0].getLimit() != null);
        }

        switch (eventLimit) {
            case STOP:
            case STOP_GUARANTEED:
            case STOP_TRAILING:
                amendTradeEvent.setStop(false);
                amendTradeEvent.setGuaranteed(false);
                amendTradeEvent.setTrailing(false);
                break;
            case LIMIT:
                amendTradeEvent.setLimit(false);
                break;
        }

        amendTradeEvent.setMarketUnderlyingType(marketInfo.getMarketUnderlyingType());
        amendTradeEvent.defineOrderType();
    }

    @Override
    public void orderDeleteIntent(ActiveOrdersAdapterDTO order, MarketEventDto.EventLimit eventLimit) {
        ApiMarketInformationDTO marketInfo = getListAdapter().getMarketInfo(order.getMarketId());
        OpenPositionsAdapterAmalgamatedDTO position = TextUtils.isEmpty(order.getParentOrderId()) ? null
                : Controller.getInstance().getParentPosition(
                Integer.parseInt(order.getParentOrderId()), order.getTradingAccountId() + "");
        if (position != null) {
            localyticsEventUpdate(marketInfo, position, eventLimit);
        }
    }
}
