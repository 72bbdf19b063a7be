/*
 * Shows trade history and order history as two tabs of a ViewPager. buildLayout builds the pager
 * and restores the selected tab from saved state. The activity also listens for page changes so it
 * can tag a page-view event for each tab. Account switches are passed to every page fragment as a
 * filter: the switched account is used in multiple-account mode, and the session's current account
 * is used otherwise.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.controller.Controller;
import com.google.android.material.tabs.TabLayout;

public class TradeHistoryActivity extends ThemeLanguageAwareActivity implements ViewPager.OnPageChangeListener {

    public static final int TRADE_HISTORY_FRAGMENT = 0;
    public static final int ORDER_HISTORY_FRAGMENT = 1;
    private static final String SELECTED_TAB_STATE_KEY = "selected_tab_state_key";
    private static final int DEFAULT_SELECTED_TAB = TRADE_HISTORY_FRAGMENT;

    private ViewPager mPager;

    @Override
    protected void onPause() {
        super.onPause();

        // The trade history listener is cleared only outside prelogin mode.
        if (!Controller.getInstance().isPreloginMode()) {
            getController().setTradeHistoryListener(null);
        }
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        getSessionSettings().setTradeHistoryDefault(true);
        setContentView(R.layout.screen_history);
        mPager = (ViewPager) findViewById(R.id.historyPager);
        // Keeps pages up to two away alive, so both tab fragments stay created while the screen is
        // up.
        mPager.setOffscreenPageLimit(2);
        setTitle(R.string.menu_history);

        enableAccountButton(true);
        TabLayout tabLayout = findViewById(com.dralevan.investforex.R.id.tabLayout);
        tabLayout.setupWithViewPager(mPager);
        StaticViewPagerAdapter pagerAdapter = new StaticViewPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(TradeHistoryFragment.constructFragment(), getString(R.string.trade_history));
        pagerAdapter.addFragment(OrderHistoryFragment.constructFragment(), getString(R.string.order_history));
        mPager.setAdapter(pagerAdapter);
        mPager.addOnPageChangeListener(this);
        int selectedTab = DEFAULT_SELECTED_TAB;
        // Restores the tab saved by onSaveInstanceState, falling back to trade history.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(SELECTED_TAB_STATE_KEY, DEFAULT_SELECTED_TAB);
        }


        mPager.setCurrentItem(selectedTab);
        // Called directly so the starting tab is tagged even when setCurrentItem changes nothing,
        // as with the default tab 0.
        onPageSelected(selectedTab);
    }

    @Override
    public void tradingAccountSwitched(String accountId) {
        super.tradingAccountSwitched(accountId);
        if (getController().isMultipleAccount()) {
            applyFilter(accountId);
        }
    }

    @Override
    public void clientAccountSwitched(String accountName) {
        super.clientAccountSwitched(accountName);
        if (!getController().isMultipleAccount()) {
            applyFilter(getSessionSettings().getCurrentAccountId());
        }
    }

    private void applyFilter(String accountId) {
        StaticViewPagerAdapter pagerAdapter = (StaticViewPagerAdapter) mPager.getAdapter();
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Each page added in buildLayout must be a BaseHistoryFragment, or this cast
                // throws.
                BaseHistoryFragment fragment = (BaseHistoryFragment) pagerAdapter.getItem(i);
                fragment.applyFilter(accountId);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Falls back to the default tab if the pager was never built.
        outState.putInt(SELECTED_TAB_STATE_KEY, mPager == null ? DEFAULT_SELECTED_TAB : mPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the shared main-screen handling instead of simply finishing the
        // activity.
        ActivityHelper.onMainScreenBackPressed(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do here
    }

    @Override
    public void onPageSelected(int position) {
        // Positions other than the two tab constants are not tagged.
        if (position == TRADE_HISTORY_FRAGMENT) {
            LocalyticsUtils.tagPageViewedEvent("Trade History");
        } else if (position == ORDER_HISTORY_FRAGMENT) {
            LocalyticsUtils.tagPageViewedEvent("Order History");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do here
    }
}
