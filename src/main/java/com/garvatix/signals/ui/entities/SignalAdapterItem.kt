/*
 * Wraps a UISignal for the signals list and carries its market info, streaming price and group id
 * as mutable extra fields. Equality and hashing look only at signalId and marketId, so two items
 * with different prices or info count as the same entry.
 */
package com.garvatix.signals.ui.entities

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.bean.StreamingPriceDTO

import java.util.Objects

data class SignalAdapterItem(
    var uiSignal: UISignal,
    val isLoadingItem: Boolean = false
) {
    var marketInfo: ApiMarketInformationDTO? = null
    var price: StreamingPriceDTO? = null
    var groupId: Int = 1

    /**
     * The hash uses the same two fields as equals, which keeps hash-based sets and maps
     * consistent.
     */
    override fun hashCode(): Int {
        return Objects.hash(uiSignal.signalId, uiSignal.marketId)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is SignalAdapterItem) {
            return false
        }

        return !(uiSignal.signalId != other.uiSignal.signalId
                || uiSignal.marketId != other.uiSignal.marketId)
    }

    fun isSignalExist(signal: UISignal): Boolean =
        uiSignal.signalId == signal.signalId && uiSignal.marketId == signal.marketId

}
