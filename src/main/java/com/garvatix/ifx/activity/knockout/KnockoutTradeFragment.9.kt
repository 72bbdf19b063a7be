package com.garvatix.ifx.activity.knockout

import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO
import com.garvatix.ciapi.core.dto.OrderDTO
import com.garvatix.ga.LocalyticsUtils
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.HTMLAccountPageActivity
import com.garvatix.ifx.activity.helper.CheckableProgressDialog
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.LookupsHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.activity.helper.ResourceUtils
import com.garvatix.ifx.activity.helper.TradeDialogBuilder
import com.garvatix.ifx.controller.AppMetric
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.AppAnalyzer
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.TradingApplication
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.SLEditor

class KnockoutTradeFragment : BaseDealFragment(),
        QuoteModeHelper.QuoteModeOutput,
        OrderStreamingListener,
        DealerWatchListHelper.DwlModeOutput,
        BaseSLEditor.ValidationResultListener,
        BaseSLEditor.SimulationListener,
        KnockoutMinDistanceListener
{
    private var isTradeAmendRequested = false

    private var progressDialog: CheckableProgressDialog? = null

    private var lookupsHelper: LookupsHelper? = null

    private lateinit var viewModel: KnockoutTradeViewModel

    private lateinit var sLEditor: SLEditor

    private lateinit var tradeDialog: TradeDialogBuilder

    private lateinit var quoteHelper: QuoteModeHelper

    private fun tradeFailedDialog(titleId: Int, message: String, accountFundingflag: Boolean, statusReasonId: Int): AlertDialog? {
        // The progress dialog is dismissed first so it never stays on top of the result dialog.
        progressDialog?.dismiss()

        if (accountFundingflag) {
            tradeDialog = TradeDialogBuilder(mainActivity).setLayout(R.layout.section_alert_dialog_two_buttons)
            tradeDialog.setDialogReason(1).setCanceledOnTouchOutside(false)
            tradeDialog.setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel) {
                // Every way of closing the failure dialog clears the amend flag, re-enables the
                // deal button and restores quotes; a path that skipped this would leave the ticket
                // stuck.
                isTradeAmendRequested = false

                viewModel.enableButtonIfPossible()

                quoteHelper.restoreAfterError()
            }
                    .setNegativeButtonText(R.string.ok)
                    .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk) {
                        // The state is restored before leaving for the funding page, so the ticket
                        // is usable when the user comes back.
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
        // Every status reason except 75 gets the message after a blank line, wrapped in the
        // "reason" template; 75 appends it raw after one newline. The streaming failure path
        // passes -1, so it always takes the template branch.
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

        // Cancelling (for example with Back) must reset the ticket exactly like the buttons do.
        tradeDialog.setOnCancelListener {
            isTradeAmendRequested = false

            viewModel.enableButtonIfPossible()

            quoteHelper.restoreAfterError()
        }

        AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_ERROR, true)

        return tradeDialog.show()
    }

    private fun tradeSucceededDialog(response: ApiTradeOrderResponseDTO)
    {
        // Precondition: the response holds at least one order, because the price comes from
        // orders[0] and an empty list throws here.
        tradeSucceededDialog(response,
                             response.orderId,
                             viewModel.currentMarketInfo.name,
                             fetchTradeDirection(),
                             viewModel.quantity.toPlainString(),
                             roundPrice(response.orders[0].price),
                             true)
    }

    override fun tradeSucceededDialog(response: OrderDTO) {
        // No ApiTradeOrderResponseDTO exists on this path, so a knockout confirmation gets a null
        // response.
        tradeSucceededDialog(null,
                             response.orderId,
                             viewModel.currentMarketInfo.name,
                             fetchTradeDirection(),
                             viewModel.quantity.toPlainString(),
                             roundPrice(response.price),
                             true)
    }

    private fun dmaTradeSucceededDialog(statusReason: String)
    {
        progressDialog?.dismiss()

        tradeDialog = TradeDialogBuilder(mainActivity, R.layout.dialog_trade_confirmation_template)
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_dma_confirmation)
                .setDialogReason(3)
                .setOnCancelListener {
                    // Cancel and "view open positions" both lead to the after-trade screen and
                    // close this activity.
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
                    // OK restarts the same activity with its own intent, which gives a fresh deal
                    // ticket, and starts measuring deal ticket performance again.
                    mainActivity.finish()
                    mainActivity.startActivity(mainActivity.intent)

                    AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_OK)

                    viewModel.startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET)
                }
        tradeDialog.show()
    }

    private fun fetchTradeDirection(): String = ResourceUtils.format(context, if (viewModel.isSellDirection)
                R.string.sell else R.string.buy)


    // Knockout prices use a fixed number of decimal places
    private fun roundPrice(price: Double) =
            try {
                // Knockout trades round to 1 decimal place; other trades use the market's own
                // decimal places.
                Common.roundPrice(price, if (viewModel.isKoTrade) 1 else viewModel.currentMarketInfo.priceDecimalPlaces.toInt())
            } catch (e: NumberFormatException) {
                // If rounding throws, the unrounded Double text is shown so the confirmation still
                // appears.
                price.toString()
            }

    override fun tradeFailedDialog(bean: OrderDTO) {
        lookupsHelper?.runWithLookups(7) {
            // There is no funding button here, and -1 selects the "reason" message format.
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
        progressDialog?.dismiss()

        tradeDialog = TradeDialogBuilder(mainActivity, R.layout.dialog_trade_confirmation_template)
        tradeDialog.setLayout(R.layout.section_alert_dialog_trade_confirmation)
                .setDialogReason(3)
                .setOnCancelListener {
                    // Both callers in this class pass true; with false, cancel and "view open
                    // positions" do nothing.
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
            tradeSucceededDialogOk(closeActivity, this@KnockoutTradeFragment, it)
        }
        // The section builders return the builder to keep using, so tradeDialog is reassigned
        // before show().
        tradeDialog = if (viewModel.isKoTrade) {
            createKoTradeDialogSections(tradeDialog, response)
        } else {
            createTradeDialogSections(tradeDialog, orderId, marketName, direction, quantity, price)
        }

        tradeDialog.show()

        val slOrderPair = sLEditor.slOrderPair
        // Only the first SL order pair is checked; a stop there marks the trade as "with stop" in
        // analytics.
        if (slOrderPair != null && slOrderPair.isNotEmpty() && slOrderPair[0].stop != null) {
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_WITH_STOP_SUCCESSFUL, true)
        } else {
            AppAnalyzer.stop(AppAnalyzer.KEY_TRADE_DO, AppAnalyzer.KEY_TRADE_DO_SUCCESSFUL, true)
        }
    }
}
