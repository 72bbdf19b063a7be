/*
 * Lists performance records as rows showing the start date and time and the pip result, coloured
 * by its sign. Tapping a row reports that row's signal id together with the whole current list.
 * The view holder is an inner class because it reads the adapter's backing list directly.
 * updateItems replaces all rows at once and redraws everything.
 */
package com.garvatix.signals.ui.pefomance.detail.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvatix.ifx.R
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.garvatix.signals.utils.SignalsHelper

class MarketDetailPerformanceAdapter : RecyclerView.Adapter<MarketDetailPerformanceAdapter.DetailPerformanceViewHolder>() {

    private val detailPerformanceList = mutableListOf<PerformanceAvailableSignalsDTO>()
    var onItemClick: ((signalId: Int, list: List<PerformanceAvailableSignalsDTO>) -> Unit)? = null

    inner class DetailPerformanceViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        private val signalName = view.findViewById<TextView>(R.id.signalName)
        private val pipsReturn = view.findViewById<TextView>(R.id.performancePipsReturn)

        init {
            view.setOnClickListener {
                // getOrNull turns a position of -1, or one past the end after updateItems, into
                // null, so such a click does nothing.
                val item = detailPerformanceList.getOrNull(adapterPosition)
                // Passes the adapter's own mutable list, not a copy, so a later updateItems clears
                // and refills what the receiver holds unless it copies it.
                item?.let { onItemClick?.invoke(item.signalId, detailPerformanceList) }
            }
        }

        /**
         * A null item leaves the views showing whatever a recycled holder last bound.
         */
        fun onBind(item: PerformanceAvailableSignalsDTO?, position: Int) {
            item?.let {
                signalName.text = SignalsHelper.createDetailDateTimeFormat(it.startDateTimeUTC)
                with(pipsReturn) {
                    // The same pip value drives both the text colour and the formatted text.
                    val sign = it.pip
                    setTextColor(SignalsHelper.getPipsColor(view.context, sign))
                    text = SignalsHelper.formatPipPoint(sign)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailPerformanceViewHolder {
        return DetailPerformanceViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_signal_detail_performance, parent, false))
    }

    override fun onBindViewHolder(holder: DetailPerformanceViewHolder, position: Int) {
        holder.onBind(detailPerformanceList.getOrNull(position), position)
    }

    override fun getItemCount(): Int {
        return detailPerformanceList.size
    }

    fun updateItems(items: List<PerformanceAvailableSignalsDTO>) {
        detailPerformanceList.clear()
        detailPerformanceList.addAll(items)
        notifyDataSetChanged()
    }

}
