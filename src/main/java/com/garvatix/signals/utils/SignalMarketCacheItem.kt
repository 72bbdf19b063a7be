/*
 * Pairs an integer priority with the market information for one market.
 */
package com.garvatix.signals.utils

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO

data class SignalMarketCacheItem(
    val priority: Int,
    val marketInfo: ApiMarketInformationDTO,
)
