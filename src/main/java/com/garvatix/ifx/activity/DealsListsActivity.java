/*
 * Shows open positions and active orders as two tabs of a pager, and keeps the title, highlighted
 * menu action and analytics in step with the visible tab. The starting tab comes from the
 * orders-mode extra, then is overridden by a saved index from saved state or intent extras if that
 * index is in range. Account switches are passed on as a filter to both list fragments.
 */
package com.garvatix.ifx.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.google.android.material.tabs.TabLayout;

/**
 * Specific activity to contain list of opened positions and active orders
 */
public class DealsListsActivity extends ThemeLanguageAwareActivity implements ViewPager.OnPageChangeListener {

    /**
     * Key for the selected tab index, written in onSaveInstanceState and read back by
     * restoreState.
     */
    private static final String EXTRA_SELECTED_FRAGMENT = "com.garvatix.ifx.activity.DealsListsActivity.EXTRA_SELECTED_FRAGMENT";
    /**
     * Only the presence of this extra matters; it opens the orders tab.
     */
    public static final String EXTRA_ORDERS_MODE = "com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE";

    public final static int POSITIONS_FRAGMENT = 0;
    public final static int ORDERS_FRAGMENT = 1;

    private ViewPager viewPager;

    private StaticViewPagerAdapter adapter;

    /**
     * -1 means nothing to restore; it is reset to -1 once applied, so a later rebuild does not
     * reapply it.
     */
    private int restoredSelectedItem = -1;

    private TabLayout tabLayout;

    @Override
    protected void onStart() {
        super.onStart();
        Controller controller = Controller.getInstance();
        // Orders are reloaded at most once per return from background, because the flag is cleared
        // right after the reload.
        if (controller.shouldReloadOrdersAfterBackground()) {
            controller.reloadOrders();
            controller.setReloadOrdersState(false);
        }
    }

    @Override
    protected void buildLayout(final Bundle savedState) {
        setContentView(R.layout.screen_two_tabs_layouts);
        // Saved state takes precedence over the intent extras, so after recreation the tab the
        // user left is reopened.
        restoreState(savedState != null ? savedState : getIntent().getExtras());

        adapter = new StaticViewPagerAdapter(getSupportFragmentManager());
        BaseDealListFragment fragment = PositionsListFragment.createInstance();
        adapter.addFragment(fragment, getString(R.string.open_positions));
        // Each list fragment restores its own state from the same saved bundle.
        if (savedState != null)
            fragment.onRestoreFragment(savedState);

        fragment = OrderListFragment.createInstance();
        adapter.addFragment(fragment, getString(R.string.active_orders));
        if (savedState != null)
            fragment.onRestoreFragment(savedState);

        viewPager = (ViewPager) findViewById(R.id.searchPager);
        viewPager.setAdapter(adapter);

        // Title and highlighted menu action are set for the starting tab; the listener is added
        // only afterwards, so this jump is not reported.
        if (getIntent().hasExtra(EXTRA_ORDERS_MODE)) {
            viewPager.setCurrentItem(ORDERS_FRAGMENT);
            setTitle(getString(R.string.menu_orders));
            setActionSelected(R.id.menu_orders);
        } else {
            setActionSelected(R.id.menu_positions);
            setTitle(R.string.positions);
        }
        viewPager.addOnPageChangeListener(this);
        // The restored index is applied only in the range 0 to count minus 1, here 0 or 1; for
        // example, a saved 1 opens orders even without the orders-mode extra.
        if (restoredSelectedItem >= 0 && restoredSelectedItem < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(restoredSelectedItem);
            restoredSelectedItem = -1;
        }

        tabLayout = (TabLayout) findViewById(com.dralevan.investforex.R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // Called by hand because the pager reports nothing for the page it starts on, so title,
        // menu and analytics are set for it here.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SELECTED_FRAGMENT, viewPager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restoreState only records the index; it takes effect the next time buildLayout runs.
        restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.onMainScreenBackPressed(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void restoreState(Bundle bundle) {
        if (bundle != null) {
            restoredSelectedItem = bundle.getInt(EXTRA_SELECTED_FRAGMENT, -1);
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        /* No-op */
    }

    @Override
    public void onPageSelected(int position) {
        String category = "Trading Platform";
        String action = "Workspace Configuration";
        String legalPartyRef = Controller.getInstance().getLegalPartyUniqueReference();
        // Any position other than POSITIONS_FRAGMENT is treated as the orders tab.
        if (position == POSITIONS_FRAGMENT) {
            setTitle(getString(R.string.positions));
            setActionSelected(R.id.menu_positions);
            TrackingUtils.sendUserEvent(category, action, "Positions", legalPartyRef);
            AppAnalyzer.start(AppAnalyzer.getPositionAndOrdersKey(this));
            LocalyticsUtils.tagPageViewedEvent("Positions");
            Controller.getInstance().setCurrentScreen("screenPositionList");
        } else {
            setTitle(getString(R.string.menu_orders));
            setActionSelected(R.id.menu_orders);
            TrackingUtils.sendUserEvent(category, action, "Orders", legalPartyRef);
            AppAnalyzer.start(AppAnalyzer.KEY_ORDERS_LOAD);
            LocalyticsUtils.tagPageViewedEvent("Orders");
            Controller.getInstance().setCurrentScreen("screenOrderList");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        /* No-op */
    }

    @Override
    public void tradingAccountSwitched(String accountId) {
        super.tradingAccountSwitched(accountId);
        // With multiple accounts, a trading-account switch filters both lists by the new account
        // id; a client-account switch filters by the session's current account only when there is
        // a single account.
        if (getController().isMultipleAccount()) {
            applyFilter(accountId);
        }
    }

    @Override
    public void clientAccountSwitched(String newAccountName) {
        super.clientAccountSwitched(newAccountName);
        if (!getController().isMultipleAccount()) {
            applyFilter(getSessionSettings().getCurrentAccountId());
        }
    }

    private void applyFilter(String accountId) {
        // adapter is null before buildLayout runs; every page is cast to BaseDealListFragment,
        // which holds because only the two list fragments are added.
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                ((BaseDealListFragment) adapter.getItem(i))
                        .applyFilter(accountId);
            }
        }
    }

    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }
}
