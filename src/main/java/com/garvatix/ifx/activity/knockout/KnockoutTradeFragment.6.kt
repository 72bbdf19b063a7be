package com.garvatix.ifx.activity.knockout

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import com.garvatix.ciapi.core.dto.DmaOrderDTO
import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO
import com.garvatix.ciapi.core.dto.OrderDTO
import com.garvatix.ciapi.retrofit.RetrofitManager
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.activity.knockout.events.QuantityEvents
import com.garvatix.ifx.activity.knockout.events.TradeKoEvent
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.AppAnalyzer
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.ClickButton
import com.garvatix.ifx.view.SLEditor
import com.google.android.material.textfield.TextInputLayout

class KnockoutTradeFragment : BaseDealFragment(),
    QuoteModeHelper.QuoteModeOutput,
    OrderStreamingListener,
    DealerWatchListHelper.DwlModeOutput,
    BaseSLEditor.ValidationResultListener,
    BaseSLEditor.SimulationListener,
    KnockoutMinDistanceListener {

    private lateinit var viewModel: KnockoutTradeViewModel

    private val marginReqRunnable = Runnable { requestMargin() }

    private lateinit var toggleButtonUp: ToggleButton
    private lateinit var toggleButtonOpen: ToggleButton
    private lateinit var toggleButtonDown: ToggleButton
    private lateinit var toggleButtonClose: ToggleButton

    //sl section
    private lateinit var sLEditor: SLEditor
    private lateinit var slClickArea: View
    private lateinit var stopEditText: EditText
    private lateinit var limitEditText: EditText
    private lateinit var addClosingOrderIconView: ImageView
    private lateinit var addClosingOrderTitleView: TextView

    //time/date set
    private lateinit var expiresOnSection: View
    private lateinit var expiresOnTextView: TextView

    private lateinit var quantityEditText: EditText
    private lateinit var doTradeButton: ClickButton
    private lateinit var marginReqContainer: View
    private lateinit var inputLayoutTradeQuantity: TextInputLayout

    private lateinit var dealerWatchListHelper: DealerWatchListHelper

    /**
     * Market flags override isEnabled. limitUp or longPositionOnly always disables Close and Down,
     * and limitDown or closeOnly always disables Up and Open, whatever is passed.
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

    /**
     * Collapsing clears the stop/limit values unless clear is false. The view model is told the
     * new visibility before enableButtonIfPossible runs, so the trade button reflects the
     * collapsed or expanded state.
     */
    private fun expandSLSectionVisibility(expand: Boolean, clear: Boolean = true) {
        if (!expand && clear)
            sLEditor.clearSLValues()
        sLEditor.visibility = if (expand) View.VISIBLE else View.GONE
        viewModel.setStopLimitEditorVisibility(expand)
        addClosingOrderIconView.setImageResource(if (expand) R.drawable.ic_delete else R.drawable.ic_button_plus)
        val resIdLabel = if(Controller.getInstance().isAssociatedOrdersAllowed) R.string.add_associated_orders else R.string.add_closing_orders
        val resIdLabelExpand = if(Controller.getInstance().isAssociatedOrdersAllowed) R.string.associated_orders else R.string.remove_closing_orders
        addClosingOrderTitleView.setText(if (expand) resIdLabelExpand else  resIdLabel )
        viewModel.enableButtonIfPossible()
    }

    private fun setMarginReqVisible(visible: Boolean) {
        // Quote mode always keeps the margin hidden. INVISIBLE rather than GONE keeps the
        // container's space in the layout.
        marginReqContainer.visibility =
            if (visible) if (!viewModel.isQuoteMode) View.VISIBLE else View.INVISIBLE else View.INVISIBLE
    }

    private fun hideExpiredOnIfNeed() {
        // Nothing here makes the section visible again, so once hidden it stays hidden.
        if(viewModel.currentMarketInfo.market24H || viewModel.currentMarketInfo.expiryUtc == null){
            expiresOnSection.visibility = View.GONE
        }
    }

    private fun requestKnockoutMinDistance() {
        viewModel.requestKnockoutMinDistance(this)
    }

    private fun simulateTrade() {
        // The connection state is refreshed first so that isNetworkAvailable reflects it.
        RetrofitManager.updateCurrentConnectionState()
        if (!controller.isNetworkAvailable) {
            mainActivity.flashConnectionState()
        } else {
            AppAnalyzer.start(AppAnalyzer.KEY_TRADE_MARGIN)

            with(viewModel) {
                // With no stop/limit pair from the editor, the first existing DTO is reused with
                // stop and limit cleared, so the simulation runs without closing orders.
                // sLEditorDTO must already hold at least one entry.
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
        viewModel.currentMarketInfo.expiryUtc?.also { expiryCalendar ->
            expiresOnTextView.text = Common.formatDate(expiryCalendar.time, context)
        }
    }


    override fun updateKnockoutMinDistance(dto: KnockoutMinDistanceResponseDTO?) {
        // A null response is ignored and the previous minimum distance stays in effect.
        dto?.also {
            viewModel.onKnockoutMinDistance(it)
        }
    }

    override fun onValidationCompleted(isValid: Boolean) {
        viewModel.onValidationCompleted(isValid)
    }

    override fun needSimulationRequest() {
        // Validity is stored before needSimulationRequest so the view model decides on the
        // editor's current state.
        viewModel.slEditorIsValid = sLEditor.validate()
        viewModel.needSimulationRequest()
    }

    override fun orderUpdated(bean: OrderDTO?, dmaBean: DmaOrderDTO?) {
        bean?.also {
            dealerWatchListHelper.orderUpdated(it)
        }
    }

    fun connectionChangedToConnected() {
        // A new empty request replaces lastOrderRequest before margin is requested again after
        // reconnecting.
        viewModel.lastOrderRequest = NewTradeOrderRequestDTO()
        viewModel.requestMargin()
    }


    private fun subscribeOnQuantityError(){
        viewModel.provideQuantityErrorLiveData().observe(viewLifecycleOwner){
            val res: String? = when(it.status){
                QuantityEvents.Status.QUANTITY_LOW -> getString(R.string.min_quantity_error, it.data)
                QuantityEvents.Status.QUANTITY_HIGH -> getString(R.string.max_quantity_error, it.data)
                QuantityEvents.Status.ERROR_EMPTY -> null
            }
            // The error is only set when the text differs, so an identical message is not
            // reapplied on every emission.
            if (inputLayoutTradeQuantity.error.toString() != res) {
                inputLayoutTradeQuantity.error = res
            }
        }
    }

    private fun subscribeOnOrderRequestValidation(){
        viewModel.provideOrderRequestLiveData().observe(viewLifecycleOwner){
            when(it.status){
                TradeKoEvent.Status.VALID -> doTradeButton.isEnabled = true
                // Any other status leaves the button's enabled state unchanged.
                TradeKoEvent.Status.INVALID -> doTradeButton.isEnabled = false
                else -> {}
            }
        }
    }

    private fun subscribeOnMarginVisible(){
        viewModel.provideMarginVisibilityLiveData().observe(viewLifecycleOwner){
            setMarginReqVisible(it)
        }
    }

    private fun subscribeOnNeedSimulate(){
        viewModel.provideNeedSimulateLiveData().observe(viewLifecycleOwner){
            // The margin request runs 500 ms after the signal. A false signal cancels a request
            // still pending.
            if(it){
                quantityEditText.postDelayed(marginReqRunnable, 500)
            }else{
                quantityEditText.removeCallbacks(marginReqRunnable)
            }
        }
    }


    companion object {

        // Focus handling: marks fields as touched once they lose focus
        private fun onSlFocusChange(
            fr: KnockoutTradeFragment,
            view: View?,
            hasFocus: Boolean
        ) {
            // While the stop/limit area is disabled, focus changes are ignored and no field is
            // marked as touched.
            if (!fr.slClickArea.isEnabled) {
                return
            }
            if (!hasFocus && view == fr.quantityEditText) {
                // The true tag marks the quantity field as touched once it loses focus, before
                // validation runs.
                fr.quantityEditText.tag = true
                fr.viewModel.quantityEditTextWasInFocus = true
                fr.viewModel.validateAndUpdate()
            }
            // Stop and limit fields are only marked as touched on non-option markets.
            if (!fr.viewModel.isOptionMarket && view != null) {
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
