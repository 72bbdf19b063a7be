/*
 * Shows news headlines fetched through the Controller, with a pin mode that swaps the list for
 * stories the user pinned and kept in NewsDatabase. onCreate reads the mode, restores pin mode,
 * loads pinned stories and registers for updateNewsList callbacks; onResume requests news and
 * starts a Timer that repeats the request. Incoming headlines are merged newest-first into the
 * adapter, or parked in postponedNews while the user is scrolled down, until the banner is tapped
 * or the list reaches the top. When the layout has a story container, selections open in an
 * embedded NewsBrowserFragment tracked by mSelectedPosition; otherwise NewsBrowserActivity is
 * started with a copy of every item. mPinMode, pinnedNews and postponedNews are shared by the
 * lifecycle, menu, scroll and adapter callbacks.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.INewsHelper;
import com.garvatix.ifx.adapter.NewsAdapter;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.NewsDetailListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ifx.view.TextViewEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewsListActivity extends ThemeLanguageAwareListActivity implements NewsListListener, SwipeRefreshLayout.OnRefreshListener, NewsDetailListener,
        NewsAdapter.OnPinClickListener, NewsAdapter.OnListItemClickListener {

    /**
     * Bundle key under which saveState stores mPinMode and restoreState reads it back.
     */
    private static final String EXTRAS_PINNED_MODE = "PINNED_MODE";

    public final static String MODE_REGION_NEWS = "region";
    public final static String MODE_MARKET_NEWS = "market";

    public final static String PARAMS_MARKET_NAME = "marketName";
    public final static String PARAMS_MARKET_ID = "marketId";
    public final static String EXTRAS_MODE_TYPE = "modeType";
    public final static String EXTRAS_VALUE = "value";
    public final static String EXTRAS_IN_APP_MODE = "launch_within_app";
    /**
     * Cap on pinned stories: OnPinClicked refuses a new pin once pinnedNews holds this many. It is
     * also the initial capacity of both maps.
     */
    private final static int MAX_PINNED_NEWS = 10;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    // Interval between automatic news updates, in milliseconds
    private static long NEWS_UPDATE_INTERVAL = 60000L;
    /**
     * Story id to pinned story, filled from NewsDatabase by loadPinnedNews and changed by
     * OnPinClicked only after the matching database call succeeds; isPinned answers from this map.
     */
    HashMap<String, NewsDTO> pinnedNews = new HashMap<String, NewsDTO>(MAX_PINNED_NEWS);
    // News received while the list is scrolled away from the top, shown later
    HashMap<String, NewsDTO> postponedNews = new HashMap<String, NewsDTO>(MAX_PINNED_NEWS);
    private INewsHelper helper;
    /**
     * Set by onNewIntent and consumed by the next onResume, which rebuilds the navigation drawer
     * and clears it.
     */
    private boolean needRecreateNavigator = false;

    private String mode;
    private Timer updateTimer = null;
    private boolean mPinMode = false;
    private NewsAdapter adapter;
    private View newsRefreshedView = null;
    /**
     * True when the layout holds a news_story_container, so details show beside the list; set in
     * buildLayout.
     */
    private boolean mShownDetails = false;
    /**
     * Highlighted row in the two-pane layout; getSelectedPosition reports -1 instead when there is
     * no detail pane.
     */
    private int mSelectedPosition = 0;

    /**
     * Sorts by publish date, newest first, because the right item is compared to the left.
     * Example: items published at 10:00 and 11:00 sort as 11:00, 10:00.
     */
    private Comparator<NewsDTO> comparator = new Comparator<NewsDTO>() {

        @Override
        public int compare(NewsDTO leftNews, NewsDTO rightNews) {

            return rightNews.getPublishDate().compareTo(leftNews.getPublishDate());

        }
    };
    private int pinOnDrawableId;
    private int pinOffDrawableId;
    /**
     * Replaced on every showTooltip call and set to null when the tooltip is not to be shown.
     */
    private volatile Tooltip tooltip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHelper.checkIfSessionAlive(this);
        mode = getIntent().getStringExtra(EXTRAS_MODE_TYPE);

        if (mode == null) mode = MODE_REGION_NEWS;
        // An unknown mode finishes the activity, but finish() only schedules the close, so the
        // rest of onCreate still runs; getHelper falls back to a region helper for that case.
        if (!MODE_MARKET_NEWS.contentEquals(mode) && !MODE_REGION_NEWS.contentEquals(mode)) {
            Log.e(TAG, "Illegal mode " + mode);
            finish();
        }
        // Pin mode is restored before super.onCreate, so anything super.onCreate triggers already
        // sees the saved mode.
        restoreState(savedInstanceState);

        super.onCreate(savedInstanceState);
        int periodInMinutes = getController().getNewsRefreshPeriod();
        // A period of zero or less keeps the current value, initially 60000 ms. Example: 5 minutes
        // gives 5 * 60 * 1000 = 300000 ms. The field is static, so the value carries over to later
        // instances.
        NEWS_UPDATE_INTERVAL = periodInMinutes > 0 ? periodInMinutes * 60 * 1000 : NEWS_UPDATE_INTERVAL;
        loadPinnedNews();
        // From here on updateNewsList receives headline results; onDestroy unregisters.
        getController().addNewsListListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getController().removeNewsListListener(this);

        // Cancels the background task so no further news requests are made after the activity is
        // gone.
        stopUpdateTimer();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void tradingAccountSwitched(final String newAccountId) {
        // Re-applying the current pin mode reloads the list: pinned stories again, or a fresh news
        // request for the new account.
        super.tradingAccountSwitched(newAccountId);
        //change content of list due to change update action
        onPinModeChanged(mPinMode);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newMode = intent.getStringExtra(EXTRAS_MODE_TYPE);
        if (newMode == null) newMode = MODE_REGION_NEWS;
        // Only a changed mode rebuilds the layout; clearing helper makes getHelper create one for
        // the new mode.
        if (!newMode.equals(mode)) {
            mode = newMode;
            helper = null;//need to create new helper
            rebuildLayout();
        }
        // The drawer is rebuilt on the next onResume even when the mode is unchanged.
        needRecreateNavigator = true;
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);

        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
        ActivityHelper.showMenuItem(R.id.menu_news_pin_mode, menu, true);
        // The pin icon reflects mPinMode; both drawable ids are read from the theme in
        // buildLayout.
        menu.findItem(R.id.menu_news_pin_mode).setIcon(mPinMode ? pinOnDrawableId : pinOffDrawableId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_news_pin_mode == item.getItemId()) {
            // Toggles the mode, invalidates the menu so prepareOptionsMenu redraws the icon, then
            // swaps the list content.
            mPinMode = !mPinMode;
            invalidateOptionsMenu();
            onPinModeChanged(mPinMode);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void updateNewsList(NewsDTO[] news) {
        // Loading indicators are cleared before the pin-mode check, because a response can arrive
        // after the user switched to pin mode.
        setLoadingIndicatorVisible(false);
        mSwipeRefreshLayout.setRefreshing(false);
        AppAnalyzer.stop(AppAnalyzer.KEY_NEWS_LOAD);
        // In pin mode incoming headlines are dropped so they never mix with the pinned list.
        if (mPinMode) {
            return;
        }
        NewsAdapter adapter = (NewsAdapter) getListAdapter();
        // An empty list takes every headline at once; if it is still empty afterwards, the detail
        // pane is cleared.
        if (adapter.getCount() == 0) {
            addNewItems(Arrays.asList(news));
            newsRefreshedView.setVisibility(View.GONE);
            if (adapter.getCount() > 0) {
                showFirstItem();
            } else {
                removeFragment();
            }
        } else {
            // Otherwise only stories the adapter lacks count. Example: adapter holds A and B, news
            // holds A, B, C, so list is [C].
            List<NewsDTO> list = extractNewItems(news);
            if (list.size() > 0) {
                //if user is on first page - news will be added right now
                if (getListView().getFirstVisiblePosition() == 0) {
                    newsRefreshedView.setVisibility(View.GONE);
                    addNewItems(list);
                    showFirstItem();
                } else { //else news will be added later, when user will swipe list to first visible news
                    for (NewsDTO dto : list) {
                        postponedNews.put(dto.getStoryId(), dto);
                    }
                    newsRefreshedView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilt after a configuration change because its maximum width comes from the current
        // list width.
        showTooltip();
    }

    /**
     * Dismisses any current tooltip and builds a new one under the toolbar, as wide as the list
     * minus 20 dp. It is shown only outside prelogin mode, with the drawer closed, and if this
     * user has not yet acknowledged it; otherwise the reference is dropped. Runs on every adapter
     * data change, configuration change and drawer close.
     */
    private void showTooltip() {
        if (tooltip != null) {
            tooltip.dismiss();
        }
        tooltip = new Tooltip.Builder(getContext())
                .anchorView(getWindow().findViewById(R.id.toolbar))
                .showOverlay(true)
                .rootView(mList)
                .maxWidth(mList.getWidth() - Common.dpToPx(20, this))
                .showArrow(false)
                .contentView(new SpannableString(getString(R.string.tooltip_news)), getString(R.string.tooltip_got_it),
                        TooltipUtils.DefaultType.CORNER)
                .gravity(Gravity.BOTTOM)
                .onDismissListener(new Tooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(Tooltip tooltip, boolean fromButton) {
                        // Only a dismissal through the button marks the tooltip as seen, so
                        // closing it any other way lets it appear again.
                        if (fromButton) {
                            TooltipPreferenceHelper.getInstance(NewsListActivity.this).setShown(TAG, Controller.getInstance().getClientAccountUserName());
                        }
                    }
                })
                .build();
        if (!(Controller.getInstance().isPreloginMode() || isNavigationDrawerVisible()
                || TooltipPreferenceHelper.getInstance(this).alreadyShown(TAG, Controller.getInstance().getClientAccountUserName()))) {
            tooltip.show();
        } else {
            tooltip = null;
        }
    }

    /**
     * Returns the items of news the adapter does not contain, in their given order; a null array
     * or missing adapter yields an empty list.
     */
    private List<NewsDTO> extractNewItems(NewsDTO[] news) {
        List<NewsDTO> list = new ArrayList<>();
        NewsAdapter adapter = (NewsAdapter) getListAdapter();
        if (news != null && adapter != null) {
            for (NewsDTO dto : news) {
                if (!adapter.contain(dto)) {
                    list.add(dto);
                }
            }
        }
        return list;
    }


    /**
     * Adds items the adapter lacks, then sorts newest-first. Notifications are paused while
     * adding, so observers, including the tooltip observer, fire once after sorting. Returns false
     * if buildLayout has not yet created the adapter.
     */
    private boolean addNewItems(Iterable<NewsDTO> dataSource) {
        NewsAdapter adapter = this.adapter;
        if (adapter == null) {
            return false;
        }
        adapter.setNotifyOnChange(false);
        for (NewsDTO newsDTO : dataSource) {
            if (!adapter.contain(newsDTO)) {
                adapter.add(newsDTO);
            }
        }
        adapter.sort(comparator);
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        getController().setCurrActionState((byte) 16);

        // In news mode the full-screen indicator appears only for an empty list, then news is
        // requested and the timer started. In pin mode an empty list is refilled from pinnedNews
        // and sorted.
        if (!mPinMode) {
            if (getListAdapter() != null && getListAdapter().getCount() == 0) {
                setLoadingIndicatorVisible(true);
            }
            requestNews(false);
            startUpdateTimer();
        } else {
            if (((NewsAdapter) getListAdapter()).getCount() == 0) {
                ((NewsAdapter) getListAdapter()).addAll(pinnedNews.values());
                ((NewsAdapter) getListAdapter()).sort(comparator);
            }
            setLoadingIndicatorVisible(false);
        }
        if (needRecreateNavigator) {
            initNavigationDrawer();
            if (mDrawerToggle != null) {
                mDrawerToggle.syncState();
            }
            needRecreateNavigator = false;
        }
        final NewsAdapter adapter = (NewsAdapter) getListAdapter();
        // Небольшие костыли для обновления даты.
        if (adapter != null && adapter.getCount() > 0) updateTimeDateFields();
        Controller aInst = Controller.getInstance();
        // The detail listener is set only while in the foreground and cleared in onPause, so
        // updateNewsDetail arrives only while this screen is visible.
        aInst.setNewsDetailListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Controller aInst = Controller.getInstance();
        aInst.setNewsDetailListener(null);
    }

    protected void updateTimeDateFields() {
        // Rebinds the visible rows without changing data, so their date text is recomputed.
        adapter.notifyDataSetChanged();
    }

    private void requestNews(boolean isByUser) {
        // A swipe (isByUser true) shows the swipe spinner instead of the full loading indicator.
        setLoadingIndicatorVisible(!isByUser); //show only if not swipe
        mSwipeRefreshLayout.setRefreshing(isByUser);
        getController().requestNewsList(getHelper().getNewsRequest());
    }

    /**
     * Stops any running timer first, so at most one runs. The first automatic request comes one
     * interval after start, then once per interval. The task runs on the Timer's own thread;
     * results come back through updateNewsList.
     */
    protected void startUpdateTimer() {
        stopUpdateTimer();
        updateTimer = new Timer("NewsUpdate Timer");

        updateTimer.schedule(new TimerTask() {

            @Override
                    public void run() {
                        getController().requestNewsList(getHelper().getNewsRequest());
                    }
                }, NEWS_UPDATE_INTERVAL,
                NEWS_UPDATE_INTERVAL);
    }

    protected void stopUpdateTimer() {
        // The field is cleared before cancelling, and purge removes the cancelled task from the
        // timer's queue.
        Timer timer = updateTimer;
        updateTimer = null;
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    protected void buildLayout(final Bundle savedInstanceState) {
        setContentView(R.layout.screen_news_list);
        super.buildLayout(savedInstanceState);


        setItemsCanFocus(true);

        adapter = new NewsAdapter(this, true);
        // Every change to the list data re-evaluates the tooltip.
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                showTooltip();
            }
        });
        adapter.setPinnedListener(this);
        adapter.setItemClickListener(this);

        setListAdapter(adapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Theme colours for the swipe spinner; on any failure the error is logged and the defaults
        // remain.
        try {
            TypedValue newsRefreshCircleColor = new TypedValue();
            getTheme().resolveAttribute(R.attr.newsRefreshCircleColor, newsRefreshCircleColor, true);

            TypedValue newsRefreshCircleBackground = new TypedValue();
            getTheme().resolveAttribute(R.attr.newsRefreshCircleBackground, newsRefreshCircleBackground, true);

            mSwipeRefreshLayout.setColorSchemeColors(
                    newsRefreshCircleColor.data);
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(newsRefreshCircleBackground.data);
        } catch (Throwable e) {
            Log.e(TAG, "Can't set ColorSchemeColors", e);
        }
        mList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                NewsAdapter adapter = NewsListActivity.this.adapter;
                if (adapter != null && adapter.getCount() > 0 && mSwipeRefreshLayout != null) {
                    int topRowVerticalPosition =
                            (mList.getChildCount() == 0) ? 0 : mList.getChildAt(0).getTop();
                    mSwipeRefreshLayout.setEnabled(!mPinMode && (firstVisibleItem == 0 && topRowVerticalPosition >= 0));
                    if (firstVisibleItem == 0 && topRowVerticalPosition >= 0) {
                        if (postponedNews.size() > 0) {
                            addNewItems(postponedNews.values());
                            postponedNews.clear();
                        }
                        newsRefreshedView.setVisibility(View.GONE);
                    }
                }
            }
        });

        TypedArray a = obtainStyledAttributes(R.styleable.NewsAttrs);
        // indices of the active and inactive pin icons in NewsAttrs
        pinOnDrawableId = a.getResourceId(13, 0);
        pinOffDrawableId = a.getResourceId(12, 0);
        a.recycle();

        TextViewEx listHeader = (TextViewEx) findViewById(R.id.listHeader);
        String header = getHelper().getNewsHeader();
        // An empty header hides its container; the region helper always returns an empty header.
        if (TextUtils.isEmpty(header)) {
            findViewById(R.id.tableContainer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tableContainer).setVisibility(View.VISIBLE);
            listHeader.setText(header);
        }
        newsRefreshedView = findViewById(R.id.refreshed_layout);
        newsRefreshedView.setOnClickListener(new View.OnClickListener() {

            // Tapping the banner merges postponed stories, jumps to the top and opens the first
            // story in the detail pane.
            @Override
            public void onClick(View v) {
                addNewItems(postponedNews.values());
                postponedNews.clear();
                getListView().setSelection(0);
                showFirstItem();

                newsRefreshedView.setVisibility(View.GONE);
            }
        });

        mShownDetails = findViewById(R.id.news_story_container) != null;
        setTitle(R.string.news_title);
        setActionSelected(R.id.menu_news);
        // Runs after the views exist, setting the matching empty view and filling the list for the
        // current mode.
        onPinModeChanged(mPinMode);

        findViewById(R.id.news_provider_badge_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), NewsProviderInformationActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When launched as the initial screen, back handling is handed to ActivityHelper.
        if (getIntent().getBooleanExtra("initialScreenFlag", false)) {
            ActivityHelper.onMainScreenBackPressed(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // In the two-pane layout the clicked row also becomes the highlighted selection; otherwise
        // a separate activity opens and no selection is kept.
        showDetails(position);
        if (mShownDetails) {
            mSelectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getSelectedPosition() {
        if (mShownDetails) {
            return mSelectedPosition;
        } else {
            return -1;
        }
    }

    @Override
    public void updateNewsDetail(NewsDetailDTO dto, String storyId) {
        NewsBrowserFragment fragment = (NewsBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.news_story_container);
        // Applies the detail only if the fragment still shows that story (case-insensitive id
        // match), so a late reply for an earlier selection is ignored. With a story body present,
        // the id is recorded in NewsDatabase and the rows are redrawn.
        if (fragment != null && storyId.equalsIgnoreCase(fragment.getStoryId())) {
            fragment.updateNewsDetail(dto);
            if (dto != null && dto.getStory() != null) {
                NewsDatabase.getInstance().insert(storyId);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void showDetails(final int position) {
        if (mShownDetails) {
            showDetailsInFragment(position);
        } else {
            // Passes the clicked position, a copy of all current items, the mode and the in-app
            // flag; the initial-screen flag is forwarded only when this activity has it.
            Intent intent = new Intent(this, NewsBrowserActivity.class);
            intent.putExtra("com.garvatix.ifx.intent_extra.news_item_selected_id", position);
            NewsDTO[] dtos = new NewsDTO[adapter.getCount()];
            for (int i = 0; i < adapter.getCount(); i++) {
                dtos[i] = adapter.getItem(i);
            }
            intent.putExtra("com.garvatix.ifx.intent_extra.news_items_id", dtos);
            intent.putExtra(EXTRAS_MODE_TYPE, mode);
            intent.putExtra(EXTRAS_IN_APP_MODE, true);
            if (getIntent().getBooleanExtra("initialScreenFlag", false)) {
                intent.putExtra("initialScreenFlag", true);
            }
            startActivity(intent);
        }
    }

    private void showDetailsInFragment(int position) {
        // An out-of-range position clears the pane instead of showing a story.
        if (position >= 0 && position < adapter.getCount()) {
            showDetailsInFragment(adapter.getItem(position));
        } else {
            removeFragment();
        }
    }

    private void showDetailsInFragment(NewsDTO item) {
        NewsBrowserFragment fragment = NewsBrowserFragment.makeInstance(item);
        // commitAllowingStateLoss lets the swap happen even after instance state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.news_story_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Lazily creates the helper; onNewIntent clears it when the mode changes.
     */
    private INewsHelper getHelper() {
        if (helper != null) return helper;
        // Only region mode yields a cached helper. Any other mode finishes the activity, and an
        // uncached region helper is returned so the layout can still be built while finishing.
        if (MODE_REGION_NEWS.contentEquals(mode)) {
            helper = new RegionNewsHelperImpl();
        } else {
            Log.e(TAG, "Illegal mode, only constant MODE_... from " + TAG + " allowed");
            finish();
            return new RegionNewsHelperImpl();
        }
        return helper;
    }

    @Override
    public void OnPinClicked(ImageView pin, NewsDTO dto) {
        String storyId = dto.getStoryId();

        if (pinnedNews.containsKey(storyId)) {
            if (NewsDatabase.getInstance().deletePinned(storyId)) {
                pinnedNews.remove(storyId);
                if (mPinMode) {
                    int index = adapter.getPosition(dto);
                    adapter.remove(dto);
                    if (mShownDetails) {
                        if (adapter.getCount() == 0) {
                            removeFragment();
                        } else {
                            // Keeps the selection on the same story when an earlier or the
                            // selected row goes. Example: selected 3, remove index 1, selection 2;
                            // remove index 5, stays 3; selected 0 stays 0.
                            if (index <= mSelectedPosition && mSelectedPosition > 0) {
                                mSelectedPosition--;
                            }
                            showDetailsInFragment(mSelectedPosition);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                showToast(R.string.news_item_unpinned);
            }
        } else {
            if (pinnedNews.size() < MAX_PINNED_NEWS) {
                if (NewsDatabase.getInstance().insertOrUpdateInPinned(dto, "")) {
                    pinnedNews.put(storyId, dto);
                    getController().storeNewsDetail(dto);
                    showToast(R.string.news_item_pinned);
                }
            } else {
                showToast(R.string.news_maximum_pinned);
            }
        }
    }

    @Override
    public boolean isPinned(String storyId) {
        return pinnedNews.containsKey(storyId);
    }

    private void showToast(int textResourceId) {
        Toast.makeText(getContext(), textResourceId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRefresh() {
        requestNews(true);
    }

    /**
     * Builds headline requests for the controller's current news category; its empty header hides
     * the list header.
     */
    static class RegionNewsHelperImpl implements INewsHelper {

        @Override
        public ListNewsHeadlinesRequestDTO getNewsRequest() {
            final ListNewsHeadlinesRequestDTO req = new ListNewsHeadlinesRequestDTO();
            req.setCategory(Controller.getInstance().getNewsCategory());
            return req;
        }

        @Override
        public String getNewsHeader() {
            return "";
        }
    }

    /**
     * A null bundle (first launch) leaves mPinMode unchanged.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPinMode = savedInstanceState.getBoolean(EXTRAS_PINNED_MODE, false);
        }
    }

    private void saveState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(EXTRAS_PINNED_MODE, mPinMode);
        }
    }

    /**
     * Rebuilds the map from the database listing; a repeated story id keeps the last one listed.
     */
    private void loadPinnedNews() {
        pinnedNews.clear();
        for (NewsDTO news : NewsDatabase.getInstance().listPinned()) {
            pinnedNews.put(news.getStoryId(), news);
        }
    }

    /**
     * Shows the empty view for the given mode and hides the other. Pin mode stops the timer and
     * replaces the list with the pinned stories, sorted, then opens the first or clears the pane.
     * News mode restarts the timer, drops postponed stories and requests fresh headlines.
     */
    protected void onPinModeChanged(boolean pinMode) {
        View emptyView = findViewById(android.R.id.empty);
        View emptyViewForPins = findViewById(R.id.empty_pins);

        hideView(emptyViewForPins, !pinMode);
        hideView(emptyView, pinMode);

        mList.setEmptyView(pinMode ? emptyViewForPins : emptyView);
        if (pinMode) {
            stopUpdateTimer();
            adapter.setNotifyOnChange(false);
            adapter.clear();
            addNewItems(pinnedNews.values());
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
            setLoadingIndicatorVisible(false);
            if (adapter.getCount() > 0) {
                showFirstItem();
            } else {
                removeFragment();
            }
        } else {
            startUpdateTimer();
            postponedNews.clear();
            requestNews(false);
        }
    }

    /**
     * Only acts in the two-pane layout: highlights row 0 and opens it when the list is not empty.
     */
    void showFirstItem() {
        if (mShownDetails) {
            mSelectedPosition = 0;
            adapter.notifyDataSetChanged();
            if (adapter.getCount() > 0) {
                showDetailsInFragment(0);
            }
        }
    }

    /**
     * Removes the story fragment, if any, in the two-pane layout; otherwise does nothing.
     */
    void removeFragment() {
        if (mShownDetails) {
            NewsBrowserFragment old = (NewsBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.news_story_container);
            if (old != null) {
                getSupportFragmentManager().beginTransaction().remove(old).commitAllowingStateLoss();
            }
        }
    }

    /**
     * A null view is ignored, since a layout may lack either empty view.
     */
    protected void hideView(View view, boolean shouldHide) {
        if (view != null) {
            view.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onNavigationDrawerClosed() {
        super.onNavigationDrawerClosed();
        // The tooltip is suppressed while the drawer is visible, so it is re-evaluated once the
        // drawer closes.
        showTooltip();
    }
}
