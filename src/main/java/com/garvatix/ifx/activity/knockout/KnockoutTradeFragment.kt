package com.garvatix.ifx.activity.knockout

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.MarketEventDto
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO
import com.garvatix.ciapi.jsonclient.ApiException
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.helper.CheckableProgressDialog
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.LookupsHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.activity.helper.TradeDialogBuilder
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OpenPositionsListener
import com.garvatix.ifx.controller.listener.OrderResultListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.ClickButton
import com.garvatix.ifx.view.FlatPriceView
import com.garvatix.ifx.view.ITextView
import com.garvatix.ifx.view.SLEditor
import com.google.android.material.textfield.TextInputLayout

class KnockoutTradeFragment : BaseDealFragment(),
    QuoteModeHelper.QuoteModeOutput,
    OrderStreamingListener, DealerWatchListHelper.DwlModeOutput, BaseSLEditor.ValidationResultListener,
    BaseSLEditor.SimulationListener, KnockoutMinDistanceListener {
    private var lookupsHelper: LookupsHelper? = null
    private var dealerWatchListHelper: DealerWatchListHelper? = null
    private var root: View? = null

    private var toggleButtonClose: ToggleButton? = null
    private var indicator: View? = null

    private var decimalPlaces = 0

    private var closePriceTextView: FlatPriceView? = null
    private var closePriceTextViewWrapper: ITextView? = null

    private var closePriceDirectionArrow: ImageView? = null
    private var openPriceDirectionArrow: ImageView? = null
    private var upPriceDirectionArrow: ImageView? = null
    private var downPriceDirectionArrow: ImageView? = null
    private var priceDecimalPlaces = 1

    private var labelLot: TextView? = null
    private var spreadTextView: TextView? = null

    private var quantityAmount: Double? = null

    private var limitEditText: EditText? = null
    private var stopEditText: EditText? = null

    private var pipValue: TextView? = null
    private var pipValueLabel: TextView? = null
    private var upPriceTextView: FlatPriceView? = null
    private var upPriceTextViewWrapper: ITextView? = null
    private var downPriceTextView: FlatPriceView? = null
    private var downPriceTextViewWrapper: ITextView? = null
    private var openPriceTextView: FlatPriceView? = null
    private var openPriceTextViewWrapper: ITextView? = null
    private var toggleButtonDown: ToggleButton? = null
    private var toggleButtonUp: ToggleButton? = null
    private var toggleButtonOpen: ToggleButton? = null
    private var direction: String? = null
    private var autoRollover: SwitchCompat? = null
    private var hedgeCheckBox: SwitchCompat? = null
    private var hedgeSection: LinearLayout? = null
    private var hedgeInfoButton: ImageButton? = null
    private var doTradeButton: ClickButton? = null
    private var addClosingOrderTitleView: TextView? = null
    private var acceptQuote: Button? = null
    private var cancelQuote: Button? = null
    private var acceptQuoteLayout: View? = null
    private var quoteExpiresTimeView: TextView? = null
    private var addClosingOrderIconView: ImageView? = null
    private var isTradeAmendRequested = false
    private var marginReqContainer: View? = null

    private var dealerDialog: AlertDialog? = null

    private lateinit var marginReqWarning: TextView

    private var slimArrowChangeUpColor = 0
    private var slimArrowChangeDownColor = 0

    private var textUpColor = 0
    private var textDownColor = 0
    var textColor = 0
    private var textSelectedColor = 0
    private lateinit var quoteHelper: QuoteModeHelper
    private var tradeDialog: TradeDialogBuilder? = null

    private var marginReq: TextView? = null
    private var marginLabel: TextView? = null

    private lateinit var quantityEditText: EditText
    private lateinit var sLEditor : SLEditor
    lateinit var mainHandler : Handler
    private var progressDialog: CheckableProgressDialog? = null
    private var isRequestFinished = true
    var textInputErrorCode = 0

    private val marginReqRunnable = Runnable { simulateTrade() }

    private var isMarketsAvailable = false

    private var isQuoteMode = false

    private var appsFlyerNotify = false

    private var expiresOnTextView: TextView? = null
    private var expiresOnSection: View? = null

    private var localyticEvent: MarketEventDto? = null

    private var slClickArea: View? = null
    private var inputLayoutTradeQuantity : TextInputLayout? = null

    // knockout variables
    private lateinit var viewModel: KnockoutTradeViewModel
    private var knockoutLevelsAdapter: ArrayAdapter<String>? = null
    private var koLevelEditText: EditText? = null

    private var knockoutLevelValues : List<String> = mutableListOf()

    // Re-requests the knockout minimum distance and reschedules itself every interval
    private val updateKOMinDistanceTask = object : Runnable {
        override fun run() {
            requestKnockoutMinDistance()
            // The interval constant is in seconds, so 60 becomes 60000 ms. Each run queues the
            // next one, and the chain keeps going until onPause removes the pending callback.
            mainHandler.postDelayed(this, KO_MIN_DISTANCE_UPDATE_INTERVAL * 1000)
        }
    }

    /**
     * Passes the values back through the other overload, so zero or empty values are dropped from
     * the new arguments.
     */
    fun createInstance(extras: Bundle): KnockoutTradeFragment {
        // The bundle must carry the market info. A missing entry fails this non-null cast.
        // Quantity falls back to 0.0 and the strings to null when absent.
        val marketInfo = extras.getSerializable("com.garvatix.ifx.intent_extra.market_info") as ApiMarketInformationDTO
        val quantity = extras.getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0.0)
        val direction = extras.getString("com.garvatix.ifx.intent_extra.trade_direction")
        val tradeOrigin = extras.getString("com.garvatix.ifx.intent_extra.trade_origin")
        val fromScreen = extras.getString("from_screen")
        return createInstance(marketInfo, quantity, direction,
                tradeOrigin, fromScreen)
    }

    fun createInstance(info: ApiMarketInformationDTO, extraQuantity: Double, direction: String?, origin: String?,
                       fromScreen: String?): KnockoutTradeFragment {
        val extras = Bundle()
        extras.putSerializable("com.garvatix.ifx.intent_extra.market_info", info)
        // Only positive quantities and non-empty strings are stored. For example, a quantity of 0
        // is left out and reads back as the 0.0 default.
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupAttributes()
        // now get the market_info from the arguments bundle
        val extras = arguments
        if (extras != null) {
            unpackExtras(extras)
        }

        // The view model is scoped to the host activity, so it is shared with whatever else that
        // activity hosts. The cast requires the host to be KnockoutDealActivity. It is assigned
        // here, before the subscriptions in onViewCreated read it.
        viewModel = ViewModelProvider(activity as KnockoutDealActivity).get(KnockoutTradeViewModel::class.java)

        return inflater.inflate(R.layout.fragment_knockout_trade, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findViewsByIds(view)
        setupViews(view)

        // Must be created before onResume posts the minimum distance task. mainHandler is lateinit
        // and would throw if read before this.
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

    override fun onResume() {
        super.onResume()
        fillEmptyQuantityIfNeeded()

        // Runs the first knockout minimum distance request right away and starts the repeating
        // chain. Every post without a matching removal adds another chain, so this must stay
        // paired with removeCallbacks in onPause.
        mainHandler.post(updateKOMinDistanceTask)

        lookupsHelper?.dismiss()
        lookupsHelper = LookupsHelper(mainActivity)

        // Each resume starts from empty current and last order requests, so nothing from before
        // the pause is compared or resent.
        viewModel.setOrderRequest(NewTradeOrderRequestDTO())
        viewModel.setLastOrderRequest(NewTradeOrderRequestDTO())
        controller.addOrderStreamingListener(this)
        controller.addOrderResultListener(deleteNfaOrderListener)
        controller.addOpenPositionsListener(updateNfaPositionsListener)
        isMarketsAvailable = false
        quoteHelper.resumeQuotes()
        updateTimeDateFields()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Knockout trades always use basic stop/limit mode. Other trades follow the stored
        // preference, which defaults to off.
        if (viewModel.isKoTrade){
            sLEditor.setAdvancedMode(false)
        }else {
            val isAdvancedMode = sharedPreferences.getBoolean("preference_default_advanced_stops_limits_enabled", false)
            sLEditor.setAdvancedMode(isAdvancedMode)
        }
        updateSLQuantity()
    }

    override fun onPause() {
        super.onPause()

        // Stops the repeating minimum distance requests. Without this the task would keep
        // re-posting itself on the main looper after the fragment is paused.
        mainHandler.removeCallbacks(updateKOMinDistanceTask)
        // An open quote is not kept across a pause. It is cancelled, which also clears the
        // quantity and requests a new price.
        if (viewModel.isQuoteMode()) {
            cancelQuote()
        }

        lookupsHelper?.dismiss()

        controller.removeOrderStreamingListener(this)
        controller.removeOrderResultListener(deleteNfaOrderListener)
        controller.removeOpenPositionsListener(updateNfaPositionsListener)

        sLEditor.hidePopUps()

    }

    override fun onStop() {
        super.onStop()
        viewModel.setMarReqFundsWarnEnabled(false)
        marginReqWarning.visibility = View.GONE
        // Drops a pending margin simulation that was posted on the quantity field, so
        // simulateTrade does not run after the fragment stops.
        quantityEditText.removeCallbacks(marginReqRunnable)
    }

    private fun cancelQuote() {
        clearEnteredData()
        isTradeAmendRequested = false
        viewModel.enableButtonIfPossible()
        quoteHelper.cancelQuote()
        viewModel.setOrderRequest(NewTradeOrderRequestDTO())
        // The market id is turned into a string key. If no quantity is stored for the market, the
        // field stays cleared.
        val quantity = Controller.getInstance().getMarketQuantities(viewModel.getCurrentMarketInfo().marketId.toString() + "")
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
     * An empty field is filled from the stored market quantity, and stays empty if none is stored.
     * A field that already has a value just triggers a fresh margin request.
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

    private val deleteNfaOrderListener = object : OrderResultListener {

        // All error, login and latency callbacks are forwarded to the fragment, so both listeners
        // report failures the same way it does.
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

        // On success the trade is not retried directly. Open positions are refreshed first, and
        // doTrade runs from the positions callback.
        override fun orderResponse(response: ApiTradeOrderResponseDTO) {
            if (Common.isTradeSuccessful(response)) {

                viewModel.requestOpenPositions(updateNfaPositionsListener)

            } else {
                // The failure dialog is shown only after lookups are available. The account link
                // flag is set only for an insufficient funds reason when the account page link is
                // non-empty.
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
     * Any full open positions update calls doTrade, not only the refresh requested after a
     * successful order. This listener is registered for the whole resumed period. Single position
     * updates are ignored.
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

    companion object {

        private const val KO_MIN_DISTANCE_UPDATE_INTERVAL : Long = 60
    }
}
