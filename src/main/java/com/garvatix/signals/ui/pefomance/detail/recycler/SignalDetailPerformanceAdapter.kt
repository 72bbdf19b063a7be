/*
 * Shows a single HistoryAdapterItem as a fixed seven-row list: a pips row, five detail rows and a
 * footer, with positions and view types taken from SignalDetailPerformanceViewHolders. Every
 * holder receives the same item plus its position, so each row picks its own content by position.
 * attachData swaps the item and the first/last flags, then rebinds all rows. Arrow clicks from the
 * pips row go to onSwipeArrowClick, which must be set before that holder is created, because the
 * callback is handed over only then.
 */
package com.garvatix.signals.ui.pefomance.detail.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvatix.ifx.R

class SignalDetailPerformanceAdapter : RecyclerView.Adapter<BaseSignalPerformanceViewHolder>() {

    /**
     * Holders receive null here until attachData has run.
     */
    private var performance: HistoryAdapterItem? = null
    private var isFirst = false
    private var isLast = false
    /**
     * Read only when the pips holder is created; assigning it later does not reach an existing
     * holder.
     */
    var onSwipeArrowClick: ((isRightSide: Boolean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseSignalPerformanceViewHolder {
        // TAKE_PROFIT and STOP_LOSS share view type 5, and both resolve to the detail info holder
        // like the other detail rows.
        return when (viewType) {
            SignalDetailPerformanceViewHolders.PIPS.viewType ->
                createPipsViewHolder(parent, onSwipeArrowClick)
            SignalDetailPerformanceViewHolders.PUBLISHED.viewType,
            SignalDetailPerformanceViewHolders.ENTRY.viewType,
            SignalDetailPerformanceViewHolders.EXIT.viewType,
            SignalDetailPerformanceViewHolders.TAKE_PROFIT.viewType,
            SignalDetailPerformanceViewHolders.STOP_LOSS.viewType ->
                createDetailInfoItemViewHolder(parent)
            SignalDetailPerformanceViewHolders.FOOTER.viewType ->
                createFooterViewHolder(parent)
            else -> DetailInfoItemViewHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        // Always seven rows, one per enum entry, whatever the attached data.
        return SignalDetailPerformanceViewHolders.values().size
    }

    /**
     * Positions 0 to 6 each map to their enum entry's view type; TAKE_PROFIT at position 4 yields
     * 5, the same as STOP_LOSS.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            SignalDetailPerformanceViewHolders.PIPS.position -> SignalDetailPerformanceViewHolders.PIPS.viewType
            SignalDetailPerformanceViewHolders.PUBLISHED.position -> SignalDetailPerformanceViewHolders.PUBLISHED.viewType
            SignalDetailPerformanceViewHolders.ENTRY.position -> SignalDetailPerformanceViewHolders.ENTRY.viewType
            SignalDetailPerformanceViewHolders.EXIT.position -> SignalDetailPerformanceViewHolders.EXIT.viewType
            SignalDetailPerformanceViewHolders.TAKE_PROFIT.position -> SignalDetailPerformanceViewHolders.TAKE_PROFIT.viewType
            SignalDetailPerformanceViewHolders.STOP_LOSS.position -> SignalDetailPerformanceViewHolders.STOP_LOSS.viewType
            SignalDetailPerformanceViewHolders.FOOTER.position -> SignalDetailPerformanceViewHolders.FOOTER.viewType
            else -> -1
        }
    }

    override fun onBindViewHolder(holder: BaseSignalPerformanceViewHolder, position: Int) {
        holder.onBindViewHolder(performance, position)
    }

    /**
     * notifyDataSetChanged rebinds all seven rows with the new item, but an already created
     * PipsViewHolder keeps the isFirst and isLast it was built with; the new flags apply only to a
     * pips holder created after this call.
     */
    fun attachData(performance: HistoryAdapterItem, fisItem: Boolean, lastItem: Boolean) {
        this.performance = performance
        this.isFirst = fisItem
        this.isLast = lastItem
        notifyDataSetChanged()
    }

    /**
     * The current isFirst and isLast are copied into the holder at this moment.
     */
    private fun createPipsViewHolder(parent: ViewGroup, onSwipeClick: ((isRightSide: Boolean) -> Unit)?): PipsViewHolder {
        return PipsViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_signal_performance_pips_holder, parent, false), isFirst, isLast, onSwipeClick)
    }

    private fun createDetailInfoItemViewHolder(parent: ViewGroup): DetailInfoItemViewHolder {
        return DetailInfoItemViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_signal_performance_detail_holder, parent, false))
    }

    private fun createFooterViewHolder(parent: ViewGroup): FooterViewHolder {
        return FooterViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_signal_performance_footer_holder, parent, false))
    }
}
