/*
 * Runs a knockout deal ticket as a pager that holds one trade tab, and ties a view model's market
 * data to live price streaming. buildLayout creates the view model, then initViews reads the
 * intent extras. It seeds the view model with the main market, observes its LiveData, builds the
 * pager and asks for info on the main and paired markets. onResume starts streaming for the
 * market, and for a knockout market its paired market too, and onPause stops it. Price updates and
 * reconnection are passed to the KnockoutTradeFragment at adapter position 0.
 */
package com.garvatix.ifx.activity.knockout

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseTradeActivity
import com.garvatix.ifx.activity.TradeSettingsActivity
import com.garvatix.ifx.activity.helper.ActivityHelper
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.AppMetric
import com.garvatix.ifx.controller.CommonController
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.MarketInformationListener
import com.garvatix.ifx.controller.listener.MarketStreamingListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.StateViewPager
import com.garvatix.markets.MarketHelper
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.utils.UserHelper
import com.google.android.material.tabs.TabLayout

class KnockoutDealActivity : BaseTradeActivity(), MarketStreamingListener, MarketInformationListener, ViewPager.OnPageChangeListener {

    /**
     * Comes from the serializable market-info extra and is cast as non-null, so that extra must be
     * present whenever the intent carries any extras.
     */
    private var info: ApiMarketInformationDTO? = null

    private var openFromOrderDialog = false
    private var orderEditingMode = false
    private var disableTicketChange = false
    /**
     * Set to true once when disableTicketChange is seen and never cleared, so after that every
     * setTabEnabled call leaves the tabs disabled.
     */
    private var changeTicketTypeProhibited = false

    private lateinit var viewModel: KnockoutTradeViewModel

    private lateinit var viewPagerAdapter: KnockoutDealPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabletSetup()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tradeOrigin = intent.getStringExtra("com.garvatix.ifx.intent_extra.trade_origin")

