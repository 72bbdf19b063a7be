/*
 * Maps the integer status ids 1 to 6 to enum values and derives display text, text colour, a
 * status-ball drawable and an animation flag from them. PreLive, WithinTriggerLevel and Triggered
 * count as active. Every other status, including null from an unknown id, gets the expired colour
 * and the inactive ball.
 */
package com.garvatix.signals.utils

import android.content.Context
import android.util.TypedValue
import com.garvatix.ifx.R

enum class SignalStatus(
    val id: Int,
) {

    PreLive(1),

    WithinTriggerLevel(2),

    Triggered(3),

    Untradeable(4),

    Expired(5),

    Untriggered(6);

    companion object {

        fun fromValue(value: Int): SignalStatus? = when(value) {
            1 -> PreLive
            2 -> WithinTriggerLevel
            3 -> Triggered
            4 -> Untradeable
            5 -> Expired
            6 -> Untriggered
            else -> null
        }

        /**
         * Indexed by ordinal, so the signal_statuses array order must follow declaration order. A
         * null status gives an empty string.
         */
        fun getDisplayingText(context: Context, status: SignalStatus?): String = status?.let {
            context.resources.getStringArray(R.array.signal_statuses)[status.ordinal].orEmpty()
        }.orEmpty()

        fun getDisplayingTextColor(context: Context, status: SignalStatus?): Int {
            val typedValue = TypedValue()
            // resolveRefs is true, so typedValue.data holds the final colour rather than a
            // reference to one. If the attribute is missing, data stays at its default of 0.
            context.theme.resolveAttribute(
                if (isActive(status)) R.attr.signal_status_text_color_active else R.attr.signal_status_text_color_expired, typedValue, true)

            return typedValue.data
        }

        fun isActive(status: SignalStatus?): Boolean = status in listOf(PreLive, WithinTriggerLevel, Triggered)

        fun getStatusBall(status: SignalStatus?): Int = if (isActive(status)) R.drawable.ic_signals_ball_active else R.drawable.ic_signals_ball_inactive

        /**
         * Animation is tied directly to the active set, so changing isActive also changes which
         * statuses animate.
         */
        fun isAnimated(status: SignalStatus?): Boolean = isActive(status)
    }
}
