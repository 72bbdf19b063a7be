/*
 * Keeps signalList in step with favourite changes and incoming signal batches, in two modes chosen
 * by isMySignalTab. In the favourites mode, items are added, replaced or removed whole, and the
 * list is re-sorted descending by getComparableSelector. Otherwise, matching items only get a new
 * uiSignal or isMySignal flag and their row is refreshed, while new batches are merged and sorted
 * with groupIdComparator.
 */
package com.garvatix.signals.ui.list.recycler

import com.garvatix.signals.ui.entities.SignalAdapterItem
import com.garvatix.signals.ui.entities.UISignal
import com.garvatix.signals.utils.SignalsMapper
import com.garvatix.signals.utils.SignalsMarketHelper
import com.garvatix.signals.utils.getComparableSelector

class SignalsAdapter : BaseSignalsAdapter() {

    /**
     * Outside the favourites mode nothing is added: only items already in the list that match the
     * signal are flagged, and each is refreshed at its own position.
     */
    fun addToFavorite(signal: UISignal, isMySignalTab: Boolean = false) {
        if (isMySignalTab) {
            signal.isMySignal = true
            addMySignalAdapterItem(generateAdapterItem(signal))
        } else {
            signalList.forEach { item ->
                if (item.isSignalExist(signal)) {
                    item.uiSignal.isMySignal = true
                    getPositionFromItem(item)?.also(::notifyItemChanged)
                }
            }
        }
    }

    fun removeFromFavorite(signal: UISignal, isMySignalTab: Boolean = false) {
        if (isMySignalTab) {
            // Removing shifts later positions, so the whole list is refreshed rather than single
            // rows.
            signalList.removeAll { it.isSignalExist(signal) }
            notifyDataSetChanged()
        } else {
            signalList.forEach { item ->
                if (item.isSignalExist(signal)) {
                    item.uiSignal.isMySignal = false
                    getPositionFromItem(item)?.also(::notifyItemChanged)
                }
            }
        }
    }

    fun updateUISignal(signal: UISignal, isMySignalTab: Boolean = false) {
        if (isMySignalTab) {
            updateMySignalAdapterItem(generateAdapterItem(signal))
        } else {
            signalList.forEach { item ->
                if (item.isSignalExist(signal)) {
                    item.uiSignal = signal
                    getPositionFromItem(item)?.also(::notifyItemChanged)
                }
            }
        }
    }

    fun addAdapterItems(newSignals: List<SignalAdapterItem>, isMySignalTab: Boolean = false) {
        if (isMySignalTab) {
            addMySignalsAdapterItems(newSignals)
        } else {
            // union keeps the existing items and drops incoming ones equal to them, so the
            // incoming signals are first copied into matching existing items to keep the newer
            // data.
            updateUISignals(newSignals)
            val sortedSignals = signalList
                .union(newSignals)
                .sortedWith(SignalsMapper.groupIdComparator)
            signalList.clear()
            signalList.addAll(sortedSignals)
            notifyDataSetChanged()
        }
    }

    private fun addMySignalsAdapterItems(newSignals: List<SignalAdapterItem>) {
        // Only flagged items are merged; if none are flagged, the list and the display stay
        // unchanged.
        val favoriteItems = newSignals.filter { item -> item.uiSignal.isMySignal }
        if (favoriteItems.isNotEmpty()) {
            updateUISignals(favoriteItems)
            val sortedSignals = signalList.union(favoriteItems).sortedByDescending { it.getComparableSelector() }
            signalList.clear()
            signalList.addAll(sortedSignals)
            notifyDataSetChanged()
        }
    }

    private fun addMySignalAdapterItem(item: SignalAdapterItem) {
        // An item equal to one already present is ignored, with no refresh.
        if (!signalList.contains(item)) {
            signalList.add(item)
            if (signalList.size > 1) {
                signalList.sortByDescending { it.getComparableSelector() }
            }
            notifyDataSetChanged()
        }
    }

    /**
     * A flagged item replaces the signal of the first match or is appended; an unflagged one is
     * removed. Either way the list is then re-sorted and redrawn.
     */
    private fun updateMySignalAdapterItem(item: SignalAdapterItem) {
        if (item.uiSignal.isMySignal) {
            if (signalList.contains(item)) {
                refreshUISignal(item.uiSignal)
            } else {
                signalList.add(item)
            }
        } else {
            removeFromFavorite(item.uiSignal, true)
        }
        if (signalList.size > 1) {
            signalList.sortByDescending { it.getComparableSelector() }
        }
        notifyDataSetChanged()
    }

    private fun refreshUISignal(newSignal: UISignal) {
        signalList.firstOrNull { it.isSignalExist(newSignal) }?.uiSignal = newSignal
    }

    private fun updateUISignals(newSignals: List<SignalAdapterItem>) {
        signalList.forEach { item ->
            newSignals.forEach {
                // Every matching incoming item overwrites in turn, so the last match in newSignals
                // wins.
                if (item.isSignalExist(it.uiSignal)) {
                    item.uiSignal = it.uiSignal
                }
            }
        }
    }

    private fun generateAdapterItem(signal: UISignal) =
        SignalAdapterItem(signal).apply {
            // marketInfo stays null when the cache lookup returns nothing.
            marketInfo = SignalsMarketHelper.getMarketInfoFromCache(uiSignal.marketId)?.marketInfo
        }

}
