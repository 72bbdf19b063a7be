/*
 * Displays news headlines either for one market or for a region, fetched through the shared
 * Controller. constructFragment stores the mode and market as arguments, and onCreate reads them
 * along with the refresh period. onCreateView then builds the list, adapter, empty view and swipe
 * layout. onResume registers this fragment as a NewsListListener, starts a repeating Timer and
 * makes the first request, and onPause cancels the timer and unregisters again. Replies arrive in
 * updateNewsList, which refills the adapter and hides both progress displays, while
 * handleException only hides them. A lazily built INewsHelper supplies the request and header text
 * for the current mode.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.INewsHelper;
import com.garvatix.ifx.adapter.NewsAdapter;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.view.TextViewEx;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows news headlines for one market, or in region mode for the chosen news category. The list
 * refreshes on pull-to-refresh and on a repeating timer while resumed. Results arrive through the
 * NewsListListener callbacks.
 */
public class NewsListFragment extends Fragment implements NewsListListener, SwipeRefreshLayout.OnRefreshListener ,NewsAdapter.OnListItemClickListener   {

    /**
     * Keys for the arguments written by constructFragment and read in onCreate; the two
     * saved-state keys below are separate and are used by onSaveInstanceState and loadState.
     */
    private static final String PARAM_INFO = "PARAM_INFO";
    private static final String MODE_TYPE = "MODE_TYPE";
    private static final String ARGUMENT_KEY_INFO = "info";
    private static final String ARGUMENT_KEY_MODE = "mode";
    private final String TAG = getClass().getSimpleName();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View loadingIndicator;
    private AbsListView mList;

    /**
     * Holds "market" or "region", and becomes "region" when no mode was passed. It decides which
     * INewsHelper getHelper builds and is forwarded to the news browser on item click.
     */
    private String mode;
    /**
     * Only read in market mode, where getHelper takes the id, name, RIC and override fields from
     * it.
     */
    private ApiMarketInformationDTO marketInfo;
    private INewsHelper helper;

    private NewsAdapter adapter;

    /**
     * Set only in onResume outside prelogin mode, and cleared by stopUpdateTimer.
     */
    private Timer updateTimer = null;

    /**
     * Both the delay and the period of the background refresh, in milliseconds; one minute unless
     * onCreate gets a positive period from the controller.
     */
    private long NEWS_UPDATE_INTERVAL = 60 * 1000L;

