/*
 * Runs the dashboard screen: an account summary of five stat boxes, short lists of open positions,
 * active orders and one watchlist, and a list of banners. buildLayout finds the views and sets
 * click routes. onResume registers this activity with the Controller singleton, builds fresh
 * adapters and requests data. Callbacks such as updateOpenPositions, updateOrders and
 * updateWatchlists fill the adapters, then request market information, cached prices and live
 * streaming for the adapters' market ids, and price callbacks push updates into them. onPause
 * removes those registrations and unsubscribes from all markets. In prelogin mode positions and
 * orders are skipped. Each list swaps visibility with its own loading indicator, and the login
 * metric stops once all three lists are shown.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.BannersAdapter;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.OrdersAdapter;
import com.garvatix.ifx.activity.recycle.PositionsAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.bean.TradeAccountMarginDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.BannerUpdateListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.StatsSwappingView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as listener for every Controller callback it registers for. The view fields assigned in
 * buildLayout are used without null checks by the later callbacks, so those fields must be set
 * before any callback arrives.
 */
public class DashboardActivity extends ThemeLanguageAwareActivity implements
        BaseRecyclerAdapter.OnItemClickListener, OpenPositionsListener,
        MarketStreamingListener, OrdersListListener, OrderResultListener,
        OrderStreamingListener, WatchlistsListener, MarketsListListener,
        TradeMarginListener, BannerUpdateListener, BannersAdapter.OnBannerClickListener {
    /**
     * Tags passed to setLoadingIndicatorVisible to pick which list and indicator pair to toggle.
     */
    private static final int POSITIONS = 1;
    private static final int ORDERS = 2;
    private static final int WATCHLIST = 3;
    /**
     * Mutable and static, so it is shared by every instance. buildLayout raises it to 5 on tablets
     * and nothing here lowers it again. It caps how many watchlist ids are given to the watchlist
     * adapter.
     */
    public static int DASHBOARD_ITEMS_LIMIT = 3;
    /**
     * The watchlist on display. It is either an entry of watchlists chosen by moveToWatchlist or a
     * synthetic list from createPopularWatchlist, and it may be null. getMarketIds reads its
     * items.
     */
    protected ApiClientAccountWatchlistDTO mWatchlist;
    private PositionsAdapter mPositionsAdapter;
    private OrdersAdapter mOrdersAdapter;
    private MarketAdapter mWatchlistAdapter;
    private IfxRecyclerView mPositionsList;
    private IfxRecyclerView mOrdersList;
    private IfxRecyclerView mWatchlistList;
    private View mPositionsLoadingIndicator;
    private View mOrdersLoadingIndicator;
    private View mWatchlistsLoadingIndicator;
    private TextView mOrdersEmptyView;
    private TextView mWatchlistName;
    private TextView mPositionsEmptyView;
    private View mWarning;
    /**
     * Last non-empty array from updateWatchlists. moveToWatchlist searches it by id.
     */
    private ApiClientAccountWatchlistDTO[] watchlists;
    /**
     * Raw orders from the last updateOrders. onItemClick scans it to find the main order of an OCO
     * order.
     */
    private ApiStopLimitOrderDTO[] orders;
    private RecyclerView bannersList;
    private BannersAdapter bannersAdapter;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_dashboard);

        LocalyticsUtils.tagPageViewedEvent("Dashboard");
        // One decoration instance is shared by all three lists.
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(this, 1);
        // Once set to 5 here, the static limit also applies to any later instance.
        if (Common.isTablet(this)) {
            DASHBOARD_ITEMS_LIMIT = 5;
        }
        mPositionsEmptyView = (TextView) findViewById(R.id.emptyPositions);
        mOrdersEmptyView = (TextView) findViewById(R.id.emptyOrders);
        // Kept local because it is only handed to the watchlist RecyclerView.
        View mWatchlistEmptyView = findViewById(R.id.emptyWatchlist);

        CardView openPositionsButton = (CardView) findViewById(R.id.openPositionsCard);
        openPositionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(DashboardActivity.this,
                        DealsListsActivity.class);
                // CLEAR_TOP reuses an existing DealsListsActivity in the back stack instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        CardView activeOrdersButton = (CardView) findViewById(R.id.activeOrdersCard);
        activeOrdersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(DashboardActivity.this,
                        DealsListsActivity.class);
                // A boolean extra that opens the deals screen on its orders side rather than
                // positions.
                intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        CardView watchlistButton = (CardView) findViewById(R.id.defWatchlistCard);
        watchlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(DashboardActivity.this, WatchListActivity.class);
                // mWatchlist can still be null before any watchlist loads. In that case no id
                // extra is sent.
                if (DashboardActivity.this.mWatchlist != null) {
                    intent.putExtra("extra_watchlist_id", DashboardActivity.this.mWatchlist.getWatchlistId());
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        mPositionsLoadingIndicator = findViewById(R.id.positionsLoadingIndicator);
        mOrdersLoadingIndicator = findViewById(R.id.ordersLoadingIndicator);
        mWatchlistsLoadingIndicator = findViewById(R.id.watchlistLoadingIndicator);

        mPositionsList = (IfxRecyclerView) findViewById(R.id.positionsList);
        mPositionsList.setEmptyView(mPositionsEmptyView);
        // Each list needs its own LayoutManager because RecyclerView does not allow one manager to
        // be attached to two views.
        mPositionsList.setLayoutManager(createLayoutManager());
        mPositionsList.addItemDecoration(itemDecoration);

        mOrdersList = (IfxRecyclerView) findViewById(R.id.ordersList);
        mOrdersList.setEmptyView(mOrdersEmptyView);
        mOrdersList.setLayoutManager(createLayoutManager());
        mOrdersList.addItemDecoration(itemDecoration);

        mWatchlistList = (IfxRecyclerView) findViewById(R.id.watchlist);
        mWatchlistList.setEmptyView(mWatchlistEmptyView);
        // The watchlist uses a plain manager without the auto-measure that createLayoutManager
        // enables.
        mWatchlistList.setLayoutManager(new LinearLayoutManager(this));
        mWatchlistList.addItemDecoration(itemDecoration);

        mWatchlistName = (TextView) findViewById(R.id.watchlistName);
        setTitle(R.string.dashboard);
        bannersList = (RecyclerView) findViewById(R.id.bannersList);
        bannersList.setLayoutManager(new LinearLayoutManager(this));
        mWarning = findViewById(R.id.warning);
        mWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the account page's funding section. This is the action behind the margin
                // warning that getText toggles.
                final Intent browserIntent = HTMLAccountPageActivity.makeIntent(DashboardActivity.this, "funding");
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LocalyticsUtils.myAccountRoutesEvent("Dashboard banner");
                startActivity(browserIntent);
            }
        });

        setActionSelected(R.id.menu_dashboard);
        // Runs after the views exist because it looks up the PII banner views.
        updatePiiWarningState();
        prepareBannerAdapter();
    }

    @Override
    protected void updatePiiWarningState() {
        super.updatePiiWarningState();
        final View piiWarning = findViewById(R.id.pii_warning);
        if (getController().needShownPIIMessage() && !getSessionSettings().isPiiMessageExecuted(getController().getClientAccountId() + "")) {

            piiWarning.setVisibility(View.VISIBLE);
            final TextView message = (TextView) findViewById(R.id.pii_warning_message);
            // Picks one of three texts from the day count. For example, 20 gives the low text, 45
            // the middle one and 90 the high one. The boundaries 30 and 60 fall in the lower band.
            final int remainingDays = getController().getPIIMessageOverdueInDays();
            if (remainingDays <= 30) {
                message.setText(R.string.piis_confirmation_message_low);
            } else if (remainingDays <= 60) {
                message.setText(R.string.piis_confirmation_message);
            } else {
                message.setText(R.string.piis_confirmation_message_hight);
            }
            piiWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String url = getController().getMobileMyAccountPiiURL();
                    if (!TextUtils.isEmpty(url)) {
                        // The template's {0} and {1} are replaced with the URL-encoded session id
                        // and user name. The one-argument encode uses the platform default
                        // charset.
                        url = url.replace("{0}", URLEncoder.encode(getController().getSessionId()))
                                .replace("{1}", URLEncoder.encode(getController().getClientAccountUserName()));
                        Intent webIntent = new Intent(DashboardActivity.this, WebViewActivity.class);
                        webIntent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", url);
                        webIntent.putExtra("com.garvatix.ifx.activity.WebViewActivity.USE_HTML_TITLE", true);
                        webIntent.putExtra("com.garvatix.ifx.activity.WebViewActivity.SHOW_BACK_BUTTON", true);
                        LocalyticsUtils.myAccountRoutesEvent("PII banner");
                        startActivity(webIntent);

                    }
                    // The banner is marked handled even when the URL is empty, so one tap always
                    // dismisses it. The recursive call then takes the hide branch.
                    getSessionSettings().setPiiMessageExecuted(getController().getClientAccountId() + "");
                    piiWarning.setVisibility(View.GONE);
                    updatePiiWarningState();
                }
            });
        } else {
            piiWarning.setVisibility(View.GONE);
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        // The email menu item is hidden on this screen.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The watchlist indicator goes on first because the watchlist is requested on every
        // resume, including in prelogin mode.
        setLoadingIndicatorVisible(true, WATCHLIST);
        getController().addMarketsListListener(this);

        getController().addMarketInformationListener(this);
        // Trade margin streams when margin is shown, or when the Controller does not compute
        // streaming data itself.
        if (!Controller.calculateStreamingData || getController().showMargin()) {
            getController().streamTradeMargin(true);
        }

        // New empty adapters on each resume replace whatever the lists held before the last pause,
        // until fresh data arrives.
        preparePositionsAdapter();
        prepareOrdersAdapter();
        getController().addWatchlistsListener(this);
        requestWatchlists();
        final Controller controller = Controller.getInstance();

        if (!controller.isPreloginMode()) {
            // position and orders
            setLoadingIndicatorVisible(true, ORDERS);
            setLoadingIndicatorVisible(true, POSITIONS);
            controller.addOpenPositionsListener(this);
            controller.setCurrActionState((byte) 9);
            controller.addOrderListListener(this);
            controller.addOrderStreamingListener(this);
            controller.addDmaOrderStreamingListener(this);
            controller.addOrderResultListener(this);
            controller.addTradeMarginListener(this);
            controller.requestConversionRatesForFxMarkets();

            if (!Controller.calculateStreamingData || getController().showMargin()) {
                getController().streamTradeMargin(true);
            }
            // Only orders are requested here. Positions are requested in onPostResume.
            requestOrders(getSessionSettings().getCurrentAccountId());
        } else {
            setLoadingIndicatorVisible(false, ORDERS);
            setLoadingIndicatorVisible(false, POSITIONS);
            // In prelogin mode both lists stay empty and their empty views show a login prompt in
            // place of loading.
            mPositionsEmptyView.setText(R.string.login_prompt_trading_activity);
            mOrdersEmptyView.setText(R.string.login_prompt_trading_activity);
        }

        controller.addMarketInformationListener(this);
        controller.addMarketStreamingListener(this);
        // Requests cached prices for this listener so the lists can show prices before live ticks
        // arrive.
        controller.requestMarketStreamingCache(this);
        // The banner listener is a single slot that onPause sets back to null.
        controller.setBannerListener(this);
        requestBannersState();
    }

    @Override
    protected void onPostResume() {
        // Position streaming and the positions request are skipped in prelogin mode, matching the
        // registrations made in onResume.
        super.onPostResume();
        if (!getController().isPreloginMode()) {
            if (mPositionsAdapter != null) {
                Controller.getInstance().streamMarket(mPositionsAdapter.getMarketIds(), true);
            }
            requestPositions(getSessionSettings().getCurrentAccountId());
        }
    }

    @Override
    protected void onPause() {
        // Undoes the registrations of onResume. The listeners that are only added when logged in
        // are only removed when logged in.
        super.onPause();
        final Controller controller = Controller.getInstance();

        if (!controller.isPreloginMode()) {
            controller.streamTradeMargin(false);
            controller.removeOpenPositionsListener(this);
            controller.removeOrderListListener(this);
            controller.removeOrderStreamingListener(this);
            controller.removeDmaOrderStreamingListener(this);
            controller.removeOrderResultListener(this);

            controller.removeTradeMarginListener(this);
        }
        controller.removeMarketsListListener(this);
        controller.removeMarketInformationListener(this);
        // Drops every market subscription made through the Controller, including those from the
        // three lists.
        controller.unsubscribeFromAllMarkets();
        controller.removeMarketStreamingListener(this);
        controller.removeWatchlistsListener(this);
        controller.setBannerListener(null);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the login timing when the screen stops before all three lists have become
        // visible.
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    public void onBackPressed() {
        // Back on this main screen is handled by the shared helper, not by the default finish.
        ActivityHelper.onMainScreenBackPressed(this);
    }

    @Override
    public void updateAccountSummary(ClientAccountMarginDTO accountSummaryBean) {
        // The listener callback reuses the general method with this activity as the target.
        updateAccountSummary(this, accountSummaryBean);
    }

    /**
     * Works on any ThemeLanguageAwareActivity passed in. Every view lookup is null-checked, so a
     * layout without a given box just skips it. A null summary leaves all boxes unchanged.
     */
    public void updateAccountSummary(final ThemeLanguageAwareActivity activity, final ClientAccountMarginDTO accountSummaryBean) {
        if (accountSummaryBean == null) {
            return;
        }
        View switchAccountsView = activity.findViewById(R.id.accountSelector);
        if (switchAccountsView != null) {
            // With linked or multiple accounts, the selector opens dialog 2. Otherwise it is made
            // inert and its background is removed so it no longer looks tappable.
            if (Controller.getInstance().hasLinkedAccounts() || Controller.getInstance().isMultipleAccount()) {
                switchAccountsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showDialog(2);
                    }
                });
            } else {
                switchAccountsView.setOnClickListener(null);
                switchAccountsView.setClickable(false);
                switchAccountsView.setBackgroundDrawable(null);
            }
        }
        TextView summaryBoxCashLabel = (TextView) activity.findViewById(R.id.summaryBoxCashLabel);
        if (summaryBoxCashLabel != null) {
            summaryBoxCashLabel.setText(getCaption(activity, 1));
        }
        // Each box gets a slot index from 0 to 4, and initStatView remaps it through getCFOField.
        // For example, summaryBoxCash passes 1, which becomes field 4.
        initStatView(activity.findViewById(R.id.summaryBoxMargin), accountSummaryBean, 0);
        initStatView(activity.findViewById(R.id.summaryBoxCash), accountSummaryBean, 1);
        initStatView(activity.findViewById(R.id.summaryBoxPnL), accountSummaryBean, 2);
        initStatView(activity.findViewById(R.id.summaryBoxTradingResources), accountSummaryBean, 3);
        initStatView(activity.findViewById(R.id.summaryBoxNetEquity), accountSummaryBean, 4);
        // The Navi texts use the raw field indices without remapping, so summaryBoxCashNavi shows
        // cash through field 1. Field 0 also toggles this dashboard's margin warning.
        setText(activity, R.id.summaryBoxCashNavi, getText(accountSummaryBean, 1));
        setText(activity, R.id.summaryBoxMarginNavi, getText(accountSummaryBean, 0));
        setText(activity, R.id.summaryBoxPnLNavi, getText(accountSummaryBean, 2));
        setText(activity, R.id.summaryBoxTradingResourcesNavi, getText(accountSummaryBean, 3));
        setText(activity, R.id.summaryBoxNetEquityNavi, getText(accountSummaryBean, 4));
    }

    /**
     * Static, null-safe setter: an id missing from the activity's layout is ignored.
     */
    public static void setText(Activity activity, int id, CharSequence text) {
        TextView textView = (TextView) activity.findViewById(id);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Colours the profit and loss text from the theme's DashboardAttrs. Index 1 is used for zero
     * equity, 2 for positive and 0 for negative, each falling back to dark grey rgb(55,55,55).
     */
    public void setTextColor(StatsSwappingView profitLossView, ClientAccountMarginDTO accountSummaryBean) {
        if (profitLossView == null) {
            return;
        }
        final TypedArray attr = this.obtainStyledAttributes(R.styleable.DashboardAttrs);

        if (accountSummaryBean.getOpenTradeEquity() == 0) {
            profitLossView.setTextColor(attr.getColor(1, Color.rgb(55, 55, 55)));
        } else {
            if (accountSummaryBean.getOpenTradeEquity() > 0) {
                profitLossView.setTextColor(attr.getColor(2, Color.rgb(55, 55, 55)));
            } else {
                profitLossView.setTextColor(attr.getColor(0, Color.rgb(55, 55, 55)));
            }
        }

        // TypedArray instances are pooled by the platform, so the array must be recycled after
        // use.
        attr.recycle();
    }

    private void initStatView(View statView, ClientAccountMarginDTO accountSummaryBean, int index) {
        if (statView == null) {
            return;
        }
        // Views of any other type are left untouched.
        if (statView instanceof StatsSwappingView) {
            final StatsSwappingView swappingView = (StatsSwappingView) statView;
            // The raw slot index is stored as the view's tag, while the field index holds the
            // remapped value.
            swappingView.setTag(index);
            final int field = getCFOField(index);
            swappingView.setFieldIndex(field);
            applyStatView(swappingView, accountSummaryBean);
            // Only the profit and loss slot, index 2, gets the sign-based colour.
            if (index == 2) {
                setTextColor(swappingView, accountSummaryBean);
            }
        }

    }

    /**
     * Remaps a summary index to the displayed field: 0→0, 1→4, 2→2, 3→3, 4→4. So the cash slot shows
     * net equity, and any value outside 0..4 gives -1.
     */
    public int getCFOField(int field) {
        if (field >= 0 && field <= 4) {
            return new int[]{0, 4, 2, 3, 4}[field];

        }
        return -1;
    }

    private void applyStatView(StatsSwappingView swappingView, ClientAccountMarginDTO accountSummaryBean) {
        // The caption follows the remapped field, so the cash slot is labelled net equity.
        swappingView.setCaption(getCaption(swappingView.getContext(), swappingView.getFieldIndex()));
        final String notAvailable = swappingView.getResources().getString(R.string.not_available);
        // Per-trading-account summaries show N/A for a negative account id. A summary for some
        // other account leaves the view's current text unchanged. Other summary types always set
        // the text.
        if (accountSummaryBean instanceof TradeAccountMarginDTO) {
            TradeAccountMarginDTO accountMargin = ((TradeAccountMarginDTO) accountSummaryBean);
            if (accountMargin.getTradingAccountId() >= 0) {
                // only values of the currently selected trading account are shown
                if (("" + accountMargin.getTradingAccountId()).equals(Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId())) {
                    swappingView.setText(getText(accountSummaryBean, swappingView.getFieldIndex()));
                }
            } else {
                swappingView.setText(notAvailable);
            }
        } else {
            swappingView.setText(getText(accountSummaryBean, swappingView.getFieldIndex()));
        }
    }

    private CharSequence getText(ClientAccountMarginDTO accountSummaryBean, int field) {
        switch (field) {
            case 0:
                // The warning shows only for a rounded indicator from 1 to 129. For example, 129.4
                // rounds to 129 and shows it, 129.6 rounds to 130 and hides it, and 0 hides it.
                long indicator = Math.round(accountSummaryBean.getMarginIndicator());
                if (0 < indicator && indicator < 130) {
                    mWarning.setVisibility(View.VISIBLE);
                } else {
                    mWarning.setVisibility(View.GONE);
                }
                return Common.formatMoney(accountSummaryBean.getMargin());
            case 1:
                return Common.formatMoney(accountSummaryBean.getCash());
            case 2:
                // Profit and loss is the only value formatted with the client account's currency
                // code.
                return Common
                        .formatMoneyWithCurrencyCode(Controller.getInstance().getClientAccountCurrency(), accountSummaryBean.getOpenTradeEquity());

            case 3:
                return Common.formatMoney(accountSummaryBean.getTradingResource());
            case 4:
                return Common.formatMoney(accountSummaryBean.getNetEquity());
        }
        // Any field outside 0 to 4 gives an empty string.
        return "";
    }

    /**
     * Static so it can label views for another activity. Fields outside 0 to 4 get the N/A text.
     */
    private static String getCaption(Context ctx, int field) {
        switch (field) {
            case 0:
                return ctx.getResources().getString(R.string.total_margin);
            case 1:
                return ctx.getResources().getString(R.string.cash_x, Controller.getInstance().getClientAccountCurrency());
            case 2:
                return ctx.getResources().getString(R.string.dashboard_profit_loss);
            case 3:
                return ctx.getResources().getString(R.string.trading_resources);
            case 4:
                return ctx.getResources().getString(R.string.net_equity);
        }
        return ctx.getString(R.string.not_available);
    }

    protected void preparePositionsAdapter() {
        // Starts with no market ids. The adapter is filled later by updateOpenPositions.
        setPositionsAdapter(new PositionsAdapter(this, new int[]{}, false, true, true));
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Auto-measure lets the list size itself to its rows inside its card.
        layoutManager.setAutoMeasureEnabled(true);
        return layoutManager;
    }

    /**
     * Swapping is synchronized on the activity. The observer is unregistered from the old adapter
     * first, so only the current adapter changes list visibility. A null adapter clears the list.
     */
    public void setPositionsAdapter(PositionsAdapter positionsAdapter) {
        synchronized (this) {
            if (mPositionsAdapter != null) {
                mPositionsAdapter.unregisterAdapterDataObserver(mPositionsObserver);
            }
            mPositionsAdapter = positionsAdapter;
            if (mPositionsAdapter != null) {
                mPositionsAdapter.setOnItemClickListener(this);
                mPositionsAdapter.registerAdapterDataObserver(mPositionsObserver);
            }
            mPositionsList.setAdapter(positionsAdapter);
        }
    }

    @Override
    public void updateOpenPositions(final ApiTradeOrderDTO[] positions) {
        if (mPositionsAdapter != null) {
            Controller.getInstance().streamMarket(mPositionsAdapter.getMarketIds(), false);
        }
        mPositionsAdapter.updateOpenPositions(positions);
        Controller.getInstance().requestMarketInformation(mPositionsAdapter.getMarketIds());
        Controller.getInstance().requestMarketStreamingCache(this, mPositionsAdapter.getMarketIds());
        Controller.getInstance().streamMarket(mPositionsAdapter.getMarketIds(), true);
        Controller.getInstance().requestTradeMarginCache();
        setLoadingIndicatorVisible(false, POSITIONS);
        // Ends the positions-and-orders timing started elsewhere under this activity's key.
        AppAnalyzer.stop(AppAnalyzer.getPositionAndOrdersKey(this));
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO position) {
        // Status 3 adds the position and subscribes to its market, and status 9 removes it by
        // order id. Every other status is ignored.
        switch (position.getStatusId()) {
            case 3:
                mPositionsAdapter.processPositionOpen(position);
                getController().requestMarketInformation(position.getMarketId());
                getController().streamMarket(position.getMarketId(), true);
                getController().requestMarketStreamingCache(this, new int[]{position.getMarketId()});
                break;
            case 9:
                mPositionsAdapter.processPositionClose(position.getOrderId());
                break;
        }
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInformation) {
        // The base class sees every update first, including empty ones.
        super.updateMarketInformation(marketInformation);
        if (marketInformation.length == 0) {
            return;
        }
        Log.streaming(TAG, "Markets information updated size:" + marketInformation.length);
        // Positions and orders adapters get the information first. The watchlist adapter may still
        // be null if no watchlist was prepared.
        mPositionsAdapter.updateMarkets(marketInformation);
        mOrdersAdapter.updateMarkets(marketInformation);
        if (mWatchlistAdapter == null) {
            return;
        }
        mWatchlistAdapter.updateMarkets(marketInformation);
        // The watchlist indicator hides only when every watchlist market has information. For
        // example, 5 ids and 5 updated ids hide it, but 5 and 4 do not.
        if (getMarketIds().length == mWatchlistAdapter.getUpdatedMarketIds().length) {
            setLoadingIndicatorVisible(false, WATCHLIST);
        }

    }

    /**
     * Shows either the list or its indicator, never both. An unknown tag changes nothing, but the
     * login metric check still runs.
     */
    public void setLoadingIndicatorVisible(boolean visible, int tag) {
        View loadingView = null;
        RecyclerView listView = null;
        switch (tag) {
            case POSITIONS:
                listView = mPositionsList;
                loadingView = mPositionsLoadingIndicator;
                break;
            case ORDERS:
                listView = mOrdersList;
                loadingView = mOrdersLoadingIndicator;
                break;
            case WATCHLIST:
                listView = mWatchlistList;
                loadingView = mWatchlistsLoadingIndicator;
                break;
        }
        if (loadingView != null && listView != null) {
            listView.setVisibility(visible ? View.GONE : View.VISIBLE);
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // Runs on every toggle, so the metric stops as soon as the third list becomes visible.
        stopLoginMetricCounting();
    }

    // //////////////////////////////////////////////////////////////////////
    // PORTFOLIO LIST
    // //////////////////////////////////////////////////////////////////////

    @Override
    public void marketUpdated(StreamingPriceDTO mFxSreamingBean) {
        // A single tick goes only to the positions and orders adapters. The watchlist is updated
        // through the batch variant.
        mPositionsAdapter.updatePrice(mFxSreamingBean);
        mOrdersAdapter.updatePrice(mFxSreamingBean);
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> mFxSreamingBeanList) {
        StreamingPriceDTO[] fxSreamingBeanList;
        // A null batch becomes an empty array, so each adapter is still called.
        if (mFxSreamingBeanList != null) {
            fxSreamingBeanList = mFxSreamingBeanList.toArray(new StreamingPriceDTO[mFxSreamingBeanList.size()]);
        } else {
            fxSreamingBeanList = new StreamingPriceDTO[0];
        }
        if (mPositionsAdapter != null) {
            mPositionsAdapter.updatePrices(fxSreamingBeanList);
        }
        if (mWatchlistAdapter != null) {
            mWatchlistAdapter.updatePrices(fxSreamingBeanList);
        }
        if (mOrdersAdapter != null) {
            mOrdersAdapter.updatePrices(fxSreamingBeanList);
        }
    }

    /**
     * The indicator goes on before the request. The account code is recorded for the base
     * activity.
     */
    private void requestPositions(String accountCode) {
        setLoadingIndicatorVisible(true, POSITIONS);
        getController().requestOpenPositions(accountCode, this);
        setAccountCode(accountCode);
    }

    protected void prepareOrdersAdapter() {
        // Starts empty. updateOrders fills it.
        setOrdersAdapter(new OrdersAdapter(this, new int[]{}, true));
    }

    /**
     * Same swap pattern as setPositionsAdapter, applied to the orders list.
     */
    public void setOrdersAdapter(OrdersAdapter adapter) {
        synchronized (this) {
            if (mOrdersAdapter != null) {
                mOrdersAdapter.unregisterAdapterDataObserver(mPositionsObserver);
            }
            mOrdersAdapter = adapter;
            if (mOrdersAdapter != null) {
                mOrdersAdapter.setOnItemClickListener(this);
                mOrdersAdapter.registerAdapterDataObserver(mPositionsObserver);
            }
            mOrdersList.setAdapter(adapter);
        }
    }

    /**
     * Mirrors requestPositions for active orders of the given trading account.
     */
    private void requestOrders(String tradingAccoutId) {
        setLoadingIndicatorVisible(true, ORDERS);
        getController().requestActiveOrders(this, tradingAccoutId);
        setAccountCode(tradingAccoutId);
    }

    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] orders) {
        this.orders = orders;
        if (mOrdersAdapter != null) {
            // The old order markets stop streaming before the adapter's market set is replaced.
            Controller.getInstance().streamMarket(mOrdersAdapter.getMarketIds(), false);
        }
        mOrdersAdapter.updateOrders(orders);
        Controller.getInstance().requestMarketInformation(mOrdersAdapter.getMarketIds());
        Controller.getInstance().requestMarketStreamingCache(this, mOrdersAdapter.getMarketIds());
        Controller.getInstance().streamMarket(mOrdersAdapter.getMarketIds(), true);
        setLoadingIndicatorVisible(false, ORDERS);
        AppAnalyzer.stop(AppAnalyzer.KEY_ORDERS_LOAD);
    }

    @Override
    public void updateOrder(ApiStopLimitOrderDTO order) {
        if (order == null) {
            return;
        }
        // The listed statuses remove the order from the list. Any other status adds or updates it
        // and subscribes to its market.
        switch (order.getStatusId()) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                processDeletedOrder(order.getOrderId());
                break;
            default:
                processAcceptedOrder(order);
                getController().requestMarketInformation(order.getMarketId());
                getController().streamMarket(order.getMarketId(), true);
                getController().requestMarketStreamingCache(this, new int[]{order.getMarketId()});
                break;
        }
    }

    private void processAcceptedOrder(ApiStopLimitOrderDTO order) {
        // A known order has its mutable fields copied onto the existing adapter item in place. An
        // unknown order is added for single-account users, or with multiple accounts only if it
        // belongs to the current trading account.
        if (mOrdersAdapter.contains(order.getOrderId())) {
            final int itemPosition = mOrdersAdapter.getItemPosition(order.getOrderId());
            final ActiveOrdersAdapterDTO item = mOrdersAdapter.getItem(itemPosition);
            item.setExpiryDateTimeUTC(order.getExpiryDateTimeUTC());
            item.setLastChangedDateTimeUTC(order.getLastChangedDateTimeUTC());
            item.setIfDone(order.getIfDone());
            item.setOcoOrder(order.getOcoOrder());
            item.setQuantity(order.getQuantity());
            item.setTriggerPrice(order.getTriggerPrice());
            item.setStatusId(order.getStatusId());
            item.setTypeId(order.getTypeId());
            item.setApplicability(order.getApplicability());
        } else {
            if (!Controller.getInstance().isMultipleAccount()) {
                addCreatedOrder(order);
            } else {
                if (("" + order.getTradingAccountId()).equals(Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId())) {
                    addCreatedOrder(order);
                }
            }
        }
        // Notified in every case, even when a new order was filtered out.
        mOrdersAdapter.notifyDataSetChanged();
    }

    private void addCreatedOrder(ApiStopLimitOrderDTO order) {
        mOrdersAdapter.addOrder(order);
        // Market information and streaming are requested only when the adapter does not report the
        // market as known.
        if (!mOrdersAdapter.haveMarketId(order.getMarketId())) {
            getController().requestMarketInformation(order.getMarketId());
            getController().streamMarket(new int[]{order.getMarketId()}, true);
        }
    }

    /**
     * Returns whether an order was removed, so orderUpdated can fall back to closing a position
     * with the same id.
     */
    private boolean processDeletedOrder(int orderId) {
        if (mOrdersAdapter.remove(orderId)) {
            mOrdersAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Returns the adapter's result for closing the position with that order id.
     */
    private boolean processDeletePosition(int orderId) {
        return mPositionsAdapter.processPositionClose(orderId);
    }

    // //////////////////////////////////////////////////////////////////////
    // TRADING AND CLIENT ACCOUNTS
    // //////////////////////////////////////////////////////////////////////

    @Override
    public void tradingAccountSwitched(String newTradingAccountCode) {
        super.tradingAccountSwitched(newTradingAccountCode);

        if (getController().isMultipleAccount()) {
            requestOrders(newTradingAccountCode);
            requestWatchlists();
            requestPositions(newTradingAccountCode);
        }

    }

    @Override
    public void clientAccountSwitched(String clientAccountId) {
        super.clientAccountSwitched(clientAccountId);
        if (!getController().isMultipleAccount()) {
            requestOrders(getSessionSettings().getCurrentAccountId());
            requestWatchlists();
            requestPositions(getSessionSettings().getCurrentAccountId());
        }
    }

    @Override
    public void orderResponse(ApiTradeOrderResponseDTO arg0) {
    }

    @Override
    public void orderUpdated(OrderDTO orderBean, DmaOrderDTO dmaOrderDTO) {
        if (orderBean != null) {
            if ("closed".equalsIgnoreCase(orderBean.getStatus()) ||
                    "open".equalsIgnoreCase(orderBean.getStatus()) ||
                    "cancelled".equalsIgnoreCase(orderBean.getStatus()) ||
                    "rejected".equalsIgnoreCase(orderBean.getStatus())) {
                final int orderId = orderBean.getOrderId();
                if ("open".equalsIgnoreCase(orderBean.getStatus())) {
                    getController().requestOpenPosition(orderBean.getOrderId() + "", this);
                }
                if (!processDeletedOrder(orderId)) {
                    processDeletePosition(orderId);
                }
            } else {
                getController().requestActiveOrder(orderBean.getOrderId() + "", this);
            }
        } else {
            final String orderStatus = dmaOrderDTO.getOrderStatus();
            switch (orderStatus) {
                case "0":
                    getController().requestActiveOrder(dmaOrderDTO.getOrderId() + "", this);
                    break;
                default:
                    processDeletedOrder(dmaOrderDTO.getOrderId());
            }
        }
    }

    @Override
    public void onError(BaseRequest request, Throwable error) {

    }

    /**
     * With no current watchlist code, the popular-markets list is used. If none are cached and the
     * intro dialog is not showing, up to 200 are searched with this activity as listener. The
     * watchlist is then built from the cache, which may give null. With a code, the watchlists are
     * requested and answered through updateWatchlists.
     */
    protected void requestWatchlists() {
        setLoadingIndicatorVisible(true, WATCHLIST);
        if (TextUtils.isEmpty(Controller.currentWatchlistCode)) {
            ApiMarketDTO[] markets = getController().getPopularMarkets();
            if ((markets == null || markets.length == 0) && !getController().introDialogIsShowing) {
                getController().requestSearchTags("", getController().getPopulatMarketsTag(), 200, this);
            }
            mWatchlist = createPopularWatchlist();
            initWatchList();
        } else {
            getController().requestWatchlists(true);
        }
    }

    @Override
    public void updateWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
        if (isWatchListsEmpty(watchlists)) {
            String defaultWatchlistName = getResources().getString(R.string.default_watchlist_name);
            getController().requestCreateWatchlist(defaultWatchlistName, 0);
            getSessionSettings().setDefaultWatchlistRequested(true);
        } else {
            this.watchlists = watchlists;
            initWatchList();
        }
    }

    /**
     * Counts as empty only when logged in, none were returned, and no default watchlist was
     * requested yet. In prelogin mode it is never empty.
     */
    private boolean isWatchListsEmpty(ApiClientAccountWatchlistDTO[] watchlists) {
        return !Controller.getInstance().isPreloginMode()
                && (watchlists == null || watchlists.length == 0)
                && !getSessionSettings().isDefaultWatchlistRequested();
    }

    protected void initWatchList() {
        // A launch carrying initialScreenFlag reads the saved initial watchlist preference once,
        // defaulting to "-1". The extra is then removed so later calls use the current watchlist
        // code.
        String watchList = Controller.currentWatchlistCode;
        if (getIntent().hasExtra("initialScreenFlag")) {
            getIntent().removeExtra("initialScreenFlag");
            Context context = getBaseContext();
            SharedPreferences sharedPreference = PreferenceManager
                    .getDefaultSharedPreferences(context);
            watchList = sharedPreference.getString("preference_initial_watchlist",
                    "-1");
        }
        moveToWatchlist(watchList);
        prepareWatchlistAdapter();
    }

    /**
     * Keeps the current mWatchlist when the id is empty, no watchlists are stored, or no id
     * matches, ignoring case. A match also updates the title and hides the indicator.
     */
    private void moveToWatchlist(final String watchListId) {

        if (TextUtils.isEmpty(watchListId)) {
            return;
        }
        if (watchlists == null || watchlists.length <= 0) {
            return;
        }

        for (int i = 0; i < watchlists.length; i++) {
            if (watchListId
                    .equalsIgnoreCase(watchlists[i].getWatchlistId())) {
                mWatchlist = watchlists[i];
                mWatchlistName
                        .setText(mWatchlist
                                .getWatchlistDescription());
                setLoadingIndicatorVisible(false, WATCHLIST);
                break;
            }
        }
    }

    @Override
    public void updateMarketsList(ApiMarketDTO[] apiMarketDTOs) {
        ApiMarketDTO[] markets = getController().getPopularMarkets();
        if (markets == null || markets.length == 0) {
            getController().setPopularMarkets(apiMarketDTOs);
            onInvalidateRequired();
        }
        setLoadingIndicatorVisible(false, WATCHLIST);
    }

    /**
     * Rebuilds from popular markets only when the current watchlist is missing or empty, so a
     * chosen watchlist is never replaced.
     */
    public void onInvalidateRequired() {
        if (mWatchlist == null || mWatchlist.getItems().length == 0) {
            ApiMarketDTO[] markets = Controller.getInstance().getPopularMarkets();
            if (markets != null && markets.length > 0) {
                mWatchlist = createPopularWatchlist();
                prepareWatchlistAdapter();
            }
        }
    }

    private void prepareWatchlistAdapter() {
        if (mWatchlistList == null) {
            return;
        }
        final int[] marketIds = getMarketIds();
        // The popular list uses the popular-markets order. A chosen watchlist keeps the order of
        // its own market ids.
        final Comparator comparator = TextUtils.isEmpty(Controller.currentWatchlistCode) ? new PopularMarketsFragment.PopularMarketsComparator() : new MarketAdapter.TargetComporator(marketIds);
        // Only the first DASHBOARD_ITEMS_LIMIT ids go to the adapter. copyOfRange fills missing
        // slots with 0 when fewer ids exist. Information, cache and streaming are still requested
        // for every id.
        mWatchlistAdapter = new MarketAdapter(this, Arrays.copyOfRange(marketIds, 0, DASHBOARD_ITEMS_LIMIT), false, true, comparator);
        mWatchlistAdapter.setOnItemClickListener(this);
        mWatchlistAdapter.setFooterAlwaysVisible(true);
        mWatchlistList.setAdapter(mWatchlistAdapter);
        Controller.getInstance().requestMarketInformation(marketIds);
        Controller.getInstance().requestMarketStreamingCache(this, marketIds);
        Controller.getInstance().streamMarket(marketIds, true);
        // With no ids the indicator stays until updateMarketsList or updateMarketInformation hides
        // it.
        if (marketIds.length > 0) {
            setLoadingIndicatorVisible(false, WATCHLIST);
        }
    }

    /**
     * Returns the watchlist's market ids in item order, or an empty array when there is no
     * watchlist or it has no items.
     */
    protected int[] getMarketIds() {
        if (mWatchlist == null || mWatchlist.getItems().length == 0) {
            return new int[]{};
        }
        int count = mWatchlist.getItems().length;
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = mWatchlist.getItems()[i].getMarketId();
        }
        return ids;
    }

    /**
     * Sorts the array from getPopularMarkets with PopularWatchlistComparator and makes one item
     * per market in that order, setting only the market id. With no markets it returns null, so
     * callers must allow a null mWatchlist.
     */
    private ApiClientAccountWatchlistDTO createPopularWatchlist() {
        ApiMarketDTO[] markets = Controller.getInstance().getPopularMarkets();
        final ApiClientAccountWatchlistDTO watchlistDTO = new ApiClientAccountWatchlistDTO();

        if (markets == null || markets.length <= 0) {
            return null;
        }
        int mCount = markets.length;
        Arrays.sort(markets, new PopularWatchlistComparator());
        final ApiClientAccountWatchlistItemDTO[] items = new ApiClientAccountWatchlistItemDTO[mCount];
        for (int i = 0; i < mCount; i++) {
            items[i] = new ApiClientAccountWatchlistItemDTO();
            items[i].setMarketId(markets[i].getMarketId());
        }
        watchlistDTO.setItems(items);
        return watchlistDTO;
    }

    /**
     * Orders nulls last, then higher weighting first, then name A–Z ignoring case (a missing name first). For example,
     * weights 5 "Gold" and 5 "Brent" put Brent before Gold, and a weight of 7 goes before both.
     */
    public static class PopularWatchlistComparator implements Comparator<ApiMarketDTO> {

        @Override
        public int compare(ApiMarketDTO left, ApiMarketDTO right) {
            if (left == null && right == null) {
                return 0;
            }
            if (left == null) {
                return 1;
            }
            if (right == null) {
                return -1;
            }
            if (left.getWeighting() == right.getWeighting()) {
                if (left.getName() == null || right.getName() == null) {
                    return left.getName() == right.getName() ? 0 : left.getName() == null ? -1 : 1;
                }
                // Negating the reversed comparison gives A–Z order. For Brent and Gold, "Gold"
                // compared to "Brent" is positive, and negated it puts Brent first.
                return right.getName().compareToIgnoreCase(left.getName()) * -1;
            }
            // Unequal weightings put the higher one first, with no name check.
            return left.getWeighting() > right.getWeighting() ? -1 : 1;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // common
    // //////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(View v, Object obj, int position) {
        Intent intent;

        if (obj instanceof OpenPositionsAdapterDTO) {
            OpenPositionsAdapterDTO positionBean = (OpenPositionsAdapterDTO) obj;
            if (positionBean != null) {
                AppAnalyzer.start(AppAnalyzer.KEY_MARKET_DETAIL_LOAD);
                intent = new Intent(DashboardActivity.this, PositionActivity.class);
                intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", positionBean);
                // Market information comes from the positions adapter, which gathered it through
                // updateMarketInformation.
                intent.putExtra("com.garvatix.ifx.intent_extra.market_info", mPositionsAdapter
                        .getMarketInfo(positionBean.getMarketId()));
                intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "PositionsList Activity");
                intent.putExtra("com.garvatix.ifx.intent_extra.position_bean_from_dashboard", true);
                intent.putExtra("from_screen", LocalyticsUtils.getScreenNameForLocalytics(this));
                startActivity(intent);
            }
        } else if (obj instanceof ActiveOrdersAdapterDTO) {
            ActiveOrdersAdapterDTO orderBean = (ActiveOrdersAdapterDTO) obj;
            ApiMarketInformationDTO marketInfo = mOrdersAdapter.getMarketInfo(orderBean.getMarketId());
            // Orders with no market information yet, and DMA orders, ignore the click.
            if (marketInfo == null) {
                return;
            }
            if (orderBean.isDmaOrder()) {
                return;
            }
            // A standalone order, with no parent and not associated, opens the deal ticket.
            // Otherwise the position screen opens with the stop/limit dialog.
            if (TextUtils.isEmpty(orderBean.getParentOrderId()) && !orderBean.isAssociated()) {
                AppAnalyzer.start(AppAnalyzer.KEY_ORDER_LOAD);
                intent = new Intent(DashboardActivity.this, DealTicketActivity.class);

                intent.putExtra("com.garvatix.ifx.intent_extra.market_info", mOrdersAdapter.getMarketInfo(orderBean
                        .getMarketId()));
                intent.putExtra("com.garvatix.ifx.intent_extra.order_bean", orderBean);
                intent.putExtra("from_screen", LocalyticsUtils.getScreenNameForLocalytics(this));

                // an OCO order opens the ticket of its main order
                for (ApiStopLimitOrderDTO order : orders){
                    // The first stored order whose OCO partner has the clicked id replaces the
                    // order_bean extra with that raw order and adds its id as the main order id.
                    if (order.getOcoOrder() != null && order.getOcoOrder().getOrderId() == orderBean.getOrderId()){
                        intent.putExtra("com.garvatix.ifx.intent_extra.main_order_id", order.getOrderId());
                        intent.putExtra("com.garvatix.ifx.intent_extra.order_bean", order);
                        break;
                    }
                }
            } else {
                AppAnalyzer.start(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);

                marketInfo = mOrdersAdapter.getMarketInfo(orderBean.getMarketId());
                // The parent position is looked up by the numeric parent order id, and is null
                // when there is no parent id.
                final ApiTradeOrderDTO parentOrder = TextUtils.isEmpty(orderBean.getParentOrderId()) ? null
                        : Controller.getInstance().getParentPositionByOrder(
                        Integer.parseInt(orderBean.getParentOrderId()));
                intent = new Intent(DashboardActivity.this, PositionActivity.class);
                OpenPositionsAdapterDTO tradePosition = null;
                // When associated orders are allowed, the position for this market and trading
                // account is preferred and given the market's price decimals. Otherwise the
                // position is built from the parent order.
                if (getController().isAssociatedOrdersAllowed()) {
                    tradePosition = Controller.getInstance().getNfaPosition(marketInfo.getMarketId(), orderBean.getTradingAccountId() + "");
                    if (tradePosition != null) {
                        tradePosition.setPriceDecimalPlaces(Integer.parseInt(marketInfo.getPriceDecimalPlaces()));
                    }
                }
                if (tradePosition == null) {
                    tradePosition = new OpenPositionsAdapterDTO(parentOrder);
                }
                tradePosition.setMarketStatusSummary(orderBean.getMarketStatusSummary());
                // The knock-out level is sent as a string only for knock-out markets whose order
                // has a level.
                if (marketInfo.isKnockout() && orderBean.getKnockOutLevel() != null) {
                    intent.putExtra("extra_ko_level", "" + orderBean.getKnockOutLevel());
                }
                intent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
                intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", tradePosition);
                intent.putExtra("com.garvatix.ifx.intent_extra.show_sl_dialog", true);
            }
            startActivity(intent);
        } else if (obj instanceof ApiMarketInformationDTO) {
            final ApiMarketInformationDTO detailedBean = (ApiMarketInformationDTO) obj;

            if (detailedBean != null) {
                AppAnalyzer.start(AppAnalyzer.KEY_MARKET_DETAIL_LOAD);

                // The detailed view gets every watchlist market id along with the clicked one, not
                // just the rows on display.
                DetailedViewActivity.intentActivity(this, getMarketIds(), detailedBean.getMarketId());
            }
        }

    }

    @Override
    public void updateTradeMargin(TradeMarginDTO tradeMarginDTO) {
        if (mPositionsAdapter != null) {
            mPositionsAdapter.updateTradeMargin(tradeMarginDTO);
        }

    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> tradeMarginDTOList) {
        if (mPositionsAdapter != null) {
            mPositionsAdapter.updateTradeMargin(tradeMarginDTOList);
        }
    }

    /**
     * Stops the login metric only when all three lists are visible at once.
     */
    private void stopLoginMetricCounting() {
        if (mPositionsList.isVisible() && mOrdersList.isVisible() && mWatchlistList.isVisible()) {
            Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
        }
    }

    /**
     * Any full data change makes the positions list visible, even while its loading indicator is
     * still shown.
     */
    private final RecyclerView.AdapterDataObserver mPositionsObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            final RecyclerView listView = mPositionsList;
            final PositionsAdapter adapter = mPositionsAdapter;
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Banners stay hidden until updateBanners delivers a non-null list.
     */
    private void requestBannersState(){
        bannersList.setVisibility(View.GONE);
        requestBanners();
    }

    @Override
    public void updateBanners(ArrayList<ApiBannerDTO> apiBannerDTOs) {
        // A null answer keeps the list hidden. An empty list makes it visible with no rows.
        if (apiBannerDTOs != null) {
            bannersList.setVisibility(View.VISIBLE);
            bannersAdapter.setData(apiBannerDTOs);
        }
    }

    private void prepareBannerAdapter(){
        // Starts with null data and this activity as the click listener. updateBanners fills it.
        bannersAdapter = new BannersAdapter(null, this);
        bannersList.setAdapter(bannersAdapter);

    }

    @Override
    public void onBannerClick(ApiBannerDTO banner) throws UnsupportedEncodingException {
        String url = banner.getMobileLink();
        if (!TextUtils.isEmpty(url)) {
            url = url.replace("{0}", URLEncoder.encode(getController().getSessionId(), "UTF-8"))
                    .replace("{1}", URLEncoder.encode(getController().getClientAccountUserName(), "UTF-8"));
            Intent webIntent = new Intent(this, WebViewActivity.class);
            webIntent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", url);
            webIntent.putExtra("com.garvatix.ifx.activity.WebViewActivity.USE_HTML_TITLE", true);
            webIntent.putExtra("com.garvatix.ifx.activity.WebViewActivity.SHOW_BACK_BUTTON", true);
            LocalyticsUtils.myAccountRoutesEvent("Regulatory banner");
            startActivity(webIntent);
        }

        getController().deleteBanner(banner.getId());
        requestBannersState();
        initNavigationDrawer();
    }
}
