package com.garvatix.ifx.activity.knockout

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.KnockoutUtil
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.FlatPriceView
import com.garvatix.ifx.view.SLEditor

// Market update handling, which pushes streaming prices into the trade view model and the views.
// The members below are declared in the other parts of the class:
//   private fun shouldRefreshAdapterKnockoutLevels(): Boolean
//   private fun updateOpenClosePriceDirectionState()
//   private fun updateUpDownPriceState()
//   fun setMarginRequired(openPrice: Double, simulatedPrice: Double)
//   fun refreshAdapterKnockoutLevels()
class KnockoutTradeFragment : BaseDealFragment(), QuoteModeHelper.QuoteModeOutput, OrderStreamingListener,
    DealerWatchListHelper.DwlModeOutput, BaseSLEditor.ValidationResultListener, BaseSLEditor.SimulationListener,
    KnockoutMinDistanceListener {

    //region Member Variables

    //region General
    private var isMarketsAvailable: Boolean = false
    private var decimalPlaces: Int = 0
    private lateinit var quoteHelper: QuoteModeHelper
    private lateinit var viewModel: KnockoutTradeViewModel
    //endregion

    //region Views
    private lateinit var upPriceTextView: FlatPriceView
    private lateinit var downPriceTextView: FlatPriceView
    private lateinit var openPriceTextView: FlatPriceView
    private lateinit var spreadTextView: TextView
    private lateinit var closePriceTextView: FlatPriceView
    private lateinit var sLEditor: SLEditor
    private lateinit var upPriceDirectionArrow: ImageView
    private lateinit var downPriceDirectionArrow: ImageView
    private lateinit var closePriceDirectionArrow: ImageView
    private lateinit var openPriceDirectionArrow: ImageView
    private lateinit var autoRollover: SwitchCompat
    private var slimArrowChangeUpColor: Int = 0
    private var slimArrowChangeDownColor: Int = 0
    //endregion

    //region NVP
    private var priceDecimalPlaces = 1
    //endregion
    //endregion

    //region Callbacks

    //region MarketsEngineListener
    override fun marketUpdated(inBean: StreamingPriceDTO) {
        //region Update the data of the current market (Prices, Spread and Direction ARROWS)
        //If the Fragment Is in the process of being closed, just return
        if (!isAdded) {
            // Updates can still arrive after the fragment has been detached, when its views and
            // view model should not be touched.
            return
        }

        //If this bean is not about our current market, return immediately.
        if (inBean.marketId != viewModel.getCurrentMarketInfo().marketId) {
            // The stream may carry beans for other markets; only the market on screen is handled.
            return
        }

        //Adjust the prices of the consumed bean.
        viewModel.streamingPriceBean = quoteHelper.adjustPrice(inBean)

        // Set only once a bean for the current market has been adjusted and stored.
        isMarketsAvailable = true

        //Retrieve our price and estimatedPrice. If the Deal State is KO we need to set the price to the
        //Knockout Price
        var instrumentPrice: Double? = viewModel.price
        var instrumentEstimatedPrice: Double? = viewModel.estimatedPrice

        // For a knockout trade, the editor receives prices converted through the knockout level
        // rather than the raw instrument prices.
        if (viewModel.isKoTrade()) {
            instrumentPrice = KnockoutUtil.calculateKnockoutPrice(instrumentPrice, viewModel.koLevel,
                    viewModel.getCurrentMarketInfo())
            instrumentEstimatedPrice = KnockoutUtil.calculateKnockoutPrice(instrumentEstimatedPrice, viewModel.koLevel,
                    viewModel.getCurrentMarketInfo())
        }

        if (instrumentPrice != null) {
            sLEditor.updatePrice(instrumentPrice!!)
            // The conversion price is only pushed when associated orders are allowed.
            if (Controller.getInstance().isAssociatedOrdersAllowed()) {
                sLEditor.setConversionPrice(viewModel.getNfaPrice(instrumentPrice!!))
            }
        }

        if (instrumentEstimatedPrice != null) {
            sLEditor.updateEstimatePrice(instrumentEstimatedPrice!!)
        }

        // The stored, quote-adjusted bean is read back here rather than inBean, and it may be
        // null.
        val inStreamingPriceBean: StreamingPriceDTO? = viewModel.streamingPriceBean

        //Make sure the streaming bean is not null.
        if (inStreamingPriceBean != null) {

            // Bid and offer are stored before refillOrderRequest so the rebuilt request uses this
            // tick's prices.
            viewModel.setBid(inStreamingPriceBean.bid)
            viewModel.setOffer(inStreamingPriceBean.offer)
            viewModel.refillOrderRequest()

            //Check upon the market type to know if we need to use Zooming effect. (FX markets that are not options)
            val useZoom: Boolean = Common.isFXMarket(viewModel.getCurrentMarketInfo()) && !Common.isOptionMarket(viewModel.getCurrentMarketInfo())

            //region Apply Prices, and Color them in case of FX
            downPriceTextView.setUseZoom(useZoom)
            upPriceTextView.setUseZoom(useZoom)

            //Apply the forSell and forBuy prices formatted to the TextViews.
            Common.applyPriceToView(inStreamingPriceBean.offer, upPriceTextView, decimalPlaces)
            Common.applyPriceToView(inStreamingPriceBean.bid, downPriceTextView, decimalPlaces)

            // The content description repeats the formatted text so screen readers announce the
            // shown price.
            val priceDwn: String? = downPriceTextView.getText()?.toString()
            if (priceDwn != null) downPriceTextView.setContentDescription(priceDwn)

            val priceUp: String? = upPriceTextView.getText()?.toString()
            if (priceUp != null) upPriceTextView.setContentDescription(priceUp)
            //endregion

            viewModel.enableButtonIfPossible()
            updateOpenClosePriceDirectionState()
            updateUpDownPriceState()

            // The rollover switch can only be toggled while statusSummary is 0.
            autoRollover.isEnabled = if (inStreamingPriceBean.statusSummary == 0) true else false

            //Calculate the spread.
            spreadTextView.text = Common.calculateSpread(viewModel.getCurrentMarketInfo(), viewModel.streamingPriceBean)

            downPriceDirectionArrow.setImageResource(if (inStreamingPriceBean.offerDirection > 0) slimArrowChangeUpColor else slimArrowChangeDownColor)
            upPriceDirectionArrow.setImageResource(if (inStreamingPriceBean.bidDirection > 0) slimArrowChangeUpColor else slimArrowChangeDownColor)

            if (viewModel.isKoTrade()) {
                closePriceTextView.setUseZoom(useZoom)
                openPriceTextView.setUseZoom(useZoom)
                // Knockout levels are generated from the closing side: bid for an up market, offer
                // otherwise.
                val inPrice: Double = if (viewModel.isUpMarket()) inStreamingPriceBean.bid else inStreamingPriceBean.offer
                viewModel.generateKoLevels(inPrice, viewModel.getCurrentMarketInfo())

                if (shouldRefreshAdapterKnockoutLevels()) {
                    refreshAdapterKnockoutLevels()
                }

                //Make a simulation of the margin based on the current market price.
                setMarginRequired(if (viewModel.isUpMarket()) inStreamingPriceBean.offer else inStreamingPriceBean.bid, 0.0)

                // Open and close take opposite sides of the quote. For an up market the offer is
                // opened and the bid closed, and a down market swaps them.
                val inOpenPrice: Double? = if (viewModel.isUpMarket()) inStreamingPriceBean.offer else inStreamingPriceBean.bid
                val openPriceAfterKnockoutFee: Double = KnockoutUtil.calculateKnockoutPrice(inOpenPrice, viewModel.koLevel, viewModel.getCurrentMarketInfo())
                // Open and close prices use priceDecimalPlaces, which starts at 1, not the
                // decimalPlaces used for the bid and offer views.
                Common.applyPriceToView(openPriceAfterKnockoutFee, openPriceTextView,  priceDecimalPlaces)
                val inClosePrice: Double? = if (viewModel.isUpMarket()) inStreamingPriceBean.bid else inStreamingPriceBean.offer
                val closePriceAfterKnockoutFee: Double = KnockoutUtil.calculateKnockoutPrice(inClosePrice, viewModel.koLevel, viewModel.getCurrentMarketInfo())
                Common.applyPriceToView(closePriceAfterKnockoutFee, closePriceTextView,  priceDecimalPlaces)

                val priceOpen: String? = openPriceTextView.getText()?.toString()
                if (priceOpen != null) openPriceTextView.setContentDescription(priceOpen)

                val priceClose: String? = closePriceTextView.getText()?.toString()
                if (priceClose != null) closePriceTextView.setContentDescription(priceClose)

                closePriceDirectionArrow.setImageResource(if (inStreamingPriceBean.offerDirection > 0) slimArrowChangeUpColor else slimArrowChangeDownColor)
                openPriceDirectionArrow.setImageResource(if (inStreamingPriceBean.bidDirection > 0) slimArrowChangeUpColor else slimArrowChangeDownColor)

                // For a knockout trade, the stop/limit reference is the knockout price of the
                // closing side.
                sLEditor.updateStopLimitPrice(KnockoutUtil.calculateKnockoutPrice(if (viewModel.isUpMarket()) inStreamingPriceBean.bid else inStreamingPriceBean.offer, viewModel.koLevel, viewModel.getCurrentMarketInfo())
                )
            } else {
                // For a sell direction the offer is used, otherwise the bid.
                sLEditor.updateStopLimitPrice(if (viewModel.isSellDirection()) inBean.offer else inBean.bid)
            }
        }
    }

    override fun marketUpdated(bean: List<StreamingPriceDTO>) {
        // Each bean goes through the single-bean handler in list order, so beans for other markets
        // are skipped and the last matching bean leaves the final state.
        for (item: StreamingPriceDTO in bean) marketUpdated(item)
    }
    //endregion

    //endregion
}
