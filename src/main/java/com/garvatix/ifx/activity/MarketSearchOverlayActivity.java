/*
 * Shows a list of markets found by a tag search, where the tag is the "trade" extra of the
 * launching intent, and opens a trade or order screen for the tapped market. search() clears the
 * adapter, shows the loading indicator and asks the controller for matching tags, with this
 * activity as the listener. Results come back through updateMarketsList and failures through
 * handleException, and both mark the request finished in RestoreSearch. RestoreSearch is
 * serialized into the saved state so that onResume can run the search again in three cases: a
 * request was still pending at pause, no markets are loaded yet, or a configuration change set
 * forceSearch.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.MarketListAdapter;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.util.Common;

import java.io.Serializable;

public class MarketSearchOverlayActivity extends InstrumentsLazyListActivity {

    private static final String STATE_KEY_RESTORE_SEARCH = "restoreSearch";

    /**
     * Tracks whether a search request is in flight across pause and resume. onRestoreInstanceState
     * replaces it with the saved copy.
     */
    private RestoreSearch restoreSearch = new RestoreSearch();

    /**
     * Set on a configuration change so the next onResume searches again whatever RestoreSearch
     * says; it is cleared once that search has run.
     */
    private boolean forceSearch = false;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_market_search_overlay);
        super.buildLayout(savedInstanceState);
        setTitle(R.string.select_market);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        forceSearch = true;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Renders each market as a single name row, with even and odd rows taking their background
     * drawable and colour from theme attributes; the chart-related list operations do nothing
     * here.
     */
    private class MarketsAdapter extends MarketListAdapter {

        private final int oddRowColour;

        private final int evenRowColour;

        private final int oddDrawable;

        private final int evenDrawable;

        public MarketsAdapter(Context context, int marketRowId) {
            super(context, marketRowId);
            // Colours and drawables are read once per adapter from the theme's
            // MarketsListStyledAttrs. Colours default to black and drawables to 0 when an
            // attribute is absent.
            TypedArray typedArray = context.obtainStyledAttributes(
                    R.styleable.MarketsListStyledAttrs);
            evenRowColour = typedArray.getColor(6, Color.BLACK);
            oddRowColour = typedArray.getColor(7, Color.BLACK);

            evenDrawable = typedArray.getResourceId(0, 0);
            oddDrawable = typedArray.getResourceId(2, 0);
            // After recycle the TypedArray goes back to the pool and must not be read, so every
            // value is copied into fields first.
            typedArray.recycle();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            final ViewHolder viewHolder;
            // A row view is inflated only when there is nothing to reuse; the holder is stored as
            // the tag below so that recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = MarketSearchOverlayActivity.this.getLayoutInflater().inflate(
                        R.layout.section_market_name_row, null);
                viewHolder = new ViewHolder();
                viewHolder.rootView = convertView.findViewById(R.id.root);
                viewHolder.marketName = (TextView) convertView.findViewById(R.id.name);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Parity chooses the style: positions 0, 2 and 4 use the even drawable and colour, and
            // 1 and 3 use the odd ones.
            viewHolder.rootView.setBackgroundResource(
                    position % 2 == 0 ? evenDrawable : oddDrawable);
            convertView.setBackgroundColor(
                    position % 2 == 0 ? evenRowColour : oddRowColour);
            final StreamingPriceDTO dto = getItem(position);
            viewHolder.marketName.setText(dto.getMarketName());

            convertView.setTag(viewHolder);
            return convertView;
        }

        class ViewHolder {

            View rootView;
            TextView marketName;
        }

        @Override
        public void renewMarketList(int[] marketIds, PriceBarsInterval interval, String chartColor, HistoricalPricesListener historicalPricesListener) {
            // not implemented for this screen
        }

        @Override
        public void restoreMarketList(int[] marketIds, PriceBarsInterval interval, String chartColor, HistoricalPricesListener historicalPricesListener) {
            // not implemented for this screen
        }

        @Override
        public void onDestroy() {
            // not implemented for this screen
        }
    }

    @Override
    protected ListAdapter chooseListAdapter() {
        // onListItemClick casts the list adapter to MarketListAdapter, which holds because this
        // method returns a MarketsAdapter.
        return new MarketsAdapter(this, R.layout.section_market_name_row);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Takes the copy saved in onSaveInstanceState, so a search that was interrupted before the
        // activity was recreated is still detected in onResume.
        restoreSearch = (RestoreSearch) state.getSerializable(
                STATE_KEY_RESTORE_SEARCH);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Controller.getInstance().setOrigin("origin276");
        // This screen draws no charts, so the activity stops listening for historical prices.
        getController().removeHistoricalPricesListener(this);
        // Example: a search starts, then the activity pauses before the result arrives. onPause
        // sets requestBrokenOff to true and requestStarted to false, so isRequestInterrupted() is
        // true and the search runs again here.
        if (forceSearch || (markets == null || restoreSearch.isRequestInterrupted())) {
            search();
            forceSearch = false;
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        final boolean isVisible = false;
        ActivityHelper.showMenuItem(R.id.menu_email, menu, isVisible);
    }

    @Override
    public void updateMarketsList(ApiMarketDTO[] markets) {
        super.updateMarketsList(markets);
        // The search is answered, so requestStarted is cleared and a later pause does not count it
        // as interrupted.
        restoreSearch.requestStop();
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        final MarketListAdapter listAdapter = (MarketListAdapter) getListAdapter();
        final StreamingPriceDTO streamingPriceDTO = listAdapter.getItem(position);
        if (streamingPriceDTO != null) {
            final ApiMarketInformationDTO marketInfo = listAdapter.getMarketInfo(
                    streamingPriceDTO.getMarketId());
            Common.requestTradeOrOrderActivity(getContext(), streamingPriceDTO,
                    marketInfo, "", "MarketSearchOverlay Activity");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void handleException(ApiException e, byte method) {
        super.handleException(e, method);
        // A failed request also ends the pending search, so the failure alone does not make
        // onResume search again.
        restoreSearch.requestStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putSerializable(STATE_KEY_RESTORE_SEARCH, restoreSearch);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records whether a request was still pending when the activity left the foreground.
        restoreSearch.onPause();
    }

    private void search() {
        // The search tag comes from the "trade" extra. When that extra is empty or missing, the
        // list is given null instead of a search being made.
        final String trade = getIntent().getExtras().getString("trade", "");
        if (!TextUtils.isEmpty(trade)) {
            final String tag = trade.trim();

            setLoadingIndicatorVisible(true);
            ((MarketListAdapter) getListAdapter()).clear();
            // The CFD and spread betting product filters from the session settings are passed to
            // the search.
            final boolean isCfd = getSessionSettings()
                    .isProductFilterEnabled("CFD");
            final boolean isSpreadBetting = getSessionSettings()
                    .isProductFilterEnabled("Spread Betting");
            getController().requestSearchTags(
                    tag,
                    Integer.MIN_VALUE,
                    getMaxResults(),
                    isCfd,
                    isSpreadBetting,
                    false,
                    this);

            // Marked as started only after the request has been issued; updateMarketsList or
            // handleException clears the mark.
            restoreSearch.requestStart();
        } else {
            // Calls the superclass directly rather than this class's override, so RestoreSearch is
            // left untouched when there is nothing to search.
            super.updateMarketsList(null);
        }
    }

    /**
     * The result limit is parsed from a string resource; a non-numeric value throws
     * NumberFormatException.
     */
    private int getMaxResults() {
        return Integer
                .parseInt(getResources().getString(R.string.default_max_markets_size));
    }

    /**
     * Serializable so that it can be stored in the saved-state Bundle. requestStarted is true
     * between requestStart and either requestStop or onPause, and at each pause requestBrokenOff
     * records whether a request was pending.
     */
    private static class RestoreSearch implements Serializable {

        private boolean requestBrokenOff;

        private boolean requestStarted;

        public boolean isRequestInterrupted() {
            // In some cases the request might be started, activity is paused and
            // resumed even before the result is obtained
            return requestBrokenOff && !requestStarted;
        }

        public void requestStart() {
            requestStarted = true;
        }

        public void requestStop() {
            requestStarted = false;
        }

        /**
         * A pause with no request pending resets requestBrokenOff to false, so only the most
         * recent pause decides whether to search again.
         */
        public void onPause() {
            requestBrokenOff = requestStarted;
            requestStarted = false;
        }
    }
}
