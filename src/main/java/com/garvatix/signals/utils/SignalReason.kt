/*
 * Maps the integer reason ids 1 to 6 to enum values, and turns a reason into display text and a
 * themed background drawable. fromValue returns null for a null or unknown id. Text and background
 * lookups accept null and fall back to an empty string or the expired background.
 */
package com.garvatix.signals.utils

import android.content.Context
import com.garvatix.ifx.R

enum class SignalReason(
    val id: Int,
) {

    CutOff(1),

    StopLossHit(2),

    TimeElapsed(3),

    Withdrawn(4),

    TakeProfitHit(5),

    TriggeredThenExpired(6),
    ;

    companion object {

        fun fromValue(value: Int?): SignalReason? = when(value) {
            1 -> CutOff
            2 -> StopLossHit
            3 -> TimeElapsed
            4 -> Withdrawn
            5 -> TakeProfitHit
            6 -> TriggeredThenExpired
            else -> null
        }

        /**
         * Text is looked up by ordinal, not id, so the signal_reasons array must list entries in
         * declaration order. A null reason yields an empty string.
         */
        fun getDisplayingText(context: Context, reason: SignalReason?): String = reason?.let {
            context.resources.getStringArray(R.array.signal_reasons)[reason.ordinal].orEmpty()
        }.orEmpty()

        fun getBackgroundResource(context: Context, reason: SignalReason?): Int {
            val theme = context.theme

            // TriggeredThenExpired and a null reason both fall to the else branch and get the
            // expired background.
            val id = when(reason) {
                TakeProfitHit,
                Withdrawn -> R.attr.signal_reason_background_inactive
                CutOff,
                StopLossHit,
                TimeElapsed -> R.attr.signal_reason_background_active
                else -> R.attr.signal_reason_background_expired

            }

            // Resolves the chosen theme attribute to a drawable id. It returns 0 when the theme
            // does not define it, and recycles the typed array before returning.
            val typedArray = theme.obtainStyledAttributes(intArrayOf(id))
            val resourceId = typedArray.getResourceId(0, 0)
            typedArray.recycle()
            return resourceId
        }
    }
}
