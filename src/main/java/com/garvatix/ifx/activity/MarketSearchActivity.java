/*
 * Runs a two-page market finder, with a search page and a browse page, in one of three modes set
 * by launch extras or saved state: plain search, add-to-watchlist or add-price-alert. In
 * add-to-watchlist mode it holds the target watchlist, replaces it with the fresh copy from the
 * controller's first watchlists reply, and shares a check manager with both pages. Market toggles
 * come back through onMarketAdded and onMarketRemoved, and the checked ids are sent to the
 * controller on each pause. In the other modes, watchlist replies feed the popup manager instead.
 * Account switches, saved state and tooltips reach the pages by pager index, and restoreState must
 * run before the pages are built because the mode flags decide how they are created.
 */
package com.garvatix.ifx.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.activity.helper.WatchlistCheckManager;
import com.garvatix.ifx.activity.helper.WatchlistManagerHolder;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.util.WatchlistPopupManager;
import com.garvatix.ifx.view.TooltipStateListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

public class MarketSearchActivity extends ThemeLanguageAwareActivity implements ViewPager.OnPageChangeListener,
        WatchlistsListener, WatchlistManagerHolder, WatchlistCheckManager.IWatchListCheckmanagerListener, BaseSearchFragment.IDataAvailableProvider, TooltipStateListener {

    /**
     * Pager positions compared in onPageSelected; any position other than MARKET_SEARCH is treated
     * as browse.
     */
    public static final int MARKET_SEARCH = 0;
    public static final int MARKET_BROWSE = 1;
    /**
     * Only the presence of this extra is checked, never its value; when present the pager opens on
     * the browse page.
     */
    public static final String EXTRA_BROWSE_MODE = "com.garvatix.ifx.activity.MarketSearchActivity.EXTRA_BROWSE_MODE";
    /**
     * Holds the current page index, read back from saved state or from launch extras by
     * restoreState.
     */
    private static final String EXTRA_SELECTED_FRAGMENT = "com.garvatix.ifx.activity.MarketSearchActivity.EXTRA_SELECTED_FRAGMENT";
    /**
     * Indices into the adapter in the order buildLayout adds pages; every per-page loop runs from
     * SEARCH_FRAGMENT to BROWSE_FRAGMENT inclusive, so both pages are always visited.
     */
    private static final int SEARCH_FRAGMENT = 0;
    private static final int BROWSE_FRAGMENT = 1;

    /**
     * The watchlist being filled in add-to-watchlist mode; while it is non-null
     * isHoldWatchlistToAdd is true and snackbars are shown.
     */
    private ApiClientAccountWatchlistDTO watchlist;
    private boolean addToWatchlistMode = false;
    private boolean addPriceAlertMode = false;
    private ViewPager viewPager;
    /**
     * Page index from saved state, or -1 when there is none; buildLayout applies it once and then
     * resets it to -1.
     */
    private int restoredSelectedItem = -1;

    private WatchlistPopupManager mWatchlistPopupManager;
    private WatchlistCheckManager mWatchlistCheckManager;
    private TabLayout tabLayout;

    /**
     * Sent to the controller on every resume.
     */
    private static final String origin = "origin23";

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_market_search_redesigned);
        // Falls back to the launch extras, so a caller can set the mode flags and watchlist with
        // the same keys that onSaveInstanceState writes.
        restoreState(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        mWatchlistPopupManager = new WatchlistPopupManager(this);

        // In add-to-watchlist mode the listener is registered once here and removed in onDestroy
        // or after the first reply; the other modes register in onResume instead.
        if (addToWatchlistMode) {
            // Seeded with the watchlist as passed in; updateWatchlists refreshes it once the
            // controller's copy arrives.
            mWatchlistCheckManager = new WatchlistCheckManager(watchlist);
            mWatchlistCheckManager.setWatchlistManagerListener(this);
            getController().addWatchlistsListener(this);
            getController().requestWatchlists(false);
        }

        final StaticViewPagerAdapter adapter = new StaticViewPagerAdapter(getSupportFragmentManager());

        // The order of addFragment calls fixes the indices: search is 0 and browse is 1.
        final BaseSearchFragment searchFragment = MarketSearchFragment.createInstance(addToWatchlistMode, addPriceAlertMode);
        adapter.addFragment(searchFragment, getString(R.string.search));
        // Each page reads its own keys from the same bundle that onSaveInstanceState filled.
        if (savedInstanceState != null) {
            searchFragment.onRestoreFragment(savedInstanceState);
        }

        final BaseSearchFragment browseFragment = BrowseSearchFragment.createInstance(addToWatchlistMode, addPriceAlertMode);
        adapter.addFragment(browseFragment, getString(R.string.browse));

        if (savedInstanceState != null) {
            browseFragment.onRestoreFragment(savedInstanceState);
        }

        viewPager = (ViewPager) findViewById(R.id.searchPager);
        viewPager.setAdapter(adapter);

        // Sets the initial page plus its screen name and menu action; a restored index below can
        // still override the page.
        if (getIntent().hasExtra(EXTRA_BROWSE_MODE)) {
            viewPager.setCurrentItem(BROWSE_FRAGMENT);
            Controller.getInstance().setCurrentScreen("screenMarketBrowse");
            setActionSelected(R.id.menu_browse);
        } else {
            Controller.getInstance().setCurrentScreen("screenMarketSearch");
            setActionSelected(R.id.menu_search);
        }

        // Range check skips a stale index. For example, a saved index of 1 with two pages shows
        // browse even without EXTRA_BROWSE_MODE.
        if (restoredSelectedItem >= 0 && restoredSelectedItem < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(restoredSelectedItem);
            restoredSelectedItem = -1;
        }
        // Added after the setCurrentItem calls, so those do not reach onPageSelected; this is why
        // the screen name and action are set by hand above.
        viewPager.addOnPageChangeListener(this);
        tabLayout = (TabLayout) findViewById(com.dralevan.investforex.R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        setTitle(R.string.find_a_market);
    }

    @Override
    public void tradingAccountSwitched(String switchedAccountId) {
        super.tradingAccountSwitched(switchedAccountId);

        // Forwards the switch to both pages; getFragment can return null for a page not yet
        // created, hence the check.
        StaticViewPagerAdapter pagerAdapter = (StaticViewPagerAdapter) viewPager.getAdapter();
        for (int i = SEARCH_FRAGMENT; i <= BROWSE_FRAGMENT; i++) {
            BaseSearchFragment f = (BaseSearchFragment) pagerAdapter.getFragment(i);
            if (f != null) {
                f.tradingAccountSwitched(switchedAccountId);
            }
        }
    }

    @Override
    public void clientAccountSwitched(String switchedAccountName) {
        super.clientAccountSwitched(switchedAccountName);

        StaticViewPagerAdapter pagerAdapter = (StaticViewPagerAdapter) viewPager.getAdapter();
        for (int i = SEARCH_FRAGMENT; i <= BROWSE_FRAGMENT; i++) {
            BaseSearchFragment f = (BaseSearchFragment) pagerAdapter.getFragment(i);
            if (f != null) {
                f.clientAccountSwitched(switchedAccountName);
            }
        }
    }

    @Override
    protected boolean layoutRebuildNeeded() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Controller.getInstance().setOrigin(origin);
        // Outside add-to-watchlist mode the listener lives from resume to pause, and each reply
        // refreshes the popup manager's lists.
        if (!addToWatchlistMode) {
            getController().addWatchlistsListener(this);
            getController().requestWatchlists(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Commits the checked markets whenever the screen leaves the foreground, not only when
        // Done is pressed.
        if (addToWatchlistMode && watchlist != null) {
            updateWatchlistMarketList();
        }

        if (!addToWatchlistMode) {
            getController().removeWatchlistsListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (addToWatchlistMode) {
            getController().removeWatchlistsListener(this);
        }
        super.onDestroy();
    }

    private void updateWatchlistMarketList() {
        if (addToWatchlistMode && mWatchlistCheckManager != null) {
            // Sends the whole set of checked ids for the held watchlist.
            getController().updateWatchlistItems(watchlist, mWatchlistCheckManager.getCheckedIds());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those restoreState reads; the pages then append their own keys to the same
        // bundle.
        outState.putBoolean("addToWatchlist", addToWatchlistMode);
        outState.putBoolean("addPriceAlert", addPriceAlertMode);
        outState.putInt(EXTRA_SELECTED_FRAGMENT, viewPager.getCurrentItem());

        if (watchlist != null) {
            outState.putSerializable("watchlistInfo", watchlist);
        }

        for (int i = SEARCH_FRAGMENT; i <= BROWSE_FRAGMENT; i++) {
            getSearchFragment(i).onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reapplies the mode flags, watchlist and page index after buildLayout has already read
        // them.
        restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Closes the watchlist popup on rotation and similar changes, using the non-forced
        // dismiss.
        mWatchlistPopupManager.dismissNotForce();
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Missing keys read as false, so a launch without extras gives plain search mode.
            addToWatchlistMode = savedInstanceState.getBoolean("addToWatchlist");
            addPriceAlertMode = savedInstanceState.getBoolean("addPriceAlert");
            if (savedInstanceState.containsKey("watchlistInfo")) {
                watchlist = (ApiClientAccountWatchlistDTO) savedInstanceState.getSerializable("watchlistInfo");
            }
            restoredSelectedItem = savedInstanceState.getInt(EXTRA_SELECTED_FRAGMENT, -1);
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        // Done appears only in the two picking modes, and onOptionsItemSelected simply finishes
        // the screen.
        ActivityHelper.showMenuItem(R.id.menu_done, menu, addToWatchlistMode || addPriceAlertMode);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, getController().isSupportEmailSet());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_done == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        final BaseSearchFragment searchFragment = getSearchFragment(position);
        if (searchFragment != null) {
            setTitle(searchFragment.getPageTitle());
            // The browse page rechecks its loading state each time it becomes visible.
            if (searchFragment instanceof BrowseSearchFragment) {
                ((BrowseSearchFragment)searchFragment).checkLoadingState();
            }
        }
        if (position == MARKET_SEARCH) {
            setActionSelected(R.id.menu_search);
            Controller.getInstance().setCurrentScreen("screenMarketSearch");
        } else {
            setActionSelected(R.id.menu_browse);
            Controller.getInstance().setCurrentScreen("screenMarketBrowse");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void updateWatchlists(final ApiClientAccountWatchlistDTO[] result) {

        // In add-to-watchlist mode, the reply is searched for the held watchlist's id; the first
        // match replaces it, updates or creates the check manager, and redraws both lists. The
        // listener is removed whether or not a match was found, so only the first reply is ever
        // used.
        if (addToWatchlistMode && isHoldWatchlistToAdd()) {

            if (result != null && watchlist != null) {
                for (ApiClientAccountWatchlistDTO wl : result) {
                    if (wl.getWatchlistId().equals(watchlist.getWatchlistId())) {
                        watchlist = wl;
                        if (mWatchlistCheckManager == null)
                        {
                            mWatchlistCheckManager = new WatchlistCheckManager(wl);
                            mWatchlistCheckManager.setWatchlistManagerListener(this);
                        }
                        else
                            mWatchlistCheckManager.update(wl);
                        notifyFragments();
                        break;
                    }
                }
            }

            getController().removeWatchlistsListener(this);
        } else {
            // Outside that mode, results, possibly null, go to the popup manager.
            mWatchlistPopupManager.setWatchLists(result);
        }
    }

    /**
     * Redraws each page's list so check marks reflect the check manager after a refresh.
     */
    private void notifyFragments() {
        for (int i = SEARCH_FRAGMENT; i <= BROWSE_FRAGMENT; i++) {
            BaseSearchFragment f = getSearchFragment(i);
            if (f != null && f.getListAdapter() != null) {
                f.getListAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onError(BaseRequest request, Throwable exception) {
        super.onError(exception);
        // Only a failed watchlists request closes the popup; other errors get just the base
        // handling.
        if (request instanceof CommonController.WatchlistsRequest) {
            mWatchlistPopupManager.dismiss();
        }
    }

    @Override
    public WatchlistCheckManager getCheckManager() {
        return mWatchlistCheckManager;
    }

    @Override
    public WatchlistPopupManager getPopupManager() {
        return  mWatchlistPopupManager;
    }

    @Override
    public boolean isHoldWatchlistToAdd() {
        return watchlist != null;
    }

    @Override
    public void onMarketAdded(int marketId) {
        if (watchlist != null) {
            // The market info is looked up by id with an empty second argument, and its name and
            // underlying type are used for the analytics tag.
            final ApiMarketInformationDTO marketInfo = Controller.getInstance().getMarketInfo(marketId, "");
            showSnack(String.format(getString(R.string.added_to), watchlist.getWatchlistDescription()));
            LocalyticsUtils.tagMarketAddedToWatchlist(marketInfo.getName(), LocalyticsUtils.getScreenNameForLocalytics(this), watchlist.getWatchlistDescription(), marketInfo.getMarketUnderlyingType());
        }
    }

    @Override
    public void onMarketRemoved(int marketId) {
        if (watchlist != null) {

            showSnack(String.format(getString(R.string.removed_from), watchlist.getWatchlistDescription()));
            final ApiMarketInformationDTO marketInfo = Controller.getInstance().getMarketInfo(marketId, "");
            LocalyticsUtils.tagMarketDeletedFromWatchlist(marketInfo.getName(), LocalyticsUtils.getScreenNameForLocalytics(this), watchlist.getWatchlistDescription(), marketInfo.getMarketUnderlyingType());
        }
    }

    private void showSnack(final String str) {
        if (watchlist != null) {
            // Anchored to the window's decor view rather than to a page, so it shows whichever
            // page is visible.
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), str, Snackbar.LENGTH_LONG);
            ActivityHelper.applySnackbarStyle(this, snackbar);
            snackbar.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The visible page handles back first, for example to step back within its own navigation;
        // its tooltip is hidden in any case.
        final BaseSearchFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.hideTooltip();
            if (currentFragment.canGoBack()) {
                currentFragment.goBack();
                return;
            }
        }
        // Picking modes return to the caller; plain search uses the shared main-screen back
        // handling.
        if (addToWatchlistMode || addPriceAlertMode) {
            finish();
        } else {
            ActivityHelper.onMainScreenBackPressed(this);
        }
    }

    private BaseSearchFragment getSearchFragment(int index) {
        return (BaseSearchFragment) ((StaticViewPagerAdapter) viewPager.getAdapter()).getFragment(index);
    }

    /**
     * Any exception during lookup gives null, which every caller checks.
     */
    private BaseSearchFragment getCurrentFragment() {
        BaseSearchFragment fragment = null;
        try {
            fragment = (BaseSearchFragment) ((StaticViewPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
        } catch (Exception e) {
        }
        return fragment;
    }

    @Override
    public void onDataAvailable(BaseSearchFragment fragment) {
        showTooltip(fragment);
    }

    private void showTooltip(BaseSearchFragment searchFragment) {
        // Data from a page that is not visible never shows a tooltip; the check repeats when the
        // drawer closes.
        if (!searchFragment.equals(getCurrentFragment())) {
            return;
        }
        // The shown-once key is BaseSearchFragment's simple name for both pages, so after one
        // tooltip for a user neither page shows another; prelogin and price-alert modes never show
        // it.
        if (Controller.getInstance().isPreloginMode() || addPriceAlertMode || TooltipPreferenceHelper.getInstance(this).alreadyShown(BaseSearchFragment.class.getSimpleName(), Controller.getInstance().getClientAccountUserName())) {
            return;
        }
        searchFragment.showTooltip();
    }

    /**
     * Lets only the page at the current index change the title, so a background page loading late
     * cannot overwrite it.
     */
    public void setTitle(CharSequence title, Fragment from) {
        if (viewPager.getCurrentItem() == BROWSE_FRAGMENT && from instanceof BrowseSearchFragment
                || viewPager.getCurrentItem() == SEARCH_FRAGMENT && from instanceof MarketSearchFragment) {
            setTitle(title);
        }
    }

    @Override
    public boolean isShowTooltipAllowed() {
        // Tooltips are held back while the drawer is open; onNavigationDrawerClosed then retries
        // for the visible page.
        return !isNavigationDrawerVisible();
    }

    @Override
    protected void onNavigationDrawerClosed() {
        super.onNavigationDrawerClosed();
        BaseSearchFragment fragment = getCurrentFragment();
        if (fragment != null) {
            showTooltip(fragment);
        }
    }

    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }
}
