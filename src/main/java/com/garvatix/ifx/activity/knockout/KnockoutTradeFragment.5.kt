package com.garvatix.ifx.activity.knockout

import android.app.AlertDialog
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ToggleButton
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.BaseDealFragment
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder
import com.garvatix.ifx.activity.helper.DealerWatchListHelper
import com.garvatix.ifx.activity.helper.QuoteModeHelper
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener
import com.garvatix.ifx.controller.listener.OrderStreamingListener
import com.garvatix.ifx.util.KnockoutUtil
import com.garvatix.ifx.view.BaseSLEditor
import com.garvatix.ifx.view.ClickButton
import com.garvatix.ifx.view.SLEditor
import java.math.BigDecimal

class KnockoutTradeFragment : BaseDealFragment(), QuoteModeHelper.QuoteModeOutput, OrderStreamingListener,
    DealerWatchListHelper.DwlModeOutput, BaseSLEditor.ValidationResultListener,
    BaseSLEditor.SimulationListener, KnockoutMinDistanceListener {

    private lateinit var viewModel: KnockoutTradeViewModel

    private lateinit var quoteHelper: QuoteModeHelper

    private lateinit var sLEditor: SLEditor
    // Layout views
    private lateinit var toggleButtonUp: ToggleButton
    private lateinit var toggleButtonDown: ToggleButton
    private lateinit var toggleButtonOpen: ToggleButton
    private lateinit var toggleButtonClose: ToggleButton
    private lateinit var koLevelEditText: EditText
    private lateinit var acceptQuote: Button
    private lateinit var cancelQuote: Button
    private lateinit var doTradeButton: ClickButton

    private var knockoutLevelsAdapter: ArrayAdapter<String>? = null

    private var knockoutLevelValues: MutableList<String> = ArrayList()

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

    private val watcher: TextWatcher
        get() = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Text BigDecimal cannot parse, such as "" or ".", stores -1 instead of keeping
                // the previous quantity.
                viewModel.tradeQuantity = try {
                    BigDecimal(s.toString())
                } catch (e: NumberFormatException) {
                    // we get an error if editText is empty
                    BigDecimal(-1)
                }
                viewModel.requestMargin()
                updateSLQuantity()
                if (viewModel.isAssociatedOrdersAllowed)
                    viewModel.setSLDirectionForNFA()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // The flag is true only while onTextChanged and the validation in afterTextChanged
                // run, and is cleared at the end.
                viewModel.quantityEditTextWasInFocus = true
            }

            override fun afterTextChanged(s: Editable) {
                viewModel.validate()
                viewModel.enableButtonIfPossible()
                viewModel.quantityEditTextWasInFocus = false
            }
        }

    private fun setupViews() {

        sLEditor = quickDealContentView.findViewById<SLEditor>(R.id.knockout_trade_stop_limit_editor)!!

        sLEditor.apply {
            setValidationListener(this@KnockoutTradeFragment)
            setSimulationListener(this@KnockoutTradeFragment)
        }

        quickDealContentView.findViewById<View>(R.id.stopLimitExpandButton)?.setOnClickListener {
            expandSLSectionVisibility(!viewModel.stopLimitEditorVisibility, !viewModel.isAssociatedOrdersAllowed)
        }

        quickDealContentView.findViewById<EditText>(R.id.quantityEditText)?.apply {
            addTextChangedListener(watcher)
            // Returning false leaves the key event unconsumed, so the EditText still handles it.
            setOnKeyListener { _, _, _ ->
                viewModel.enableButtonIfPossible()
                false
            }
            setOnClickListener {
                viewModel.quantityEditTextWasInFocus = true
                sLEditor.forceValidation = true
                viewModel.enableButtonIfPossible()
            }
        }

        toggleButtonUp = quickDealContentView.findViewById<ToggleButton>(R.id.toggleButtonUp)!!.apply {
            // Checking one button unchecks the other. Unchecking the only checked one re-checks
            // it, so exactly one of Up or Down stays checked.
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked)
                    toggleButtonDown.isChecked = false
                else if (!isChecked && !toggleButtonDown.isChecked)
                    toggleButtonUp.isChecked = true

                // Setting the other button's isChecked above runs its listener first, and that
                // listener calls toggleUpDown with the opposite value. This call comes last, so
                // the final state always matches this button.
                viewModel.toggleUpDown(true)

                // The listener also fires on uncheck. The min distance request and the stop/limit
                // reset run only for the button that became checked.
                if (isChecked) {
                    requestKnockoutMinDistance()
                    sLEditor.clearSLValues()
                    sLEditor.marketInfo = viewModel.currentMarketInfo
                }
            }
        }

        toggleButtonDown = quickDealContentView.findViewById<ToggleButton>(R.id.toggleButtonDown)!!.apply {
            setOnCheckedChangeListener { _, isChecked ->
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
                    sLEditor.marketInfo = viewModel.currentMarketInfo
                }
            }
        }

        toggleButtonOpen = quickDealContentView.findViewById<ToggleButton>(R.id.toggleButtonOpen)!!.apply {
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked)
                    toggleButtonClose.isChecked = false
                else if (!isChecked && !toggleButtonClose.isChecked)
                    toggleButtonOpen.isChecked = true

                // As with Up/Down, this runs after any nested call from the other button, so the
                // last toggleDirection call matches this button.
                viewModel.toggleDirection(false)
            }
        }

        toggleButtonClose = quickDealContentView.findViewById<ToggleButton>(R.id.toggleButtonClose)!!.apply {
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked)
                    toggleButtonOpen.isChecked = false
                else if (!isChecked && !toggleButtonOpen.isChecked)
                    toggleButtonClose.isChecked = true

                viewModel.toggleDirection(true)
            }
        }

        acceptQuote = quickDealContentView.findViewById<Button>(R.id.acceptQuote)!!.apply {
            setOnClickListener {
                // The button is disabled before trading, so a second tap cannot submit the same
                // quote again.
                acceptQuote.isEnabled = false
                quoteHelper.stopAcceptQuoteTimer()
                doTrade()
            }
        }

        cancelQuote = quickDealContentView.findViewById<Button>(R.id.cancelQuote)!!.apply {
            setOnClickListener { cancelQuote() }
        }

        quickDealContentView.findViewById<CompoundButton>(R.id.hedge)?.setOnCheckedChangeListener { _, isChecked ->
            viewModel.hedge = isChecked
            viewModel.requestMargin()
        }

        quickDealContentView.findViewById<View>(R.id.hedgeInfo)?.setOnClickListener {
            CustomAlertDialogBuilder(mainActivity)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(R.string.information)
                .setMessage(R.string.trade_will_hedge)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk) { }
                .show()
        }

        koLevelEditText = quickDealContentView.findViewById<EditText>(R.id.koLevelEditText)!!.apply {
            text = SpannableStringBuilder(viewModel.koLevel.toString())
            onFocusChangeListener = focusListener
        }
        // Entries line up with koLevels by index. The dropdown maps the chosen position i back to
        // koLevels[i], and getOrNull covers lists of different sizes.
        knockoutLevelValues = viewModel.koLevels.map { KnockoutUtil.formatKnockoutLevel(it, viewModel.currentMarketInfo) }.toMutableList()

        // Shows the available knockout levels and applies the chosen one
        quickDealContentView.findViewById<View>(R.id.koLevelDropDown)?.setOnClickListener {
            // The adapter is rebuilt on each open over the same list instance, so in-place
            // refreshes are visible to it.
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

        doTradeButton = quickDealContentView.findViewById<ClickButton>(R.id.doTradeButton)!!.apply {
            setOnClickListener { doTrade() }
        }

    }


    private fun refreshKnockoutLevelValues() {
        // The list is changed in place rather than replaced, because the adapter holds this exact
        // list.
        knockoutLevelValues.clear()
        knockoutLevelValues.addAll(
            viewModel.koLevels.map {
                val value = KnockoutUtil.formatKnockoutLevel(it, viewModel.currentMarketInfo)
                value
            }
        )
        knockoutLevelsAdapter?.notifyDataSetChanged()
    }

    /**
     * Returns false only when the first and last formatted entries parse back to values found
     * exactly in koLevels. An empty list, or formatting that doesn't round-trip to the same
     * Double, gives true. Entries between the first and last are not checked.
     */
    private fun shouldRefreshAdapterKnockoutLevels() : Boolean {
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
        // Empty or non-numeric text leaves the validity flag, text colour and button label
        // unchanged. A number counts as valid only if it equals one of the koLevels exactly.
        koLevelEditText.text?.toString()?.toDoubleOrNull()?.let { value ->
            if (viewModel.koLevels.contains(value)) {
                viewModel.knockoutLevelValid = true
                koLevelEditText.setTextColor(textColor)
                doTradeButton.setText(R.string.place_trade)
            } else {
                viewModel.knockoutLevelValid = false

                koLevelEditText.setTextColor(textInputErrorCode)
                doTradeButton.setText(R.string.knockout_level_warning_message)
            }
        }
    }
}
