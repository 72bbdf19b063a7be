/*
 * Shows the user's stop and limit order history in a list. It requests the history from the shared
 * Controller on resume and again after login, and fills the list when the controller calls back.
 * If orders refer to knockout markets, it first makes sure market information for those markets is
 * cached, requesting any that are missing. It then rewrites those orders' prices, names and
 * direction once per batch before showing them. Listeners are added in onResume and removed in
 * onPause, except in prelogin mode, and the inner adapter opens a browse screen from a tapped row.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.HistoryHelper;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.OrderHistoryListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.markets.MarketHelper;

import java.util.ArrayList;

public class OrderHistoryFragment extends BaseHistoryFragment implements OrderHistoryListener, ConnectionStateListener, MarketInformationListener {

    /**
     * Created in onCreateView; the controller callbacks call refresh on it, so they rely on the
     * view having been built before listeners are set in onResume.
     */
    private OrderHistoryAdapter mAdapter;
    /**
     * Set by each row's touch listener; while true, refresh leaves the list as it is.
     */
    private boolean itemPressed = false;
    /**
     * Latest array from the controller, kept so updateMarketInformation can convert and show it
     * when market data arrives later.
     */
    private ApiStopLimitOrderHistoryDTO[] items;
    /**
     * Makes updateKOItems convert a batch only once; reset to false only when a new batch contains
     * knockout markets.
     */
    private boolean isKOItemsUpdated;

    public static OrderHistoryFragment constructFragment() {
        return new OrderHistoryFragment();
    }

    @Override
    public void updateOrderHistListScreen(final ApiStopLimitOrderHistoryDTO[] apiStopLimitOrderHistoryDTOs) {
        // Stored first, so a later market information callback works on this batch.
        items = apiStopLimitOrderHistoryDTOs;

        // For example, if the orders use knockout markets 5 and 9 and only 5 is cached, the
        // filtered list is [9], a request is sent and the spinner stays until
        // updateMarketInformation arrives.
        int[] knockoutMarketIds = MarketHelper.INSTANCE.extractKnockoutMarketsIds(items);
        if (knockoutMarketIds.length > 0) {
            isKOItemsUpdated = false;
            knockoutMarketIds = MarketHelper.INSTANCE.getUncachedMarketsIds(knockoutMarketIds);
            if (knockoutMarketIds.length > 0) {
                Controller.getInstance().requestMarketInformation(knockoutMarketIds);
            } else {
                // Every knockout market is already cached, so the conversion runs now without a
                // request.
                updateKOItems();
                mAdapter.refresh(items);
                setLoadingIndicatorVisible(false);
                // Each of the three paths that show rows stops the history order load entry in
                // AppAnalyzer.
                AppAnalyzer.stop(AppAnalyzer.KEY_HISTORY_ORDER_LOAD);
            }
        } else {
            mAdapter.refresh(items);
            setLoadingIndicatorVisible(false);
            AppAnalyzer.stop(AppAnalyzer.KEY_HISTORY_ORDER_LOAD);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // In prelogin mode nothing is requested or registered; only the spinner is hidden.
        if (!Controller.getInstance().isPreloginMode()) {
            setLoadingIndicatorVisible(true);
            Controller.getInstance().setOrderHistoryListener(this);
            Controller.getInstance().addConnectionStateListener(this);
            Controller.getInstance().addMarketInformationListener(this);
            Controller.getInstance().setCurrActionState((byte) 15);
            // History is requested again for the session's current account on every resume.
            applyFilter(((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().getCurrentAccountId());
            updateTimeDateFields();
        } else {
            setLoadingIndicatorVisible(false);
        }
    }

    /**
     * Only rebinds when rows exist; rebinding formats each row's date again.
     */
    protected void updateTimeDateFields() {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Uses the same prelogin check as onResume, so it removes only what was added there.
        if (!Controller.getInstance().isPreloginMode()) {
            Controller.getInstance().setOrderHistoryListener(null);
            Controller.getInstance().removeMarketInformationListener(this);
            Controller.getInstance().removeConnectionStateListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().setTradeHistoryDefault(false);
        View mView = inflater.inflate(R.layout.screen_order_history, null);
        buildLayout(mView);

        mAdapter = new OrderHistoryAdapter(getActivity());
        mList.setAdapter(mAdapter);

        return mView;
    }


    @Override
    public void applyFilter(String accountId) {
        // Returns early when not attached, since getResources and getActivity need a host.
        if (!isAdded()) return;
        setLoadingIndicatorVisible(true);
        // The limit comes from a string resource and is parsed; a non-numeric value throws
        // NumberFormatException.
        int maxHistorySizeValue = Integer.parseInt(getResources().getString(R.string.default_max_history_size));
        Controller.getInstance().requestOrderHistory(maxHistorySizeValue,accountId);
        ((ThemeLanguageAwareActivity) getActivity()).setAccountCode(accountId);
    }

    @Override
    public void connectionStatusChanged(byte oldValue, byte newValue) {
        // Only the logged-in state reloads the history, so after a reconnect the list is requested
        // again for the current account.
        switch (newValue) {
            // connected
            case CommonController.STATE_CONNECTION_LOGGED_IN:
                applyFilter(((ThemeLanguageAwareActivity) getActivity()).getSessionSettings().getCurrentAccountId());
                break;
        }
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInfo) {
        // Ignores empty replies and replies before any history arrived; any non-empty reply runs
        // the conversion, not only one for the markets requested here.
        if (marketInfo != null && marketInfo.length > 0 && items != null && items.length > 0) {
            updateKOItems();
            mAdapter.refresh(items);
            setLoadingIndicatorVisible(false);
            AppAnalyzer.stop(AppAnalyzer.KEY_HISTORY_ORDER_LOAD);
        }
    }

    /**
     * Converts knockout orders in place. Each item with a non-negative knockout level whose cached
     * market info exists and is knockout gets its trigger price recalculated and its market name
     * replaced with the HTML name. Its direction is forced to sell. Items whose market is not
     * cached are left unchanged.
     */
    private void updateKOItems() {
        if (!isKOItemsUpdated) {
            for (ApiStopLimitOrderHistoryDTO item : items) {
                if (item.getKnockOutLevel() != null && item.getKnockOutLevel() >= 0) {
                    ApiMarketInformationDTO marketInfo = MarketHelper.INSTANCE.getCachedMarketInfo(item.getMarketId());
                    if (marketInfo != null && marketInfo.isKnockout()) {
                        item.setTriggerPrice(KnockoutUtil.INSTANCE.calculateKnockoutPrice(item.getTriggerPrice(), item.getKnockOutLevel(), marketInfo));
                        // A price within 1e-05 of zero counts as no price and is left as is,
                        // matching the blank execute cell in getView.
                        if (Math.abs(item.getPrice()) > 1e-05) {
                            item.setPrice(KnockoutUtil.INSTANCE.calculateKnockoutPrice(item.getPrice(), item.getKnockOutLevel(), marketInfo));
                        }
                        item.setMarketName(MarketHelper.INSTANCE.generateHtmlMarketName(marketInfo, getContext(), item.getKnockOutLevel()));
                        item.setDirection("sell");
                    }
                }
            }
            // Set even if some markets were not cached, so those items are not retried for this
            // batch.
            isKOItemsUpdated = true;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Order History adapter
    //
    /////////////////////////////////////////////////////////////////////////////

    public class OrderHistoryAdapter extends ArrayAdapter<ApiStopLimitOrderHistoryDTO> {
        /**
         * Any direction other than exactly this string is shown as sell with the down colour.
         */
        public static final String DIRECTION_BUY = "buy";
        /**
         * Type id 2 shows as stop; any other id shows as limit.
         */
        public static final int TYPE_STOP = 2;
        /**
         * Starts from the colour resources; the constructor then tries to replace both with the
         * theme attributes.
         */
        int bgUp = 0;
        int bgDown = 0;
        private ApiStopLimitOrderHistoryDTO[] shownItems;

        private OrderHistoryAdapter(Context context) {
            super(context, R.layout.section_order_history_cell, new ArrayList<>());
            bgUp = context.getResources().getColor(R.color.colorChangeUp);
            bgDown = context.getResources().getColor(R.color.colorChangeDown);
            // Theme values take priority; if resolving throws, the resource colours already set
            // stay in use.
            try {
                TypedValue typedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.colorChangeUp, typedValue, true);
                bgUp = typedValue.data;
                getContext().getTheme().resolveAttribute(R.attr.colorChangeDown, typedValue, true);
                bgDown = typedValue.data;
            } catch (Exception e) {
            }

        }

        private void refresh(ApiStopLimitOrderHistoryDTO[] apiStopLimitOrderHistoryDTOs) {
            // While a row is held down the list is not rebuilt, so rows do not move under the
            // finger. The new array is still kept in items, but a click opens the rows shown.
            if (itemPressed) return;
            // Kept with the rows so onItemClick sends the same array the positions refer to.
            shownItems = apiStopLimitOrderHistoryDTOs;
            clear();
            for (ApiStopLimitOrderHistoryDTO apiOrderHistoryDTO : apiStopLimitOrderHistoryDTOs) {
                add(apiOrderHistoryDTO);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses a recycled row when given one, otherwise inflates a new cell.
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.section_order_history_cell, null);
            }
            final ApiStopLimitOrderHistoryDTO item = getItem(position);

            ((TextViewEx) row.findViewById(R.id.orderHistoryCellName)).setText(MarketHelper.INSTANCE.fromHtml(item.getMarketName()));

            // The date is written only when a creation time exists.
            if (item.getCreatedDateTimeUtc() != null){
                ((TextViewEx) row.findViewById(R.id.orderHistoryCellDate)).setText(Common.formatDateTime(item.getCreatedDateTimeUtc(), getContext()));
            }

            ThemeLanguageAwareActivity activity = (ThemeLanguageAwareActivity) getActivity();
            ((TextViewEx) row.findViewById(R.id.orderHistoryCellType)).setText(ResourceUtils.format(activity, item.getTypeId() == OrderHistoryAdapter.TYPE_STOP ? R.string.stop : R.string.limit));
            TextView directionv = ((TextView) row.findViewById(R.id.orderHistoryCellDirection));
            directionv.setText(ResourceUtils.format(activity, item.getDirection().equals(OrderHistoryAdapter.DIRECTION_BUY) ? R.string.buy : R.string.sell));
            // Buy rows get the up colour and all other rows get the down colour.
            int bg = item.getDirection().equals(OrderHistoryAdapter.DIRECTION_BUY) ? bgUp : bgDown;
            directionv.setBackgroundColor(bg);
            ((TextViewEx) row.findViewById(R.id.orderHistoryCellQuantity)).setText(Common.decimalFormat(item.getOriginalQuantity()));
            TextView executev = (TextView) row.findViewById(R.id.orderHistoryCellExecute);
            // Same zero threshold as updateKOItems; the knockout flag lets formatHistoryPrice
            // format knockout prices its own way.
            if (Math.abs(item.getPrice()) > 1e-05) {
                boolean isKnockout = item.getKnockOutLevel() != null;
                executev.setText(Common.formatHistoryPrice(item.getPrice(), isKnockout));
            } else {
                executev.setText("");
            }
            ((TextViewEx) row.findViewById(R.id.orderHistoryCellStatus)).setText(HistoryHelper.getOrderStatusString(getActivity(), item));
            View container = row.findViewById(R.id.container);
            // Listeners are set on every bind so a recycled row opens its current position.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });
            // Only records whether the row is held, which pauses refresh until the finger lifts or
            // the gesture is cancelled.
            container.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            itemPressed = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            itemPressed = false;
                            break;
                    }
                    return false; // Return false to let action processed on parent view
                }
            });
            return row;
        }

        /**
         * The position indexes shownItems, because refresh sets the adapter rows and shownItems
         * together.
         */
        private void onItemClick(int position) {
            Intent i = new Intent(getActivity(), OrderHistoryBrowseActivity.class);
            // Sends the whole array of rows shown with the row position, so the browse screen can
            // page from the tapped order.
            i.putExtra("com.garvatix.ifx.intent_extra.history_items", shownItems);
            i.putExtra("com.garvatix.ifx.intent_extra.order_history_position", position);
            startActivity(i);
        }
    }

}
