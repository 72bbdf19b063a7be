/*
 * Runs the search page of the market finder: a typed tag, sent with the search action or Enter, is
 * passed to the controller with CFD, spread-betting and options filters taken from session
 * settings. The search string is saved in session settings on each search and pause and read again
 * on attach, so the page reruns its last search on return. Because the view may not exist yet,
 * reruns are only flagged, by doSearch from restored state or searchAfterOptions from attach and
 * the filter screen, and carried out in onResume. Results come back through updateMarketsList,
 * which shows the empty-result dialog, stops the timing begun in requestSearch and tags analytics
 * once per typed search.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.SessionSettings;

public class MarketSearchFragment extends BaseSearchFragment {

    private static final String STATE_KEY_SEARCH_STRING = "searchString";
    private static final String STATE_KEY_CFD_FLAG = "cfdProductType";
    private static final String STATE_KEY_SPREAD_FLAG = "spreadProductType";
    /**
     * Request code for the filter screen started from the filter button; checked in
     * onActivityResult.
     */
    public static final int FILTER_REQUEST_CODE = 2;
    private static final String STATE_KEY_OPTIONS_FLAG = "includeOptions";

    private EditText searchText;

    /**
     * False only between a new request and the next pause; onResume shows the spinner only when it
     * is false.
     */
    private boolean hideIndicator = true;
    /**
     * Set when restored state holds a non-empty search string; onResume puts that string back in
     * the box and searches.
     */
    private boolean doSearch = false;
    /**
     * Set by onAttach when a saved search exists or after a filter change; onResume reruns the
     * search then clears it.
     */
    private boolean searchAfterOptions = false;

    private boolean cfdProductType = true;
    private boolean spreadProductType = true;
    private boolean includeOptions = true;
    /**
     * True only for searches started from the keyboard, so the analytics event counts typed
     * searches and not automatic reruns.
     */
    private boolean isInitialSearch = false;

    /**
     * Flags go into the arguments only when true, because buildLayout tests for the presence of
     * each key rather than its value.
     */
    public static MarketSearchFragment createInstance(boolean addToWatchlistMode, boolean addPriceAlertMode) {
        Bundle bundle = new Bundle();
        if (addToWatchlistMode) {
            bundle.putBoolean("addToWatchlist", true);
        }
        if (addPriceAlertMode) {
            bundle.putBoolean("addPriceAlert", true);
        }

        final MarketSearchFragment fragment = new MarketSearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View buildLayout(LayoutInflater inflater) {

        final View view = inflater.inflate(R.layout.section_market_search, null);
        searchText = (EditText) view.findViewById(R.id.SearchText);
        view.findViewById(R.id.SearchTextSection).setVisibility(View.VISIBLE);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // The event is null for plain keyboard actions, so Enter is only checked when an
                // event is present, and only on key down.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Returning false with an empty box leaves the action unhandled, so no search
                    // or analytics tag happens.
                    if (TextUtils.isEmpty(searchText.getText()) || searchText.getText().length() <= 0) {
                        return false;
                    }
                    isInitialSearch = true;
                    requestSearch();
                    return true;
                }
                return false;
            }
        });

        final View filterButton = view.findViewById(R.id.filter_button);
        // The filter button is shown only when the controller reports several products or the
        // options filter as enabled.
        filterButton.setVisibility(Controller.getInstance().isMultipleProducts() || Controller.getInstance().isEnableSearchOptionsFilter() ? View.VISIBLE : View.GONE);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(getActivity(), FilterProductActivity.class);
                startActivityForResult(intent, FILTER_REQUEST_CODE);
            }
        });

        addToWatchlistMode = getArguments().containsKey("addToWatchlist");
        addPriceAlertMode = getArguments().containsKey("addPriceAlert");
        // Keeps the fragment instance, and with it the flags and search state, across
        // configuration changes.
        setRetainInstance(true);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final SessionSettings settings = getSessionSettings();
            boolean productChanged = false;
            // Each filter is compared with the value now in settings and flipped on a mismatch;
            // for example, cfd true while settings now say false gives cfd false and
            // productChanged true.
            if (cfdProductType != settings.isProductFilterEnabled("CFD")) {
                cfdProductType = !cfdProductType;
                productChanged = true;
            }
            if (spreadProductType != settings.isProductFilterEnabled("Spread Betting")) {
                spreadProductType = !spreadProductType;
                productChanged = true;
            }
            if (includeOptions != settings.isOptionsMarketEnabled()) {
                includeOptions = !includeOptions;
                productChanged = true;
            }
            // The new filters are kept, but with no search string there is nothing to rerun.
            if (TextUtils.isEmpty(searchString)) {
                return;
            }
            if (productChanged) {
                // The rerun happens in onResume, which follows the return from the filter screen.
                searchAfterOptions = true;
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        final SessionSettings settings = getSessionSettings();
        cfdProductType = settings.isProductFilterEnabled("CFD");
        spreadProductType = settings.isProductFilterEnabled("Spread Betting");
        includeOptions = settings.isOptionsMarketEnabled();
        // A saved search string from an earlier visit schedules a rerun with the current filters.
        searchString = settings.getMarketSearch();
        if (!TextUtils.isEmpty(searchString)) {
            searchAfterOptions = true;
        }
    }

    @Override
    public void updateMarketsList(ApiMarketDTO[] result) {
        super.updateMarketsList(result);
        // Both null and empty results show the empty-search dialog.
        if (result == null || result.length == 0) {
            showEmptySearchDialog();
        }

        updateSearchPlaceholder();

        // stop tracking search tag
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.SEARCH);

        if (isInitialSearch && result != null) {
            LocalyticsUtils.tagSearchMarketsEvent(searchString, result.length);
            isInitialSearch = false;
        }
    }

    private void requestSearch() {
        // Trimmed, so a box holding only spaces shows the error dialog instead of searching.
        final String tag = searchText.getText().toString().trim();

        if (tag.length() == 0) {
            searchDialog = new TradeDialogBuilder(getMainActivity()).setLayout(R.layout.section_alert_dialog_ok);
            searchDialog.setDialogReason(1)
                    .setTitle(R.string.search_error)
                    .setMessage(R.string.please_choose_market_tag)
                    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }
                    ).show();
            return;
        }

        Common.hideKeyboard(getMainActivity());
        searchString = tag;

        AppAnalyzer.start(getKey());

        hideIndicator = false;
        clear();
        setLoadingIndicatorVisible(true);
        // This fragment is passed to the controller as the callback for the results.
        getController().requestSearchTags(tag, Integer.MIN_VALUE, getMaxResults(), cfdProductType, spreadProductType, includeOptions, this);
        // Saving the tag here lets the next attach rerun it, even if the screen closes before
        // onPause.
        getSessionSettings().setMarketSearch(tag);
        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.SEARCH);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A restored search takes priority and replaces the box text; a filter or attach rerun
        // fills the box only when it is empty, so text the user typed is kept.
        if (doSearch) {
            searchText.setText(searchString);
            requestSearch();
            doSearch = false;
        } else if (searchAfterOptions) {
            if (TextUtils.isEmpty(searchText.getText())) {
                searchText.setText(searchString);
            }
            requestSearch();
            searchAfterOptions = false;
        }

        // After a pause with no new request, hideIndicator is true and the spinner stays hidden.
        setLoadingIndicatorVisible(!hideIndicator);

        // With no new request pending, the markets already held are shown again for the saved
        // search.
        if (hideIndicator && !TextUtils.isEmpty(searchString)) {
            updateMarketsList(getMarkets());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks no request pending, so the next onResume does not show the spinner unless a search
        // starts.
        hideIndicator = true;
        getSessionSettings().setMarketSearch(searchString);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the search timing so an unfinished search is not measured across a stop.
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.SEARCH);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString(STATE_KEY_SEARCH_STRING, searchString);
        out.putBoolean(STATE_KEY_CFD_FLAG, cfdProductType);
        out.putBoolean(STATE_KEY_SPREAD_FLAG, spreadProductType);
        out.putBoolean(STATE_KEY_OPTIONS_FLAG, includeOptions);
    }

    @Override
    public void onRestoreFragment(Bundle in) {
        super.onRestoreFragment(in);

        // Also taken when searchString is null, with "" as the default, so the length check below
        // never sees null.
        if (in.containsKey(STATE_KEY_SEARCH_STRING) || searchString == null) {
            searchString = in.getString(STATE_KEY_SEARCH_STRING, "");
        }
        if (in.containsKey(STATE_KEY_CFD_FLAG)) {
            cfdProductType = in.getBoolean(STATE_KEY_CFD_FLAG);
        }
        if (in.containsKey(STATE_KEY_SPREAD_FLAG)) {
            spreadProductType = in.getBoolean(STATE_KEY_SPREAD_FLAG);
        }
        if (in.containsKey(STATE_KEY_OPTIONS_FLAG)) {
            includeOptions = in.getBoolean(STATE_KEY_OPTIONS_FLAG);
        }
        // Only a non-empty restored string schedules a search on resume.
        if (searchString.length() > 0) {
            doSearch = true;
        }
    }

    @Override
    protected AppAnalyzer.GroupKey getKey() {
        // Builds the analytics key: with searchString "gold" the result is the base search key
        // followed by " (gold)"; with an empty string it is the base key alone.
        StringBuilder key = new StringBuilder();
        if (!TextUtils.isEmpty(searchString)) {
            key.append(" (").append(searchString);
        }
        if (key.length() > 0) {
            key.append(")");
        }
        key.insert(0, AppAnalyzer.KEY_SEARCH.getKey());
        return new AppAnalyzer.GroupKey(key.toString(), "Search");
    }

    @Override
    protected void clearSearch(){
        super.clearSearch();
        // Clears both the box and the saved string, so the next attach does not rerun the old
        // search.
        searchText.setText("");
        getSessionSettings().setMarketSearch("");
    }
}
