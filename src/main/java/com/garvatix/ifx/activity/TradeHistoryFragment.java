/*
 * Shows the account's trade history as a list and opens a browse screen for a tapped row. On
 * resume it registers itself with the Controller for trade history, connection and market
 * information, then asks for the current account's history, which arrives in
 * updateTradeHistoryList. If that reply holds knockout markets whose market information is not
 * cached, it requests the information and waits for updateMarketInformation before converting
 * knockout rows and filling the adapter; otherwise it fills the adapter at once. The items array
 * is shared by both callbacks, the adapter rows and the browse intent, and onPause unregisters the
 * listeners.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.TradeHistoryListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.markets.MarketHelper;

import java.util.ArrayList;

public class TradeHistoryFragment extends BaseHistoryFragment implements TradeHistoryListener, ConnectionStateListener, MarketInformationListener {

    /**
     * Text colours for a row's realised P&L, read from the theme in onCreateView: one each for
     * positive, negative and exactly zero values.
     */
    private int realizedPosColor;
    private int realizedNegColor;
    private int realizedUndefColor;

    private TradeHistoryAdapter mAdapter;

    /**
     * Last array received from updateTradeHistoryList, null until the first reply; the adapter
     * holds these same objects, so the in-place rewrites of updateKOItems show in the rows.
     */
    private ApiTradeHistoryDTO[] items;
    /**
     * Reset to false for each new array that holds knockout markets, so updateKOItems converts
     * that array once.
     */
    private boolean isKOItemsUpdated;

    public static TradeHistoryFragment constructFragment() {
        return new TradeHistoryFragment();
    }

    @Override
    public void updateTradeHistoryList(ApiTradeHistoryDTO[] items) {
        // Stored before branching so that updateMarketInformation, arriving later, can convert and
        // show this same array.
        this.items = items;
        int[] koMarketsIds = MarketHelper.INSTANCE.extractKnockoutMarketsIds(items);
        if (koMarketsIds.length > 0) {
            isKOItemsUpdated = false;
            int[] uncachedMarketsIds = MarketHelper.INSTANCE.getUncachedMarketsIds(koMarketsIds);
            // Some knockout market info is missing, so it is requested and the loading indicator
            // stays on; display resumes in updateMarketInformation.
            if (uncachedMarketsIds.length > 0) {
                Controller.getInstance().requestMarketInformation(uncachedMarketsIds);
            } else {
                // Conversion must run before addAdapterItems so the rows show knockout prices and
                // names rather than raw values.
                updateKOItems();
                addAdapterItems();
                setLoadingIndicatorVisible(false);

                // stop the analyzer for KEY_HISTORY_TRADE_LOAD
                AppAnalyzer.stop(AppAnalyzer.KEY_HISTORY_TRADE_LOAD);
            }
        } else {
            // No knockout markets, so rows are shown exactly as received.
            addAdapterItems();
            setLoadingIndicatorVisible(false);

            // stop the analyzer for KEY_HISTORY_TRADE_LOAD
            AppAnalyzer.stop(AppAnalyzer.KEY_HISTORY_TRADE_LOAD);
        }
        // stop login performance measuring if exists
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    /**
     * Rewrites knockout items in place, at most once per array. Without the flag, a second pass
     * would apply the knockout price calculation to an already converted price. Items with a null
     * or negative knockout level, or with a non-knockout market, are left untouched. Nothing is
     * converted while the market information of a knockout item is not cached yet (a requested one
     * holds a placeholder with another market id). Needs items to be non-null.
     */
    private void updateKOItems() {
        if (!isKOItemsUpdated) {
            for (int marketId : MarketHelper.INSTANCE.extractKnockoutMarketsIds(items)) {
                ApiMarketInformationDTO marketInfo = MarketHelper.INSTANCE.getCachedMarketInfo(marketId);
                // A single missing market aborts the whole pass with the flag still false, so a
                // later updateMarketInformation call can retry the conversion.
                if (marketInfo == null || marketInfo.getMarketId() != marketId) {
                    return;
                }
            }
            for (ApiTradeHistoryDTO item : items) {
                if (item.getKnockOutLevel() != null && item.getKnockOutLevel() >= 0) {
                    ApiMarketInformationDTO marketInfo = MarketHelper.INSTANCE.getCachedMarketInfo(item.getMarketId());
                    if (marketInfo != null && marketInfo.isKnockout()) {
                        item.setPrice(KnockoutUtil.INSTANCE.calculateKnockoutPrice(item.getPrice(), item.getKnockOutLevel(), marketInfo));
                        item.setMarketName(MarketHelper.INSTANCE.generateHtmlMarketName(marketInfo, getContext(), item.getKnockOutLevel()));
                        // A row carrying a realised P&L is shown as sell, one without it as buy.
                        item.setDirection(item.getRealisedPnl() != null ? "sell" : "buy");
                    }
                }
            }
            isKOItemsUpdated = true;
        }
    }

    /**
     * Clearing first means a repeated reply replaces the rows instead of appending duplicates;
     * rows keep the array order and items must be non-null.
     */
    private void addAdapterItems() {
        mAdapter.clear();
        for (ApiTradeHistoryDTO item : items) {
            mAdapter.add(item);
        }
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInformationDTOs) {
        // Runs for every market information broadcast, and is ignored until a non-empty history
        // exists. If some knockout market is still uncached, updateKOItems returns early and the
        // rows are shown unconverted until a later broadcast converts them.
        if (marketInformationDTOs != null && marketInformationDTOs.length > 0 && items != null && items.length > 0) {
            updateKOItems();
            addAdapterItems();
            setLoadingIndicatorVisible(false);

            // stop the analyzer for KEY_HISTORY_TRADE_LOAD
            AppAnalyzer.stop(AppAnalyzer.KEY_HISTORY_TRADE_LOAD);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Controller.getInstance().isPreloginMode()) {
            // The indicator stays on until a history or market information reply hides it.
            setLoadingIndicatorVisible(true);
            Controller.getInstance().setTradeHistoryListener(this);
            Controller.getInstance().addConnectionStateListener(this);
            Controller.getInstance().addMarketInformationListener(this);
            Controller.getInstance().setCurrActionState((byte) 8);
            ThemeLanguageAwareActivity ta = (ThemeLanguageAwareActivity) getActivity();
            // Each resume requests the current account's history again, so the list refreshes
            // after returning from another screen.
            applyFilter(ta.getSessionSettings().getCurrentAccountId());
            updateTimeDateFields();
        } else {
            setLoadingIndicatorVisible(false);
        }
    }

    protected void updateTimeDateFields() {
        // we update trade date_time/pnl values manually in adapter
        TradeHistoryAdapter adapter = mAdapter;
        // mAdapter is null until onCreateView runs, and redrawing is pointless with no rows.
        if (adapter!=null && adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();// will trigger getView() -> update bindView
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!Controller.getInstance().isPreloginMode()) {
            // Unregisters only in the mode where onResume registered, keeping the two in step.
            Controller.getInstance().setTradeHistoryListener(null);
            Controller.getInstance().removeMarketInformationListener(this);
            Controller.getInstance().removeConnectionStateListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a login measurement that is still running if the screen stops before a history
        // reply has stopped it.
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThemeLanguageAwareActivity activity = (ThemeLanguageAwareActivity) getActivity();
        activity.getSessionSettings().setTradeHistoryDefault(true);

        View root = inflater.inflate(R.layout.screen_trade_history, null);
        buildLayout(root);

        // A new adapter is created for each view and starts empty; rows are added only through
        // addAdapterItems.
        mAdapter = new TradeHistoryAdapter(getActivity());
        mList.setAdapter(mAdapter);

        //colors
        TypedArray a = getActivity().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        // Each colour falls back to black when the theme leaves that attribute unset.
        realizedPosColor = a.getColor(35, Color.BLACK);
        realizedNegColor = a.getColor(32, Color.BLACK);
        realizedUndefColor = a.getColor(26, Color.BLACK);
        // The styled attribute array must be recycled once the colours are read.
        a.recycle();

        return root;
    }

    @Override
    public void applyFilter(String acccode) {
        // Guards calls from onResume or connectionStatusChanged that arrive while the fragment is
        // detached, where getResources and getActivity cannot be used.
        if (!isAdded()) { // check if fragment is attached?
            return;
        }
        // show indicator
        setLoadingIndicatorVisible(true);
        // The resource string caps the number of history rows requested and must hold a decimal
        // integer, or parseInt throws NumberFormatException.
        int historyItemCount = Integer.parseInt(getResources().getString(R.string.default_max_history_size));
        Controller.getInstance().requestTradeHistory(historyItemCount, acccode);
        ((ThemeLanguageAwareActivity) getActivity()).setAccountCode(acccode);
    }

    public class TradeHistoryAdapter extends ArrayAdapter<ApiTradeHistoryDTO> {

        /**
         * Only this exact direction string selects the buy label and the up colour.
         */
        public static final String DIRECTION_BUY = "buy";
        /**
         * Start as the plain resource colours and are replaced by the theme attribute values
         * below.
         */
        int bgUp = 0;
        int bgDown = 0;

        public TradeHistoryAdapter(Context context) {
            super(context, R.layout.section_trade_history_row, new ArrayList<ApiTradeHistoryDTO>());

            bgUp = context.getResources().getColor(R.color.colorChangeUp);
            bgDown = context.getResources().getColor(R.color.colorChangeDown);
            // Theme attributes take precedence; any exception keeps whichever colours were set
            // before it.
            try {
                TypedValue typedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.colorChangeUp, typedValue, true);
                bgUp = typedValue.data;
                getContext().getTheme().resolveAttribute(R.attr.colorChangeDown, typedValue, true);
                bgDown = typedValue.data;
            } catch (Exception ignored) {
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and a new one is inflated only when none is given.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.section_trade_history_row, null);
            }

            final ApiTradeHistoryDTO item = this.getItem(position);

            TextView marketNameTextView = (TextView) convertView.findViewById(R.id.tradeHistoryCellName);
            CharSequence marketNameSpanned = MarketHelper.INSTANCE.fromHtml(item.getMarketName());
            marketNameTextView.setText(marketNameSpanned);

            TextView tradeHistoryCellDate = (TextView) convertView.findViewById(R.id.tradeHistoryCellDate);
            // A missing or empty timestamp clears the cell so a recycled row does not keep the
            // previous row's date.
            if (item.getExecutedDateTimeUtc() != null && item.getExecutedDateTimeUtc().length() > 0) {
                String formatedDate = Common.formatDateTimeFromJson(item.getExecutedDateTimeUtc(), getContext());
                tradeHistoryCellDate.setText(formatedDate);
            } else {
                tradeHistoryCellDate.setText("");
            }
            TextView tradeHistoryCellDirection = (TextView) convertView.findViewById(R.id.tradeHistoryCellDirection);
            // Any direction other than exactly "buy", a missing one too, is shown as sell with
            // the down colour.
            String direction = ResourceUtils.format(getActivity(), DIRECTION_BUY.equals(item.getDirection()) ? R.string.buy : R.string.sell);
            tradeHistoryCellDirection.setText(direction);
            tradeHistoryCellDirection.setBackgroundColor(DIRECTION_BUY.equals(item.getDirection()) ? bgUp : bgDown );

            TextView tradeHistoryCellQuantity = (TextView) convertView.findViewById(R.id.tradeHistoryCellQuantity);
            // A non-null knockout level switches quantity and price to the knockout formatting.
            tradeHistoryCellQuantity.setText(Common.formatHistoryPrice(item.getOriginalQuantity(), item.getKnockOutLevel() != null));

            TextView tradeHistoryCellPrice = (TextView) convertView.findViewById(R.id.tradeHistoryCellPrice);
            tradeHistoryCellPrice.setText(Common.formatHistoryPrice(item.getPrice(), item.getKnockOutLevel() != null));

            FlatPriceView tradeHistoryCellRealisedPnl = (FlatPriceView) convertView.findViewById(R.id.tradeHistoryCellRealisedPnl);
            if (item.getRealisedPnl() != null) {
                tradeHistoryCellRealisedPnl.setText(
                        Common.formatMoneyWithCurrencyCode(item.getRealisedPnlCurrency(), item.getRealisedPnl().doubleValue())
                );

                // Example: a P&L of 12.5 uses the positive colour, -3 the negative one, and 0 the
                // undefined one.
                if (item.getRealisedPnl() > 0) {
                    tradeHistoryCellRealisedPnl.setTextColor(realizedPosColor);
                } else if (item.getRealisedPnl() < 0) {
                    tradeHistoryCellRealisedPnl.setTextColor(realizedNegColor);
                } else {
                    tradeHistoryCellRealisedPnl.setTextColor(realizedUndefColor);
                }
            } else {
                tradeHistoryCellRealisedPnl.setText("");
            }
            View container = convertView.findViewById(R.id.container);
            // The listener is set again on each bind, so the captured position always matches the
            // row this recycled view now shows.
            container.setOnClickListener(new View.OnClickListener() { // click listener
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });

            // touch listener, does not consume the event
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    event.getAction();
                    return false;
                }
            });
            return convertView;
        }

        public void onItemClick(final int position) {
            Intent intent = new Intent(getActivity(), TradeHistoryBrowseActivity.class);

            // The whole array goes with the tapped position so the browse screen can page through
            // all rows, including knockout rows with their converted values.
            intent.putExtra("com.garvatix.ifx.intent_extra.history_items", items);
            intent.putExtra("com.garvatix.ifx.intent_extra.account_history_position", position);
            startActivity(intent);
        }

    }

    @Override
    public void connectionStatusChanged(byte oldConnectionStatus, byte newConnectionStatus) {
        // Requests the history again on each change into the logged-in state, for example after a
        // reconnect.
        if (newConnectionStatus == CommonController.STATE_CONNECTION_LOGGED_IN) {
            ThemeLanguageAwareActivity ta = (ThemeLanguageAwareActivity) getActivity();
            applyFilter(ta.getSessionSettings().getCurrentAccountId());
        }
    }
}
