package com.garvatix.signals.ui

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.signals.ui.entities.UISignal

interface SignalNavigation {
    /**
     * marketInfo is non-null, so market information must be loaded before details open.
     */
    fun openSignalDetails(signal: UISignal, marketInfo: ApiMarketInformationDTO)
}
