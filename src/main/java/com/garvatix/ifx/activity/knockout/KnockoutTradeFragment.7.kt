package com.garvatix.ifx.activity.knockout

import android.graphics.PorterDuff
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.activity.knockout.events.SLEvents
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.KnockoutUtil
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.FlatPriceView
import com.garvatix.ifx.view.ITextView
import com.garvatix.ifx.view.SLEditor

class KnockoutTradeFragment : BaseDealFragment(), QuoteModeHelper.QuoteModeOutput,
        OrderStreamingListener, DealerWatchListHelper.DwlModeOutput,
        BaseSLEditor.ValidationResultListener, BaseSLEditor.SimulationListener, KnockoutMinDistanceListener {

    private lateinit var viewModel: KnockoutTradeViewModel

    private lateinit var sLEditor: SLEditor
    private lateinit var koLevelEditText: EditText
    private lateinit var upPriceDirectionArrow: ImageView
    private lateinit var downPriceDirectionArrow: ImageView
    private lateinit var openPriceTextViewWrapper: ITextView
    private lateinit var closePriceTextViewWrapper: ITextView
    private lateinit var openPriceTextView: FlatPriceView
    private lateinit var closePriceTextView: FlatPriceView
    private lateinit var openPriceDirectionArrow: ImageView
    private lateinit var closePriceDirectionArrow: ImageView

    /**
     * Decimal places used when the open and close prices are written to their views.
     */
    private var priceDecimalPlaces: Int = 1
    private var textUpColor = 0
    private var textDownColor = 0
    private var textSelectedColor = 0

    private fun subscribeOnSlDirection() {
        viewModel.provideSlDirectionLiveData().observe(viewLifecycleOwner) {
            sLEditor.setDirection(it.slDirection)
            var sltPrice = it.price
            var estimatePrice = it.price

            // For a knockout trade, the stop/limit editor's price and estimate are both the
            // knockout-adjusted price rather than the raw streamed price.
            if (viewModel.isKoTrade) {
                sltPrice = KnockoutUtil.calculateKnockoutPrice(it.price, viewModel.koLevel, viewModel.currentMarketInfo)
                estimatePrice = KnockoutUtil.calculateKnockoutPrice(it.price, viewModel.koLevel, viewModel.currentMarketInfo)
            }
            sLEditor.updatePrice(sltPrice)
            sLEditor.updateEstimatePrice(estimatePrice)

            if (viewModel.isAssociatedOrdersAllowed) {
                // The conversion price is taken from the adjusted price, so for knockout trades it
                // follows the knockout level.
                sLEditor.setConversionPrice((viewModel.getNfaPrice(sltPrice)))
            }
        }
    }

    private fun subscribeOnSleditorUpdate() {
        viewModel.provideslOrdersUpdateLiveData().observe(viewLifecycleOwner) {
            when (it.status) {
                SLEvents.Status.SET_STOP_ORDER -> {
                    // Null data clears the stop order; any other non-null payload that is not an
                    // ApiIfDoneDTO throws ClassCastException.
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
        viewModel.provideslOrdersLiveData().observe(viewLifecycleOwner) {
            // Data must be a non-null ApiIfDoneDTO, or the cast throws. Quantity is refreshed only
            // after the orders are set.
            sLEditor.setOrders(it.data as ApiIfDoneDTO)
            updateSLQuantity()
        }
    }

    private fun subscribeOnOpenCloseTradeToggle() {
        viewModel.provideOpenCloseToggleTradeDirectionLiveData().observe(viewLifecycleOwner) {
            updateOpenCloseDirectionArrowState()
            updateOpenClosePriceDirectionState()
            updateSLQuantity()
        }
    }

    private fun subscribeOnUpDownToggle() {
        viewModel.provideUpDownToggleLiveData().observe(viewLifecycleOwner) {
            updateUpDownArrowState()
            updateUpDownPriceState()
            // Switching up/down changes the side, so margin is requested again. Knockout levels
            // are rebuilt because they depend on that side.
            viewModel.requestMargin()
            if (viewModel.isKoTrade) {
                regenerateKoLevels()
            }
        }
    }

    private fun subscribeOnConnectionChange() {
        viewModel.provideConnectionLiveDataLiveData().observe(viewLifecycleOwner) {
            mainActivity.flashConnectionState()
        }
    }

    private fun subscribeOnKoLevelChange() {
        viewModel.provideKoLevelLiveData().observe(viewLifecycleOwner) {
            // The editor gets the level before validation and the button check, which then see the
            // new value.
            sLEditor.setKoLevel(it)
            koLevelEditText.setText(KnockoutUtil.formatKnockoutLevel(it, viewModel.currentMarketInfo))
            updateViewsWithKo()
            validateInputKnockoutLevel()
            viewModel.enableButtonIfPossible()
        }
    }

    // Shows the open and close prices adjusted by the current knockout level
    fun updateViewsWithKo() {
        // Until a streamed price arrives, the views keep their previous values.
        val streamingPriceDTO = viewModel.streamingPriceBean ?: return
        // Up market opens at the offer and closes at the bid; a down market uses the reverse.
        val openPrice = KnockoutUtil.calculateKnockoutPrice(if (viewModel.isUpMarket) streamingPriceDTO.offer else streamingPriceDTO.bid, viewModel.koLevel, viewModel.currentMarketInfo)
        Common.applyPriceToView(openPrice, openPriceTextView, priceDecimalPlaces)
        val closePrice: Double = KnockoutUtil.calculateKnockoutPrice(if (viewModel.isUpMarket) streamingPriceDTO.bid else streamingPriceDTO.offer, viewModel.koLevel, viewModel.currentMarketInfo)
        Common.applyPriceToView(closePrice, closePriceTextView, priceDecimalPlaces)
    }

    private fun updateOpenCloseDirectionArrowState() {
        if (viewModel.isSellDirection) {
            // context!! throws if the fragment is detached. Observers bound to viewLifecycleOwner
            // only run while the view exists.
            closePriceDirectionArrow.setColorFilter(ContextCompat.getColor(context!!, R.color.WHITE), PorterDuff.Mode.SRC_IN)
            openPriceDirectionArrow.colorFilter = null
        } else {
            closePriceDirectionArrow.colorFilter = null
            openPriceDirectionArrow.setColorFilter(ContextCompat.getColor(context!!, R.color.WHITE), PorterDuff.Mode.SRC_IN)
        }
    }

    private fun updateOpenClosePriceDirectionState() {
        // With no streamed price, the unselected side shows the down colour. A direction above
        // zero uses the up colour; zero or below uses the down colour.
        var nonSelectDirectionTextColor = textDownColor

        val pricebean = viewModel.streamingPriceBean

        if (pricebean != null) {
            nonSelectDirectionTextColor = if (pricebean.direction > 0) textUpColor else textDownColor
        }

        // The selected side always gets the selected colour, and the other side shows the tick
        // direction colour.
        if (viewModel.isSellDirection) {
            closePriceTextViewWrapper.setTextColor(textSelectedColor)
            openPriceTextViewWrapper.setTextColor(nonSelectDirectionTextColor)
        } else {
            closePriceTextViewWrapper.setTextColor(nonSelectDirectionTextColor)
            openPriceTextViewWrapper.setTextColor(textSelectedColor)
        }
    }

    private fun updateUpDownArrowState() {
        if (viewModel.isUpToggleChecked) {
            downPriceDirectionArrow.colorFilter = null
            upPriceDirectionArrow.setColorFilter(ContextCompat.getColor(context!!, R.color.WHITE), PorterDuff.Mode.SRC_IN)
        } else {
            downPriceDirectionArrow.setColorFilter(ContextCompat.getColor(context!!, R.color.WHITE), PorterDuff.Mode.SRC_IN)
            upPriceDirectionArrow.colorFilter = null
        }
    }

}
