/*
 * Pairs a state transition with its signal and tags the pair as NEW or UPDATE.
 */
package com.garvatix.signals.data.entity

data class SignalStreamerEvent(
    val streamerEvent: SignalStateTransitionLightstreamerDTO,
    val signal: SignalDTO,
    val type: StreamerEventType
) {
    enum class StreamerEventType {
        NEW,
        UPDATE
    }
}
