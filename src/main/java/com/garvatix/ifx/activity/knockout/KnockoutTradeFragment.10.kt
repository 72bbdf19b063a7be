package com.garvatix.ifx.activity.knockout

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.garvatix.Log
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO
import com.garvatix.ciapi.jsonclient.ApiException
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.DealsListsActivity
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.activity.helper.TradeDialogBuilder
import com.garvatix.ifx.controller.AppMetric
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.AppAnalyzer
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.KnockoutUtil
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.SLEditor
import com.garvatix.ifx.view.TextViewEx
import com.garvatix.markets.MarketHelper
import com.google.android.material.textfield.TextInputLayout

class KnockoutTradeFragment : BaseDealFragment(), QuoteModeHelper.QuoteModeOutput,
    OrderStreamingListener, DealerWatchListHelper.DwlModeOutput, BaseSLEditor.ValidationResultListener,
    BaseSLEditor.SimulationListener, KnockoutMinDistanceListener {
    private lateinit var viewModel: KnockoutTradeViewModel

    private lateinit var sLEditor: SLEditor
    private lateinit var quoteHelper: QuoteModeHelper
    private lateinit var inputLayoutTradeQuantity: TextInputLayout
    private lateinit var quantityEditText: EditText
    private lateinit var marginReq: TextView
    private lateinit var marginReqWarning: TextView
    private lateinit var pipValue: TextView
    private lateinit var indicator: View

    private var appsFlyerNotify: Boolean = false

    private var isTradeAmendRequested = false


    private fun tradeSucceededDialogClick(positive: Boolean, fragment: KnockoutTradeFragment, v: View?) {
        // Finishing and then starting the same intent recreates the activity. The deal ticket
        // metric is then restarted on both the controller and the view model, and the timer from
        // createAfterTradeIntent is stopped.
        if (positive) {
            this.mainActivity.finish()
            this.mainActivity.startActivity(this.mainActivity.intent)
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK)
            Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET)
            viewModel.startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET)
        }
    }


    private fun createKoTradeDialogSections(dialogSections: TradeDialogBuilder, koTradeResponse: ApiTradeOrderResponseDTO?): TradeDialogBuilder {

        koTradeResponse?.let { it ->
            val controlRefNumber = dialogSections.findView(R.id.trade_confirmation_ref_number) as TextView
            controlRefNumber.text = it.orderId.toString()

            // The market name is filled only while the fragment is attached to an activity.
            activity?.let {
                val marketName = dialogSections.findView(R.id.trade_confirmation_market_name) as TextViewEx
                marketName.text = MarketHelper.createSpannedMarketName(viewModel.currentMarketInfo, it)
            }

            val controlDirection = dialogSections.findView(R.id.trade_confirmation_direction) as TextView
            // Knockout confirmations always show Buy.
            controlDirection.text = getString(R.string.buy)

            // Expects at least one order with at least one if-done leg; an empty list throws here.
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
        // This timer is stopped when the success dialog is confirmed.
        AppAnalyzer.start(AppAnalyzer.KEY_TRADE_OK)
        val intent = Intent(context, DealsListsActivity::class.java)
        intent.putExtra("afterTradeScreenFlag", true)
        return intent
    }



    override fun updateMarketInformation(marketInformationArr: Array<ApiMarketInformationDTO>) {
        // Entries after the main market are never inspected because of the break. Every
        // non-matching entry before it hides the indicator.
        for (marketInformation in marketInformationArr) {
            if (marketInformation.marketId == viewModel.mainMarketInfo.marketId) {
                viewModel.setupMainMarketInfo(marketInformation)
                break
            }
            else {
                // A paired market is applied only when the main market is a knockout.
                if (viewModel.mainMarketInfo.isKnockout && marketInformation.marketId == viewModel.mainMarketInfo.knockout.pairedMarket) {
                    viewModel.setupPairedMarketInfo(marketInformation)
                }
                indicator.visibility = View.GONE
            }
        }

    }


    private fun applyMarketInfo(marketInformationDTO: ApiMarketInformationDTO?) {
        // Null market info is ignored. Quantity filters are applied before the view model and
        // editors receive the market.
        marketInformationDTO?.let { it ->
            Common.setQuantityFilters(quantityEditText, it)
            viewModel.setupMarketInfo(it)
            sLEditor.setMarketInfo(it)
            quoteHelper.setMarketInformation(it)
        }
    }

    private fun trackSuccessfulTrade() {
        // The event is sent at most once per fragment instance.
        if (!appsFlyerNotify) {
            val appsFlyer = AppsFlyerLib.getInstance()
            appsFlyer.trackEvent(activity, resources.getString(R.string.appsflyer_successful_trade), null)
            appsFlyerNotify = true
        }
    }


    override fun handleException(exception: ApiException, errorLevel: Byte) {
        // The amend flag and quote state are reset before the base class handles the error, so a
        // later request is not blocked.
        this.isTradeAmendRequested = false
        quoteHelper.restoreAfterError()
        super.handleException(exception, errorLevel)
    }


    override fun simulateTradeResponse(response: ApiSimulateTradeOrderResponseDTO) {
        Log.d(TAG, String.format("Simulate trade response : status: %s; reason: %s", response.getStatus(), response.getStatusReason()))

        // A successful simulation counts only while the quantity field shows no error. An
        // insufficient-funds result still shows the margin, with a warning. Other failures hide
        // the warning but leave the last margin text.
        if (Common.isTradeSuccessful(response.status, response.statusReason) && TextUtils.isEmpty(inputLayoutTradeQuantity.error)) {
            calculateMarginReg(response)
            viewModel.setMarReqFundsWarnEnabled(false)
            marginReqWarning.visibility = View.GONE
        }
        else if (Common.isInsufficientFundRedCardsStatusReason(response)) {
            calculateMarginReg(response)
            viewModel.setMarReqFundsWarnEnabled(true)
            marginReqWarning.visibility = View.VISIBLE
        }
        else {
            viewModel.setMarReqFundsWarnEnabled(false)
            marginReqWarning.visibility = View.GONE
        }

        // The button state is re-evaluated after every simulation, whatever the outcome.
        viewModel.enableButtonIfPossible()
    }


    /**
     * Calculate Margin Required by simulated trade response
     */
    private fun calculateMarginReg(response: ApiSimulateTradeOrderResponseDTO) {
        // The shown margin is the increase the trade would add, for example 1500 simulated minus
        // 1200 actual gives 300.
        val marginRequirement = response.simulatedTotalMarginRequirement - response.actualTotalMarginRequirement

        setMarginReqVisible(true)

        var openLevel: Double

        // Margin Simulation Mode 0: use the simulated margin difference
        if (Controller.getInstance().koMarginSimulationMode == 0) {
            setMarginRequired(0.0, marginRequirement)
        }
        else {
            // With no streaming price nothing is written, but the margin views were already made
            // visible above.
            viewModel.streamingPriceBean?.let {
                // An up market opens at the offer, any other at the bid.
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
        setMarginReqVisible(true)
        marginReq.text = viewModel.setupMarginRequiredText(openPrice, simulatedPrice)
        pipValue.text = viewModel.setupPips()
        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_MARGIN, AppAnalyzer.KEY_TRADE_MARGIN_SUCCESSFUL, true)
    }


    fun refreshAdapterKnockoutLevels() {
        // Values are refreshed before validation so the check runs against the new levels, and the
        // button is updated last.
        refreshKnockoutLevelValues()
        validateInputKnockoutLevel()
        viewModel.enableButtonIfPossible()
    }


    fun regenerateKoLevels() {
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
    }
}
