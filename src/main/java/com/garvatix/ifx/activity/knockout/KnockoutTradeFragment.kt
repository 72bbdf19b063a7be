package com.garvatix.ifx.activity.knockout

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.appsflyer.AppsFlyerLib
import com.garvatix.Log
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.DmaOrderDTO
import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO
import com.garvatix.ciapi.core.dto.MarketEventDto
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO
import com.garvatix.ciapi.core.dto.OrderDTO
import com.garvatix.ciapi.core.dto.QuoteDTO
import com.garvatix.ciapi.jsonclient.ApiException
import com.garvatix.ciapi.retrofit.RetrofitManager
import com.garvatix.ga.LocalyticsUtils
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.DealsListsActivity
import com.garvatix.ifx.activity.HTMLAccountPageActivity
import com.garvatix.ifx.activity.helper.ActivityHelper
import com.garvatix.ifx.activity.helper.CheckableProgressDialog
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.LookupsHelper
import com.garvatix.ifx.activity.helper.PriceClickListener
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.activity.helper.ResourceUtils
import com.garvatix.ifx.activity.helper.TradeDialogBuilder
import com.garvatix.ifx.activity.knockout.events.QuantityEvents
import com.garvatix.ifx.activity.knockout.events.SLEvents
import com.garvatix.ifx.activity.knockout.events.TradeKoEvent
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.AppMetric
import com.garvatix.ifx.controller.CommonController
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.MarketStreamingListener
import com.garvatix.ifx.controller.listener.OpenPositionsListener
import com.garvatix.ifx.controller.listener.OrderResultListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.AppAnalyzer
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.KnockoutUtil
import com.garvatix.ifx.util.SessionSettings
import com.garvatix.ifx.util.TradingApplication
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.ClickButton
import com.garvatix.ifx.view.FlatPriceView
import com.garvatix.ifx.view.FlatPriceViewWrapper
import com.garvatix.ifx.view.ITextView
import com.garvatix.ifx.view.PriceInputLayout
import com.garvatix.ifx.view.SLEditor
import com.garvatix.ifx.view.TextViewEx
import com.garvatix.markets.MarketHelper
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal

/**
 * Serves as the callback target for the quote-mode helper, the dealer watch list helper, order
 * streaming, the stop/limit editor's validation and simulation requests, and the knockout
 * minimum-distance request. Several of these callbacks only forward their data to viewModel or to
 * a helper.
 */