        // Only an "actionTrade" origin, matched ignoring case, replaces the intent and rebuilds
        // the views. A missing extra gives null, which fails the == true test, so the new intent
        // is ignored.
        if (tradeOrigin?.equals("actionTrade", ignoreCase = true) == true) {
            setIntent(intent)

            initViews()
        }
    }

    fun initViews() {
        // Order matters: unpackExtras seeds the view model before the observers and
        // setupInitialScreen read currentMarketInfo. With no extras, only expandedRoot is set up.
        val bundle = intent.extras
        if (bundle != null) {
            unpackExtras(bundle)
            subscribeOnPairedMarketInfo()
            subscribeOnUpDownToggle()
            setupInitialScreen(bundle)
            setupByExtras()
        }

        expandedRoot = findViewById(R.id.expandedRoot)
        // Starts collapsed at the zero dimension. A click calls setConstraintExpanded with
        // isExpandedSignal.
        expandedRoot.layoutParams.height = resources.getDimensionPixelSize(R.dimen.zero)
        expandedRoot.setOnClickListener { setConstraintExpanded(isExpandedSignal) }
    }

    override fun buildLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.screen_deal_tickets)

        // Must come before initViews, because unpackExtras and the observers use this lateinit
        // field.
        viewModel = ViewModelProvider(this)[KnockoutTradeViewModel::class.java]

        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the account, then registers this activity as a listener before it asks for
        // streaming and cached prices for the main market.
        viewModel.updateTradingAccount(sessionSettings.currentAccountId)
        Controller.getInstance().addMarketInformationListener(this)
        controller.addMarketStreamingListener(this)

        controller.streamMarket(viewModel.currentMarketInfo.marketId, true)
        controller.requestMarketStreamingCache(this, intArrayOf(viewModel.currentMarketInfo.marketId))

        // Streaming and cached prices are requested for the paired market only when the main
        // market is a knockout.
        if (viewModel.currentMarketInfo.isKnockout) {
            controller.streamMarket(viewModel.currentMarketInfo.knockout.PairedMarket, true)
            controller.requestMarketStreamingCache(this, intArrayOf(viewModel.currentMarketInfo.knockout.PairedMarket))
        }
    }

    override fun onPause() {
        super.onPause()

        Controller.getInstance().removeMarketInformationListener(this)
        controller.streamMarket(viewModel.currentMarketInfo.marketId, false)
        controller.removeMarketStreamingListener(this)

        // Turns off the same streams that onResume turned on, with the same knockout check.
        if (viewModel.currentMarketInfo.isKnockout) {
            controller.streamMarket(viewModel.currentMarketInfo.knockout.PairedMarket, false)
        }
    }

    override fun onStop() {
        super.onStop()
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.DEAL_TICKET)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Each window focus change ends the deal-ticket measurement. onStop cancels it instead.
        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.DEAL_TICKET)
    }

    override fun shouldClearQueueInOnPause() = false

    override fun prepareOptionsMenu(menu: Menu) {
        super.prepareOptionsMenu(menu)
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false)
        ActivityHelper.showMenuItem(R.id.tradeSettings, menu, true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.tradeSettings -> {
                // In prelogin mode a login prompt is shown instead of the trade settings screen.
                if (Controller.getInstance().isPreloginMode)
                    ActivityHelper.showLoginPrompt(this, R.string.login_prompt_manage_watchlists)
                else
                    TradeSettingsActivity.launch(this, viewModel.currentMarketInfo)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Looks up the adapter page at the pager's current index.
     */
    fun getCurrentFragment(): Fragment = viewPagerAdapter.getItem(findViewById<StateViewPager>(R.id.viewPager).currentItem)

    fun setTabEnabled(enabled: Boolean) {
        // Tabs are enabled only when the caller asks for it and ticket type changes are not
        // prohibited. The pager's swipe state follows the same value.
        val tabsEnabled = enabled && !changeTicketTypeProhibited
        findViewById<StateViewPager>(R.id.viewPager).isEnabled = tabsEnabled
        // Treats the TabLayout's first child as the strip that holds one view per tab.
        val root = findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as LinearLayout
        for (i in 0 until root.childCount) {
            val tabView = root.getChildAt(i)
            setTabViewClickable(tabView, tabsEnabled)
        }
    }

    fun setTabEnabled(position: Int, enabled: Boolean) {
        val tabsEnabled = enabled && !changeTicketTypeProhibited
        // This single-tab variant still sets swipe enablement for the whole pager, not only for
        // that position.
        findViewById<StateViewPager>(R.id.viewPager).isEnabled = tabsEnabled
        val root = findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as LinearLayout
        val tabView = root.getChildAt(position)
        setTabViewClickable(tabView, tabsEnabled)
    }

    // A disabled tab swallows all touches
    private fun setTabViewClickable(tabView: View, clickable: Boolean) {
        tabView.isEnabled = clickable
        // A null touch listener brings back normal touch handling.
        tabView.setOnTouchListener(if (clickable) null else View.OnTouchListener { _, _ -> true })
    }

    private fun tabletSetup() {
        // Only a tablet in landscape gets the narrower window: 380dp wide, aligned to the end
        // edge, with a 0.75 dim.
        if (isLandscape() && Common.isTablet(this)) {
            val window = window
            val params = window.attributes

            params.dimAmount = 0.75f
            params.width = Common.dpToPx(380, this)
            params.gravity = Gravity.END
        }
    }

    private fun unpackExtras(bundle: Bundle) {
        openFromOrderDialog = bundle.getBoolean("open_from_order_dialog", false)
        info = bundle.getSerializable("com.garvatix.ifx.intent_extra.market_info") as ApiMarketInformationDTO
        // The view model holds the market state that the rest of the activity reads through
        // currentMarketInfo.
        viewModel.setupMainMarketInfo(info!!)
        viewModel.updateTradingAccount(sessionSettings.currentAccountId)
        orderEditingMode = bundle.getBoolean("com.garvatix.ifx.intent_extra.order_bean", false)
        disableTicketChange = bundle.getBoolean("disable_ticket_change", false)
    }

    private fun setupInitialScreen(bundle: Bundle) {
        // This plain name is replaced by setupTitle in setupByExtras, which runs right after.
        title = viewModel.currentMarketInfo.name

        findViewById<LinearLayout>(R.id.indicator).visibility = View.GONE

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewPagerAdapter = KnockoutDealPagerAdapter(supportFragmentManager)
        // The adapter holds only the trade fragment, built from the same extras bundle.
        viewPagerAdapter.addFragment(KnockoutTradeFragment().createInstance(bundle) as Fragment, getString(R.string.trade))

        with(findViewById<StateViewPager>(R.id.viewPager)) {
            adapter = viewPagerAdapter
            addOnPageChangeListener(this@KnockoutDealActivity)
        }

        // The tab titles come from the adapter's page titles.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))
    }

    private fun setupByExtras() {
        if (openFromOrderDialog) findViewById<StateViewPager>(R.id.viewPager).currentItem = ORDER_FRAGMENT

        if (disableTicketChange) {
            // Latches the prohibition before disabling the tabs, so a later setTabEnabled(true)
            // cannot re-enable them.
            changeTicketTypeProhibited = true
            setTabEnabled(false)
        }

        setupTitle(viewModel.currentMarketInfo)
        val currentMI = viewModel.currentMarketInfo
        if (currentMI.isKnockout)
            // Both ids are requested in one call. The result arrives through the observer in
            // subscribeOnPairedMarketInfo.
            viewModel.requestMarketInformation(intArrayOf(currentMI.marketId, currentMI.knockout.PairedMarket))
    }

    fun subscribeOnPairedMarketInfo() {
        viewModel.getMarketsLiveData().observe(this, { marketInfoResource ->
            when (marketInfoResource.status) {
                Resource.Status.SUCCESS -> {
                    // The paired market is matched by knockout.PairedMarket. If no match is found,
                    // nothing is cached and the view model keeps its paired info.
                    val pairedMarketInfo = marketInfoResource.data?.marketInformation?.firstOrNull {
                        it.marketId == viewModel.currentMarketInfo.knockout.PairedMarket
                    }

                    pairedMarketInfo?.let {
                        // Cached under the account trading id, so the entry belongs to the current
                        // account.
                        Controller.getInstance().cachedMarketInformation.putMarketInformation(it, UserHelper.getAccountTradingId())
                        viewModel.setupPairedMarketInfo(pairedMarketInfo)
                    }

                    val mainMarketInfo = marketInfoResource.data?.marketInformation?.firstOrNull {
                        it.marketId == viewModel.currentMarketInfo.marketId
                    }
                    mainMarketInfo?.let {
                        Controller.getInstance().cachedMarketInformation.putMarketInformation(it, UserHelper.getAccountTradingId())
                        // From the main market's fresh info, only priceTolerance is copied onto
                        // currentMarketInfo. Its other fields stay as they came from the extra.
                        viewModel.currentMarketInfo.priceTolerance = mainMarketInfo.priceTolerance
                    }

                    findViewById<LinearLayout>(R.id.indicator).visibility = View.GONE
                }
                // Success and error both hide the indicator. Any other status leaves the view as
                // it is.
                Resource.Status.ERROR -> findViewById<LinearLayout>(R.id.indicator).visibility = View.GONE
                else -> {}
            }
        })
    }

    private fun setupTitle(marketInfo: ApiMarketInformationDTO) {
        title = if (marketInfo.isKnockout)
            // A knockout title uses the spanned market name. Other markets show the plain name.
            MarketHelper.createSpannedMarketName(marketInfo, this)
        else
            marketInfo.name
    }

    private fun subscribeOnUpDownToggle() {
        viewModel.provideUpDownToggleLiveData().observe(this, {
            // Each up/down toggle change redraws the title from currentMarketInfo.
            setupTitle(viewModel.currentMarketInfo)
        })
    }

    //    ---------    Connection status      ---------

    override fun connectionStatusChanged(oldStatus: Byte, newStatus: Byte) {
        // Only a change from waiting-for-network to logged-in tells the fragment, and that happens
        // before the base class handles the change.
        if (oldStatus == CommonController.STATE_CONNECTION_WAITING_FOR_NETWORK && newStatus == CommonController.STATE_CONNECTION_LOGGED_IN) {
            (viewPagerAdapter.getItem(0) as KnockoutTradeFragment).connectionChangedToConnected()
        }

        super.connectionStatusChanged(oldStatus, newStatus)
    }

    override fun fullRebuildRequired() = false

    //    ---------    Market Streaming Listener      ---------

    override fun marketUpdated(bean: StreamingPriceDTO) {
        (viewPagerAdapter.getItem(0) as KnockoutTradeFragment).marketUpdated(bean)
    }

    override fun marketUpdated(beans: List<StreamingPriceDTO>?) {
        // A null list is ignored. Otherwise each price goes through the single-price overload to
        // the fragment.
        beans?.forEach { marketUpdated(it) }
    }

    /**
     * Reports the main market id, not the paired one.
     */
    override fun getMarketId() = viewModel.currentMarketInfo.marketId

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    companion object {
        /**
         * Pager page indexes. ORDER_FRAGMENT is chosen when the ticket is opened from the order
         * dialog.
         */
        const val TRADE_FRAGMENT = 0
        const val ORDER_FRAGMENT = 1
    }

}
