/*
 * Turns signal DTOs and favourites responses into sorted adapter items, and supplies the orderings
 * used for signal lists, market choice and performance history. For each signal,
 * generateAdapterItems looks up its available markets in the market cache with
 * getAvailableMarketsInfo. It picks one market with findTheBestMarket and wraps the signal and its
 * matching market DTO in an adapter item. Signal lists sort by status and then by newest
 * transition time. Market choice and performance ranking each chain their own comparators.
 */
package com.garvatix.signals.utils

import com.garvatix.signals.data.entity.AvailableMarketsDTO
import com.garvatix.signals.data.entity.FavoriteSignalsResponseDTO
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.data.entity.SignalPerformanceDTO
import com.garvatix.signals.ui.entities.SignalAdapterItem
import com.garvatix.signals.ui.entities.UISignal

object SignalsMapper {
    // Items without a group (-1) are placed after grouped items
    private val signalGroupIdComparator = Comparator { o1: SignalAdapterItem, o2: SignalAdapterItem ->
        when {
            // Example: group ids 2, -1, 1 sort as 1, 2, -1; two items both at -1 tie here and fall
            // through to the next comparator.
            o1.groupId == -1 && o2.groupId != -1 -> 1
            o2.groupId == -1 && o1.groupId != -1 -> -1
            else -> o1.groupId.compareTo(o2.groupId)
        }
    }
    private val signalStatusComparator = Comparator { o1: SignalAdapterItem, o2: SignalAdapterItem ->
        val firstID = getStatusOrder(o1.uiSignal.statusId)
        val secondID = getStatusOrder(o2.uiSignal.statusId)
        firstID.compareTo(secondID)
    }
    private val allSignalsComparator = Comparator { o1: SignalAdapterItem, o2: SignalAdapterItem ->
        var result = signalStatusComparator.compare(o1, o2)
        if (result == 0) {
            // Arguments are swapped so that, for equal status, the later transition time comes
            // first.
            result = compareValues(o2.getComparableSelector(), o1.getComparableSelector())
        }
        result
    }

    /**
     * Orders by group first, then by status and recency within each group.
     */
    val groupIdComparator = signalGroupIdComparator
            .then(allSignalsComparator)

    /**
     * Newest start time first.
     */
    val performanceComparator = Comparator { o1: PerformanceAvailableSignalsDTO, o2: PerformanceAvailableSignalsDTO ->
        o2.startDateTimeUTC.compareTo(o1.startDateTimeUTC)
    }

    val detailSignalHistoryComparator = Comparator { o1: PerformanceAvailableSignalsDTO, o2: PerformanceAvailableSignalsDTO ->
        o2.startDateTimeUTC.compareTo(o1.startDateTimeUTC)
    }
    /**
     * Oldest start time first, the reverse of the two comparators above.
     */
    val detailSignalBarChartHistoryComparator = Comparator { o1: PerformanceAvailableSignalsDTO, o2: PerformanceAvailableSignalsDTO ->
        o1.startDateTimeUTC.compareTo(o2.startDateTimeUTC)
    }

    /**
     * Earliest expiry first; chosen when the lowest priority counts as a future priority.
     */
    private val marketFutureComparator = Comparator { o1: SignalMarketCacheItem, o2: SignalMarketCacheItem ->
        o1.marketInfo.expiryUtc.compareTo(o2.marketInfo.expiryUtc)
    }

    /**
     * Highest weighting first.
     */
    private val marketWeightComparator = Comparator { o1: SignalMarketCacheItem, o2: SignalMarketCacheItem ->
        o2.marketInfo.weighting.compareTo(o1.marketInfo.weighting)
    }

    private val marketNotFutureComparator = Comparator { o1: SignalMarketCacheItem, o2: SignalMarketCacheItem ->
        var compareValue = marketWeightComparator.compare(o1, o2)
        if (compareValue == 0) {
            // Ties on weighting break by name, then by market id, so equal weightings still give
            // one fixed pick.
            compareValue = compareValues(o1.marketInfo.name, o2.marketInfo.name)
        }
        if (compareValue == 0) {
            compareValue = compareValues(o1.marketInfo.marketId, o2.marketInfo.marketId)
        }
        compareValue
    }

    /**
     * A null or unknown status id gets the largest value, 4, and so sorts last.
     */
    private fun getStatusOrder(statusID: Int?): Int {
        return when (statusID) {
            SignalStatus.WithinTriggerLevel.id -> 1
            SignalStatus.PreLive.id -> 2
            SignalStatus.Triggered.id -> 3
            else -> 4
        }
    }

    /**
     * Expects a non-empty set; generateAdapterItems only calls it after checking for that.
     */
    fun findTheBestMarket(cacheMarketsInfo: MutableSet<SignalMarketCacheItem>): SignalMarketCacheItem {
        // Only markets at the lowest priority value compete; e.g. priorities 1, 1, 3 leave the two
        // markets at 1.
        val minPriority = cacheMarketsInfo.minBy { it.priority }?.priority
        // Whether that lowest priority is a future priority, as SignalsMarketHelper decides, picks
        // expiry order or weighting order.
        val marketComparator = if (SignalsMarketHelper.isFuturePriority(minPriority ?: cacheMarketsInfo.first().priority)) {
            marketFutureComparator
        } else {
            marketNotFutureComparator
        }
        return cacheMarketsInfo
                .filter { it.priority == minPriority }
                .sortedWith(marketComparator)
                .first()
    }

