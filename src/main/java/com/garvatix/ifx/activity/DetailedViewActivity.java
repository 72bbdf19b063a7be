/*
 * Shows one market's detail screen as four tabbed pages (details, price alert ticket, news and
 * market information) in a view pager. Each onStart builds a new price bean for the current market
 * id, registers this activity for watchlist and market information callbacks, and requests market
 * information. When that reply matches the bean's market, the title and bean fields are filled and
 * watchlists are requested. The watchlists callback then builds the pager through applyData and
 * refreshes the star icon in the menu. The selected tab is kept in mCurrentPage across pause and
 * configuration changes, and the tabs the user visited are reported in an analytics event on stop.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.WatchlistPopupManager;
import com.garvatix.ifx.view.NonSwipeableStateViewPager;
import com.garvatix.ifx.view.TooltipStateListener;
import com.garvatix.ifx.view.tradingView.TradingView;
import com.garvatix.markets.MarketHelper;
import com.google.android.material.tabs.TabLayout;

public class DetailedViewActivity extends ThemeLanguageAwareActivity implements WatchlistsListener, MarketInformationListener, PriceAlertDealTicketFragment.AlertPlaceListener, TooltipStateListener {

    /**
     * Page indexes that match the order in which applyData adds fragments to the adapter; the page
     * listener, onAlertPlaced and the save and restore code all rely on that order.
     */
    public static final int FRAGMENT_DETAILED_VIEW = 0;
    public static final int FRAGMENT_PRICE_ALERT = 1;
    public static final int FRAGMENT_NEWS = 2;
    public static final int FRAGMENT_MARKET_INFORMATION = 3;

    /**
     * With four pages, a limit of four on either side of the current page keeps every page alive
     * while the user switches tabs.
     */
    private static final int OFFSCREEN_FRAGMENT_PAGE_LIMIT = 4;

    private NonSwipeableStateViewPager mPager;
    private View mEmptyView;
    private StaticViewPagerAdapter adapter;
    private ApiMarketInformationDTO info;
    private WatchlistPopupManager mWatchlistManager;
    private View mProgressIndicator;
    /**
     * Set on the first watchlists callback; until then showLoadingIndicator keeps the progress
     * indicator visible whatever its argument.
     */
    private boolean isWatchListLoaded = false;
    /**
     * Tab selected each time applyData runs; copied from the pager on pause and configuration
     * change, and preset to the price alert page when the screen is launched with addPriceAlert.
     */
    private int mCurrentPage = FRAGMENT_DETAILED_VIEW;
    private MenuItem addToWathlistMenuItem;
    private ImageView addToWathlistMenuIcon;
    private boolean isAddedToWatchlist = false;
    /**
     * Recreated in every onStart holding only the market id; name, short name and decimal places
     * are filled from the market information reply.
     */
    private StreamingPriceDTO bean;

    private Drawable starDrawable;
    private Drawable starDrawableFill;
    private boolean isAlertViewed = false;
    private boolean isNewsViewed = false;
    private boolean isMarketInfoViewed = false;
    private String targetDirection;
    private boolean isFromAlertScreen = false;
    /**
     * -1 means not read yet, so buildLayout takes the id from the intent only once and a rebuilt
     * layout keeps the current value.
     */
    private int mCurrentMarket = -1;

    /**
     * The position extra carries the market id that buildLayout reads as mCurrentMarket; the id
     * array is stored alongside it.
     */
    public static void intentActivity(Context context, final int[] marketIds, final int marketId) {
        Intent intent = new Intent(context, DetailedViewActivity.class);
        intent.putExtra("com.garvatix.ifx.intent_extra.detailed_view_items", marketIds);
        intent.putExtra("com.garvatix.ifx.intent_extra.detailed_view_position", marketId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWatchlistManager = new WatchlistPopupManager(this);
        TrackingUtils.sendUserEvent("Trading Platform", "View Changes", "Detailed View", Controller.getInstance().getLegalPartyUniqueReference());
    }

    @Override
    protected void buildLayout(final Bundle savedInstanceState) {
        setContentView(R.layout.screen_detailed_view);

        // Opened to add an alert: the screen starts on the alert tab and passes the trade
        // direction and the from-alert flag to the alert fragment, and onAlertPlaced then closes
        // the screen.
        if (getIntent().getBooleanExtra("addPriceAlert", false)) {
            mCurrentPage = FRAGMENT_PRICE_ALERT;
            isFromAlertScreen = true;
            targetDirection = getIntent().getStringExtra("com.garvatix.ifx.intent_extra.trade_direction");
        }

        mProgressIndicator = findViewById(com.dralevan.investforex.R.id.indicator);

        mEmptyView = findViewById(android.R.id.empty);

        // Runs only when a pager already exists from an earlier layout build; dropping the adapter
        // makes applyData create fresh fragments for the new views.
        if (mPager != null) {
            mPager = findViewById(R.id.historyPager);
            mPager.setOffscreenPageLimit(OFFSCREEN_FRAGMENT_PAGE_LIMIT);

            adapter = null; // Force recreation

            applyData();
        }

        mPager = findViewById(R.id.historyPager);
        mPager.setOffscreenPageLimit(OFFSCREEN_FRAGMENT_PAGE_LIMIT);
        mPager.setExcludeFromScroll(TradingView.class);
        if (mCurrentMarket == -1) {
            mCurrentMarket = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.detailed_view_position", -1);
        }
        setTitle(R.string.detailed_view);
        enableAccountButton(false);

        // Star icons come from theme attributes, index 2 for the empty star and index 1 for the
        // filled one; recycle releases the typed array once both are read.
        TypedArray drawableIds = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);

        starDrawable = AppCompatResources.getDrawable(this, drawableIds.getResourceId(2, -1));
        starDrawableFill = AppCompatResources.getDrawable(this, drawableIds.getResourceId(1, -1));
        drawableIds.recycle();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The tab is read before the configuration change so applyData can reselect it afterwards.
        if (mPager != null) {
            mCurrentPage = mPager.getCurrentItem();
        }
        super.onConfigurationChanged(newConfig);
        mWatchlistManager.dismissNotForce();
    }

    /**
     * Shows the progress indicator and hides the empty view before the request; the reply arrives
     * through updateMarketInformation.
     */
    public void loadMarketInformation() {
        showLoadingIndicator(true);
        mEmptyView.setVisibility(View.GONE);
        getController().requestMarketInformation(mCurrentMarket);
    }


    /**
     * Runs after each watchlists reply and on a layout rebuild. The indicator hides here only if
     * watchlists have loaded. The adapter is built only while it is null, but every call
     * reconnects the tabs and reselects mCurrentPage.
     */
    public void applyData() {
        showLoadingIndicator(false);


        // A market id of 0 shows the empty view, while the pager is still built.
        if (mCurrentMarket == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        // Fragments must be added in the order of the FRAGMENT_ constants; they take info, bean
        // and targetDirection as they stand at that moment.
        if (adapter == null) {
            adapter = new StaticViewPagerAdapter(getSupportFragmentManager());

            adapter.addFragment(DetailedViewFragment.constructFragment(bean), getString(R.string.details));
            adapter.addFragment(PriceAlertDealTicketFragment.constructFragment(info, targetDirection, isFromAlertScreen), getString(R.string.alert_screen_title));
            adapter.addFragment(NewsListFragment.constructFragment("market", info), getString(R.string.news_title));
            adapter.addFragment(MarketInformationFragment.constructFragment(bean.getMarketId()), getString(R.string.market_information));

            mPager.setAdapter(adapter);
        }
        // Each call sets up the tabs again and adds one more page listener, because
        // addOnPageChangeListener accumulates listeners; the flags they set only ever become true,
        // so repeated listeners give the same result.
        final TabLayout tabLayout = findViewById(com.dralevan.investforex.R.id.tabLayout);
        tabLayout.setupWithViewPager(mPager);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setMinimumWidth(mPager.getWidth());

        mPager.setCurrentItem(mCurrentPage);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {

            }
        });

        // Remember which tabs were opened for the market-viewed analytics event
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Only pages 1 to 3 are tracked, since the details page is the default. For
                // example, swiping to page 2 sets isNewsViewed. The flags are never reset, so
                // every later onStop reports them again.
                switch (position) {
                    case FRAGMENT_PRICE_ALERT:
                        isAlertViewed = true;
                        break;
                    case FRAGMENT_NEWS:
                        isNewsViewed = true;
                        break;
                    case FRAGMENT_MARKET_INFORMATION:
                        isMarketInfoViewed = true;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });


        // Ends the market detail load timing once the pager and tabs are ready.
        AppAnalyzer.stop(AppAnalyzer.KEY_MARKET_DETAIL_LOAD);
    }

    /**
     * The filled star marks a market that is already in a watchlist.
     */
    private Drawable getAddToWathlistIcon(final boolean isAdded) {
        return isAdded ? starDrawableFill : starDrawable;
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);

        // The email action is hidden on this screen and the watchlist star is shown.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);

        addToWathlistMenuItem = ActivityHelper.showMenuItem(R.id.action_add_to_watchlist, menu, true);
        if (addToWathlistMenuItem != null) {
            View actionView = addToWathlistMenuItem.getActionView();
            // The popup is shown again, anchored to the new action view, when the manager's
            // isFinishedNotForce check is true.
            if (mWatchlistManager.isFinishedNotForce()) {
                showWatchListPopup(actionView, bean.getMarketId());
            }
            addToWathlistMenuIcon = actionView.findViewById(R.id.action_add_to_watchlist_icon);
            setIcon(addToWathlistMenuIcon, getAddToWathlistIcon(isAddedToWatchlist));
            final View listener = actionView;
            listener.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clicks do nothing while the progress indicator is visible, which holds at
                    // least until watchlists load; users in prelogin mode get a login prompt
                    // instead of the popup.
                    if (mProgressIndicator.getVisibility() != View.VISIBLE) {
                        if (Controller.getInstance().isPreloginMode()) {
                            ActivityHelper.showLoginPrompt(DetailedViewActivity.this, R.string.login_prompt_manage_watchlists);
                        } else {
                            showWatchListPopup(v, bean.getMarketId());
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // These listeners are added again in onStart, so callbacks arrive only while the screen is
        // started.
        getController().removeWatchlistsListener(this);
        getController().removeMarketInformationListener(this);
        // The market-viewed event is sent only after market information with a name has arrived.
        if (info != null && info.getName() != null) {
            LocalyticsUtils.tagMarketViewedEvent(info.getName(), isAlertViewed, isNewsViewed, isMarketInfoViewed, info.getMarketUnderlyingType(), info.isDma());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh bean with an empty name lets updateMarketInformation accept the next reply for
        // this market.
        bean = new StreamingPriceDTO();
        bean.setMarketId(mCurrentMarket);

        Controller.getInstance().setOrigin("origin56");
        getController().setCurrActionState((byte) 4);
        getController().addWatchlistsListener(this);
        getController().addMarketInformationListener(this);
        loadMarketInformation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPager != null) {
            mCurrentPage = mPager.getCurrentItem();
        }
        // Streaming subscriptions are dropped on every pause.
        getController().unsubscribeFromAllMarkets();
    }

    @Override
    public void updateWatchlists(final ApiClientAccountWatchlistDTO[] data) {
        // The flag must be set before applyData so that its showLoadingIndicator(false) call
        // actually hides the indicator.
        isWatchListLoaded = true;

        applyData();
        mWatchlistManager.setWatchLists(data);
        // Membership is recomputed from the new lists on every update, so the star can turn on or
        // off.
        if (mWatchlistManager.isAddedToWatchlists(bean.getMarketId())) {
            isAddedToWatchlist = true;
        } else {
            isAddedToWatchlist = false;
        }
        setIcon(addToWathlistMenuIcon, getAddToWathlistIcon(isAddedToWatchlist));

    }

    private void showLoadingIndicator(final boolean exited) {
        // Hides the indicator only when the argument is false and watchlists have loaded; for
        // example, applyData before the first watchlists reply leaves it visible.
        if (exited || !isWatchListLoaded) {
            mProgressIndicator.setVisibility(View.VISIBLE);
        } else {
            mProgressIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(final BaseRequest cancelledRequest, final Throwable error) {
        // Only failed watchlist requests close the popup; other errors are ignored here.
        if (cancelledRequest instanceof CommonController.WatchlistsRequest) {
            mWatchlistManager.dismiss();
        }
    }

    /**
     * Detailed view screen endpoint for market info callback
     *
     * @param data {@link ApiMarketInformationDTO}
     */
    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] data) {
        super.updateMarketInformation(data);
        // Uses the first entry matching the bean's market, and only while the bean has no name
        // yet; after that, later replies are ignored until onStart builds a new bean.
        for (final ApiMarketInformationDTO informationDTO : data) {

            if (bean.getMarketId() == informationDTO.getMarketId() && TextUtils.isEmpty(bean.getMarketName())) {
                updateMarketInformation(informationDTO);
                break;
            }
        }

    }

    private void updateMarketInformation(ApiMarketInformationDTO data) {
        if (bean != null && bean.getMarketId() == data.getMarketId()) {
            setTitle(MarketHelper.INSTANCE.createSpannedMarketName(data, this, null));

            this.info = data;
            bean.setMarketName(data.getName());
            bean.setShortName(data.getMobileShortName());
            // Integer.parseInt throws NumberFormatException if the decimal places string is not a
            // whole number.
            bean.setPriceDecimalPlaces(Integer.parseInt(data.getPriceDecimalPlaces()));

        }
        // Watchlists are requested even when the id did not match; their reply drives applyData.
        getController().requestWatchlists(false);

    }

    public void showWatchListPopup(View v, int marketId) {
        mWatchlistManager.show(v, marketId);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The alert fragment (index 1) and the details fragment (index 0) both write into the
        // activity's bundle, so their keys share one namespace.
        if (adapter != null) {
            Fragment item = adapter.getItem(1);
            if (item != null) {
                item.onSaveInstanceState(outState);
            }
            item = adapter.getItem(0);
            if (item != null) {
                item.onSaveInstanceState(outState);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // State is loaded only into fragments that applyData has already created; the alert
            // fragment also needs an existing view.
            if (adapter != null) {
                Fragment alertFragment = adapter.getItem(1);
                if (alertFragment != null && alertFragment.getView() != null) {
                    ((PriceAlertDealTicketFragment) alertFragment).loadState(savedInstanceState);
                }
                Fragment detailedFragment = adapter.getItem(0);
                if (detailedFragment != null) {
                    ((DetailedViewFragment) detailedFragment).loadState(savedInstanceState);
                }

            }
        }
    }

    @Override
    public void onAlertPlaced() {
        // When the screen was opened only to add an alert, placing it returns RESULT_OK and closes
        // the screen; otherwise the pager goes back to the details tab.
        if (getIntent().getBooleanExtra("addPriceAlert", false)) {
            setResult(RESULT_OK);
            finish();
        } else {
            mPager.setCurrentItem(FRAGMENT_DETAILED_VIEW);
        }
    }

    @Override
    protected void onNavigationDrawerClosed() {
        super.onNavigationDrawerClosed();
        // The details fragment gets a chance to show its tooltip once the drawer closes, since
        // isShowTooltipAllowed blocks tooltips while the drawer is visible.
        if (adapter != null && adapter.getItem(FRAGMENT_DETAILED_VIEW) != null) {
            DetailedViewFragment fragment = (DetailedViewFragment) adapter.getItem(FRAGMENT_DETAILED_VIEW);
            if (fragment != null) {
                fragment.initTooltipIfNeed();
            }
        }
    }

    @Override
    public boolean isShowTooltipAllowed() {
        return !isNavigationDrawerVisible();
    }
}
