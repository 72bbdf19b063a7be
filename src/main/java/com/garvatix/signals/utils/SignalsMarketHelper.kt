/*
 * Sorts market information into a process-wide cache keyed by market id, and tags each entry with
 * a priority from 1 to 5 derived from its market type and name. Callers collect the distinct
 * market ids referenced by a list of signals and ask which are not yet cached. They fetch those
 * and feed the response back into the cache. Lookups then read the cached item, and
 * isFuturePriority interprets its priority until cleanCaches empties everything.
 */
package com.garvatix.signals.utils

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ifx.util.Common
import com.garvatix.signals.data.entity.SignalDTO

object SignalsMarketHelper {
    private const val marketPriorityOne = 1
    private const val marketPriorityTwo = 2
    private const val marketPriorityThee = 3
    private const val marketPriorityFour = 4
    private const val marketPriorityFive = 5

    /**
     * A market id already in the cache is overwritten with the newer information and a recomputed
     * priority.
     */
    fun cacheSignalMarkets(marketsList: ListMarketInformationResponseDTO) {
        marketsList.marketInformation.forEach { market ->
            val marketPriority = identifyPriority(market)
            signalsMarketInfoCache[market.marketId] = SignalMarketCacheItem(marketPriority, market)
        }
    }

    fun getMarketInfoFromCache(id: Int): SignalMarketCacheItem? {
        return signalsMarketInfoCache[id]
    }

    /**
     * Returns the input ids that have no cache entry, deduplicated and in first-seen order; an
     * empty input yields an empty array.
     */
    fun findUnchedMarkets(unicMarketIds: IntArray): IntArray {
        val notCachedMarkets = mutableSetOf<Int>()
        for (id in unicMarketIds) {
            if (!signalsMarketInfoCache.containsKey(id)) {
                notCachedMarkets.add(id)
            }
        }

        return notCachedMarkets.toIntArray()
    }

    private fun identifyPriority(info: ApiMarketInformationDTO): Int {
        // Spread is tested before spot FX and CFD, so a market matching several types gets the
        // spread result: 4 if its name looks like a future, else 1. Non-spread spot FX gets 2,
        // non-spread CFD gets 5 or 3, and anything else gets 5.
        return when {
            isSpreadMarket(info) -> {
                when {
                    isFutureMarket(info.name) -> { //Spread + Futures
                        marketPriorityFour
                    }
                    else -> { //Spread
                        marketPriorityOne
                    }
                }
            }

            isSpotFxdMarket(info) -> marketPriorityTwo
            isCFDMarket(info) -> when { //CFD + Futures
                isFutureMarket(info.name) -> marketPriorityFive
                else -> {
                    marketPriorityThee
                }
            }

            else -> {
                marketPriorityFive
            }
        }
    }

    private fun isFutureMarket(name: String): Boolean {
        // Matches a month abbreviation padded by spaces, ignoring case, so a name containing " dec
        // " counts but one ending in "Dec" with no trailing space does not.
        return futuresMarketsPref.any { name.contains(it, true) }
    }

    private fun isSpreadMarket(info: ApiMarketInformationDTO): Boolean = Common.isSpreadMarket(info)
    private fun isSpotFxdMarket(info: ApiMarketInformationDTO): Boolean = Common.isSpotFxMarket(info)
    private fun isCFDMarket(info: ApiMarketInformationDTO): Boolean = Common.isCFDMarket(info)

    fun generateUnicMarketIds(signals: List<SignalDTO>?): IntArray {
        val result = mutableSetOf<Int>()
        signals?.forEach { signal ->
            for (market in signal.availableMarkets) {
                result.add(market.id)
            }
        }

        return result.toIntArray()
    }

    fun isFuturePriority(priority: Int): Boolean {
        // True for both 4 and 5, so markets that fall to the default branch of identifyPriority
        // also count here.
        return priority == marketPriorityFour || priority == marketPriorityFive;
    }

    fun cleanCaches() {
        signalsMarketInfoCache.clear()
    }

    private val signalsMarketInfoCache = HashMap<Int, SignalMarketCacheItem>()
    private val futuresMarketsPref = listOf(
        " Jan ", " Feb ", " Mar ", " Apr ",
        " May ", " Jun ", " Jul ", " Aug ", " Sep ",
        " Oct ", " Nov ", " Dec "
    )
}
