/*
 * Binds one label and value row of a signal's detail list, choosing the field to show by comparing
 * the adapter position with the position of each SignalDetailPerformanceViewHolders entry. Prices
 * go through formatSignalPrice with precision taken from the item's info. The exit price is either
 * a stop or take-profit level, or is derived in calculateExitPrice from the trigger price and the
 * pip return.
 */
package com.garvatix.signals.ui.pefomance.detail.recycler

import android.view.View
import android.widget.TextView
import com.garvatix.ifx.R
import com.garvatix.signals.ui.pefomance.detail.recycler.SignalDetailPerformanceViewHolders.ENTRY
import com.garvatix.signals.ui.pefomance.detail.recycler.SignalDetailPerformanceViewHolders.EXIT
import com.garvatix.signals.ui.pefomance.detail.recycler.SignalDetailPerformanceViewHolders.PUBLISHED
import com.garvatix.signals.ui.pefomance.detail.recycler.SignalDetailPerformanceViewHolders.STOP_LOSS
import com.garvatix.signals.ui.pefomance.detail.recycler.SignalDetailPerformanceViewHolders.TAKE_PROFIT
import com.garvatix.signals.utils.SignalReason
import com.garvatix.signals.utils.SignalsHelper
import com.garvatix.signals.utils.formatSignalPrice
import java.math.BigDecimal

class DetailInfoItemViewHolder(val view: View) : BaseSignalPerformanceViewHolder(view) {

    private val detailPerformanceLabel: TextView = view.findViewById(R.id.detailPerformanceLabel)
    private val detailPerformanceValue: TextView = view.findViewById(R.id.detailPerformanceValue)

    override fun onBindViewHolder(performance: HistoryAdapterItem?, position: Int) {
        performance?.let {
            // Both bounds come from the same priceDecimalPlaces, so when it parses they are equal.
            // When it is missing or not an integer they fall back to 1 and 5.
            val minPrecision = performance.info?.priceDecimalPlaces?.toIntOrNull() ?: 1
            val maxPrecision = performance.info?.priceDecimalPlaces?.toIntOrNull() ?: 5
            // A position that matches none of these branches sets no text, so a recycled holder
            // would keep whatever it showed before.
            if (position == PUBLISHED.position) {
                detailPerformanceLabel.text =
                    view.resources.getString(R.string.signal_detail_published_label)
                detailPerformanceValue.text =
                    SignalsHelper.createDetailDateTimeFormat(performance.performanceDTO.startDateTimeUTC)
            } else if (position == ENTRY.position) {
                detailPerformanceLabel.text =
                    view.resources.getString(R.string.signal_detail_entry_label)
                detailPerformanceValue.text = performance.performanceDTO.triggerPrice.formatSignalPrice(
                    false,
                    minPrecision,
                    maxPrecision
                )
            } else if (position == EXIT.position) {
                detailPerformanceLabel.text =
                    view.resources.getString(R.string.signal_detail_exit_label)
                detailPerformanceValue.text = calculateExitPrice(performance, minPrecision, maxPrecision)
            } else if (position == TAKE_PROFIT.position) {
                detailPerformanceLabel.text =
                    view.resources.getString(R.string.signal_detail_take_profit_label)
                // A missing take-profit price shows as a dash instead of a formatted number.
                detailPerformanceValue.text = performance.performanceDTO.takeProfitPrice?.formatSignalPrice(
                    false,
                    minPrecision,
                    maxPrecision
                ) ?: "-"
            } else if (position == STOP_LOSS.position) {
                detailPerformanceLabel.text =
                    view.resources.getString(R.string.signal_detail_stop_loss_label)
                detailPerformanceValue.text = performance.performanceDTO.stopPrice.formatSignalPrice(
                    false,
                    minPrecision,
                    maxPrecision
                )
            }
        }
    }

    // Stop loss or take profit hits use their level; otherwise the exit is derived from the pip return
    private fun calculateExitPrice(history: HistoryAdapterItem, minPrecision: Int, maxPrecision: Int): String {
        // A null signal yields an empty string. The returns inside the when branches leave the
        // whole function, not just the let block.
        return history.signal?.let {
            when {
                // The hit checks run before the trade-type checks, so a signal whose
                // statusReasonId matches StopLossHit or TakeProfitHit shows that level regardless
                // of tradeType.
                SignalReason.StopLossHit.id == it.statusReasonId -> it.stopPrice.formatSignalPrice(
                    false,
                    minPrecision,
                    maxPrecision
                )
                SignalReason.TakeProfitHit.id == it.statusReasonId -> it.takeProfitLevel.formatSignalPrice(
                    false,
                    minPrecision,
                    maxPrecision
                )
                // Type 1 adds the scaled pip return to the trigger price. Trigger 1.1000,
                // pipReturn 20, betPer 0.0001 and factor 1 give 1.1000 + 0.0020 = 1.1020.
                it.tradeType == 1 -> {
                    val pipReturn = BigDecimal.valueOf(it.pipReturn ?: 0.0)
                    val betPer = BigDecimal.valueOf(history.info?.betPer ?: 1.0)
                    val trailingStopConversionFactor =
                        BigDecimal.valueOf(history.info?.trailingStopConversionFactor ?: 1.0)
                    val triggerPrice = BigDecimal.valueOf(it.triggerPrice)
                    return triggerPrice.add(
                            pipReturn.multiply(betPer).multiply(trailingStopConversionFactor)
                        ).toDouble().formatSignalPrice(
                            false,
                            minPrecision,
                            maxPrecision
                        )

                }
                // Type 2 subtracts the same scaled amount, so the example above gives 1.0980. Any
                // other tradeType yields an empty string.
                it.tradeType == 2 -> {
                    val pipReturn = BigDecimal.valueOf(it.pipReturn ?: 0.0)
                    val betPer = BigDecimal.valueOf(history.info?.betPer ?: 1.0)
                    val trailingStopConversionFactor =
                        BigDecimal.valueOf(history.info?.trailingStopConversionFactor ?: 1.0)
                    val triggerPrice = BigDecimal.valueOf(it.triggerPrice)
                    return triggerPrice.subtract(
                            pipReturn.multiply(betPer).multiply(trailingStopConversionFactor)
                        ).toDouble().formatSignalPrice(
                            false,
                            minPrecision,
                            maxPrecision
                        )
                }
                else -> ""
            }
        } ?: ""
    }
}
