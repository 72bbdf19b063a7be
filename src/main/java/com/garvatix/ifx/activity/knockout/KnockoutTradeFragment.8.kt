package com.garvatix.ifx.activity.knockout

import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.QuoteDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.helper.ActivityHelper
import com.garvatix.ifx.activity.helper.CheckableProgressDialog
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.LookupsHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.activity.helper.TradeDialogBuilder
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.AppMetric
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OrderResultListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.AppAnalyzer
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.SessionSettings
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.FlatPriceView
import com.garvatix.ifx.view.ITextView
import com.garvatix.ifx.view.SLEditor

class KnockoutTradeFragment : BaseDealFragment(),
    QuoteModeHelper.QuoteModeOutput,
    OrderStreamingListener, DealerWatchListHelper.DwlModeOutput,
    BaseSLEditor.ValidationResultListener,
    BaseSLEditor.SimulationListener,
    KnockoutMinDistanceListener {

    private lateinit var viewModel: KnockoutTradeViewModel

    private lateinit var sLEditor: SLEditor
    private lateinit var closePriceTextView: FlatPriceView
    private lateinit var openPriceTextView: FlatPriceView
    private lateinit var upPriceTextView: FlatPriceView
    private lateinit var downPriceTextView: FlatPriceView
    
    private lateinit var upPriceTextViewWrapper: ITextView
    private lateinit var downPriceTextViewWrapper: ITextView


    
    private var textDownColor:Int = 0
    private var textUpColor: Int = 0
    private var textSelectedColor: Int = 0



    
    /**
     * The toggled side always gets the selected colour. The other side shows the tick direction:
     * above zero gives the up colour; zero, below zero, or no price yet gives the down colour.
     */
    private fun updateUpDownPriceState() {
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

    

    
    private var progressDialog: CheckableProgressDialog? = null
    private var isRequestFinished = true

    
    
    private var dealerDialog: AlertDialog? = null
    private var isTradeAmendRequested = false
    private var lookupsHelper: LookupsHelper? = null

    

    private fun updateSLQuantity() {
        // The stop/limit section expands only when the editor already holds values, but the editor
        // always gets the current order quantity.
        if (viewModel.isAssociatedOrdersAllowed) {
            slClickArea.isEnabled = true
            expandSLSectionVisibility(!sLEditor.areSLValuesEmpty(), clear = false)
        }
        sLEditor.setQuantity(viewModel.orderQuantity)
    }

    private fun setupProgressDialog() {
        // The dialog is built once and reused, and a cancel goes through onBackPressed.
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

    
    /**
     * The order of checks matters: prelogin mode only prompts for login, and offline mode reports
     * a network error without showing the progress dialog or sending anything.
     */
    private fun doTrade() {
        if (Controller.getInstance().isPreloginMode) {
            ActivityHelper.showLoginPrompt(mainActivity, R.string.login_prompt_trade)
            return
        }

        if (!controller.isConnected) {
            val response: ApiTradeOrderResponseDTO = Common.generateNetworkErrorResponse(0)
            orderResponse(response)
            mainActivity.flashConnectionState()

            return
        }

        AppAnalyzer.start(AppAnalyzer.KEY_TRADE_DO)

        progressDialog?.show()

        if (deleteNfaAssociatedOrdersIfNeed()) {
            return
        }

        isTradeAmendRequested = true

        
        // A null pair clears limit and stop on the first editor entry, so values from an earlier
        // trade are not sent with this order.
        val slOrderPair = sLEditor.sLOrderPair
        if (slOrderPair != null) {
            viewModel.sLEditorDTO = slOrderPair
        } else {
            viewModel.sLEditorDTO[0].limit = null
            viewModel.sLEditorDTO[0].stop = null
        }

        viewModel.completeFillOrderRequest(true)
        viewModel.requestNewTradeOrder(this)

        viewModel.startPerformanceMeasuring(AppMetric.Type.DEAL_TIME)

        val sessionSettings: SessionSettings = mainActivity.sessionSettings

        // Whichever first-trade flag is set, both are reset by the same call.
        if (sessionSettings.isFirstDirectTradeAfterNotification) {
            sessionSettings.resetFirstTradeAfterNotificationFlags()
        } else if (sessionSettings.isFirstIndirectTradeAfterNotification) {
            sessionSettings.resetFirstTradeAfterNotificationFlags()
        }

        viewModel.putMarketQuantity()
        // While this is false, hideToastsAndDialogs leaves the progress and dealer dialogs open,
        // so they stay up until the request finishes.
        isRequestFinished = false
    }

    // The view model performs the deletion itself, so the trade always goes on.
    private fun deleteNfaAssociatedOrdersIfNeed(): Boolean {
        viewModel.deleteNfaAssociatedOrdersIfNeed(sLEditor.sLOrderPair, deleteNfaOrderListener)

        return false
    }

    
    override fun fillQuottedPrices(buyPrice: Double, sellPrice: Double) {
        // All four views use the market's priceDecimalPlaces; buy fills open and up, sell fills
        // close and down.
        openPriceTextView.text = Common.roundPrice(buyPrice, viewModel.currentMarketInfo.priceDecimalPlaces.toInt())
        closePriceTextView.text = Common.roundPrice(sellPrice, viewModel.currentMarketInfo.priceDecimalPlaces.toInt())

        upPriceTextView.text = Common.roundPrice(buyPrice, viewModel.currentMarketInfo.priceDecimalPlaces.toInt())
        downPriceTextView.text = Common.roundPrice(sellPrice, viewModel.currentMarketInfo.priceDecimalPlaces.toInt())
    }


    
    override fun refillQuottedOrderRequest(bidPrice: Double, offerPrice: Double, quoteId: Int, savedAuditId: String) {
        viewModel.refillQuottedOrderRequest(bidPrice, offerPrice, quoteId, savedAuditId)
    }

    override fun quoteRejected(data: QuoteDTO) {
        lookupsHelper?.runWithLookups(7) {
            // acceptQuote is re-enabled before the error dialog so the quote can be tried again.
            acceptQuote.isEnabled = true
            val errorMessage = Common.quoteErrorMessage(data, application.applicationLocale)
            tradeFailedDialog(R.string.error, errorMessage, false, -1)
        }
    }

    override fun showAcceptQuoteLayout(visible: Boolean) {
        if (visible) {
            acceptQuoteLayout.visibility = View.VISIBLE
            // acceptQuote is focusable only while the keyboard is hidden, and goes back to
            // non-focusable right after.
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
        // Both branches re-enable acceptQuote and ask for a fresh price.
        acceptQuote.isEnabled = true
        requestPrice()
    }

    override fun acceptQuoteProgress(progress: Int, maxValue: Int) {
        quoteExpiresTimeView.text = Common.getQuoteExpiresTime(progress)
    }

    override fun showQuoteExpiredDialog() {
        // The expired quote id and the amend flag are cleared so a later trade does not reuse
        // them.
        viewModel.quoteId = ""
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
        Common.hideKeyboard(activity)

        // OK and cancel both finish the activity, and touches outside do not close the dialog.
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

        // A dim amount of zero leaves the screen behind the dialog undimmed.
        dealerDialog?.window!!.setDimAmount(0f)
    }

    override fun hideToastsAndDialogs() {
        dealerDialog?.let {
            // The progress dialog is dismissed only inside this branch, so when dealerDialog is
            // null nothing is hidden, not even the progress dialog.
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
        sLEditor.setQuoteMode(value)
    }

    private var isQuoteMode: Boolean = false

    
    private val deleteNfaOrderListener: OrderResultListener

    private lateinit var dealerWatchListHelper: DealerWatchListHelper

    private lateinit var acceptQuoteLayout: View
    private lateinit var acceptQuote: Button
    private lateinit var quoteExpiresTimeView: TextView

    private lateinit var slClickArea: View
}