    /**
     * Both values go in as Serializable arguments, so they are available again when the fragment
     * is recreated.
     */
    public static Fragment constructFragment(String mode, ApiMarketInformationDTO selectedItem) {
        NewsListFragment fragment = new NewsListFragment();

        Bundle args = new Bundle(1);
        args.putSerializable(PARAM_INFO, selectedItem);
        args.putSerializable(MODE_TYPE, mode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The session check runs before the arguments are read.
        ActivityHelper.checkIfSessionAlive((ThemeLanguageAwareActivity) getActivity());
        super.onCreate(state);

        mode = (String) getArguments().getSerializable(MODE_TYPE);
        marketInfo = (ApiMarketInformationDTO) getArguments().getSerializable(PARAM_INFO);
        
        if (mode == null) {
            mode = "region";
        }
        // An unknown mode is only logged here; getHelper later logs it again and builds no helper.
        if (!"market".contentEquals(mode) && !"region".contentEquals(mode)) {
            Log.e(TAG, "Illegal mode " + mode);
        }

        // The controller's period is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms. Zero or a
        // negative value keeps the one-minute default.
        int refreshPeriod = getController().getNewsRefreshPeriod();
        if (refreshPeriod > 0) {
            NEWS_UPDATE_INTERVAL = refreshPeriod * 60 * 1000;
        }
    }

    /**
     * byUser is true for pull-to-refresh, which shows the swipe spinner and keeps the list
     * visible; false hides the list behind the full loading indicator instead. Needs
     * mSwipeRefreshLayout, so it can only run after onCreateView, and does nothing in prelogin
     * mode.
     */
    private void requestNews(boolean byUser) {
        if (Controller.getInstance().isPreloginMode()) {
            return;
        }
        setLoadingIndicatorVisible(!byUser);
        mSwipeRefreshLayout.setRefreshing(byUser);
        Controller.getInstance().requestNewsList(getHelper().getNewsRequest());
    }

    /**
     * Swaps the list and the indicator, and does nothing until onCreateView has found both views.
     */
    public void setLoadingIndicatorVisible(boolean visible) {
        if (loadingIndicator != null && mList != null) {
            mList.setVisibility(visible ? View.GONE : View.VISIBLE);
            loadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.screen_news_list_pure, null);

         // A saved state overrides the mode and market that onCreate read from the arguments, and
         // this happens before getHelper first runs further down, so the helper follows the
         // restored values.
         loadState(savedInstanceState);

        AbsListView listView = (AbsListView) rootView.findViewById(android.R.id.list);
        mList = listView;
        if (mList instanceof ListView) {
            ((ListView)mList).setItemsCanFocus(true);
        }
        loadingIndicator = rootView.findViewById(com.dralevan.investforex.R.id.indicator);

        View emptyList = rootView.findViewById(android.R.id.empty);
        if (emptyList != null) {
            // In prelogin mode no request is sent, so the empty label becomes a login prompt and
            // the loading indicator is hidden at once.
            if (Controller.getInstance().isPreloginMode()) {
                TextView label = (TextView) emptyList.findViewById(R.id.emptyLabel);
                label.setText(R.string.login_prompt_market_news);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityHelper.showLoginPrompt((ThemeLanguageAwareActivity) getActivity());
                    }
                });
                loadingIndicator.setVisibility(View.GONE);
            }
            mList.setEmptyView(emptyList);
        }

        adapter = new NewsAdapter(getActivity());
        adapter.setItemClickListener(this);
        // updateNewsList and onResume later read this adapter back through mList.getAdapter() and
        // cast it to NewsAdapter.
        setListAdapter(adapter);

        // set swiperefresh and its colors
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        // A failure to set the colours is only logged; refreshing still works.
        try {
            mSwipeRefreshLayout.setColorSchemeColors(android.graphics.Color.GRAY, android.graphics.Color.RED, android.graphics.Color.GREEN, android.graphics.Color.BLUE);
        } catch (Throwable t) {
            Log.e(TAG, "Can't set ColorSchemeColors", t);
        }

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int i) {
            }

            @Override
            public void onScroll(final AbsListView view, final int first, final int visibles, final int total) {
                if (adapter != null && adapter.getCount() > 0 && mSwipeRefreshLayout != null) {
                    // Pull-to-refresh is enabled only when the first row is at the top and not
                    // scrolled above the list edge. With first=0 and top=-12 it is disabled, so a
                    // downward drag scrolls the list back first. While the adapter is empty the
                    // enabled state is left as it is.
                    int topOffset = mList.getChildCount() == 0 ? 0 : mList.getChildAt(0).getTop();
                    mSwipeRefreshLayout.setEnabled((first == 0) && (topOffset >= 0));
                }
            }
        });

        TextViewEx header = (TextViewEx) rootView.findViewById(R.id.listHeader);
        final String headerText = getHelper().getNewsHeader();
        // The header box is shown only for non-empty header text outside prelogin mode; otherwise
        // the whole container is hidden.
        if (!TextUtils.isEmpty(headerText) && !getController().isPreloginMode()) {
            rootView.findViewById(R.id.tableContainer).setVisibility(View.VISIBLE);
            header.setText(headerText);
        } else {
            rootView.findViewById(R.id.tableContainer).setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * The adapter is set while holding the fragment's monitor.
     */
    public void setListAdapter(final ListAdapter adapter) {
        synchronized (this) {
            mList.setAdapter(adapter);
        }
    }

    public void loadState(Bundle state) {
        if (state != null) {
            marketInfo = (ApiMarketInformationDTO) state.getSerializable(ARGUMENT_KEY_INFO);
            mode = (String) state.getSerializable(ARGUMENT_KEY_MODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getController().isPreloginMode()) {
            // The first timer run comes one full interval after resume, because requestNews below
            // already covers the immediate load.
            setLoadingIndicatorVisible(true);
            updateTimer = new Timer("NewsUpdate Timer");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (getController().isPreloginMode()) {
                        return;
                    }
                    // The timer thread calls the controller directly instead of requestNews, so
                    // automatic refreshes leave both progress displays unchanged.
                    getController().requestNewsList(getHelper().getNewsRequest());
                }
            };
            updateTimer.schedule(timerTask, NEWS_UPDATE_INTERVAL, NEWS_UPDATE_INTERVAL);
        }
        getController().setCurrActionState((byte) 16);
        // Registering before the request lets the reply reach updateNewsList.
        Controller.getInstance().addNewsListListener(this);
        requestNews(false);

        // When rows are already present, they are redrawn so their time and date text is worked
        // out again.
        NewsAdapter adapter = (NewsAdapter) mList.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            // we have something to show, update time/date fields that are combined with what we have
            updateTimeDateFields();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume set up: the timer is stopped and this listener is removed.
        stopUpdateTimer();
        Controller.getInstance().removeNewsListListener(this);
    }

    @Override
    public void handleException(ApiException exception, byte nextAction) {
        // On failure the previous rows stay and only the progress displays are reset.
        setLoadingIndicatorVisible(false);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showLatencyWarning() {
    }

    @Override
    public void onError(Throwable error) {
    }

    @Override
    public void logIn(int code, String msg) {
    }

    @Override
    public void updateNewsList(NewsDTO[] list) {
        NewsAdapter adapter = (NewsAdapter) mList.getAdapter();
        // The list is replaced outright. An empty array leaves the adapter empty, so the empty
        // view set in onCreateView appears.
        adapter.clear();
        for (NewsDTO news : list) {
            adapter.add(news);
        }
        adapter.notifyDataSetChanged();

        setLoadingIndicatorVisible(false);
        mSwipeRefreshLayout.setRefreshing(false);
        
        // Ends the news-load timing in AppAnalyzer.
        AppAnalyzer.stop(AppAnalyzer.KEY_NEWS_LOAD);
    }

    @Override
    public Handler getHandler() {
        // Uses the host activity's handler, or returns null once the fragment is detached.
        if (getActivity() != null) {
            return ((ThemeLanguageAwareActivity) getActivity()).getHandler();
        } else {
            return null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARGUMENT_KEY_INFO, marketInfo);
        outState.putSerializable(ARGUMENT_KEY_MODE, mode);
    }

    protected void updateTimeDateFields() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        requestNews(true);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The browser receives the tapped position, a copy of every row and the mode, so it can
        // page through the same list.
        Intent newsIntent = new Intent(getActivity(), NewsBrowserActivity.class);
        newsIntent.putExtra("com.garvatix.ifx.intent_extra.news_item_selected_id", position);
        NewsDTO[] clonedArray = new NewsDTO[adapter.getCount()];
        for (int i = 0; i < adapter.getCount(); i++) {
            clonedArray[i] = adapter.getItem(i);
        }
        newsIntent.putExtra("com.garvatix.ifx.intent_extra.news_items_id", clonedArray);

        newsIntent.putExtra("modeType", mode);
        startActivity(newsIntent);
    }

    @Override
    public AbsListView getListView() {
        return mList;
    }

    @Override
    public int getSelectedPosition() {
        // Reports no selected row.
        return -1;
    }

    /**
     * Built once on first use and then cached. Only "market" and "region" modes create a helper; in
     * any other mode this returns null. A marketId of -1 is logged, but the helper is still built.
     */
    private INewsHelper getHelper() {
        if (helper != null) {
            return helper;
        }
        if ("market".contentEquals(mode)) {
            // Market mode needs marketInfo from the arguments or saved state.
            int marketId = marketInfo.getMarketId();
            if (marketId == -1) {
                Log.e(TAG, "Impossible to start activity without marketId");
            }
            String name = marketInfo.getName();
            String ric = marketInfo.getUnderlyingRicCode();
            String type = marketInfo.getNewsUnderlyingOverrideType();
            String code = marketInfo.getNewsUnderlyingOverrideCode();

            helper = new MarketNewsHelperImpl(marketId, name, ric, type, code);
        } else if ("region".contentEquals(mode)) {
            helper = new NewsListActivity.RegionNewsHelperImpl();
        } else {
            Log.e(TAG, "Illegal mode, only constant MODE_... from " + TAG + " allowed");
        }
        return helper;
    }

    public CommonController getController() {
        return Controller.getInstance();
    }

    protected void stopUpdateTimer() {
        // The field is cleared before cancel and purge; with no timer running this does nothing.
        Timer oldTimer = updateTimer;
        updateTimer = null;
        if (oldTimer != null) {
            oldTimer.cancel();
            oldTimer.purge();
        }
    }

    /**
     * Builds the request from the market id, RIC code and override type and code, and builds the
     * header as the quoted market name followed by the localized suffix.
     */
    private class MarketNewsHelperImpl implements INewsHelper {

        private final int marketId;
        private final String marketName;
        private final String underlyingRicCode;
        private final String newsUnderlayingOverrideType;
        private final String newsUnderlayingOverrideCode;

        MarketNewsHelperImpl(int marketId, String marketName, String underlyingRicCode, String newsUnderlayingOverrideType, String newsUnderlayingOverrideCode) {
            this.marketId = marketId;
            this.marketName = marketName;
            this.underlyingRicCode = underlyingRicCode;
            this.newsUnderlayingOverrideType = newsUnderlayingOverrideType;
            this.newsUnderlayingOverrideCode = newsUnderlayingOverrideCode;
        }

        @Override
        public String getNewsHeader() {
            return "\"" + getMarketName() + "\" " + getResources().getString(R.string.news_market_header);
        }

        @Override
        public ListNewsHeadlinesRequestDTO getNewsRequest() {
            ListNewsHeadlinesRequestDTO req = new ListNewsHeadlinesRequestDTO();
            req.setMarketId(getMarketId());
            req.setRicCode(underlyingRicCode);
            req.setNewsUnderlayingOverrideType(newsUnderlayingOverrideType);
            req.setNewsUnderlayingOverrideCode(newsUnderlayingOverrideCode);
            return req;
        }

        public int getMarketId() {
            return marketId;
        }

        public String getMarketName() {
            return marketName;
        }
    }
}