    /**
     * Markets missing from the cache are dropped, so the result can be smaller than the input or
     * empty.
     */
    fun getAvailableMarketsInfo(availableMarkets: List<AvailableMarketsDTO>): MutableSet<SignalMarketCacheItem> {
        val cacheMarketsInfo = mutableSetOf<SignalMarketCacheItem>()
        availableMarkets.forEach { availableMarket ->
            val cacheMarket = SignalsMarketHelper.getMarketInfoFromCache(availableMarket.id)
            if (cacheMarket != null) {
                cacheMarketsInfo.add(cacheMarket)
            }
        }
        return cacheMarketsInfo
    }

    /**
     * groupId defaults to 1 and is set on every item produced.
     */
    fun generateAdapterItems(signals: List<SignalDTO>, groupId: Int = 1): MutableList<SignalAdapterItem> {
        val result = mutableListOf<SignalAdapterItem>()
        for (signal in signals) {
            val cacheMarketsInfo = getAvailableMarketsInfo(signal.availableMarkets)
            // Signals with no cached market are skipped entirely.
            if (cacheMarketsInfo.isNotEmpty()) {
                val theBestMarket = findTheBestMarket(cacheMarketsInfo)
                // Maps the chosen cache entry back to the signal's own market DTO by id; without a
                // match the signal is skipped.
                val availableMarket = signal.availableMarkets
                        .firstOrNull { it.id == theBestMarket.marketInfo.marketId }
                if (availableMarket != null) {
                    result.add(
                            SignalAdapterItem(
                                    UISignal(signal, availableMarket)
                            ).also {
                                it.marketInfo = theBestMarket.marketInfo
                                it.groupId = groupId
                            }
                    )
                }
            }
        }
        // Group id plays no part in this sort because every item here shares one.
        result.sortWith(allSignalsComparator)
        return result
    }

    fun generateAdapterItems(favorites: FavoriteSignalsResponseDTO): MutableList<SignalAdapterItem> {
        val result = mutableListOf<SignalAdapterItem>()
        // A null signalDetails map yields an empty list.
        favorites.signalDetails?.values?.forEach { signal ->
            signal.availableMarkets.forEach {
                // One item per favourite market, so a signal with two favourite markets appears
                // twice.
                if (it.favourite) {
                    val uiItem = SignalAdapterItem(UISignal(signal, it))
                    // marketInfo stays null when the market is not in the cache, and the item is
                    // still kept.
                    uiItem.marketInfo = SignalsMarketHelper.getMarketInfoFromCache(uiItem.uiSignal.marketId)?.marketInfo
                    result.add(uiItem)
                }
            }
        }
        // Favourites ignore status and sort only by transition time, newest first.
        if (result.size > 1) {
            result.sortWith(Comparator { o1: SignalAdapterItem, o2: SignalAdapterItem ->
                compareValues(o2.getComparableSelector(), o1.getComparableSelector())
            })
        }
        return result
    }

    /**
     * Highest win percentage first.
     */
    private val performanceWinsPercentComparator = Comparator { o1: SignalPerformanceDTO, o2: SignalPerformanceDTO ->
        o2.calculateWinsPercent().compareTo(o1.calculateWinsPercent())
    }

    private val performanceDurationComparator = Comparator { o1: SignalPerformanceDTO, o2: SignalPerformanceDTO ->
        o1.generateSessionDurationPosition().compareTo(o2.generateSessionDurationPosition())
    }

    /**
     * Case-insensitive prefix match; e.g. "Twelve hours" fails "two", "four", "six", "eight" and
     * "ten", then matches "twelve" and gives 6, while anything unmatched gets 7 and sorts last.
     */
    private fun SignalPerformanceDTO.generateSessionDurationPosition(): Int {
        return when {
            sessionDuration.startsWith("two", true) -> 1
            sessionDuration.startsWith("four", true) -> 2
            sessionDuration.startsWith("six", true) -> 3
            sessionDuration.startsWith("eight", true) -> 4
            sessionDuration.startsWith("ten", true) -> 5
            sessionDuration.startsWith("twelve", true) -> 6
            else -> 7
        }
    }

    /**
     * Ranks by win percentage descending, then underlying name, then session duration shortest
     * first.
     */
    val performanceHistoryComparator = performanceWinsPercentComparator
            .then(Comparator { o1, o2 -> compareValues(o1.underlyingName, o2.underlyingName) }) // A-Z sort
            .then(performanceDurationComparator) // sort by sessionDuration

    /**
     * Share of available signals that SignalsHelper counts as positive; e.g. 3 positive of 4 gives
     * 75.0, and an empty list or zero positives gives 0.0 without dividing.
     */
    private fun SignalPerformanceDTO.calculateWinsPercent(): Double {
        val positiveWins = SignalsHelper.calculatePerformancePositiveCount(availableSignals)
        return if (availableSignals.size > 0 && positiveWins != 0) {
            positiveWins * 100.0 / availableSignals.size
        } else {
            0.0
        }
    }
}
