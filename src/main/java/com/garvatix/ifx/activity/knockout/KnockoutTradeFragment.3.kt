package com.garvatix.ifx.activity.knockout

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.widget.SwitchCompat
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.LookupsHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.controller.AppMetric
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.MarketStreamingListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.ClickButton
import com.garvatix.ifx.view.FlatPriceView
import com.garvatix.ifx.view.PriceInputLayout
import com.garvatix.ifx.view.SLEditor
import com.google.android.material.textfield.TextInputLayout

class KnockoutTradeFragment : BaseDealFragment(), QuoteModeHelper.QuoteModeOutput, OrderStreamingListener,
    DealerWatchListHelper.DwlModeOutput, BaseSLEditor.ValidationResultListener, BaseSLEditor.SimulationListener,
    KnockoutMinDistanceListener {

    // Style attributes
    private var textSelectedColor = 0
    private var textUpColor = 0
    private var textDownColor = 0
    private var slimArrowChangeUpColor = 0
    private var slimArrowChangeDownColor = 0

    // Views
    private lateinit var root: View
    private lateinit var slClickArea: View
    private lateinit var sLEditor: SLEditor
    private lateinit var addClosingOrderIconView: ImageView
    private lateinit var addClosingOrderTitleView: TextView
    private lateinit var doTradeButton: ClickButton
    private lateinit var quantityEditText: EditText
    private lateinit var koLevelEditText: EditText
    private lateinit var inputLayoutTradeQuantity: TextInputLayout
    private lateinit var labelLot: TextView
    private lateinit var marginReq: TextView
    private lateinit var marginLabel: TextView
    private lateinit var marginReqContainer: View
    private lateinit var marginReqWarning: TextView
    private lateinit var pipValueLabel: TextView
    private lateinit var pipValue: TextView
    private lateinit var stopEditText: EditText
    private lateinit var limitEditText: EditText
    private lateinit var upPriceTextView: FlatPriceView
    private lateinit var downPriceTextView: FlatPriceView
    private lateinit var upPriceDirectionArrow: ImageView
    private lateinit var downPriceDirectionArrow: ImageView
    private lateinit var openPriceTextView: FlatPriceView
    private lateinit var closePriceTextView: FlatPriceView
    private lateinit var openPriceDirectionArrow: ImageView
    private lateinit var closePriceDirectionArrow: ImageView
    private lateinit var autoRollover: SwitchCompat
    private lateinit var acceptQuoteLayout: View
    private lateinit var spreadTextView: TextView
    private lateinit var quoteExpiresTimeView: TextView
    private lateinit var acceptQuote: Button
    private lateinit var expiresOnSection: View
    private lateinit var cancelQuote: Button
    private lateinit var hedgeCheckBox: SwitchCompat
    private lateinit var hedgeSection: LinearLayout
    private lateinit var hedgeInfoButton: ImageButton
    private lateinit var indicator: View
    private lateinit var expiresOnTextView: TextView

    private lateinit var toggleButtonOpen: ToggleButton
    private lateinit var toggleButtonClose: ToggleButton
    private lateinit var toggleButtonUp: ToggleButton
    private lateinit var toggleButtonDown: ToggleButton

    // Helpers
    private lateinit var quoteHelper: QuoteModeHelper
    private lateinit var dealerWatchListHelper: DealerWatchListHelper
    private lateinit var viewModel: KnockoutTradeViewModel

    /**
     * Nullable, so every lookups-dependent dialog is silently skipped while it is unset.
     */
    private var lookupsHelper: LookupsHelper? = null

    // Properties
    private var isRequestFinished = true
    private var quantityAmount: Double? = null
    private var direction: String? = null
    private var isQuoteMode = false

    /**
     * Marks the request finished before any branch runs, so success and failure both unblock the
     * next trade attempt.
     */
    override fun orderResponse(response: ApiTradeOrderResponseDTO) {
        isRequestFinished = true
        viewModel.trackUtilsSendTradeEvent(response)
        if (Common.isTradeSuccessful(response)) {
            trackSuccessfulTrade()
            tradeSucceededDialog(response)
        } else if (Common.isDmaTradeSuccessful(response)) {
            trackSuccessfulTrade()
            // The DMA message is built from the first order's status reason, so the response must
            // carry at least one order or indexing fails. Nothing is shown if lookupsHelper is
            // null.
            lookupsHelper?.runWithLookups(7) {
                dmaTradeSucceededDialog(
                    Common.codeOrderMessage(
                        "", response.orders[0].statusReason,
                        application.applicationLocale
                    )
                )
            }
        } else {
            // This local shadows the isQuoteMode field, which this method leaves unchanged.
            val isQuoteMode = quoteHelper.showDealerDialogIfNeed(response)
            setQuoteMode(isQuoteMode)
            val startWaitingDealer = dealerWatchListHelper.startWaitingDealerIfNeed(response)
            // Reads the view model's flag rather than the local result. A fresh price is requested
            // when a quote is pending or a dealer is being waited on.
            if (viewModel.isQuoteMode || startWaitingDealer) {
                requestPrice()
            }
            // The error dialog appears only when neither quote mode nor dealer waiting took over
            // the response, so the user never gets both a quote flow and a failure dialog.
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
            // The quote id is cleared on every failed response, before any cached quotes are
            // processed.
            viewModel.setQuoteId("")
            if (viewModel.isQuoteMode || startWaitingDealer) {
                quoteHelper.processingCachedQuotes()
            }
        }
        // Deal-time measuring stops for every outcome: success, DMA success and failure.
        viewModel.stopPerformanceMeasuring(AppMetric.Type.DEAL_TIME)
    }

    private fun requestPrice() {
        // Posted rather than run inline, so the streaming request happens after orderResponse
        // returns. The market id is read when the post runs.
        handler.post {
            controller.requestMarketStreamingCache(
                this@KnockoutTradeFragment as MarketStreamingListener,
                viewModel.getCurrentMarketInfo().getMarketId()
            )
        }
    }

    private fun setupAttributes() {
        // With no attached activity, every color keeps its previous value, which is zero unless
        // set earlier.
        activity?.let {
            val a = it.obtainStyledAttributes(R.styleable.TradeStyledAttrs)

            // Each read falls back to the given default when the theme does not define that
            // attribute.
            textSelectedColor = a.getColor(28, Color.WHITE)
            textColor = a.getColor(26, Color.BLACK)
            textInputErrorCode = a.getColor(27, Color.RED)
            textUpColor = a.getColor(35, Color.WHITE)
            textDownColor = a.getColor(32, Color.WHITE)
            // These hold drawable resource ids, not colors. Zero means the theme gave none.
            slimArrowChangeUpColor = a.getResourceId(12, 0)
            slimArrowChangeDownColor = a.getResourceId(11, 0)

            // Must come after all reads, because a recycled TypedArray cannot be read again.
            a.recycle()
        }
    }

    private fun unpackExtras(bundle: Bundle) {
        // The non-null cast throws if the market info extra is missing.
        info = bundle.getSerializable("com.garvatix.ifx.intent_extra.market_info") as ApiMarketInformationDTO
        // quantityAmount stays null when the key is absent, so "not supplied" stays distinct from
        // a supplied 0.0.
        if (bundle.containsKey("com.garvatix.ifx.intent_extra.quantity_amount")) {
            quantityAmount = bundle.getDouble("com.garvatix.ifx.intent_extra.quantity_amount", 0.0)
        }
        // A missing direction yields the given default rather than null.
        direction = bundle.getString("com.garvatix.ifx.intent_extra.trade_direction", "")
    }

    private fun findViewsByIds(view: View) {
        // Every lateinit view must be assigned here before use. A missing id makes findViewById
        // return null, which fails on assignment to these non-null fields.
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
        // Stop and limit fields are the inner EditTexts of their PriceInputLayouts, not the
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

}
