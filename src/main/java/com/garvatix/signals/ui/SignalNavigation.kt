package com.garvatix.signals.ui

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.signals.ui.entities.UISignal

interface SignalNavigation {
    /**
     * marketInfo is null when the market information has not been loaded yet.
     */
    fun openSignalDetails(signal: UISignal, marketInfo: ApiMarketInformationDTO?)
}
