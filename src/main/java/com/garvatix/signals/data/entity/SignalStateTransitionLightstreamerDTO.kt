/*
 * Holds one signal's move from PreviousState to NewState, with an optional Reason and Triggered
 * value.
 */
package com.garvatix.signals.data.entity

data class SignalStateTransitionLightstreamerDTO(
    val SignalId: Int,
    val NewState: Int,
    val PreviousState: Int,
    val Reason: Int?,
    val Triggered: Boolean?
)
