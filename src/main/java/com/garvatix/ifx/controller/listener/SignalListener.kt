/*
 * Callback contract for receiving each signal state transition update.
 */
package com.garvatix.ifx.controller.listener

import com.garvatix.signals.data.entity.SignalStateTransitionLightstreamerDTO

interface SignalListener : BaseListener {
    fun updateSignal(signal: SignalStateTransitionLightstreamerDTO)
}
