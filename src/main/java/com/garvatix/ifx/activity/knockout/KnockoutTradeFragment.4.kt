package com.garvatix.ifx.activity.knockout

import android.preference.PreferenceManager
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.widget.SwitchCompat
import com.garvatix.Log
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.PriceClickListener
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.ClickButton
import com.garvatix.ifx.view.FlatPriceView
import com.garvatix.ifx.view.FlatPriceViewWrapper
import com.garvatix.ifx.view.ITextView
import com.garvatix.ifx.view.SLEditor

/**
 * Deal ticket used for both knockout and regular trades. It is the listener for quote mode, order
 * streaming, dealer watch list, stop/limit validation and simulation, and knockout
 * minimum-distance callbacks.
 */
class KnockoutTradeFragment : BaseDealFragment(),
        QuoteModeHelper.QuoteModeOutput,
        OrderStreamingListener,
        DealerWatchListHelper.DwlModeOutput,
        BaseSLEditor.ValidationResultListener,
        BaseSLEditor.SimulationListener,
        KnockoutMinDistanceListener {

    private lateinit var quoteHelper: QuoteModeHelper
    private lateinit var dealerWatchListHelper: DealerWatchListHelper
    private var quantityAmount: Double? = null
    private var decimalPlaces: Int = 0
    private var priceDecimalPlaces = 1
    private var textUpColor: Int = 0
    private var textDownColor: Int = 0
    private var direction: String? = null
    private lateinit var viewModel: KnockoutTradeViewModel

    private lateinit var doTradeButton: ClickButton
    private lateinit var toggleButtonDown: ToggleButton
    private lateinit var toggleButtonUp: ToggleButton
    private lateinit var toggleButtonClose: ToggleButton
    private lateinit var toggleButtonOpen: ToggleButton
    private lateinit var cancelQuote: Button
    private lateinit var acceptQuoteLayout: View
    private lateinit var acceptQuote: Button

    private lateinit var closePriceTextViewWrapper: ITextView
    private lateinit var openPriceTextViewWrapper: ITextView
    private lateinit var upPriceTextViewWrapper: ITextView
    private lateinit var downPriceTextViewWrapper: ITextView

    private lateinit var upPriceTextView: FlatPriceView
    private lateinit var downPriceTextView: FlatPriceView
    private lateinit var quantityEditText: EditText
    private lateinit var autoRollover: SwitchCompat
    private lateinit var marginLabel: TextView
    private lateinit var labelLot: TextView
    private lateinit var expiresOnSection: View
    private lateinit var closePriceTextView: FlatPriceView
    private lateinit var openPriceTextView: FlatPriceView
    private lateinit var sLEditor: SLEditor
    private lateinit var slClickArea: View
    private lateinit var pipValueLabel: TextView
    private lateinit var hedgeCheckBox: SwitchCompat
    private lateinit var hedgeSection: LinearLayout
    private lateinit var hedgeInfoButton: ImageButton
    private lateinit var koLevelEditText: EditText

    /**
     * Expects viewModel and every lateinit view to be assigned before it runs. The order of the
     * steps below matters in several places, noted where it does.
     */
    private fun setupViews(view: View) {
        val activity = getMainActivity()
        val output = this
        quoteHelper = QuoteModeHelper(activity, output)

        applyMarketInfo(viewModel.currentMarketInfo)

        slClickArea.setOnClickListener { view -> onSlClickAreaClick(view) }

        // Text that does not parse, such as an empty or non-numeric value, falls back to 0 decimal
        // places rather than aborting setup.
        try {
            decimalPlaces = Integer.parseInt(viewModel.currentMarketInfo.priceDecimalPlaces)
        } catch (e: NumberFormatException) {
            Log.w(TAG, "Could not parse info.getPriceDecimalPlaces(): " + viewModel.currentMarketInfo.priceDecimalPlaces)
            decimalPlaces = 0
        }

        val sp = PreferenceManager.getDefaultSharedPreferences(getContext())

        sLEditor.setEmptyValuesAsErrors(false)
        sLEditor.setMarketInfo(viewModel.currentMarketInfo)
        sLEditor.setValidationResultListener(this)
        sLEditor.setSimulationRequestListener(this)
        // Knockout trades stay in basic mode with guaranteed and trailing orders turned off. Other
        // trades take advanced mode from the stored preference, off if unset.
        if (viewModel.isKoTrade) {
            sLEditor.setAdvancedMode(false)
            sLEditor.setGuaranteedOrderDisabled()
            sLEditor.setTrailingOrderDisabled()
        } else {
            sLEditor.setAdvancedMode(sp.getBoolean("preference_default_advanced_stops_limits_enabled", false))
        }
        sLEditor.setNeedToAppendPnlMinusSign(true)
        sLEditor.setDecimalPlaces(decimalPlaces)

        // Price decimal places go to the editor only for knockout trades.
        if (viewModel.isKoTrade) {
            sLEditor.setPriceDecimalPlaces(priceDecimalPlaces)
        }

        expiresOnSection.visibility = View.GONE

        pipValueLabel.setText(if (Common.isFXMarket(viewModel.currentMarketInfo)) R.string.pip_value_colon else R.string.point_value_colon)
        updateTimeDateFields()

        hideExpiredOnIfNeed()

        // Each wrapper keeps its background. Up and open prices take the up colour; down and close
        // prices take the down colour.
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

        autoRollover.isEnabled = false

        // INVISIBLE rather than GONE keeps the accept area's space reserved, so the layout does
        // not shift when it appears.
        acceptQuoteLayout.visibility = View.INVISIBLE

        quantityEditText.setOnKeyListener { view, i, event -> onQuantityKey(view, i, event) }
        // The watcher is attached before a kept quantity is written back, so the restored text
        // also passes through it. A null quantity leaves the field empty.
        quantityEditText.addTextChangedListener(getWatcher())
        quantityEditText.onFocusChangeListener = getFocusListener()
        quantityAmount?.let { Common.setText(quantityEditText, Common.formatQuantity(it)) }

        sLEditor.addOnFocusChangeListener(getFocusListener())

        if (viewModel.isKoTrade) {
            // Puts the last word of the label on its own line
            var text = getString(R.string.required_premium_x).reversed().replaceFirst(" ", "\n").reversed()
            // On this brand the split label is replaced outright by a fixed string.
            if (Common.isTargetBrand("forexcom")) {
                text = getString(R.string.jp_required_premium)
            }
            marginLabel.text = text
            if (viewModel.isQuantityLotLabelEnable) {
                labelLot.visibility = View.VISIBLE
                quantityEditText.hint = getString(R.string.minimum_x_lot, Common.getQuantityLowThresholdAsString(viewModel.currentMarketInfo))
            } else {
                labelLot.visibility = View.GONE
                quantityEditText.hint = getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(viewModel.currentMarketInfo))
            }
        } else {
            quantityEditText.hint = getString(R.string.minimum_x, Common.getQuantityLowThresholdAsString(viewModel.currentMarketInfo))

            // Only the last space becomes a line break. "A B C" becomes "A B" over "C", and text
            // with no space is unchanged.
            val text = getString(R.string.required_margin_x).reversed().replaceFirst(" ", "\n").reversed()
            marginLabel.text = text
        }

        doTradeButton.isEnabled = false
        doTradeButton.setOnClickListener { view -> onDoTradeClick(view) }
        doTradeButton.setOnDisabledClickListener { view -> onDoTradeDisabledClick(view) }

        // Handlers are attached before the preselection below, so checking a button there runs
        // these handlers.
        toggleButtonUp.setOnCheckedChangeListener { buttonView, isChecked -> onUpCheckedChanged(buttonView, isChecked) }
        toggleButtonDown.setOnCheckedChangeListener { buttonView, isChecked -> onDownCheckedChanged(buttonView, isChecked) }
        toggleButtonOpen.setOnCheckedChangeListener { buttonView, isChecked -> onOpenCheckedChanged(buttonView, isChecked) }
        toggleButtonClose.setOnCheckedChangeListener { buttonView, isChecked -> onCloseCheckedChanged(buttonView, isChecked) }

        setEnabledBuySellButtons(true)

        // With no direction, nothing is preselected, not even up/down. Any non-null value sets
        // up/down from isUpMarket, but only "buy" or "sell" picks open or close, and only when
        // that button is enabled.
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
            // Exactly one of up/down ends checked.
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

        dealerWatchListHelper = DealerWatchListHelper(this)
        // Knockout markets never hedge: the switch is forced off, hidden, and given no listener.
        // Elsewhere the section is shown only when both AOP and hedging are allowed, defaulting
        // from the stored preference to off. Otherwise its visibility is left as the layout sets
        // it.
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

        // Tapping a price toggles the matching button.
        closePriceTextView.setClickable(true)
        closePriceTextView.setOnClickListener(PriceClickListener(toggleButtonClose))
        openPriceTextView.setClickable(true)
        openPriceTextView.setOnClickListener(PriceClickListener(toggleButtonOpen))
        downPriceTextView.setClickable(true)
        downPriceTextView.setOnClickListener(PriceClickListener(toggleButtonDown))
        upPriceTextView.setClickable(true)
        upPriceTextView.setOnClickListener(PriceClickListener(toggleButtonUp))

        viewModel.setMarketIsAvailable()

        // This must come after the click listeners above, because setOnClickListener makes a view
        // clickable again. For knockout trades, prices and open/close cannot be changed by
        // tapping.
        if (viewModel.isKoTrade) {
            toggleButtonClose.setClickable(false)
            toggleButtonOpen.setClickable(false)
            closePriceTextView.setClickable(false)
            openPriceTextView.setClickable(false)
            downPriceTextView.setClickable(false)
            upPriceTextView.setClickable(false)
        }

        // Option markets get no stop/limit editor at all, and the click area is disabled.
        if (viewModel.isOptionMarket) {
            sLEditor.setVisibility(View.GONE)
            viewModel.setStopLimitEditorVisibility(false)
            slClickArea.isEnabled = false
        } else {
            // Here the editor expands only if it is currently hidden and the view model asks for
            // expanded closing orders.
            if (viewModel.isAssociatedOrdersAllowed) {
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

        if (viewModel.isKoTrade) {
            // TYPE_NULL keeps the soft keyboard from opening, so the level is set only through the
            // click handler.
            koLevelEditText.setInputType(InputType.TYPE_NULL)
            koLevelEditText.setOnClickListener { view -> onKoLevelClick(view) }
        }
    }

}