class KnockoutTradeFragment : BaseDealFragment(),
    QuoteModeHelper.QuoteModeOutput,
    OrderStreamingListener, DealerWatchListHelper.DwlModeOutput, BaseSLEditor.ValidationResultListener,
    BaseSLEditor.SimulationListener, KnockoutMinDistanceListener {
    /**
     * Recreated on every onResume after the previous one is dismissed, and dismissed again in
     * onPause. Every call to tradeFailedDialog and dmaTradeSucceededDialog in this class is made
     * inside one of its runWithLookups blocks.
     */
    private var lookupsHelper: LookupsHelper? = null
    /**
     * Created in setupViews with this fragment as its output. orderResponse asks it whether to
     * start waiting for a dealer, orderUpdated passes it streamed orders, and
     * showAcceptQuoteLayout stops the wait once a quote is shown.
     */
    private lateinit var dealerWatchListHelper: DealerWatchListHelper
    private var root: View? = null

    private lateinit var toggleButtonClose: ToggleButton
    private lateinit var indicator: View

    /**
     * Digits for the bid and offer views and for the stop/limit editor. setupViews parses them
     * from the market's priceDecimalPlaces; an unparseable value leaves this at 0.
     */
    private var decimalPlaces = 0

    private lateinit var closePriceTextView: FlatPriceView
    private lateinit var closePriceTextViewWrapper: ITextView

    private lateinit var closePriceDirectionArrow: ImageView
    private lateinit var openPriceDirectionArrow: ImageView
    private lateinit var upPriceDirectionArrow: ImageView
    private lateinit var downPriceDirectionArrow: ImageView
    /**
     * Digits for the knockout open and close prices and for the editor in knockout mode. Nothing
     * in this class changes it, so every use here passes 1, matching the fixed 1 in roundPrice for
     * knockout confirmations.
     */
    private var priceDecimalPlaces = 1

    private lateinit var labelLot: TextView
    private lateinit var spreadTextView: TextView

    /**
     * Set only when the arguments carry the quantity key. createInstance stores that key only for
     * positive amounts, so null means no quantity was given. setupViews writes the value,
     * formatted, into the quantity field.
     */
    private var quantityAmount: Double? = null

    private lateinit var limitEditText: EditText
    private lateinit var stopEditText: EditText

    private lateinit var pipValue: TextView
    private lateinit var pipValueLabel: TextView
    private lateinit var upPriceTextView: FlatPriceView
    private lateinit var upPriceTextViewWrapper: ITextView
    private lateinit var downPriceTextView: FlatPriceView
    private lateinit var downPriceTextViewWrapper: ITextView
    private lateinit var openPriceTextView: FlatPriceView
    private lateinit var openPriceTextViewWrapper: ITextView
    private lateinit var toggleButtonDown: ToggleButton
    private lateinit var toggleButtonUp: ToggleButton
    private lateinit var toggleButtonOpen: ToggleButton
    /**
     * The trade_direction argument, or an empty string when it is absent. setupViews checks the
     * open toggle for "buy", the close toggle for "sell", and neither toggle for anything else.
     */
    private var direction: String? = null
    private lateinit var autoRollover: SwitchCompat
    private lateinit var hedgeCheckBox: SwitchCompat
    private lateinit var hedgeSection: LinearLayout
    private lateinit var hedgeInfoButton: ImageButton
    private lateinit var doTradeButton: ClickButton
    private lateinit var addClosingOrderTitleView: TextView
    private lateinit var acceptQuote: Button
    private lateinit var cancelQuote: Button
    private lateinit var acceptQuoteLayout: View
    private lateinit var quoteExpiresTimeView: TextView
    private lateinit var addClosingOrderIconView: ImageView
    private var isTradeAmendRequested = false
    private lateinit var marginReqContainer: View

    private var dealerDialog: AlertDialog? = null

    private lateinit var marginReqWarning: TextView

    /**
     * Drawable resource ids for the price arrows, read from the styled attributes; a missing
     * attribute gives 0. A direction above 0 picks the up drawable, and 0 or below picks the down
     * drawable.
     */
    private var slimArrowChangeUpColor = 0
    private var slimArrowChangeDownColor = 0

    /**
     * Theme colors for rising and falling prices. The price view of the unselected side takes one
     * of them, chosen by the streaming bean's overall direction.
     */
    private var textUpColor = 0
    private var textDownColor = 0
    var textColor = 0
    /**
     * Color applied to the price view that belongs to the selected toggle.
     */
    private var textSelectedColor = 0
    private lateinit var quoteHelper: QuoteModeHelper
    private lateinit var tradeDialog: TradeDialogBuilder

    private lateinit var marginReq: TextView
    private lateinit var marginLabel: TextView

    private lateinit var quantityEditText: EditText
    private lateinit var sLEditor : SLEditor
    lateinit var mainHandler : Handler
    /**
     * Created once by setupProgressDialog and shown by doTrade. It is dismissed when a result
     * dialog opens or by hideToastsAndDialogs.
     */
    private var progressDialog: CheckableProgressDialog? = null
    /**
     * False from the moment doTrade sends an order until orderResponse arrives.
     * hideToastsAndDialogs dismisses nothing while it is false.
     */
    private var isRequestFinished = true
    var textInputErrorCode = 0

    /**
     * Posted to the quantity view 500 ms after the view model asks for a simulation. It is removed
     * when the view model asks to stop, and in onStop.
     */
    private val marginReqRunnable = Runnable { simulateTrade() }

    private var isMarketsAvailable = false

    private var isQuoteMode = false

    /**
     * Limits the successful-trade analytics event to one per fragment instance; see
     * trackSuccessfulTrade.
     */
    private var appsFlyerNotify = false

    private lateinit var expiresOnTextView: TextView
    private lateinit var expiresOnSection: View

    private var localyticEvent: MarketEventDto? = null

    private lateinit var slClickArea: View
    private lateinit var inputLayoutTradeQuantity: TextInputLayout

    // knockout variables
    private lateinit var viewModel: KnockoutTradeViewModel
    /**
     * Built anew each time the level picker opens, over knockoutLevelValues itself.
     * refreshKnockoutLevelValues notifies it, so an open picker follows new levels.
     */
    private var knockoutLevelsAdapter: ArrayAdapter<String>? = null
    private lateinit var koLevelEditText: EditText

    /**
     * Formatted labels in the same order as viewModel.koLevels, so a picker index maps to the same
     * index there. The adapter holds this very list, which is why refreshes change it in place
     * instead of replacing it.
     */
    private var knockoutLevelValues: MutableList<String> = ArrayList()

    // Re-requests the knockout minimum distance and reschedules itself every interval
    private val updateKOMinDistanceTask = object : Runnable {
        override fun run() {
            requestKnockoutMinDistance()
            // KO_MIN_DISTANCE_UPDATE_INTERVAL is in seconds: 60 × 1000 gives a 60000 ms delay.
            // onResume posts the task with no delay, so the first request goes out at once, and
            // removeCallbacks in onPause breaks the chain.
            mainHandler.postDelayed(this, KO_MIN_DISTANCE_UPDATE_INTERVAL * 1000)
        }
    }

    /**
     * Reads the four intent keys plus from_screen and hands them to the other overload. The
     * quantity defaults to 0.0, which that overload then leaves out, and the cast throws when the
     * bundle has no market info. As a member function it is called on an existing instance and
     * returns a new one.
     */
    fun createInstance(extras: Bundle): KnockoutTradeFragment {
        val marketInfo = extras.getSerializable("com.garvatix.ifx.intent_extra.market_info") as ApiMarketInformationDTO
        val quantity = extras.getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0.0)
        val direction = extras.getString("com.garvatix.ifx.intent_extra.trade_direction")
        val tradeOrigin = extras.getString("com.garvatix.ifx.intent_extra.trade_origin")
        val fromScreen = extras.getString("from_screen")
        return createInstance(marketInfo, quantity, direction,
                tradeOrigin, fromScreen)
    }

    /**
     * Stores only meaningful values: a quantity above 0 and non-empty strings. For example,
     * extraQuantity 0.0 writes no quantity key, so unpackExtras leaves quantityAmount null and
     * onResume later fills the empty field from the stored market quantity.
     */
    fun createInstance(info: ApiMarketInformationDTO, extraQuantity: Double, direction: String?, origin: String?,
                       fromScreen: String?): KnockoutTradeFragment {
        val extras = Bundle()
        extras.putSerializable("com.garvatix.ifx.intent_extra.market_info", info)
        if (extraQuantity > 0) extras.putDouble("com.garvatix.ifx.intent_extra.quantity_amount", extraQuantity)
        if(!TextUtils.isEmpty(direction)) extras.putString("com.garvatix.ifx.intent_extra.trade_direction", direction)
        if(!TextUtils.isEmpty(origin))extras.putString("com.garvatix.ifx.intent_extra.trade_origin", origin)
        if (!TextUtils.isEmpty(fromScreen) ) {
            extras.putString("from_screen", fromScreen)
        }
        val f = KnockoutTradeFragment()
        f.arguments = extras
        return f
    }

    /**
     * setupAttributes runs before inflation, so the colors are ready when setupViews paints the
     * views. The view model is scoped to the host activity, which must be a KnockoutDealActivity
     * or the cast throws; any other fragment that asks the same provider gets the same instance.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupAttributes()
        // now get the market_info from the arguments bundle
        val extras = arguments
        if (extras != null) {
            unpackExtras(extras)
        }

        viewModel = ViewModelProvider(activity as KnockoutDealActivity).get(KnockoutTradeViewModel::class.java)

        return inflater.inflate(R.layout.fragment_knockout_trade, container, false)
    }

    /**
     * findViewsByIds must come before setupViews, which reads the lateinit views. The
     * subscriptions come last, so a LiveData value delivered on observe finds the views
     * configured, and observing with viewLifecycleOwner ends each subscription when the view is
     * destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findViewsByIds(view)
        setupViews(view)

        mainHandler = Handler(Looper.getMainLooper())

        subscribeOnQuantityError()
        subscribeOnOrderRequestValidation()
        subscribeOnMarginVisible()
        subscribeOnNeedSimulate()
        subscribeOnSlDirection()
        subscriberOnSLOrders()
        subscribeOnOpenCloseTradeToggle()
        subscribeOnUpDownToggle()
        subscribeOnConnectionChange()
        subscribeOnSleditorUpdate()
        subscribeOnKoLevelChange()
    }

    /**
     * Each resume starts with fresh order request objects and re-registers the three controller
     * listeners that onPause removes. Knockout trades always use the simple stop/limit mode; other
     * trades follow the advanced-mode preference, which is false when unset.
     */
    override fun onResume() {
        super.onResume()
        fillEmptyQuantityIfNeeded()

        // Starts the minimum-distance loop; see updateKOMinDistanceTask.
        mainHandler.post(updateKOMinDistanceTask)

        lookupsHelper?.dismiss()
        lookupsHelper = LookupsHelper(mainActivity)

        viewModel.orderRequest = NewTradeOrderRequestDTO()
        viewModel.lastOrderRequest = NewTradeOrderRequestDTO()
        controller.addOrderStreamingListener(this)
        controller.addOrderResultListener(deleteNfaOrderListener)
        controller.addOpenPositionsListener(updateNfaPositionsListener)
        isMarketsAvailable = false
        quoteHelper.resumeQuotes()
        updateTimeDateFields()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (viewModel.isKoTrade){
            sLEditor.setAdvancedMode(false)
        }else {
            val isAdvancedMode = sharedPreferences.getBoolean("preference_default_advanced_stops_limits_enabled", false)
            sLEditor.setAdvancedMode(isAdvancedMode)
        }
        updateSLQuantity()
    }

    /**
     * An outstanding quote is cancelled when the screen is left, and each listener added in
     * onResume is removed here.
     */
    override fun onPause() {
        super.onPause()

        mainHandler.removeCallbacks(updateKOMinDistanceTask)
        if (viewModel.isQuoteMode) {
            cancelQuote()
        }

        lookupsHelper?.dismiss()

        controller.removeOrderStreamingListener(this)
        controller.removeOrderResultListener(deleteNfaOrderListener)
        controller.removeOpenPositionsListener(updateNfaPositionsListener)

        sLEditor.hidePopUps()

    }

    /**
     * Hides the insufficient-funds warning and drops any margin simulation still waiting on the
     * quantity view.
     */
    override fun onStop() {
        super.onStop()
        viewModel.isMarReqFundsWarnEnabled = false
        marginReqWarning.visibility = View.GONE
        quantityEditText.removeCallbacks(marginReqRunnable)
    }

    /**
     * Clearing and then refilling the quantity passes both texts through the watcher. The view
     * model first sees the -1 empty marker and then the stored market quantity, if there is one;
     * requestPrice then repaints the prices from the cache.
     */
    private fun cancelQuote() {
        clearEnteredData()
        isTradeAmendRequested = false
        viewModel.enableButtonIfPossible()
        quoteHelper.cancelQuote()
        viewModel.orderRequest = NewTradeOrderRequestDTO()
        val quantity = Controller.getInstance().getMarketQuantities(viewModel.currentMarketInfo.marketId.toString() + "")
        if (!TextUtils.isEmpty(quantity))
            quantityEditText.setText(quantity)
        requestPrice()
    }

    /**
     * Clears the user entered quantity.
     */
    private fun clearEnteredData() {
        quantityEditText.setText("")
    }

    /**
     * An empty field is filled from the market's stored quantity, and that text change requests
     * the margin through the watcher. A non-empty field asks for the margin directly, and an empty
     * field with no stored quantity requests nothing.
     */
    private fun fillEmptyQuantityIfNeeded() {
        if (TextUtils.isEmpty(quantityEditText.text.toString())) {
            val quantity = viewModel.getMarketQuantities()
            if (quantity != null && quantity.isNotEmpty()) {
                quantityEditText.setText(quantity)
            }
        }else {
            viewModel.requestMargin()
        }
    }

    /**
     * Receives the result of deleting associated orders, which deleteNfaAssociatedOrdersIfNeed
     * starts inside doTrade. Success refreshes the open positions, whose listener calls doTrade
     * again; failure shows the decline dialog. The remaining overrides forward to the fragment's
     * own handlers.
     */
    private val deleteNfaOrderListener = object : OrderResultListener {

        override fun getHandler(): Handler {
            return this@KnockoutTradeFragment.getHandler()
        }

        override fun onError(error: Throwable) {
            this@KnockoutTradeFragment.onError(error)
        }

        override fun handleException(exception: ApiException, errorType: Byte) {
            this@KnockoutTradeFragment.handleException(exception, errorType)
        }

        override fun logIn(errorCode: Int, exceptionMessage: String) {
            this@KnockoutTradeFragment.logIn(errorCode, exceptionMessage)
        }

        override fun showLatencyWarning() {
            this@KnockoutTradeFragment.showLatencyWarning()
        }

        override fun orderResponse(response: ApiTradeOrderResponseDTO) {
            if (Common.isTradeSuccessful(response)) {

                viewModel.requestOpenPositions(updateNfaPositionsListener)

            } else {
                lookupsHelper?.runWithLookups(7) {
                    val errorMessage: String = Common.orderErrorMessage(response, resources, application.applicationLocale)
                    tradeFailedDialog(R.string.error, errorMessage, Common.isInsufficientFundRedCardsStatusReason(response)
                            && !TextUtils.isEmpty(Controller.getInstance().htmlAccountPageLink), response.statusReason
                    )
                }
            }
        }
    }

    /**
     * Second step of the deletion path: a full positions update calls doTrade, which re-runs the
     * prelogin, connection and deletion checks before sending the order. Single-position updates
     * are ignored.
     */
    private val updateNfaPositionsListener = object : OpenPositionsListener {
        override fun updateOpenPositions(positions: Array<ApiTradeOrderDTO>) {

            doTrade()
        }

        override fun updateOpenPosition(position: ApiTradeOrderDTO) {

        }

        override fun getHandler(): Handler {
            return this@KnockoutTradeFragment.getHandler()
        }

        override fun onError(error: Throwable) {
            this@KnockoutTradeFragment.onError(error)
        }

        override fun handleException(exception: ApiException, errorType: Byte) {
            this@KnockoutTradeFragment.handleException(exception, errorType)
        }

        override fun logIn(errorCode: Int, exceptionMessage: String) {
            this@KnockoutTradeFragment.logIn(errorCode, exceptionMessage)
        }

        override fun showLatencyWarning() {
            this@KnockoutTradeFragment.showLatencyWarning()
        }
    }


    //region Callbacks

    //region MarketsEngineListener
    override fun marketUpdated(inBean: StreamingPriceDTO) {
        //region Update the data of the current market (Prices, Spread and Direction ARROWS)
        //If the Fragment Is in the process of being closed, just return
        if (!isAdded) {
            return
        }

        //If this bean is not about our current market, return immediately.
        if (inBean.marketId != viewModel.currentMarketInfo.marketId) {
            return
        }

        //Adjust the prices of the consumed bean.
        viewModel.streamingPriceBean = quoteHelper.adjustPrice(inBean)

        // From here on the method reads viewModel.streamingPriceBean, quoteHelper's adjusted copy
        // of inBean, for most of its prices, colors and knockout levels.
        isMarketsAvailable = true

        //Retrieve our price and estimatedPrice. If the Deal State is KO we need to set the price to the
        //Knockout Price
        var instrumentPrice: Double? = viewModel.price
        var instrumentEstimatedPrice: Double? = viewModel.estimatedPrice

        // For knockout trades, the editor's reference price and estimate both pass through
        // calculateKnockoutPrice with the current koLevel. The editor therefore works against
        // knockout prices, not the market price.
        if (viewModel.isKoTrade) {
            instrumentPrice = KnockoutUtil.calculateKnockoutPrice(instrumentPrice, viewModel.koLevel,
                    viewModel.currentMarketInfo)
            instrumentEstimatedPrice = KnockoutUtil.calculateKnockoutPrice(instrumentEstimatedPrice, viewModel.koLevel,
                    viewModel.currentMarketInfo)
        }

        if (instrumentPrice != null) {
            sLEditor.updatePrice(instrumentPrice!!)
            // The editor gets a conversion price only when associated orders are allowed.
            if (Controller.getInstance().isAssociatedOrdersAllowed()) {
                sLEditor.setConversionPrice(viewModel.getNfaPrice(instrumentPrice!!))
            }
        }

        if (instrumentEstimatedPrice != null) {
            sLEditor.updateEstimatePrice(instrumentEstimatedPrice!!)
        }

        val inStreamingPriceBean: StreamingPriceDTO? = viewModel.streamingPriceBean

        //Make sure the streaming bean is not null.
        if (inStreamingPriceBean != null) {

            // Bid and offer are stored before refillOrderRequest, so the order request is refilled
            // after the new prices are in the view model.
            viewModel.setBid(inStreamingPriceBean.bid)
            viewModel.setOffer(inStreamingPriceBean.offer)
            viewModel.refillOrderRequest()

            //Check upon the market type to know if we need to use Zooming effect. (FX markets that are not options)
            val useZoom: Boolean = Common.isFXMarket(viewModel.currentMarketInfo) && !Common.isOptionMarket(viewModel.currentMarketInfo)

            //region Apply Prices, and Color them in case of FX
            downPriceTextView.setUseZoom(useZoom)
            upPriceTextView.setUseZoom(useZoom)

            //Apply the forSell and forBuy prices formatted to the TextViews.
            Common.applyPriceToView(inStreamingPriceBean.offer, upPriceTextView, decimalPlaces)
            Common.applyPriceToView(inStreamingPriceBean.bid, downPriceTextView, decimalPlaces)

            // Each price view's content description repeats its shown text, so screen readers
            // announce the current price.
            val priceDwn: String? = downPriceTextView.getText()?.toString()
            if (priceDwn != null) downPriceTextView.setContentDescription(priceDwn)

            val priceUp: String? = upPriceTextView.getText()?.toString()
            if (priceUp != null) upPriceTextView.setContentDescription(priceUp)
            //endregion

            viewModel.enableButtonIfPossible()
            // Both color updates read the bean stored just above, so the colors follow the latest
            // direction.
            updateOpenClosePriceDirectionState()
            updateUpDownPriceState()

            // The rollover switch is usable only while the market status is normal. setupViews
            // leaves it disabled until the first price arrives.
            autoRollover.isEnabled = if (inStreamingPriceBean.statusSummary == Common.MARKET_STATUS_NORMAL) true else false

            //Calculate the spread.
            spreadTextView.text = Common.calculateSpread(viewModel.currentMarketInfo, viewModel.streamingPriceBean)

            // The bid and offer arrows follow their own directions: above 0 shows the up drawable,
            // otherwise the down drawable.
            downPriceDirectionArrow.setImageResource(if (inStreamingPriceBean.bidDirection > 0) slimArrowChangeUpColor else slimArrowChangeDownColor)
            upPriceDirectionArrow.setImageResource(if (inStreamingPriceBean.offerDirection > 0) slimArrowChangeUpColor else slimArrowChangeDownColor)

            if (viewModel.isKoTrade) {
                closePriceTextView.setUseZoom(useZoom)
                openPriceTextView.setUseZoom(useZoom)
                // Levels are generated from the closing side: the bid for an up market and the
                // offer for a down market. regenerateKoLevels uses the same sides.
                val inPrice: Double = if (viewModel.isUpMarket) inStreamingPriceBean.bid else inStreamingPriceBean.offer
                viewModel.generateKoLevels(inPrice, viewModel.currentMarketInfo)

                // The picker list is rebuilt only when its first or last label is no longer among
                // the generated levels. A tick that keeps both ends leaves the labels and the
                // validity check untouched.
                if (shouldRefreshAdapterKnockoutLevels()) {
                    refreshAdapterKnockoutLevels()
                }

                //Make a simulation of the margin based on the current market price (mode 0 keeps the server's simulated margin).
                if (Controller.getInstance().koMarginSimulationMode != CommonController.KO_MARGIN_SIMULATION_FALSE) {
                    // The local margin uses the opening side (the offer for up, the bid for down)
                    // with 0.0 as the simulated amount.
                    setMarginRequired(if (viewModel.isUpMarket) inStreamingPriceBean.offer else inStreamingPriceBean.bid, 0.0)
                }

                val inOpenPrice: Double? = if (viewModel.isUpMarket) inStreamingPriceBean.offer else inStreamingPriceBean.bid
                // Open uses the opening side and close uses the closing side; each passes through
                // calculateKnockoutPrice with the current level and is shown with
                // priceDecimalPlaces. updateViewsWithKo repeats this when only the level changes.
                val openPriceAfterKnockoutFee: Double = KnockoutUtil.calculateKnockoutPrice(inOpenPrice, viewModel.koLevel, viewModel.currentMarketInfo)
                Common.applyPriceToView(openPriceAfterKnockoutFee, openPriceTextView,  priceDecimalPlaces)
                val inClosePrice: Double? = if (viewModel.isUpMarket) inStreamingPriceBean.bid else inStreamingPriceBean.offer
                val closePriceAfterKnockoutFee: Double = KnockoutUtil.calculateKnockoutPrice(inClosePrice, viewModel.koLevel, viewModel.currentMarketInfo)
                Common.applyPriceToView(closePriceAfterKnockoutFee, closePriceTextView,  priceDecimalPlaces)

                val priceOpen: String? = openPriceTextView.getText()?.toString()
                if (priceOpen != null) openPriceTextView.setContentDescription(priceOpen)

                val priceClose: String? = closePriceTextView.getText()?.toString()
                if (priceClose != null) closePriceTextView.setContentDescription(priceClose)

                // Each arrow follows the direction of the side its price came from.
                closePriceDirectionArrow.setImageResource(if ((if (viewModel.isUpMarket) inStreamingPriceBean.bidDirection else inStreamingPriceBean.offerDirection) > 0) slimArrowChangeUpColor else slimArrowChangeDownColor)
                openPriceDirectionArrow.setImageResource(if ((if (viewModel.isUpMarket) inStreamingPriceBean.offerDirection else inStreamingPriceBean.bidDirection) > 0) slimArrowChangeUpColor else slimArrowChangeDownColor)

                // The editor's stop/limit price is the knockout price of the closing side.
                sLEditor.updateStopLimitPrice(KnockoutUtil.calculateKnockoutPrice(if (viewModel.isUpMarket) inStreamingPriceBean.bid else inStreamingPriceBean.offer, viewModel.koLevel, viewModel.currentMarketInfo)
                )
            } else {
                // For ordinary trades the editor takes the closing side from the unadjusted bean:
                // the offer when selling, the bid when buying.
                sLEditor.updateStopLimitPrice(if (viewModel.isSellDirection) inBean.offer else inBean.bid)
            }
        }
    }

    override fun marketUpdated(bean: List<StreamingPriceDTO>) {
        // Entries for other markets are dropped by the id check in the single-bean overload.
        for (item: StreamingPriceDTO in bean) marketUpdated(item)
    }
    //endregion

    //endregion

    override fun orderResponse(response: ApiTradeOrderResponseDTO) {
        // Marked finished first, so hideToastsAndDialogs may dismiss dialogs while the result is
        // handled. Every response is passed to tracking, whatever its outcome.
        isRequestFinished = true
        viewModel.trackUtilsSendTradeEvent(response)
        if (Common.isTradeSuccessful(response)) {
            trackSuccessfulTrade()
            tradeSucceededDialog(response)
        } else if (Common.isDmaTradeSuccessful(response)) {
            trackSuccessfulTrade()
            lookupsHelper?.runWithLookups(7) {
                dmaTradeSucceededDialog(
                    Common.codeOrderMessage(
                        "", response.orders[0].statusReason,
                        application.applicationLocale
                    )
                )
            }
        } else {
            // For a failed trade, the quote helper may open a dealer quote, and its answer sets
            // quote mode; the dealer watch list may start waiting. Either case fetches a fresh
            // price, and the decline dialog appears only when neither applies.
            val isQuoteMode = quoteHelper.showDealerDialogIfNeed(response)
            setQuoteMode(isQuoteMode)
            val startWaitingDealer = dealerWatchListHelper.startWaitingDealerIfNeed(response)
            if (viewModel.isQuoteMode || startWaitingDealer) {
                requestPrice()
            }
            if (!viewModel.isQuoteMode && !startWaitingDealer) {
                // waiting until "lookups" loaded, then form text of error and show dialog
                lookupsHelper?.runWithLookups(7) {
                    val orderErrorMessage = Common.orderErrorMessage(response, resources, application.applicationLocale)
                    tradeFailedDialog(
                        R.string.error, orderErrorMessage,
                        Common.isInsufficientFundRedCardsStatusReason(response) &&
                                !TextUtils.isEmpty(
                                    Controller.getInstance().htmlAccountPageLink
                                ),
                        response.statusReason
                    )
                }
            }
            // The quote id is cleared after every unsuccessful response. Cached quotes are
            // processed only in the quote or dealer-wait cases.
            viewModel.setQuoteId("")
            if (viewModel.isQuoteMode || startWaitingDealer) {
                quoteHelper.processingCachedQuotes()
            }
        }
        // The deal-time measurement started in doTrade ends here for every outcome.
        viewModel.stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME)
    }

    private fun requestPrice() {
        // Posted to the handler, so the controller call runs on that handler's thread. The
        // controller is asked for the cached prices of this market only, and they come back
        // through the MarketStreamingListener callbacks.
        handler.post {
            controller.requestMarketStreamingCache(
                this@KnockoutTradeFragment as MarketStreamingListener,
                intArrayOf(viewModel.currentMarketInfo.getMarketId())
            )
        }
    }

    private fun setupAttributes() {
        activity?.let {
            // Colors and drawables are read by index from the styled array and fall back to the
            // given defaults. With no activity attached nothing is read and every value stays 0.
            // The array is recycled once read.
            val a = it.obtainStyledAttributes(R.styleable.TradeStyledAttrs)

            textSelectedColor = a.getColor(28, Color.WHITE)
            textColor = a.getColor(26, Color.BLACK)
            textInputErrorCode = a.getColor(27, Color.RED)
            textUpColor = a.getColor(35, Color.WHITE)
            textDownColor = a.getColor(32, Color.WHITE)
            slimArrowChangeUpColor = a.getResourceId(12, 0)
            slimArrowChangeDownColor = a.getResourceId(11, 0)

            a.recycle()
        }
    }

    private fun unpackExtras(bundle: Bundle) {
        // The cast throws when no market info is present. A quantity is taken only when its key
        // exists, so a missing key keeps quantityAmount null; the direction defaults to an empty
        // string.
        info = bundle.getSerializable("com.garvatix.ifx.intent_extra.market_info") as ApiMarketInformationDTO
        if (bundle.containsKey("com.garvatix.ifx.intent_extra.quantity_amount")) {
            quantityAmount = bundle.getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0.0)
        }
        direction = bundle.getString("com.garvatix.ifx.intent_extra.trade_direction", "")
    }

    private fun findViewsByIds(view: View) {
        slClickArea = view.findViewById(R.id.add_closing_order_click_area)
        sLEditor = view.findViewById(R.id.trade_simple_sl_section)
        addClosingOrderIconView = view.findViewById(R.id.add_closing_order_icon)
        addClosingOrderTitleView = view.findViewById(R.id.add_closing_order_title)
        doTradeButton = view.findViewById(R.id.DoTradeButton)
        quantityEditText = view.findViewById(R.id.quantityEditText)
        koLevelEditText = view.findViewById(R.id.koLevelEditText)

        inputLayoutTradeQuantity = view.findViewById(R.id.input_layout_trade_quantity)
        labelLot = view.findViewById(R.id.labelLot)
        marginReq = view.findViewById(R.id.margin_req)
        marginLabel = view.findViewById(R.id.req_margin_label)
        marginReqContainer = view.findViewById(R.id.margin_req_container)
        marginReqWarning = view.findViewById(R.id.req_margin_warning)
        pipValueLabel = view.findViewById(R.id.pip_value_label)
        pipValue = view.findViewById(R.id.pip_value)
        // The stop and limit fields are the inner edit texts of their PriceInputLayouts, not the
        // layouts themselves.
        stopEditText =
            view.findViewById<PriceInputLayout>(R.id.StopPriceInputLayout).priceEditTextLayout.editText
        limitEditText =
            view.findViewById<PriceInputLayout>(R.id.LimitPriceInputLayout).priceEditTextLayout.editText
        upPriceTextView = view.findViewById(R.id.upPriceTextView)
        downPriceTextView = view.findViewById(R.id.downPriceTextView)
        upPriceDirectionArrow = view.findViewById(R.id.upPriceDirectionArrow)
        downPriceDirectionArrow = view.findViewById(R.id.downPriceDirectionArrow)
        openPriceTextView = view.findViewById(R.id.openPriceTextView)
        closePriceTextView = view.findViewById(R.id.closePriceTextView)
        openPriceDirectionArrow = view.findViewById(R.id.openPriceDirectionArrow)
        closePriceDirectionArrow = view.findViewById(R.id.closePriceDirectionArrow)
        autoRollover = view.findViewById(R.id.AutoRolloverCheckBox)
        acceptQuoteLayout = view.findViewById(R.id.acceptQuoteLayout)
        spreadTextView = view.findViewById(R.id.koSpreadTextView)

        quoteExpiresTimeView = view.findViewById(R.id.quote_expires_time)
        acceptQuote = view.findViewById(R.id.acceptQuote)
        root = view.findViewById(R.id.root)
        expiresOnSection = view.findViewById(R.id.expires_on_section)
        cancelQuote = view.findViewById(R.id.cancelQuote)
        hedgeCheckBox = view.findViewById(R.id.TradeHedgeCheckBox)
        hedgeSection = view.findViewById(R.id.hedge_section)
        hedgeInfoButton = view.findViewById(R.id.HedgeInfoButton)
        indicator = view.findViewById(com.dralevan.investforex.R.id.indicator)
        expiresOnTextView = view.findViewById(R.id.expiresOn)

        toggleButtonOpen = view.findViewById(R.id.RadioButtonOpen)
        toggleButtonClose = view.findViewById(R.id.RadioButtonClose)
        toggleButtonUp = view.findViewById(R.id.RadioButtonUp)
        toggleButtonDown = view.findViewById(R.id.RadioButtonDown)
    }

    private fun setupViews(view: View) {
        val activity = getMainActivity()
        val output = this
        // quoteHelper must exist before applyMarketInfo, which hands it the market information.
        quoteHelper = QuoteModeHelper(activity, output)

        applyMarketInfo(viewModel.currentMarketInfo)

        slClickArea.setOnClickListener { view -> onSlClickAreaClick(view) }

        try {
            // For example, "5" gives 5; a null or non-numeric value throws NumberFormatException
            // and falls back to 0.
            decimalPlaces = Integer.parseInt(viewModel.currentMarketInfo.priceDecimalPlaces)
        } catch (e: NumberFormatException) {
            Log.w(TAG, "Could not parse info.getPriceDecimalPlaces(): " + viewModel.currentMarketInfo.priceDecimalPlaces)
            decimalPlaces = 0
        }

        val sp = PreferenceManager.getDefaultSharedPreferences(getContext())

        // Empty stop/limit values are not flagged as errors, and the editor reports validation
        // results and simulation needs back to this fragment.
        sLEditor.setEmptyValuesAsErrors(false)
        sLEditor.setMarketInfo(viewModel.currentMarketInfo)
        sLEditor.setValidationResultListener(this)
        sLEditor.setSimulationRequestListener(this)
        // Knockout trades get simple mode with guaranteed and trailing orders switched off; other
        // trades follow the advanced-mode preference.
        if (viewModel.isKoTrade) {
            sLEditor.setAdvancedMode(false)
            sLEditor.setGuaranteedOrderDisabled()
            sLEditor.setTrailingOrderDisabled()
        } else {
            sLEditor.setAdvancedMode(sp.getBoolean("preference_default_advanced_stops_limits_enabled", false))
        }
        sLEditor.setNeedToAppendPnlMinusSign(true)
        sLEditor.setDecimalPlaces(decimalPlaces)

        if (viewModel.isKoTrade) {
            // Only knockout trades switch the editor to priceDecimalPlaces.
            sLEditor.setPriceDecimalPlaces(priceDecimalPlaces)
        }

        expiresOnSection.visibility = View.GONE

        pipValueLabel.setText(if (Common.isFXMarket(viewModel.currentMarketInfo)) R.string.pip_value_colon else R.string.point_value_colon)
        updateTimeDateFields()

        hideExpiredOnIfNeed()

        // The wrappers keep each view's background when the text color changes. Up and open start
        // in the rising color, down and close in the falling color, until the state updates
        // repaint them.
        upPriceTextViewWrapper = FlatPriceViewWrapper(upPriceTextView)
        (upPriceTextViewWrapper as FlatPriceViewWrapper).setKeepBackground(true)
        upPriceTextViewWrapper.setTextColor(textUpColor)
        downPriceTextViewWrapper = FlatPriceViewWrapper(downPriceTextView)
        (downPriceTextViewWrapper as FlatPriceViewWrapper).setKeepBackground(true)
        downPriceTextViewWrapper.setTextColor(textDownColor)
        openPriceTextViewWrapper = FlatPriceViewWrapper(openPriceTextView)
        (openPriceTextViewWrapper as FlatPriceViewWrapper).setKeepBackground(true)
        openPriceTextViewWrapper.setTextColor(textUpColor)
        closePriceTextViewWrapper = FlatPriceViewWrapper(closePriceTextView)
        (closePriceTextViewWrapper as FlatPriceViewWrapper).setKeepBackground(true)
        closePriceTextViewWrapper.setTextColor(textDownColor)

        (view.findViewById<View>(R.id.autorollover_section) as LinearLayout).visibility =
                if (!viewModel.currentMarketInfo.isKnockout && viewModel.currentMarketInfo.isAllowRollover) View.VISIBLE else View.GONE

        // Disabled until a price with normal status arrives in marketUpdated.
        autoRollover.isEnabled = false

        // INVISIBLE keeps the space reserved; showAcceptQuoteLayout later shows the layout or
        // removes it.
        acceptQuoteLayout.visibility = View.INVISIBLE

        quantityEditText.setOnKeyListener { view, i, event -> onQuantityKey(view, i, event) }
        quantityEditText.setOnClickListener { view -> onQuantityClick(view) }
        // The watcher is attached before the initial quantity is written, so that text also
        // reaches the view model through onTextChanged.
        quantityEditText.addTextChangedListener(watcher)
        quantityEditText.onFocusChangeListener = focusListener
        quantityAmount?.let { Common.setText(quantityEditText, Common.formatQuantity(it)) }

        sLEditor.addOnFocusChangeListener(focusListener)

        if (viewModel.isKoTrade) {
            // Puts the last word of the label on its own line
            var text = getString(R.string.required_premium_x).reversed().replaceFirst(" ", "\n").reversed()
            if (Common.isTargetBrand("forexcom")) {
                text = getString(R.string.jp_required_premium)
            }
            marginLabel.text = text
            // The hint shows the market's minimum quantity, in lots when the lot label is enabled.
            if (viewModel.isQuantityLotLabelEnable) {
                labelLot.visibility = View.VISIBLE
                quantityEditText.hint = getString(R.string.minimum_x_lot, Common.getQuantityLowThresholdAsString(viewModel.currentMarketInfo))
            } else {
                labelLot.visibility = View.GONE
                quantityEditText.hint = getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(viewModel.currentMarketInfo))
            }
        } else {
            quantityEditText.hint = getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(viewModel.currentMarketInfo))

            // The label without the amount, which the amount's own view beside it shows.
            marginLabel.text = getString(R.string.required_margin_x, "").trim()
        }

        // The button stays disabled until the view model posts VALID. A tap while it is disabled
        // still runs onDoTradeDisabledClick, which marks the quantity as touched and forces editor
        // validation so the errors appear.
        doTradeButton.isEnabled = false
        doTradeButton.setOnClickListener { view -> onDoTradeClick(view) }
        doTradeButton.setOnDisabledClickListener { view -> onDoTradeDisabledClick(view) }

        // Each pair of toggles behaves like a radio group through these handlers; see
        // onUpCheckedChanged.
        toggleButtonUp.setOnCheckedChangeListener { buttonView, isChecked -> onUpCheckedChanged(buttonView, isChecked) }
        toggleButtonDown.setOnCheckedChangeListener { buttonView, isChecked -> onDownCheckedChanged(buttonView, isChecked) }
        toggleButtonOpen.setOnCheckedChangeListener { buttonView, isChecked -> onOpenCheckedChanged(buttonView, isChecked) }
        toggleButtonClose.setOnCheckedChangeListener { buttonView, isChecked -> onCloseCheckedChanged(buttonView, isChecked) }

        // Even with true, market flags can disable a side; see setEnabledBuySellButtons.
        setEnabledBuySellButtons(true)

        // Runs after setEnabledBuySellButtons, so a side the market forbids is not checked. "buy"
        // checks Open and "sell" checks Close; Up or Down then follows viewModel.isUpMarket
        // whatever the direction text.
        direction?.let { direction ->
            when {
                "buy" == direction -> {
                    if (toggleButtonOpen.isEnabled) {
                        toggleButtonOpen.isChecked = true
                    }
                }

                "sell" == direction -> {
                    if (toggleButtonClose.isEnabled) {
                        toggleButtonClose.isChecked = true
                    }
                }
            }
            if (viewModel.isUpMarket) {
                toggleButtonDown.setChecked(false)
                toggleButtonUp.setChecked(true)
            } else {
                toggleButtonDown.setChecked(true)
                toggleButtonUp.setChecked(false)
            }
        }

        acceptQuote.setOnClickListener { view -> onAcceptQuoteClick(view) }
        cancelQuote.setOnClickListener { view -> onCancelQuoteClick(view) }

        setupProgressDialog()

        // Knockout markets never hedge: the switch is forced off and hidden. Other markets show it
        // only when both AOP and hedging are allowed, starting from the hedge preference, which is
        // false when unset.
        dealerWatchListHelper = DealerWatchListHelper(this)
        if(viewModel.currentMarketInfo.isKnockout){
            hedgeCheckBox.isChecked = false
            hedgeSection.visibility = View.GONE
        } else {
            hedgeCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onHedgeCheckedChanged(buttonView, isChecked) }
            if (controller.allowAOP() && controller.allowHedge()) {
                val hedgeChecked: Boolean = sp.getBoolean("preference_default_hedge_settings", false)
                hedgeCheckBox.isChecked = hedgeChecked
                hedgeSection.visibility = View.VISIBLE
                hedgeInfoButton.setOnClickListener { view -> onHedgeInfoClick(view) }
            }
        }

        // Tapping a price view checks its toggle through PriceClickListener.
        closePriceTextView.setClickable(true)
        closePriceTextView.setOnClickListener(PriceClickListener(toggleButtonClose))
        openPriceTextView.setClickable(true)
        openPriceTextView.setOnClickListener(PriceClickListener(toggleButtonOpen))
        downPriceTextView.setClickable(true)
        downPriceTextView.setOnClickListener(PriceClickListener(toggleButtonDown))
        upPriceTextView.setClickable(true)
        upPriceTextView.setOnClickListener(PriceClickListener(toggleButtonUp))

        viewModel.setMarketIsAvailable()

        // For knockout trades the open/close toggles and all four price views stop responding to
        // taps, so the open/close side set from the arguments stays fixed. The up/down toggles
        // remain usable.
        if (viewModel.isKoTrade) {
            toggleButtonClose.setClickable(false)
            toggleButtonOpen.setClickable(false)
            closePriceTextView.setClickable(false)
            openPriceTextView.setClickable(false)
            downPriceTextView.setClickable(false)
            upPriceTextView.setClickable(false)
        }

        // Option markets get no closing orders at all. With associated orders, the editor opens
        // when it already holds values, or when the expand setting asks for it. Otherwise the
        // click area works and the editor opens per that setting without clearing values.
        if (viewModel.isOptionMarket()) {
            sLEditor.setVisibility(View.GONE)
            viewModel.stopLimitEditorVisibility = false
            slClickArea.isEnabled = false
        } else {
            if (viewModel.isAssociatedOrdersAllowed()) {
                updateSLQuantity()
                if (sLEditor.getVisibility() == View.GONE) {
                    if (viewModel.isExpandClosingOrders) {
                        expandSLSectionVisibility(true, false)
                    }
                }
            } else {
                slClickArea.isEnabled = true
                expandSLSectionVisibility(viewModel.isExpandClosingOrders, false)
            }
        }

        koLevelEditText.text = SpannableStringBuilder(viewModel.koLevel.toString())
        koLevelEditText.onFocusChangeListener = focusListener
        // Labels are built in the same order as viewModel.koLevels. This assignment runs before
        // any adapter exists, so no adapter still holds the old list.
        knockoutLevelValues = viewModel.koLevels.map { KnockoutUtil.formatKnockoutLevel(it, viewModel.currentMarketInfo) }.toMutableList()

        if (viewModel.isKoTrade) {
            // TYPE_NULL stops the soft keyboard, so a knockout level can only be picked from the
            // dialog opened on click.
            koLevelEditText.setInputType(InputType.TYPE_NULL)
            koLevelEditText.setOnClickListener { view -> onKoLevelClick(view) }
        }
    }

    /**
     * A getter, so each read creates a new listener. It acts only for koLevelEditText; focus
     * changes on the other views it is attached to do nothing here.
     */
    private val focusListener: View.OnFocusChangeListener
        get() = View.OnFocusChangeListener { view, isInFocus ->
            when (view.id) {
                R.id.koLevelEditText -> {
                    // When focused, clear the hint.
                    if (isInFocus) koLevelEditText.setHint(R.string.empty_string)
                    // On focus loss, validate the entered knockout level.
                    else {
                        validateInputKnockoutLevel()
                    }
                }
            }
        }

    /**
     * Like focusListener this is a getter that builds a new object on each read; setupViews reads
     * it once.
     */
    private val watcher: TextWatcher
        get() = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Parses the raw text: "2.5" gives 2.5, while "" or "-" throws and stores -1 as
                // the empty marker. The margin request and the editor quantity follow, and the NFA
                // direction is refreshed when associated orders are allowed.
                viewModel.tradeQuantity = try {
                    BigDecimal(s.toString())
                } catch (e: NumberFormatException) {
                    // we get an error if editText is empty
                    BigDecimal(-1)
                }
                viewModel.requestMargin()
                updateSLQuantity()
                if (viewModel.isAssociatedOrdersAllowed())
                    viewModel.setSLDirectionForNFA()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // The flag is raised before each change and lowered after validation, so validate
                // sees the quantity as touched during every edit.
                viewModel.quantityEditTextWasInFocus = true
            }

            override fun afterTextChanged(s: Editable) {
                viewModel.validate()
                viewModel.enableButtonIfPossible()
                viewModel.quantityEditTextWasInFocus = false
            }
        }

    private fun onSlClickAreaClick(view: View) {
        // Toggles the editor. Collapsing clears the stop and limit values only when associated
        // orders are not allowed.
        expandSLSectionVisibility(!viewModel.stopLimitEditorVisibility, !viewModel.isAssociatedOrdersAllowed())
    }

    /**
     * Returning false lets the key event still reach the EditText.
     */
    private fun onQuantityKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        viewModel.enableButtonIfPossible()
        return false
    }

    private fun onDoTradeClick(view: View) {
        doTrade()
    }

    /**
     * Same effect as a tap on the disabled trade button: the field counts as touched and editor
     * validation is forced.
     */
    private fun onQuantityClick(view: View) {
        viewModel.quantityEditTextWasInFocus = true
        sLEditor.setForceValidation(true)
        viewModel.enableButtonIfPossible()
    }

    private fun onDoTradeDisabledClick(view: View) {
        viewModel.quantityEditTextWasInFocus = true
        sLEditor.setForceValidation(true)
        viewModel.enableButtonIfPossible()
    }

    /**
     * Radio behaviour: checking Up unchecks Down, and unchecking Up while Down is off checks Up
     * again, so one side stays checked. Tapping Down while Up is on runs
     * onDownCheckedChanged(true), which unchecks Up. onUpCheckedChanged(false) then calls
     * toggleUpDown(true) before the outer toggleUpDown(false), so the last call, the tapped
     * side's, wins.
     */
    private fun onUpCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked)
            toggleButtonDown.isChecked = false
        else if (!isChecked && !toggleButtonDown.isChecked)
            toggleButtonUp.isChecked = true

        viewModel.toggleUpDown(true)

        // Only the newly checked side refreshes the minimum distance, clears stop/limit values and
        // resets the editor's market info, so a switch does this once.
        if (isChecked) {
            requestKnockoutMinDistance()
            sLEditor.clearSLValues()
            sLEditor.setMarketInfo(viewModel.currentMarketInfo)
        }
    }

    private fun onDownCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // if the user pushes this button, set the other button to false
            toggleButtonUp.isChecked = false
        } else if (!isChecked && !toggleButtonUp.isChecked) {
            // we prevent both buttons from being unchecked, so this one stays checked
            toggleButtonDown.isChecked = true
        }

        viewModel.toggleUpDown(false)

        if (isChecked) {
            requestKnockoutMinDistance()
            sLEditor.clearSLValues()
            sLEditor.setMarketInfo(viewModel.currentMarketInfo)
        }
    }

    /**
     * Same radio pattern as Up/Down. Open passes false and Close passes true to toggleDirection,
     * and the tapped button's call comes last.
     */
    private fun onOpenCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked)
            toggleButtonClose.isChecked = false
        else if (!isChecked && !toggleButtonClose.isChecked)
            toggleButtonOpen.isChecked = true

        viewModel.toggleDirection(false)
    }

    private fun onCloseCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked)
            toggleButtonOpen.isChecked = false
        else if (!isChecked && !toggleButtonOpen.isChecked)
            toggleButtonClose.isChecked = true

        viewModel.toggleDirection(true)
    }

    private fun onAcceptQuoteClick(view: View) {
        // The accept button is disabled and the timer stopped before sending; quoteRejected and
        // showAcceptQuoteLayout enable it again.
        acceptQuote.isEnabled = false
        quoteHelper.stopAcceptQuoteTimer()
        doTrade()
    }

    private fun onCancelQuoteClick(view: View) {
        cancelQuote()
    }

    private fun onHedgeCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The view model's margin request runs again after the hedge flag changes.
        viewModel.isHedge = isChecked
        viewModel.requestMargin()
    }

    private fun onHedgeInfoClick(view: View) {
        CustomAlertDialogBuilder(mainActivity)
            .setLayout(R.layout.section_alert_dialog_ok)
            .setTitle(R.string.information)
            .setMessage(R.string.trade_will_hedge)
            .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk) { }
            .show()
    }

    // Shows the available knockout levels and applies the chosen one
    private fun onKoLevelClick(view: View) {
        // The adapter wraps knockoutLevelValues, and the chosen index i is looked up in
        // viewModel.koLevels. getOrNull ignores an index the level list no longer has, for example
        // after the levels shrink while the dialog is open.
        activity?.let { context ->
            knockoutLevelsAdapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                knockoutLevelValues
            )
            AlertDialog.Builder(context)
                .setAdapter(knockoutLevelsAdapter) { _, i ->
                    viewModel.koLevels.getOrNull(i)?.let { level ->
                        viewModel.koLevel = level
                    }
                }.create().show()
        }
    }

    private fun refreshKnockoutLevelValues() {
        // Clears and refills the same list the adapter holds, in koLevels order, then notifies the
        // adapter, so an open picker shows the new labels.
        knockoutLevelValues.clear()
        knockoutLevelValues.addAll(
            viewModel.koLevels.map {
                val value = KnockoutUtil.formatKnockoutLevel(it, viewModel.currentMarketInfo)
                value
            }
        )
        knockoutLevelsAdapter?.notifyDataSetChanged()
    }

    private fun shouldRefreshAdapterKnockoutLevels() : Boolean {
        // Labels are parsed back to numbers and compared by exact equality. For shown labels
        // "95.0" to "99.0" and koLevels 96.0 to 100.0, 95.0 is missing and the result is true. An
        // empty list or an unparseable end also gives true.
        val firstLevelValue = knockoutLevelValues.firstOrNull()?.toDoubleOrNull()
        val lastLevelValue = knockoutLevelValues.lastOrNull()?.toDoubleOrNull()

        return if (firstLevelValue != null && lastLevelValue != null) {
            if (viewModel.koLevels.contains(firstLevelValue) && viewModel.koLevels.contains(
                    lastLevelValue
                )
            ) {
                false
            } else {
                true
            }
        } else {
            true
        }
    }

    /*
        Validates the text entered in the view
    * */
    private fun validateInputKnockoutLevel() {
        // The text must parse to a number present in koLevels. A valid level restores the normal
        // color and the place-trade label; an invalid one uses the error color and puts the
        // warning on the trade button. Empty or non-numeric text changes nothing and keeps the
        // last validity.
        koLevelEditText.text?.toString()?.toDoubleOrNull()?.let { value ->
            if (viewModel.koLevels.contains(value)) {
                viewModel.isKnockoutLevelValid = true
                koLevelEditText.setTextColor(textColor)
                doTradeButton.setText(R.string.place_trade)
            } else {
                viewModel.isKnockoutLevelValid = false

                koLevelEditText.setTextColor(textInputErrorCode)
                doTradeButton.setText(R.string.knockout_level_warning_message)
            }
        }
    }

    /**
     * limitUp or longPositionOnly disables Close and Down; limitDown or closeOnly disables Open
     * and Up; otherwise each side follows isEnabled. A closeOnly market, for instance, leaves only
     * Close and Down usable.
     */
    private fun setEnabledBuySellButtons(isEnabled: Boolean) {
        if (!(viewModel.currentMarketInfo.limitUp || viewModel.currentMarketInfo.longPositionOnly)) {
            toggleButtonClose.isEnabled = isEnabled
            toggleButtonDown.isEnabled = isEnabled
        } else {
            toggleButtonClose.isEnabled = false
            toggleButtonDown.isEnabled = false
        }
        if (viewModel.currentMarketInfo.limitDown || viewModel.currentMarketInfo.closeOnly) {
            toggleButtonOpen.isEnabled = false
            toggleButtonUp.isEnabled = false
        } else {
            toggleButtonUp.isEnabled = isEnabled
            toggleButtonOpen.isEnabled = isEnabled
        }
    }

    private fun expandSLSectionVisibility(expand: Boolean, clear: Boolean = true) {
        // Collapsing clears the values unless clear is false. The icon and label switch between
        // add and remove forms, using the associated-order texts when those are allowed.
        if (!expand && clear)
            sLEditor.clearSLValues()
        sLEditor.visibility = if (expand) View.VISIBLE else View.GONE
        viewModel.stopLimitEditorVisibility = expand
        addClosingOrderIconView.setImageResource(if (expand) R.drawable.ic_delete else R.drawable.ic_button_plus)
        val resIdLabel = if(Controller.getInstance().isAssociatedOrdersAllowed) R.string.add_associated_orders else R.string.add_closing_orders
        val resIdLabelExpand = if(Controller.getInstance().isAssociatedOrdersAllowed) R.string.associated_orders else R.string.remove_closing_orders
        addClosingOrderTitleView.setText(if (expand) resIdLabelExpand else  resIdLabel )
        viewModel.enableButtonIfPossible()
    }

    private fun setMarginReqVisible(visible: Boolean) {
        // INVISIBLE, not GONE, keeps the layout space. In quote mode the margin stays hidden even
        // when asked to show.
        marginReqContainer.visibility =
            if (visible) if (!viewModel.isQuoteMode) View.VISIBLE else View.INVISIBLE else View.INVISIBLE
    }

    private fun hideExpiredOnIfNeed() {
        // Hidden for 24-hour markets and for markets without an expiry.
        if(viewModel.currentMarketInfo.market24H || viewModel.currentMarketInfo.expiryUtc == null){
            expiresOnSection.visibility = View.GONE
        }
    }

    private fun requestKnockoutMinDistance() {
        // The answer comes back through updateKnockoutMinDistance.
        viewModel.requestKnockoutMinDistance(this)
    }

    private fun simulateTrade() {
        // Refreshes the connection state first; with no network, only the connection indicator
        // flashes and no simulation is sent. Otherwise the editor's current pair is used; when
        // there is none, the stored first entry has its stop and limit cleared, which assumes
        // sLEditorDTO is not empty. The answer comes back through simulateTradeResponse.
        RetrofitManager.updateCurrentConnectionState()
        if (!controller.isNetworkAvailable) {
            mainActivity.flashConnectionState()
        } else {
            AppAnalyzer.start(AppAnalyzer.KEY_TRADE_MARGIN)

            with(viewModel) {
                sLEditor.getSLOrderPair()?.also {
                    sLEditorDTO = it
                } ?: run {
                    sLEditorDTO[0].also {
                        it.limit = null
                        it.stop = null
                    }
                }
                simulateTrade(this@KnockoutTradeFragment)
            }

        }
    }

    private fun updateTimeDateFields() {
        // Does nothing for markets without an expiry, leaving the text as it was.
        viewModel.currentMarketInfo.expiryUtc?.also { expiryCalendar ->
            expiresOnTextView.text = Common.formatDate(expiryCalendar.time, context)
        }
    }


    override fun updateKnockoutMinDistance(dto: KnockoutMinDistanceResponseDTO?) {
        // A null answer is ignored.
        dto?.also {
            viewModel.onKnockoutMinDistance(it)
        }
    }

    override fun onValidationCompleted(isValid: Boolean) {
        viewModel.onValidationCompleted(isValid)
    }

    override fun needSimulationRequest() {
        // The editor is validated before the view model decides, so the decision uses current
        // validity.
        viewModel.slEditorIsValid = sLEditor.validate()
        viewModel.needSimulationRequest()
    }

    override fun orderUpdated(bean: OrderDTO?, dmaBean: DmaOrderDTO?) {
        // Only non-DMA order updates go to the dealer watch list.
        bean?.also {
            dealerWatchListHelper.orderUpdated(it)
        }
    }

    fun connectionChangedToConnected() {
        // Sets a new lastOrderRequest before the margin request, the same reset onResume does.
        viewModel.lastOrderRequest = NewTradeOrderRequestDTO()
        viewModel.requestMargin()
    }


    private fun subscribeOnQuantityError(){
        // The low and high errors name the limit carried in the event, and ERROR_EMPTY clears the
        // error. The error is reassigned only when its text differs.
        viewModel.provideQuantityErrorLiveData().observe(viewLifecycleOwner){
            val res: String? = when(it.status){
                QuantityEvents.Status.QUANTITY_LOW -> getString(R.string.min_quantity_error, it.data)
                QuantityEvents.Status.QUANTITY_HIGH -> getString(R.string.max_quantity_error, it.data)
                QuantityEvents.Status.ERROR_EMPTY -> null
            }
            if (inputLayoutTradeQuantity.error.toString() != res) {
                inputLayoutTradeQuantity.error = res
            }
        }
    }

    private fun subscribeOnOrderRequestValidation(){
        // Only VALID and INVALID change the trade button; other statuses leave it as it is.
        viewModel.provideOrderRequestLiveData().observe(viewLifecycleOwner){
            when(it.status){
                TradeKoEvent.Status.VALID -> doTradeButton.isEnabled = true
                TradeKoEvent.Status.INVALID -> doTradeButton.isEnabled = false
                else -> {}
            }
        }
    }

    private fun subscribeOnMarginVisible(){
        // Follows the view model's margin visibility; the margin still stays hidden in quote mode.
        viewModel.provideMarginVisibilityLiveData().observe(viewLifecycleOwner){
            setMarginReqVisible(it)
        }
    }

    private fun subscribeOnNeedSimulate(){
        // true posts the simulation 500 ms later, and false removes every pending post. Each true
        // posts again without removing earlier posts.
        viewModel.provideNeedSimulateLiveData().observe(viewLifecycleOwner){
            if(it){
                quantityEditText.postDelayed(marginReqRunnable, 500)
            }else{
                quantityEditText.removeCallbacks(marginReqRunnable)
            }
        }
    }

    private fun subscribeOnSlDirection() {
        // The editor takes the new direction and the event price, turned into a knockout price for
        // knockout trades. Reference and estimate are the same value here, and the conversion
        // price is set only when associated orders are allowed.
        viewModel.provideSlDirectionLiveData().observe(viewLifecycleOwner) {
            sLEditor.setDirection(it.slDirection)
            var sltPrice = it.price
            var estimatePrice = it.price

            if (viewModel.isKoTrade) {
                sltPrice = KnockoutUtil.calculateKnockoutPrice(it.price, viewModel.koLevel, viewModel.currentMarketInfo)
                estimatePrice = KnockoutUtil.calculateKnockoutPrice(it.price, viewModel.koLevel, viewModel.currentMarketInfo)
            }
            sLEditor.updatePrice(sltPrice)
            sLEditor.updateEstimatePrice(estimatePrice)

            if (viewModel.isAssociatedOrdersAllowed()) {
                sLEditor.setConversionPrice((viewModel.getNfaPrice(sltPrice)))
            }
        }
    }

    private fun subscribeOnSleditorUpdate() {
        // Stop and limit are set separately. Null data clears that side; otherwise the data must
        // be an ApiIfDoneDTO.
        viewModel.provideslOrdersUpdateLiveData().observe(viewLifecycleOwner) {
            when (it.status) {
                SLEvents.Status.SET_STOP_ORDER -> {
                    if (it.data == null) {
                        sLEditor.setStopOrder(null)
                    } else {
                        sLEditor.setStopOrder((it.data as ApiIfDoneDTO).stop)
                    }
                }
                SLEvents.Status.SET_LIMIT_ORDER -> {
                    if (it.data == null) {
                        sLEditor.setLimitOrder(null)
                    } else {
                        sLEditor.setLimitOrder((it.data as ApiIfDoneDTO).limit)
                    }
                }
                else -> {}
            }
        }
    }

    private fun subscriberOnSLOrders() {
        // Replaces both orders at once, then refreshes the editor quantity and section state.
        viewModel.provideslOrdersLiveData().observe(viewLifecycleOwner) {
            sLEditor.setOrders(it.data as ApiIfDoneDTO)
            updateSLQuantity()
        }
    }

    private fun subscribeOnOpenCloseTradeToggle() {
        // An open/close change repaints the arrows and price colors and updates the editor's
        // quantity.
        viewModel.provideOpenCloseToggleTradeDirectionLiveData().observe(viewLifecycleOwner) {
            updateOpenCloseDirectionArrowState()
            updateOpenClosePriceDirectionState()
            updateSLQuantity()
        }
    }

    private fun subscribeOnUpDownToggle() {
        // An up/down change repaints the arrows and colors and requests the margin. Knockout
        // trades also rebuild their levels, since the closing side the levels come from has
        // switched.
        viewModel.provideUpDownToggleLiveData().observe(viewLifecycleOwner) {
            updateUpDownArrowState()
            updateUpDownPriceState()
            viewModel.requestMargin()
            if (viewModel.isKoTrade) {
                regenerateKoLevels()
            }
        }
    }

    private fun subscribeOnConnectionChange() {
        // Each connection event flashes the activity's connection indicator.
        viewModel.provideConnectionLiveDataLiveData().observe(viewLifecycleOwner) {
            mainActivity.flashConnectionState()
        }
    }

    private fun subscribeOnKoLevelChange() {
        // The level text is set before validateInputKnockoutLevel, which reads it back, and the
        // open and close prices are recomputed for the new level.
        viewModel.provideKoLevelLiveData().observe(viewLifecycleOwner) {
            sLEditor.setKoLevel(it)
            koLevelEditText.setText(KnockoutUtil.formatKnockoutLevel(it, viewModel.currentMarketInfo))
            updateViewsWithKo()
            validateInputKnockoutLevel()
            viewModel.enableButtonIfPossible()
        }
    }

    // Shows the open and close prices adjusted by the current knockout level
    fun updateViewsWithKo() {
        // Does nothing before the first price. Uses the same sides as marketUpdated: the offer for
        // open and the bid for close in an up market, reversed in a down market.
        val streamingPriceDTO = viewModel.streamingPriceBean ?: return
        val openPrice = KnockoutUtil.calculateKnockoutPrice(if (viewModel.isUpMarket) streamingPriceDTO.offer else streamingPriceDTO.bid, viewModel.koLevel, viewModel.currentMarketInfo)
        Common.applyPriceToView(openPrice, openPriceTextView, priceDecimalPlaces)
        val closePrice: Double = KnockoutUtil.calculateKnockoutPrice(if (viewModel.isUpMarket) streamingPriceDTO.bid else streamingPriceDTO.offer, viewModel.koLevel, viewModel.currentMarketInfo)
        Common.applyPriceToView(closePrice, closePriceTextView, priceDecimalPlaces)
    }

    private fun updateOpenCloseDirectionArrowState() {
        // The selected side's arrow is tinted white and the other side's tint is cleared; a sell
        // direction selects Close.
        if (viewModel.isSellDirection) {
            closePriceDirectionArrow.setColorFilter(ContextCompat.getColor(context!!, R.color.WHITE), PorterDuff.Mode.SRC_IN)
            openPriceDirectionArrow.colorFilter = null
        } else {
            closePriceDirectionArrow.colorFilter = null
            openPriceDirectionArrow.setColorFilter(ContextCompat.getColor(context!!, R.color.WHITE), PorterDuff.Mode.SRC_IN)
        }
    }

    private fun updateOpenClosePriceDirectionState() {
        // Before any price, the unselected side uses the falling color; after that, a bean
        // direction above 0 gives the rising color. The selected side always takes
        // textSelectedColor.
        var nonSelectDirectionTextColor = textDownColor

        val pricebean = viewModel.streamingPriceBean

        if (pricebean != null) {
            nonSelectDirectionTextColor = if (pricebean.direction > 0) textUpColor else textDownColor
        }

        if (viewModel.isSellDirection) {
            closePriceTextViewWrapper.setTextColor(textSelectedColor)
            openPriceTextViewWrapper.setTextColor(nonSelectDirectionTextColor)
        } else {
            closePriceTextViewWrapper.setTextColor(nonSelectDirectionTextColor)
            openPriceTextViewWrapper.setTextColor(textSelectedColor)
        }
    }

    private fun updateUpDownArrowState() {
        // Same tinting for Up/Down: the checked side's arrow turns white.
        if (viewModel.isUpToggleChecked) {
            downPriceDirectionArrow.colorFilter = null
            upPriceDirectionArrow.setColorFilter(ContextCompat.getColor(context!!, R.color.WHITE), PorterDuff.Mode.SRC_IN)
        } else {
            downPriceDirectionArrow.setColorFilter(ContextCompat.getColor(context!!, R.color.WHITE), PorterDuff.Mode.SRC_IN)
            upPriceDirectionArrow.colorFilter = null
        }
    }

    private fun updateUpDownPriceState() {
        // Same coloring rule as updateOpenClosePriceDirectionState, keyed on the Up toggle.
        var selectedColor = textDownColor
        val streamingPriceBean: StreamingPriceDTO? = viewModel.streamingPriceBean
        if (streamingPriceBean != null) {
            selectedColor = if (streamingPriceBean.direction > 0) {
                textUpColor
            } else {
                textDownColor
            }
        }

        if (viewModel.isUpToggleChecked) {
            downPriceTextViewWrapper.setTextColor(selectedColor)
            upPriceTextViewWrapper.setTextColor(textSelectedColor)
        } else {
            downPriceTextViewWrapper.setTextColor(textSelectedColor)
            upPriceTextViewWrapper.setTextColor(selectedColor)
        }
    }

    private fun updateSLQuantity() {
        // With associated orders, the editor is shown exactly when it holds values and is never
        // cleared here. The editor quantity is updated in every case.
        if (viewModel.isAssociatedOrdersAllowed()) {
            slClickArea.isEnabled = true
            expandSLSectionVisibility(!sLEditor.areSLValuesEmpty(), clear = false)
        }
        sLEditor.setQuantity(viewModel.orderQuantity)
    }

    private fun setupProgressDialog() {
        // Built only once. It cannot be cancelled by an outside tap, uses the double-back
        // approach, and a cancel acts as a back press on the activity.
        if (progressDialog == null) {
            progressDialog = CheckableProgressDialog(mainActivity).apply {
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setMessage(resources.getText(R.string.your_request_is_being_processed))
                setCancelable(false)
                setDoubleBackApproach(true)
                setOnCancelListener {
                    mainActivity.onBackPressed()
                }
            }
        }
    }

    
    private fun doTrade() {
        // Prelogin mode only prompts for login.
        if (Controller.getInstance().isPreloginMode) {
            ActivityHelper.showLoginPrompt(mainActivity, R.string.login_prompt_trade)
            return
        }

        // Offline, a generated network-error response goes through orderResponse, which shows the
        // decline dialog, and the connection indicator flashes; nothing is sent.
        if (!controller.isConnected) {
            val response: ApiTradeOrderResponseDTO = Common.generateNetworkErrorResponse(0)
            orderResponse(response)
            mainActivity.flashConnectionState()

            return
        }

        AppAnalyzer.start(AppAnalyzer.KEY_TRADE_DO)

        // The progress dialog is shown before the deletion check, so it stays up through the
        // delete-and-refresh path until a result dialog dismisses it.
        progressDialog?.show()

        // When a deletion is sent, the method stops here; the listeners call doTrade again once
        // the positions are refreshed.
        if (deleteNfaAssociatedOrdersIfNeed()) {
            return
        }

        isTradeAmendRequested = true

        
        // Same stop/limit capture as simulateTrade: the editor's pair, or the stored first entry
        // with stop and limit cleared.
        val slOrderPair = sLEditor.slOrderPair
        if (slOrderPair != null) {
            viewModel.sLEditorDTO = slOrderPair
        } else {
            viewModel.sLEditorDTO[0].limit = null
            viewModel.sLEditorDTO[0].stop = null
        }

        // The filled request is sent with this fragment as listener, and its answer arrives in
        // orderResponse.
        viewModel.completeFillOrderRequest(true)
        viewModel.requestNewTradeOrder(this)

        viewModel.startPerformanceMeasuring(AppMetric.Type.DEAL_TIME)

        val sessionSettings: SessionSettings = mainActivity.sessionSettings

        // Either flag leads to the same reset.
        if (sessionSettings.isFirstDirectTradeAfterNotification) {
            sessionSettings.resetFirstTradeAfterNotificationFlags()
        } else if (sessionSettings.isFirstIndirectTradeAfterNotification) {
            sessionSettings.resetFirstTradeAfterNotificationFlags()
        }

        // The market's quantity is stored and the request is marked pending; orderResponse marks
        // it finished.
        viewModel.putMarketQuantity()
        isRequestFinished = false
    }

    // True when the view model sent a deletion: the trade then waits for the positions refresh
    // that follows it.
    private fun deleteNfaAssociatedOrdersIfNeed(): Boolean {
        // Passes the editor's current pair and the deletion listener; see deleteNfaOrderListener.
        return viewModel.deleteNfaAssociatedOrdersIfNeed(sLEditor.slOrderPair, deleteNfaOrderListener)
    }
    
    override fun fillQuottedPrices(buyPrice: Double, sellPrice: Double) {
        // Quoted prices replace all four views: the buy price on open and up, the sell price on
        // close and down, rounded to the market's decimal places.
        openPriceTextView.setText(Common.roundPrice(buyPrice, viewModel.currentMarketInfo.priceDecimalPlaces.toInt()))
        closePriceTextView.setText(Common.roundPrice(sellPrice, viewModel.currentMarketInfo.priceDecimalPlaces.toInt()))

        upPriceTextView.setText(Common.roundPrice(buyPrice, viewModel.currentMarketInfo.priceDecimalPlaces.toInt()))
        downPriceTextView.setText(Common.roundPrice(sellPrice, viewModel.currentMarketInfo.priceDecimalPlaces.toInt()))
    }


    
    override fun refillQuottedOrderRequest(bidPrice: Double, offerPrice: Double, quoteId: Int, savedAuditId: String) {
        viewModel.refillQuottedOrderRequest(bidPrice, offerPrice, quoteId, savedAuditId)
    }

    override fun quoteRejected(data: QuoteDTO) {
        // Re-enables accept and shows the decline without the funding button. Since -1 is not 75,
        // the reason appears after a blank line.
        lookupsHelper?.runWithLookups(7) {
            acceptQuote.isEnabled = true
            val errorMessage = Common.quoteErrorMessage(data, application.applicationLocale)
            tradeFailedDialog(R.string.error, errorMessage, false, -1)
        }
    }

    override fun showAcceptQuoteLayout(visible: Boolean) {
        // Showing the quote hides the keyboard, stops the dealer wait and disables the activity's
        // tabs. Hiding it re-enables the tabs and the trade button and leaves quote mode. Both
        // paths re-enable accept and fetch a fresh price.
        if (visible) {
            acceptQuoteLayout.visibility = View.VISIBLE
            acceptQuote.isFocusable = true
            acceptQuote.isFocusableInTouchMode = true
            Common.hideKeyboard(mainActivity)
            acceptQuote.isFocusable = false
            acceptQuote.isFocusableInTouchMode = false
            dealerWatchListHelper.stopWaitingDealer()
            (mainActivity as KnockoutDealActivity).setTabEnabled(false)
        } else {
            acceptQuoteLayout.visibility = View.GONE
            (mainActivity as KnockoutDealActivity).setTabEnabled(true)
            viewModel.enableButtonIfPossible()
            setQuoteMode(false)
        }
        acceptQuote.isEnabled = true
        requestPrice()
    }

    override fun acceptQuoteProgress(progress: Int, maxValue: Int) {
        // Only progress feeds the countdown text; maxValue is not read.
        quoteExpiresTimeView.text = Common.getQuoteExpiresTime(progress)
    }

    override fun showQuoteExpiredDialog() {
        // The quote id is cleared, and the dialog is kept in dealerDialog so hideToastsAndDialogs
        // can close it.
        viewModel.setQuoteId("")
        isTradeAmendRequested = false
        dealerDialog = TradeDialogBuilder(mainActivity)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(1)
                .setTitle(R.string.error)
                .setMessage(R.string.quote_period_has_expired)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk) {
                }
                .show()
    }

    override fun showQuoteWaitDialog() {
        // Both OK and cancel finish the activity, and the dialog is shown without dimming the
        // screen.
        Common.hideKeyboard(activity)

        dealerDialog = TradeDialogBuilder(mainActivity)
                .setLayout(R.layout.section_alert_dialog_request_quote)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, false) {
                    mainActivity.finish()
                }
                .setCanceledOnTouchOutside(false)
                .setOnCancelListener {
                    mainActivity.finish()
                }
                .show()

        dealerDialog?.window!!.setDimAmount(0f)
    }

    override fun hideToastsAndDialogs() {
        // Acts only when a dealer dialog exists and the request is finished. The progress dialog
        // is then dismissed, and the dealer dialog too if it is showing.
        dealerDialog?.let {
            if (progressDialog != null && isRequestFinished) {
                progressDialog?.dismiss()
            }
            if (it.isShowing && isRequestFinished) {
                it.dismiss()
                dealerDialog = null
            }
        }
    }

    
    private fun setQuoteMode(value: Boolean) {
        isQuoteMode = value
        // Mirrors the quote-mode value into the stop/limit editor.
        sLEditor.setQuoteMode(value)
    }

    private fun tradeFailedDialog(titleId: Int, message: String, accountFundingflag: Boolean, statusReasonId: Int): AlertDialog? {
        // The progress dialog is dismissed first. With the funding flag there are two buttons, OK
        // and Add funds, which opens the funding account page; otherwise there is a single OK.
        // Every button and a cancel reset the amend flag, re-check the trade button and restore
        // the quote helper.
        progressDialog?.dismiss()

        if (accountFundingflag) {
            tradeDialog = TradeDialogBuilder(mainActivity).setLayout(R.layout.section_alert_dialog_two_buttons)
            tradeDialog.setDialogReason(1).setCanceledOnTouchOutside(false)
            tradeDialog.setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel) {
                isTradeAmendRequested = false

                viewModel.enableButtonIfPossible()

                quoteHelper.restoreAfterError()
            }
                    .setNegativeButtonText(R.string.ok)
                    .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk) {
                        isTradeAmendRequested = false

                        viewModel.enableButtonIfPossible()

                        quoteHelper.restoreAfterError()

                        val intent: Intent = HTMLAccountPageActivity.makeIntent(context, "funding")
                        LocalyticsUtils.myAccountRoutesEvent("Red Card Trade rejection")
                        context!!.startActivity(intent)
                    }
                    .setPositiveButtonText(R.string.add_funds_label)
        } else {
            tradeDialog = TradeDialogBuilder(mainActivity).setLayout(R.layout.section_alert_dialog_ok)
            tradeDialog.setDialogReason(1)
            tradeDialog.setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk) {
                isTradeAmendRequested = false

                viewModel.enableButtonIfPossible()

                quoteHelper.restoreAfterError()
            }
        }
        // For statusReasonId 75 the message follows on the next line without the reason label. Any
        // other value shows it as a reason after a blank line.
        if (statusReasonId != 75) {
            tradeDialog.
                    setTitle(titleId).
                    setMessage(ResourceUtils.format(context, R.string.sorry_your_trade_was_declined) + "\n\n" +
                        ResourceUtils.format(context!!, R.string.reason_colon_x, message))
        } else {
            tradeDialog.
                    setTitle(titleId).
                    setMessage(ResourceUtils.format(context, R.string.sorry_your_trade_was_declined) + "\n" + message)
        }

        tradeDialog.setOnCancelListener {
            isTradeAmendRequested = false

            viewModel.enableButtonIfPossible()

            quoteHelper.restoreAfterError()
        }

        // Trade timing ends as an error whenever this dialog is built.
        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_ERROR, true)

        return tradeDialog.show()
    }

    private fun tradeSucceededDialog(response: ApiTradeOrderResponseDTO)
    {
        // Direction and quantity come from the current view state; the price is the first order's,
        // rounded by roundPrice.
        tradeSucceededDialog(response,
                             response.orderId,
                             viewModel.currentMarketInfo.name,
                             fetchTradeDirection(),
                             viewModel.getQuantity().toPlainString(),
                             roundPrice(response.orders[0].price),
                             true)
    }

    override fun tradeSucceededDialog(response: OrderDTO) {
        // Streamed orders carry no response object, so for knockout trades the dialog sections
        // receive null and keep what the layout has.
        tradeSucceededDialog(null,
                             response.orderId,
                             viewModel.currentMarketInfo.name,
                             fetchTradeDirection(),
                             viewModel.getQuantity().toPlainString(),
                             roundPrice(response.price),
                             true)
    }

    private fun dmaTradeSucceededDialog(statusReason: String)
    {
        // Cancelling or View positions opens the deals list and finishes the activity. OK restarts
        // the activity with its own intent and starts the deal-ticket measurement.
        progressDialog?.dismiss()

        tradeDialog = TradeDialogBuilder(mainActivity, R.layout.dialog_trade_confirmation_template)
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_dma_confirmation)
                .setDialogReason(3)
                .setOnCancelListener {
                    startActivity(createAfterTradeIntent())
                    mainActivity.finish()

                    AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK)
                }.setCancelable(false)
        (tradeDialog.findView(R.id.dialog_title) as TextView).text = statusReason
        tradeDialog.
                findView(R.id.viewOpenPositions).
                setOnClickListener {
                    startActivity(createAfterTradeIntent())
                    mainActivity.finish()

                    AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK)
                }
        tradeDialog.findView(com.dralevan.investforex.R.id.dialogButtonOk)
                .setOnClickListener {
                    mainActivity.finish()
                    mainActivity.startActivity(mainActivity.intent)

                    AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK)

                    viewModel.startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET)
                }
        tradeDialog.show()
    }

    /**
     * Returns the Sell or Buy label for the current direction.
     */
    private fun fetchTradeDirection(): String = ResourceUtils.format(context, if (viewModel.isSellDirection)
                R.string.sell else R.string.buy)


    // Knockout prices use a fixed number of decimal places
    private fun roundPrice(price: Double) =
            try {
                // Knockout trades always use 1 place. Otherwise the market's text is parsed, and a
                // non-numeric value throws NumberFormatException and returns price.toString()
                // unrounded.
                Common.roundPrice(price, if (viewModel.isKoTrade) 1 else viewModel.currentMarketInfo.priceDecimalPlaces.toInt())
            } catch (e: NumberFormatException) {
                price.toString()
            }

    override fun tradeFailedDialog(bean: OrderDTO) {
        lookupsHelper?.runWithLookups(7) {
            tradeFailedDialog(R.string.error, Common.orderStreamingErrorMessage(bean, (application as TradingApplication).applicationLocale), false, -1)

        }
    }

    private fun tradeSucceededDialog(response: ApiTradeOrderResponseDTO?,
                                     orderId: Int,
                                     marketName: String,
                                     direction: String,
                                     quantity: String,
                                     price:String,
                                     closeActivity: Boolean) {
        // closeActivity is true from both callers. Cancel and View positions open the deals list
        // and finish the activity; OK goes through tradeSucceededDialogClick, which restarts it.
        progressDialog?.dismiss()

        tradeDialog = TradeDialogBuilder(mainActivity, R.layout.dialog_trade_confirmation_template)
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_confirmation)
                .setDialogReason(3)
                .setOnCancelListener {
                    if (closeActivity) {
                        startActivity(createAfterTradeIntent())
                        mainActivity.finish()

                        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK)
                    }
                }
                .setCancelable(false)

        tradeDialog
                .findView(R.id.viewOpenPositions)
                .setOnClickListener {
                    if (closeActivity) {
                        startActivity(createAfterTradeIntent())
                        mainActivity.finish()

                        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK)
                    }
                }
        tradeDialog.findView(com.dralevan.investforex.R.id.dialogButtonOk).setOnClickListener {
            tradeSucceededDialogClick(closeActivity, this@KnockoutTradeFragment, it)
        }
        // Knockout trades fill their sections from the response; ordinary trades use the passed
        // values.
        tradeDialog = if (viewModel.isKoTrade) {
            createKoTradeDialogSections(tradeDialog, response)
        } else {
            createTradeDialogSections(tradeDialog, orderId, marketName, direction, quantity, price)
        }

        tradeDialog.show()

        // Trade timing ends with the stop-specific key when the first stop/limit entry has a stop.
        val slOrderPair = sLEditor.slOrderPair
        if (slOrderPair != null && slOrderPair.isNotEmpty() && slOrderPair[0].stop != null) {
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_WITH_STOP_SUCCESSFUL, true)
        } else {
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_SUCCESSFUL, true)
        }
    }

    private fun tradeSucceededDialogClick(positive: Boolean, fragment: KnockoutTradeFragment, v: View?) {
        // Restarts the activity with its own intent and starts the deal-ticket measurement in both
        // the controller and the view model; false does nothing.
        if (positive) {
            this.mainActivity.finish()
            this.mainActivity.startActivity(this.mainActivity.intent)
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK)
            Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET)
            viewModel.startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET)
        }
    }


    private fun createKoTradeDialogSections(dialogSections: TradeDialogBuilder, koTradeResponse: ApiTradeOrderResponseDTO?): TradeDialogBuilder {

        // With a null response the builder is returned unchanged. The shown knockout level is the
        // trigger price of the first order's first if-done stop, so the response needs at least
        // one order and one if-done entry.
        koTradeResponse?.let { it ->
            val controlRefNumber = dialogSections.findView(R.id.trade_confirmation_ref_number) as TextView
            controlRefNumber.text = it.orderId.toString()

            activity?.let {
                val marketName = dialogSections.findView(R.id.trade_confirmation_market_name) as TextViewEx
                marketName.text = MarketHelper.createSpannedMarketName(viewModel.currentMarketInfo, it)
            }

            val controlDirection = dialogSections.findView(R.id.trade_confirmation_direction) as TextView
            controlDirection.text = getString(R.string.buy)

            val ifDone = it.orders[0].ifDone[0]

            val triggerPrice = ifDone.stop.triggerPrice

            val controlKoLevel = dialogSections.findView(R.id.trade_confirmation_ko_level_section) as LinearLayout
            controlKoLevel.visibility = View.VISIBLE

            val controlKoLevelValue = dialogSections.findView(R.id.trade_confirmation_ko_level) as TextView
            controlKoLevelValue.text = KnockoutUtil.formatKnockoutLevel(triggerPrice, viewModel.currentMarketInfo)

            if (viewModel.isQuantityLotLabelEnable) {
                val quantityTitleText = dialogSections.findView(R.id.trade_confirmation_quantity_title) as TextView
                quantityTitleText.text = getString(R.string.quantity_lot_colon)
            }
            else {
                val quantityTitleText = dialogSections.findView(R.id.trade_confirmation_quantity_title) as TextView
                quantityTitleText.text = getString(R.string.quantity_colon)
            }

            val quantityValue = dialogSections.findView(R.id.trade_confirmation_quantity) as TextView
            quantityValue.text = it.orders[0].quantity.toString()

            // Calculate knockout price, which uses order price and trigger price
            var knockoutPrice: Double?

            triggerPrice?.let { trigger ->
                val controlPrice = dialogSections.findView(R.id.trade_confirmation_price) as TextView
                knockoutPrice = KnockoutUtil.calculateKnockoutPrice(it.orders[0].price, trigger, viewModel.currentMarketInfo)
                controlPrice.text = KnockoutUtil.formatKnockoutPrice(knockoutPrice)
            }
        }

        return dialogSections
    }


    private fun createTradeDialogSections(dialogSections: TradeDialogBuilder, refNumber: Int, marketNameText: String, directionText: String, quantityText: String, priceText: String): TradeDialogBuilder {
        // Writes the five passed texts into their confirmation views.
        val controlRefNumber = dialogSections.findView(R.id.trade_confirmation_ref_number) as TextView
        controlRefNumber.text = refNumber.toString()

        val marketName = dialogSections.findView(R.id.trade_confirmation_market_name) as TextViewEx
        marketName.text = marketNameText

        val controlDirection = dialogSections.findView(R.id.trade_confirmation_direction) as TextView
        controlDirection.text = directionText

        val controlQuantity = dialogSections.findView(R.id.trade_confirmation_quantity) as TextView
        controlQuantity.text = quantityText

        val controlPrice = dialogSections.findView(R.id.trade_confirmation_price) as TextView
        controlPrice.text = priceText

        return dialogSections
    }


    fun createAfterTradeIntent(): Intent {
        // Starts the KEY_TRADE_OK timing, which each caller stops right after starting the
        // activity and finishing.
        AppAnalyzer.start(AppAnalyzer.KEY_TRADE_OK)
        val intent = Intent(context, DealsListsActivity::class.java)
        intent.putExtra("afterTradeScreenFlag", true)
        return intent
    }



    override fun updateMarketInformation(marketInformationArr: Array<ApiMarketInformationDTO>) {
        // Every entry is inspected, so the paired market is found in any position. Every
        // non-matching entry hides the indicator.
        for (marketInformation in marketInformationArr) {
            // The main market's own entry refreshes its info; for a knockout main market, the
            // paired market's entry refreshes the paired info.
            if (marketInformation.marketId == viewModel.getMainMarketInfo().marketId) {
                viewModel.setupMainMarketInfo(marketInformation)
            }
            else {
                if (viewModel.getMainMarketInfo().isKnockout && marketInformation.marketId == viewModel.getMainMarketInfo().knockout.PairedMarket) {
                    viewModel.setupPairedMarketInfo(marketInformation)
                }
                indicator.visibility = View.GONE
            }
        }

    }


    private fun applyMarketInfo(marketInformationDTO: ApiMarketInformationDTO?) {
        // A null market does nothing; otherwise the quantity field filters, the view model, the
        // editor and the quote helper all get the same info.
        marketInformationDTO?.let { it ->
            Common.setQuantityFilters(quantityEditText, it)
            viewModel.setupMarketInfo(it)
            sLEditor.setMarketInfo(it)
            quoteHelper.setMarketInformation(it)
        }
    }

    private fun trackSuccessfulTrade() {
        // Sends the event only for the first successful trade of this instance.
        if (!appsFlyerNotify) {
            val appsFlyer = AppsFlyerLib.getInstance()
            appsFlyer.trackEvent(activity, resources.getString(R.string.appsflyer_successful_trade), null)
            appsFlyerNotify = true
        }
    }


    override fun handleException(exception: ApiException, errorLevel: Byte) {
        // The amend flag and the quote helper are reset before the base class handles the error.
        this.isTradeAmendRequested = false
        quoteHelper.restoreAfterError()
        super.handleException(exception, errorLevel)
    }


    override fun simulateTradeResponse(response: ApiSimulateTradeOrderResponseDTO) {
        Log.d(TAG, String.format("Simulate trade response : status: %s; reason: %s", response.getStatus(), response.getStatusReason()))

        // Success with no quantity error shows the margin and hides the warning. Insufficient
        // funds shows the margin with the warning. Anything else only hides the warning and leaves
        // the last margin text.
        if (Common.isTradeSuccessful(response.status, response.statusReason) && TextUtils.isEmpty(inputLayoutTradeQuantity.error)) {
            calculateMarginReg(response)
            viewModel.isMarReqFundsWarnEnabled = false
            marginReqWarning.visibility = View.GONE
        }
        else if (Common.isInsufficientFundRedCardsStatusReason(response)) {
            calculateMarginReg(response)
            viewModel.isMarReqFundsWarnEnabled = true
            marginReqWarning.visibility = View.VISIBLE
        }
        else {
            viewModel.isMarReqFundsWarnEnabled = false
            marginReqWarning.visibility = View.GONE
        }

        viewModel.enableButtonIfPossible()
    }


    /**
     * Calculate Margin Required by simulated trade response
     */
    private fun calculateMarginReg(response: ApiSimulateTradeOrderResponseDTO) {
        // The trade's own margin is the simulated total minus the current one, e.g. 1500 − 1000 =
        // 500 in the response currency.
        val marginRequirement = response.simulatedTotalMarginRequirement - response.actualTotalMarginRequirement

        setMarginReqVisible(true)

        var openLevel: Double

        // Margin Simulation Mode 0: use the simulated margin difference, turned from the answer's
        // currency into the market's, in which the margin text takes it
        if (Controller.getInstance().koMarginSimulationMode == CommonController.KO_MARGIN_SIMULATION_FALSE) {
            val marketCurrencyId = viewModel.currentMarketInfo.marketCurrencyId
            // The difference is converted with the rate between the response and market currencies
            // and passed as the simulated amount, with 0.0 as the open price; other modes pass the
            // opening side instead.
            setMarginRequired(0.0, Common.convertFX(Controller.getInstance().getConversionRateInfo(response.currencyId, marketCurrencyId),
                marginRequirement, viewModel.direction, response.currencyId, marketCurrencyId))
        }
        else {
            // With no price yet, this mode sets no margin text.
            viewModel.streamingPriceBean?.let {
                if (viewModel.isUpMarket) {
                    openLevel = it.offer
                }
                else {
                    openLevel = it.bid
                }
                setMarginRequired(openLevel, 0.0)
            }
        }
    }

    fun setMarginRequired(openPrice: Double, simulatedPrice: Double) {
        // Callers pass either an open price or a simulated amount, with 0.0 for the other, and the
        // view model builds the text. The margin timing ends here.
        setMarginReqVisible(true)
        marginReq.text = viewModel.setupMarginRequiredText(openPrice, simulatedPrice)
        pipValue.text = viewModel.setupPips()
        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_MARGIN, AppAnalyzer.KEY_TRADE_MARGIN_SUCCESSFUL, true)
    }


    fun refreshAdapterKnockoutLevels() {
        // The labels come first, so the validity check sees the new level list before the trade
        // button is re-checked.
        refreshKnockoutLevelValues()
        validateInputKnockoutLevel()
        viewModel.enableButtonIfPossible()
    }


    fun regenerateKoLevels() {
        // Does nothing before the first price. It clears the level, regenerates the levels from
        // the closing side (bid for up, offer for down) and refreshes the picker.
        viewModel.streamingPriceBean?.let {
            viewModel.emptyKoLevel()

            val openLevel: Double?
            if (viewModel.isUpMarket) {
                openLevel = it.bid
            }
            else {
                openLevel = it.offer
            }
            viewModel.generateKoLevels(openLevel, viewModel.currentMarketInfo)
            refreshAdapterKnockoutLevels()
        }
    }


    private fun setupViewsClick(v: View?) {
    }


    private fun setData(tor: NewTradeOrderRequestDTO) {
    }

    private fun showQuoteExpiredDialogClick(v: View) {
    }

    companion object {

        /**
         * In seconds; see updateKOMinDistanceTask.
         */
        private const val KO_MIN_DISTANCE_UPDATE_INTERVAL : Long = 60

        // Focus handling: marks fields as touched once they lose focus
        private fun onSlFocusChange(
            fr: KnockoutTradeFragment,
            view: View?,
            hasFocus: Boolean
        ) {
            if (!fr.slClickArea.isEnabled) {
                return
            }
            if (!hasFocus && view == fr.quantityEditText) {
                fr.quantityEditText.tag = true
                fr.viewModel.quantityEditTextWasInFocus = true
                fr.viewModel.validateAndUpdate()
            }
            if (!fr.viewModel.isOptionMarket() && view != null) {
                if (view == fr.stopEditText && !hasFocus) {
                    fr.stopEditText.tag = true
                }

                if (view == fr.limitEditText && !hasFocus) {
                    fr.limitEditText.tag = true
                }
                return
            }
        }
    }
}
