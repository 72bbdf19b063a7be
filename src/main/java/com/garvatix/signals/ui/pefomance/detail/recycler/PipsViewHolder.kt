/*
 * Binds the pips summary row: net pips, gross pips (net plus spread) and the spread shown negated,
 * each formatted to one decimal place. Left and right arrows ask the host to move to the
 * neighbouring item. The first and last flags are fixed when the holder is built; at the ends they
 * both grey the arrows and suppress the clicks.
 */
package com.garvatix.signals.ui.pefomance.detail.recycler

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import com.garvatix.ifx.R
import com.garvatix.ifx.util.Common
import com.garvatix.signals.utils.SignalsHelper
import com.garvatix.signals.utils.isPositive
import com.garvatix.signals.utils.formatSignalPrice

/**
 * first and last stay as given for the holder's whole lifetime, even when it is rebound.
 */
class PipsViewHolder(val view: View,
                     val first: Boolean,
                     val last: Boolean,
                     onSwipeClick: ((isRightSide: Boolean) -> Unit)?) : BaseSignalPerformanceViewHolder(view) {

    val pipsMain = view.findViewById<TextView>(R.id.pipsMain)
    val pipsGross = view.findViewById<TextView>(R.id.pipsGross)
    val pipsSpread = view.findViewById<TextView>(R.id.pipsSpread)
    val rightSwipeButton = view.findViewById<AppCompatImageView>(R.id.rightSwipeButton)
    val leftSwipeButton = view.findViewById<AppCompatImageView>(R.id.leftSwipeButton)

    init {
        // The right arrow reports true and is ignored on the last item; the left arrow reports
        // false and is ignored on the first.
        rightSwipeButton.setOnClickListener {
            if (!last) {
                onSwipeClick?.invoke(true)
            }
        }

        leftSwipeButton.setOnClickListener {
            if (!first) {
                onSwipeClick?.invoke(false)
            }
        }
    }

    /**
     * A null item leaves every view, including the arrow tints, unchanged.
     */
    override fun onBindViewHolder(performance: HistoryAdapterItem?, position: Int) {
        performance?.let {
            pipsMain?.let { textView ->
                with(it.performanceDTO.pip) {
                    textView.text = view.resources.getString(R.string.signal_pips_lower_template,
                            this.formatSignalPrice(maxDecimalPlaces = 1, minDecimalPlaces = 1))
                    textView.setTextColor(SignalsHelper.getPipsColor(view.context, this))
                }
            }

            pipsGross?.let { gross ->
                with(it.performanceDTO.pip + (it.performanceDTO.spread ?: 0.0)) {
                    gross.text = view.resources.getString(R.string.signal_performance_pips_gross_template,
                            this.formatSignalPrice(maxDecimalPlaces = 1, minDecimalPlaces = 1))

                    gross.setTextColor(SignalsHelper.getPipsColor(view.context, it.performanceDTO.pip))
                }
            }

            pipsSpread?.let { spread ->
                spread.text = view.resources.getString(R.string.signal_performance_pips_spread_template,
                        (it.performanceDTO.spread?.times(-1) ?: -0.0)
                                .formatSignalPrice(maxDecimalPlaces = 1, minDecimalPlaces = 1))

                // Colours by the negated spread, so a spread of 1.5 is tested as -1.5.
                spread.setTextColor(getColor(it.performanceDTO.spread?.times(-1) ?: -0.0))
            }

            ImageViewCompat.setImageTintList(rightSwipeButton,
                    ColorStateList.valueOf(getArrowColor(isActive = !last)))

            ImageViewCompat.setImageTintList(leftSwipeButton,
                    ColorStateList.valueOf(getArrowColor(isActive = !first)))
        }
    }

    /**
     * Picks the up or down change colour from the theme, depending on whether isPositive accepts
     * the value.
     */
    private fun getColor(price: Double): Int {
        return Common.getAttributeValue(view.context, if (price.isPositive()) {
            R.attr.colorChangeUp
        } else {
            R.attr.colorChangeDown
        })
    }

    /**
     * Resolves the active or inactive arrow tint from theme attributes.
     */
    private fun getArrowColor(isActive: Boolean): Int {
        return Common.getAttributeValue(view.context, if (isActive) {
            R.attr.signal_active_arrow
        } else {
            R.attr.signal_inactive_arrow
        })
    }
}
