/*
 * Hosts a ticket for one market as tabs in a pager: index 0 is the trade page, index 1 the order
 * page, and an optional index 2 the linked one-cancels-other (OCO) order page. buildLayout reads
 * the market, order and signal extras from the launching intent and fills the adapter. When only
 * the order page is wanted, it puts an empty placeholder at index 0 so the fixed index constants
 * still line up. While resumed it streams prices for the market and forwards each matching tick to
 * the deal fragments. It also answers OCO callbacks from the order page by adding, removing,
 * filling or submitting the page at index 2.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.DealTicketPagerAdapter;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StateViewPager;
import com.garvatix.signals.ui.entities.UISignal;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Screen to compose trades or orders.
 */
public class DealTicketActivity extends BaseTradeActivity implements MarketStreamingListener,
        OrderDealFragment.ControlOCOListener, ViewPager.OnPageChangeListener {

    /**
     * These fixed pager indices hold only because buildLayout fills index 0 with a real trade page
     * or an empty placeholder before the order page is added.
     */
    public final static int TRADE_FRAGMENT = 0;
    public final static int ORDER_FRAGMENT = 1;
    public final static int OCO_FRAGMENT = 2;

    private StateViewPager viewPager;

    private DealTicketPagerAdapter adapter;

    private View mProgressIndicator;

    private View root;

    private TabLayout tabLayout;

    /**
     * Set from the disable_ticket_change extra; once true, both setTabEnabled variants force tabs
     * to disabled, so tabs cannot be re-enabled on this screen.
     */
    private boolean changeTicketTypeProhibited = false;

    /**
     * Trade and order pages; an adapter count above this means an OCO page sits at OCO_FRAGMENT.
     */
    private final static int ADAPTER_COUNT_WITHOUT_OCO = 2;

    /**
     * True when the intent carries an order_bean extra, meaning an existing order is being edited
     * and the trade tab is disabled.
     */
    private boolean orderEditingMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On landscape tablets the window attributes become a 380dp panel on the end side over a
        // background dimmed by 0.75.
        if (isLandscape() && Common.isTablet(this)) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.75f;
            params.width = Common.dpToPx(380, this);
            params.gravity = Gravity.END;
        }
        TypedArray srcCityIndex = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);
        srcCityIndex.recycle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for ticks before starting the stream and asking for the cached price, so the
        // first update, cached or live, reaches marketUpdated.
        getController().addMarketStreamingListener(this);
        getController().streamMarket(info.getMarketId(), true);
        getController().requestMarketStreamingCache(this, new int[]{info.getMarketId()});
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirror of onResume: stops this market's stream and unregisters, so no ticks are handled
        // while paused.
        getController().streamMarket(info.getMarketId(), false);
        getController().removeMarketStreamingListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onWindowFocusChanged, which stops the DEAL_TICKET measurement on every focus
        // change, gained or lost; here it is cancelled when the screen stops.
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String from = intent.getStringExtra("com.garvatix.ifx.intent_extra.trade_origin");
        // Only a new intent whose trade origin equals "actionTrade", ignoring case, replaces the
        // current one and rebuilds; any other new intent is ignored. setIntent comes first so
        // later getIntent calls read the new extras.
        if (from != null && from.equalsIgnoreCase("actionTrade")) {
            setIntent(intent);
            rebuildLayout();
        }
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_deal_tickets);
        initiateSignalExpandedViews();
        ApiStopLimitOrderDTO orderBean = (ApiStopLimitOrderDTO) getIntent()
                .getSerializableExtra("com.garvatix.ifx.intent_extra.order_bean");
        // A missing market extra is replaced by an empty DTO, so getMarketId, setTitle and the
        // streaming calls do not hit a null info.
        info = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
        if (info == null) {
            info = new ApiMarketInformationDTO();
        }
        // Editing mode depends on the key being present, not on its value; orderBean is
        // dereferenced only in that mode below.
        orderEditingMode = getIntent().hasExtra("com.garvatix.ifx.intent_extra.order_bean");
        if (getIntent().getExtras() != null && getIntent().hasExtra("extra_signal")) {
            signalMode = true;
            signal = (UISignal) getIntent().getExtras().getParcelable("extra_signal");
            startRemainingView(signal);
        }
        adapter = new DealTicketPagerAdapter(getSupportFragmentManager());
        // In signal mode, opening from the order dialog gives a placeholder plus the order page;
        // otherwise the adapter gets only the trade page, so the count is 2 or 1.
        if (signalMode) {
            if (getIntent().getBooleanExtra("open_from_order_dialog", false)) {
                adapter.addFragment(new Fragment(), "");
                Fragment fragment = OrderDealFragment.createInstance(getIntent().getExtras());
                adapter.addFragment(fragment, getString(R.string.order));
            } else {
                Fragment fragment = TradeFragment.createInstance(getIntent().getExtras());
                adapter.addFragment(fragment, getString(R.string.trade));
            }
        } else {
            // Editing an order keeps index 0 filled with a placeholder so the order page still
            // lands at ORDER_FRAGMENT; a new ticket gets a real trade page there.
            if (orderEditingMode) {
                // empty placeholder in place of the Trade tab
                adapter.addFragment(new Fragment(), "");
                //LOCALYTICS TAGGING
                LocalyticsUtils.tagPageViewedEvent("Order Detail screen");
            } else {
                Fragment fragment = TradeFragment.createInstance(getIntent().getExtras());
                adapter.addFragment(fragment, getString(R.string.trade));
            }
            Fragment fragment = OrderDealFragment.createInstance(getIntent().getExtras());
            adapter.addFragment(fragment, getString(R.string.order));
        }
        viewPager = findViewById(com.dralevan.investforex.R.id.viewPager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        boolean goToOrderTab = getIntent().getBooleanExtra("open_from_order_dialog", false);
        if (goToOrderTab) {
            viewPager.setCurrentItem(ORDER_FRAGMENT);
        }
        // Standalone means the intent carries a main order id; signal mode never counts as
        // standalone. In editing mode, a standalone ticket scrolls to a linked OCO page if one is
        // added; otherwise it opens on the order page.
        boolean orderStandalone = getIntent().hasExtra("com.garvatix.ifx.intent_extra.main_order_id");
        if (signalMode) {
            orderStandalone = false;
        }

        if (orderEditingMode) {
            // A page is added only if the edited order has a linked OCO order, since addOCO
            // returns early on null.
            addOCO(orderBean.getOcoOrder(), orderStandalone);
        }

        mProgressIndicator = findViewById(com.dralevan.investforex.R.id.indicator);
        tabLayout = findViewById(com.dralevan.investforex.R.id.tabLayout);
        // Tabs must be built from the pager before any setTabEnabled call, because those calls
        // reach into the tab strip's child views.
        tabLayout.setupWithViewPager(viewPager);

        // disable Trade Tab
        if (orderEditingMode) {
            setTabEnabled(TRADE_FRAGMENT, false);
            if (!orderStandalone)
                viewPager.setCurrentItem(ORDER_FRAGMENT);
        }

        setTitle(info.getName());
        root = findViewById(R.id.root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Keyboard heuristic based on the gap between the window's root view and this
                // layout, checked on every layout pass. For example, 1920px minus 1200px gives
                // 720px, which is above 100dp (300px at density 3), so the keyboard counts as
                // shown.
                int heightDiff = root.getRootView().getHeight() - root.getHeight();
                boolean isShown = heightDiff > Common.dpToPx(100, root.getContext());
                notifyKeyboardStateChanged(isShown);
            }
        });
        enableAccountButton(false);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getBooleanExtra("disable_ticket_change", false)) {
            changeTicketTypeProhibited = true;
            // Disables every tab; the flag set just before makes this permanent.
            setTabEnabled(false);
        }
        mProgressIndicator.setVisibility(View.GONE);
        // A start on the order tab was already reported, because setCurrentItem ran after the
        // listener was added. A pager left on index 0 reports nothing, so the trade page is tagged
        // here by hand.
        if (viewPager.getCurrentItem() == TRADE_FRAGMENT) {
            onPageSelected(viewPager.getCurrentItem());
        }
        if (signalMode) {
            // In signal mode the trade tab is locked even when it is the only page.
            setTabEnabled(TRADE_FRAGMENT, false);
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
        ActivityHelper.showMenuItem(R.id.tradeSettings, menu, true);
    }

    public void setTabEnabled(boolean isEnabled) {
        // The prohibition flag overrides any request to enable; the pager itself gets the same
        // enabled state as the tabs.
        isEnabled = isEnabled && !changeTicketTypeProhibited;
        viewPager.setEnabled(isEnabled);
        // Expects the TabLayout's first child to be the strip holding one view per tab.
        LinearLayout strip = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            setTabViewClickable(strip.getChildAt(i), isEnabled);
        }
    }

    public void setTabEnabled(int position, boolean isEnabled) {
        isEnabled = isEnabled && !changeTicketTypeProhibited;
        viewPager.setEnabled(isEnabled);
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        // Position indexes the tab strip directly, so it must be below the tab count.
        View tab = tabStrip.getChildAt(position);
        setTabViewClickable(tab, isEnabled);
    }

    private void setTabViewClickable(final View view, final boolean isEnabled) {
        view.setEnabled(isEnabled);
        // A disabled tab gets a listener that consumes every touch so taps cannot select it;
        // passing null on enable removes that listener.
        view.setOnTouchListener(!isEnabled ? new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        } : null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.tradeSettings) {
            // Trade settings need a login; in prelogin mode a login prompt is shown instead.
            if (Controller.getInstance().isPreloginMode()) {
                ActivityHelper.showLoginPrompt(this, R.string.login_prompt_manage_watchlists);
            } else {
                TradeSettingsActivity.launch(this, info);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void notifyKeyboardStateChanged(boolean isShown) {
        // Inclusive loop over indices 0 and 1 only, so an OCO page gets no keyboard notices; the
        // placeholder yields null and is skipped.
        for (int i = 0; i <= ADAPTER_COUNT_WITHOUT_OCO - 1; i++) {
            BaseDealFragment dealFragment = getDealFragment(i);
            if (dealFragment != null) {
                dealFragment.keyboardIsShown(isShown);
            }
        }
    }

    BaseDealFragment getDealFragment(int index) {
        StaticViewPagerAdapter adapter = (StaticViewPagerAdapter) viewPager.getAdapter();
        BaseDealFragment fragment = null;
        // Returns null for an out-of-range index or for a page that is not a BaseDealFragment,
        // such as the empty placeholder.
        if (index >= 0 && index < adapter.getCount() && adapter.getFragment(index) instanceof BaseDealFragment) {
            fragment = (BaseDealFragment) adapter.getFragment(index);
        }
        return fragment;
    }

    @Override
    protected void setColourScheme(int schemeIndex) {
        super.setColourScheme(schemeIndex);

        if (Common.isTablet(this)) {
            // Tablets switch to the dialog-style theme after the base colour scheme is applied.
            super.setTheme(R.style.ActivityDialog);
        }
    }

    @Override
    public void marketUpdated(StreamingPriceDTO marketBean) {
        // Ticks for other markets, or a null tick or market, are dropped.
        if (info == null || marketBean == null || info.getMarketId() != marketBean.getMarketId())
            return;

        // The bound is inclusive: 2 with an OCO page (indices 0 to 2), otherwise 1 (indices 0 and
        // 1).
        int count = hasOCORequest() ? ADAPTER_COUNT_WITHOUT_OCO : ADAPTER_COUNT_WITHOUT_OCO - 1;

        for (int i = 0; i <= count; i++) {
            BaseDealFragment dealFragment = getDealFragment(i);
            if (dealFragment != null) {
                dealFragment.marketUpdated(marketBean);
            }
        }
        if (signalMode)
            updateSignalExpanded(marketBean);
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> marketBeans) {
        if (marketBeans != null) {
            for (StreamingPriceDTO bean : marketBeans) {
                marketUpdated(bean);
            }
        }
    }

    @Override
    public int getMarketId() {
        return info.getMarketId();
    }

    @Override
    public void addOCO(String direction, int orderApplicability, long orderEndDate) {
        // Starts from the launch extras and marks them as OCO state with the good-till values and
        // direction received from the order page. order_bean is set to null so the new page is not
        // handed the edited order.
        Bundle bundle = getIntent().getExtras();
        bundle.putBoolean("extra_state_oco", true);
        bundle.putInt("OrderDealFragment_order_applicability", orderApplicability);
        bundle.putLong("OrderDealFragment_order_end_date", orderEndDate);
        bundle.putString("com.garvatix.ifx.intent_extra.trade_direction", direction);
        bundle.putSerializable("com.garvatix.ifx.intent_extra.order_bean", null);

        addOCOFragment(bundle, true);
    }

    private void addOCO(ApiStopLimitOrderDTO orderBean, boolean scroll) {
        if (orderBean == null) {
            return;
        }
        // Same as the public variant, but the existing linked order is passed as oco_order_bean,
        // and scrolling follows the caller's flag.
        Bundle bundle = getIntent().getExtras();
        bundle.putBoolean("extra_state_oco", true);
        bundle.putSerializable("com.garvatix.ifx.intent_extra.oco_order_bean", orderBean);
        bundle.putSerializable("com.garvatix.ifx.intent_extra.order_bean", null);

        addOCOFragment(bundle, scroll);
    }

    private void addOCOFragment(Bundle bundle, boolean shouldScroll) {
        OrderDealFragment fragment = OrderDealFragment.createInstance(bundle);
        // The order tab is retitled and the new page appended after it. notifyDataSetChanged lets
        // the pager and tabs see the extra page before scrolling to OCO_FRAGMENT.
        adapter.setFragmentTitle(ORDER_FRAGMENT, getString(R.string.order1));
        adapter.addFragment(fragment, getString(R.string.order2));
        adapter.notifyDataSetChanged();
        if (shouldScroll) {
            viewPager.setCurrentItem(OCO_FRAGMENT);
        }
    }

    @Override
    public void cancelOCO() {
        // Moves off the OCO page before removing it, then restores the plain order title and has
        // the order page refresh its OCO controls.
        viewPager.setCurrentItem(ORDER_FRAGMENT);
        adapter.setFragmentTitle(ORDER_FRAGMENT, getString(R.string.order));
        adapter.removeFragment(OCO_FRAGMENT);
        adapter.notifyDataSetChanged();
        ((OrderDealFragment) adapter.getFragment(ORDER_FRAGMENT)).updateOCOModeUI();
    }

    @Override
    public NewStopLimitOrderRequestDTO getOCORequest() {
        if (hasOCORequest()) {
            // Returns null when no third page exists; otherwise the request is built from the OCO
            // page's fields.
            return ((OrderDealFragment) adapter.getFragment(OCO_FRAGMENT)).completeFillOrderRequest();
        }
        return null;
    }

    @Override
    public void doOrderOCOTrade() {
        OrderDealFragment orderFragment = (OrderDealFragment) adapter.getFragment(ORDER_FRAGMENT);
        // Submission goes through the main order page: if valid, it updates an edited order or
        // places a new one, passing true; if invalid, the pager shows the order page.
        if (orderFragment.validate()) {
            if (orderFragment.isInEditingMode()) {
                orderFragment.requestUpdateOrder(true, false);
            } else {
                orderFragment.doTrade(true);
            }
        } else {
            viewPager.setCurrentItem(ORDER_FRAGMENT);
        }
    }

    @Override
    public void updateOrderOCOTrade() {
        ((OrderDealFragment) adapter.getFragment(ORDER_FRAGMENT)).requestUpdateOrder(true, true);
    }

    @Override
    public boolean hasOCORequest() {
        // True exactly when a third page exists.
        return adapter.getCount() > ADAPTER_COUNT_WITHOUT_OCO;
    }

    @Override
    public boolean hasOCOOrder() {
        OrderDealFragment fragment = (OrderDealFragment) adapter.getFragment(OCO_FRAGMENT);
        return fragment != null;
    }

    @Override
    public boolean isTradeMadeFromOCO() {
        // A trade counts as made from OCO only while the OCO page is the visible one.
        return viewPager.getCurrentItem() == OCO_FRAGMENT;
    }

    @Override
    public void updateOCOGoodTill(int applicability, long endDate) {
        if (!hasOCORequest())
            return;
        OrderDealFragment fragment = (OrderDealFragment) adapter.getFragment(OCO_FRAGMENT);
        // The good-till values are written into the OCO page's existing arguments, and the page is
        // then told to refresh its widget.
        Bundle args = fragment.getArguments();
        args.putInt("OrderDealFragment_order_applicability", applicability);
        args.putLong("OrderDealFragment_order_end_date", endDate);
        fragment.setArguments(args);
        fragment.updateOCOGoodTillWidgetState();
    }

    public Fragment getCurrentFragment() {
        return adapter.getFragment(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        /* No-op */
    }

    @Override
    public void onPageSelected(int position) {
        // Page views are tagged only for new tickets; editing mode was tagged once in buildLayout.
        if (!orderEditingMode) {
            if (position == TRADE_FRAGMENT) {
                LocalyticsUtils.tagPageViewedEvent("Trade ticket");
            } else if (position == ORDER_FRAGMENT) {
                LocalyticsUtils.tagPageViewedEvent("Order ticket");
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        /* No-op */
    }

    @Override
    protected boolean shouldClearQueueInOnPause() {
        return false;
    }

    @Override
    public void connectionStatusChanged(byte oldStatus, byte newStatus) {
        // reconnected after a connection attempt
        if (oldStatus == CommonController.STATE_CONNECTION_WAITING_FOR_NETWORK && newStatus == CommonController.STATE_CONNECTION_LOGGED_IN) {
            // Only the change from waiting-for-network to logged-in reaches the trade page; the
            // instanceof check skips the placeholder at index 0.
            Fragment tradeFragment = adapter.getFragment(TRADE_FRAGMENT);
            if (tradeFragment instanceof TradeFragment) {
                ((TradeFragment) tradeFragment).connectionChangedToConnected();
            }
        }
        super.connectionStatusChanged(oldStatus, newStatus);
    }

    @Override
    public boolean fullRebuildRequired() {
        return false;
    }

    private void notifyOnSettingsClicked() {
        for (int i = 0; i <= ADAPTER_COUNT_WITHOUT_OCO - 1; i++) {
            BaseDealFragment dealFragment = getDealFragment(i);
            if (dealFragment != null) {
                dealFragment.onSettingsClicked();
            }
        }
    }
}
