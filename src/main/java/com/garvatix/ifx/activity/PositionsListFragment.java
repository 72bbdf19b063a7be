/*
 * Shows the current account's open positions and keeps their prices, market data and margins live.
 * onResume registers this fragment with the controller for positions, margin, price streaming,
 * market information, order and connection events, then requests positions. onPause removes those
 * registrations and drops the market subscriptions. A position reply fills the adapter and then
 * asks for market information, cached prices, live streaming and cached margin for the listed
 * markets. A launching intent can name one position to open in detail. Each later update retries
 * that until the position's market data is ready, and the extra is removed once the detail screen
 * starts.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.recycle.PositionsAdapterNew;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

import java.util.List;

/**
 * Display all open positions
 * 
 */
public class PositionsListFragment extends BaseDealListFragment<OpenPositionsAdapterDTO, PositionsAdapterNew>
implements
BaseRecyclerAdapter.OnItemClickListener<OpenPositionsAdapterDTO>,
BaseRecyclerAdapter.OnItemLongClickListener<OpenPositionsAdapterDTO>,
OpenPositionsListener,
TradeMarginListener,
MarketStreamingListener,
MarketInformationListener,
OrderStreamingListener,
OrdersListListener,
ConnectionStateListener {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Request code for the single-position detail screen started from onResume.
     */
    private static final int SHOW_MARKET_INFORMATION = 2;

    /**
     * Intent extra carrying the position id to open in detail. It is read as an int with -1 as the
     * default.
     */
    public static final String EXTRA_SHOW_OPENED_POSITION_FOR_ID = "extra_show_opened_position_for_id";

    /**
     * Added as the list footer in onCreateView. It is shown only while the close-all preference is
     * on.
     */
    private View footer;
    private ViewGroup mActionSection;
    /**
     * Saved state from onRestoreFragment, applied to the adapter in onViewCreated.
     */
    private Bundle mState;

    public static PositionsListFragment createInstance() {
        Bundle bundle = new Bundle();
        PositionsListFragment fragment = new PositionsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View buildLayout(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_positions_list, null);
    }

    @Override
    public void onRestoreFragment(Bundle savedInstanceState) {
        super.onRestoreFragment(savedInstanceState);
        mState = savedInstanceState;
    }

    /**
     * The parameter is passed to requestPositions as an account id. The adapter is cleared first,
     * so old rows do not stay on screen while the new reply is loading.
     */
    @Override
    public void applyFilter(String param) {
        if (!isAdded()) return;

        PositionsAdapterNew adapterNew = getListAdapter();
        if(adapterNew != null){
            adapterNew.clear();
        }
        requestPositions(param);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(getListAdapter() != null) {
            getListAdapter().onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preference is read again on each resume, so a change made in settings takes effect
        // when the screen returns.
        if(isEnableCloseAllPosition()){
            footer.setVisibility(View.VISIBLE);
            mActionSection.setVisibility(View.VISIBLE);
            setActionPanelView(mActionSection);
        }
        else {
            footer.setVisibility(View.GONE);
            mActionSection.setVisibility(View.GONE);
            setActionPanelView(null);
        }

        // This handles a launch that asks for a single position. The trigger extra is removed
        // before the detail screen starts, so a later resume does not open it again. Market info,
        // the position and any close-disabled flag are copied over unchanged.
        Intent inittIntent = getActivity().getIntent();

        if ("android.intent.action.PICKACTIVITY.POSITION".equals(inittIntent.getAction())) {
            if (inittIntent.hasExtra("single_position_info")) {
                AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);

                inittIntent.removeExtra("single_position_info");

                Intent intent = new Intent(getActivity(), PositionActivity.class);

                intent.putExtra("com.garvatix.ifx.intent_extra.market_info", inittIntent.getSerializableExtra("com.garvatix.ifx.intent_extra.market_info"));
                intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", inittIntent.getSerializableExtra("com.garvatix.ifx.intent_extra.position_bean"));

                if (inittIntent.hasExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled")) {
                    intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", inittIntent.getBooleanExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", false));
                }

                startActivityForResult(intent, SHOW_MARKET_INFORMATION);
            }
            // The origin passed to the controller depends only on whether the launch used this
            // pick action.
            Controller.getInstance().setOrigin("origin22");
        }
        else {
            Controller.getInstance().setOrigin("origin20");
        }

        // In prelogin mode nothing is registered and the loading indicator is hidden. onPause also
        // skips removal in that mode, so the two stay matched.
        if(!getController().isPreloginMode()) {
            setLoadingIndicatorVisible(true);

            getController().requestConversionRatesForFxMarkets();
            getController().addTradeMarginListener(this);
            getController().addOpenPositionsListener(this);
            getController().addMarketStreamingListener(this);
            getController().addMarketInformationListener(this);
            getController().addOrderStreamingListener(this);
            getController().addConnectionStateListener(this);

            // Margin streaming is turned on when streaming data is not calculated locally, or when
            // margin is to be shown.
            if (!Controller.calculateStreamingData || getController().showMargin()) {
                getController().streamTradeMargin(true);
            }
        }
        else {
            setLoadingIndicatorVisible(false);
        }

        // Markets already in the adapter are resubscribed right away, before the fresh position
        // request replies.
        if (!Controller.getInstance().isPreloginMode()) {
            if (getListAdapter() != null ) {
                Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), true);
            }
            requestPositions(((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().getCurrentAccountId());
        }
    }

    /**
     * The loading indicator shown here is hidden in updateOpenPositions when the reply arrives.
     */
    private void requestPositions(String accountId){
        setLoadingIndicatorVisible(true);
        getController().requestOpenPositions(accountId, this);
    }

    /**
     * Status ids other than 3 and 9 are ignored. For a newly opened position, the fragment
     * requests its market's information, live stream and cached price, so the new row gets data
     * without waiting for a full reload.
     */
    @Override
    public void updateOpenPosition(ApiTradeOrderDTO bean) {
        // status 3: opened, status 9: closed
        switch (bean.getStatusId()) {
        case 3: {
            getListAdapter().processPositionOpen(bean);
            getController().requestMarketInformation(bean.getMarketId());
            getController().streamMarket(bean.getMarketId(), true);
            getController().requestMarketStreamingCache(this, new int[]{bean.getMarketId()});
            break;
        }
        case 9: {
            getListAdapter().processPositionClose(bean.getOrderId());
            break;
        }
        }
    }

    /**
     * Asks for confirmation before closing all positions. Yes opens CloseAllPositionsDialog, and
     * the cancel handler takes no action of its own.
     */
    private void startAction(){
        final ThemeLanguageAwareActivity ctx = ((ThemeLanguageAwareActivity)getActivity());
        View contentView = ctx.getLayoutInflater().inflate(R.layout.section_alert_dialog_two_buttons, (ViewGroup) ctx.findViewById(R.id.dialogRoot));

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(ctx);
        builder.setMessage(R.string.close_all_positions_confirmation)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new CloseAllPositionsDialog().show(ctx.getSupportFragmentManager(), CloseAllPositionsDialog.TAG);
                    }
                }).setPositiveButtonText(R.string.yes)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setNegativeButtonText(R.string.cancel)
                .setView(contentView)
                .show();
    }

    /**
     * The list footer and the inline close-all section both call startAction. Which one is visible
     * is decided in onResume and updateMarketInformation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseLayout = super.onCreateView(inflater, container, savedInstanceState);

        //--------Footer footer------
        footer = inflater.inflate(R.layout.section_close_all_action_footer, null);
        ((TextView) footer.findViewById(R.id.footerLabel)).setText(R.string.close_all_positions);
        ((TextView) baseLayout.findViewById(R.id.sectionActionLabel)).setText(R.string.close_all_positions);

        // Starts hidden. onResume sets the visibility from the preference.
        footer.setVisibility(View.GONE);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAction();
            }
        });
        setFooterView(footer);

        // The adapter starts with an empty market-id array. Its markets come from the position
        // reply.
        PositionsAdapterNew positionsAdapter = new PositionsAdapterNew(getActivity(), new int[0], false, true);
        positionsAdapter.setOnItemClickListener(this);
        positionsAdapter.setItemLongClickable(false);
        setListAdapter(positionsAdapter);
        positionsAdapter.onRestoreInstanceState(savedInstanceState);

        mActionSection = (ViewGroup) baseLayout.findViewById(R.id.closeAllSection);
        setActionPanelView(mActionSection);

        View actionButton = baseLayout.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAction();
            }
        });

        return baseLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the state kept by onRestoreFragment to the adapter created in onCreateView.
        getListAdapter().onRestoreInstanceState(mState);
    }

    /**
     * Subscriptions for the old market ids are switched off before the rows are replaced.
     * Otherwise markets no longer listed would keep streaming. The new ids are subscribed again
     * below.
     */
    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] beans) {
        if (getListAdapter() != null) {
            Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), false);
        }

        setLoadingIndicatorVisible(false);

        getListAdapter().updateOpenPositions(beans);

        // Show the detailed activity if the launching intent asks for it
        if (getActivity().getIntent().hasExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID)) {
            // The extra is removed only when the detail screen actually starts. If the data is not
            // ready yet, later price or market updates try again.
            if (tryShowOpenPosition(getActivity().getIntent().getIntExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID, -1))) {
                getActivity().getIntent().removeExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID);
            }
        }

        // These requests use the market ids of the rows just loaded.
        Controller.getInstance().requestMarketInformation(getListAdapter().getMarketIds());
        Controller.getInstance().requestMarketStreamingCache(this, getListAdapter().getMarketIds());
        Controller.getInstance().streamMarket(getListAdapter().getMarketIds(), true);
        Controller.getInstance().requestTradeMarginCache();

        // The timing started for the positions load, and the login metric, end here, when
        // positions first arrive.
        AppAnalyzer.stop(AppAnalyzer.getPositionAndOrdersKey(this.getContext()));
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    // ---------------------------- Streaming ---------------------------------

    @Override
    public void marketUpdated(StreamingPriceDTO price) {
        // A price update can make a waiting position ready, so the pending detail request is
        // retried here.
        getListAdapter().updatePrice(price);

        // Show the detailed activity if the launching intent asks for it
        if (getActivity() != null) {
            if (getActivity().getIntent().hasExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID)) {
                if (tryShowOpenPosition(getActivity().getIntent().getIntExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID, -1))) {
                    getActivity().getIntent().removeExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID);
                }
            }
        }
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> priceDTOs) {
        // A null list is passed to the adapter as an empty array.
        getListAdapter().updatePrices(priceDTOs != null ? priceDTOs.toArray(new StreamingPriceDTO[priceDTOs.size()]) : new StreamingPriceDTO[] {});

        // Show the detailed activity if the launching intent asks for it
        if (getActivity() != null) {
            if (getActivity().getIntent().hasExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID)) {
                if (tryShowOpenPosition(getActivity().getIntent().getIntExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID, -1))) {
                    getActivity().getIntent().removeExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID);
                }
            }
        }
    }

    @Override
    public boolean displayNotLoggedIn() {
        return true;
    }

    // ---------------------------- Market Information ------------------------

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] beans) {
        ((ThemeLanguageAwareActivity)getActivity()).updateMarketInformation(beans);

        // The close-all controls appear only when the preference is on and at least one position
        // is listed.
        if (isEnableCloseAllPosition() && getListAdapter().getItems().size() > 0){
            footer.setVisibility(View.VISIBLE);
            mActionSection.setVisibility(View.VISIBLE);
        }
        else {
            footer.setVisibility(View.GONE);
            mActionSection.setVisibility(View.GONE);
        }

        // The activity receives the beans even when empty; only the adapter update is skipped.
        if (beans.length == 0) {
            return;
        }

        Log.streaming(TAG,  "Markets information updated size:" + beans.length);
        // Market information fills in each row's market status, which tryShowOpenPosition checks.
        getListAdapter().updateMarkets(beans);

        // Show the detailed activity if the launching intent asks for it
        if (getActivity().getIntent().hasExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID)) {
            if (tryShowOpenPosition(getActivity().getIntent().getIntExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID, -1))) {
                getActivity().getIntent().removeExtra(EXTRA_SHOW_OPENED_POSITION_FOR_ID);
            }
        }
    }

    // ---------------------------- Trade Margin ------------------------------

    @Override
    public void updateTradeMargin(TradeMarginDTO bean) {
        getListAdapter().updateTradeMargin(bean);
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> tradeMargin) {
        (getListAdapter()).updateTradeMargin(tradeMargin);
    }

    /**
     * Returns true only when PositionActivity starts. That needs an adapter, a row with this id, a
     * market status other than undefined, and market info for its market. The close-disabled flag
     * is added when the controller reports trading disabled for that position.
     */
    protected boolean tryShowOpenPosition(int position_id) {
        if (getListAdapter() != null) {
            final OpenPositionsAdapterDTO position = getListAdapter().findOpenPosition(position_id);

            if (position != null) {
                // Pricing are ready, open the activity
                if (position.getMarketStatusSummary() != Common.MARKET_STATUS_UNDEFINE) {
                    ApiMarketInformationDTO marketInfo = getListAdapter().getMarketInfo(position.getMarketId());
                    if (marketInfo != null) {
                        AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);

                        Intent intent = new Intent(getActivity(), PositionActivity.class);
                        intent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
                        intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", position);
                        if(!getController().isTradeEnabled(position)) {
                            intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
                        }

                        startActivity(intent);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads the preference, which defaults to off, and reports the value to LocalyticsUtils on
     * every call.
     */
    private boolean isEnableCloseAllPosition() {
        boolean isEnableCloseAllPosition = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("preference_enable_close_all_position", false);
        LocalyticsUtils.setEnableCloseAllPositions(isEnableCloseAllPosition);
        return isEnableCloseAllPosition;
    }

    /**
     * Undoes the registrations and margin streaming set up in onResume, and also unsubscribes from
     * every market.
     */
    @Override
    public void onPause() {
        super.onPause();

        Controller controller = Controller.getInstance();

        if (!Controller.getInstance().isPreloginMode()) {
            controller.streamTradeMargin(false);
            controller.removeTradeMarginListener(this);
            controller.removeOpenPositionsListener(this);
            controller.removeMarketStreamingListener(this);
            controller.removeMarketInformationListener(this);
            controller.unsubscribeFromAllMarkets();
            controller.removeOrderStreamingListener(this);
            controller.removeConnectionStateListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the login measurement when the screen stops. The measurement is stopped earlier
        // if positions have already arrived.
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    public void saveState(Bundle outState) {
        getListAdapter().onSaveInstanceState(outState);
    }

    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] stopLimits) {
    }

    @Override
    public void updateOrder(ApiStopLimitOrderDTO stopLimitOrderDTO) {
    }

    /**
     * A null order is ignored, and statuses are compared without regard to case. Closed, cancelled
     * and rejected orders remove the row with that order id. Open refetches that single position,
     * and any other status requests the order as an active order.
     */
    @Override
    public void orderUpdated(OrderDTO bean, DmaOrderDTO dmaOrderDTO) {
        if(bean != null) {
            if ("closed".equalsIgnoreCase(bean.getStatus()) ||
                    "cancelled".equalsIgnoreCase(bean.getStatus()) ||
                    "rejected".equalsIgnoreCase(bean.getStatus())) {
                int orderId = bean.getOrderId();
                getListAdapter().processPositionClose(orderId);
            } else if ("open".equalsIgnoreCase(bean.getStatus())) {
                // refresh Open Positions
                getController().requestOpenPosition("" + bean.getOrderId(), this);
            } else {
                getController().requestActiveOrder("" + bean.getOrderId(), this);
            }
        }
    }

    @Override
    public void connectionStatusChanged(byte oldStatus, byte newStatus) {
        // Any connection status change, whatever the old and new values, reloads positions for the
        // current account.
        requestPositions(((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().getCurrentAccountId());
    }
}
