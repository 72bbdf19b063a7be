/*
 * Shows past results for a signal as a RecyclerView list, one row per
 * PerformanceAvailableSignalsDTO with its start date, start time and a colored pips value. The
 * caller replaces the whole list through updateItems and supplies market information through
 * setInfo, which onBind passes to SignalsHelper when it formats the pips text. setInfo does not
 * redraw anything, so it must be called before updateItems if the rows are to use the new info.
 */
package com.garvatix.signals.ui.details.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.R
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.garvatix.signals.utils.SignalsHelper

class DetailSignalHistoryAdapter()
    : RecyclerView.Adapter<DetailSignalHistoryAdapter.DetailHistoryViewHolder>() {

    /**
     * The adapter owns this copy, so later changes to the list passed to updateItems do not affect
     * the rows.
     */
    private val historyList: MutableList<PerformanceAvailableSignalsDTO> = mutableListOf()
    private var info: ApiMarketInformationDTO? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailHistoryViewHolder {
        val item = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_signal_detail_history, parent, false)
        return DetailHistoryViewHolder(item)
    }

    override fun getItemCount(): Int = historyList.size

    override fun onBindViewHolder(holder: DetailHistoryViewHolder, position: Int) {
        // An out-of-range position gives null, and onBind then leaves the row's views unchanged.
        holder.onBind(historyList.getOrNull(position))
    }

    fun updateItems(items: List<PerformanceAvailableSignalsDTO>) {
        historyList.clear()
        historyList.addAll(items)
        // Every row is rebound without per-item animations, because the whole list may have
        // changed.
        notifyDataSetChanged()
    }

    fun setInfo(marketInfo: ApiMarketInformationDTO?) {
        info = marketInfo
    }

    inner class DetailHistoryViewHolder(val view: View)
        : RecyclerView.ViewHolder(view) {

        fun onBind(item: PerformanceAvailableSignalsDTO?) {
            item?.also {
                val signalDate: TextView = view.findViewById(R.id.signalStartDate)
                signalDate.text = SignalsHelper.createDetailHistoryDateFormat(it.startDateTimeUTC)

                val signalTime: TextView = view.findViewById(R.id.signalStartTime)
                signalTime.text = SignalsHelper.createDetailHistoryTimeFormat(it.startDateTimeUTC)

                val signalResult: TextView = view.findViewById(R.id.signalPipsResult)
                // SignalsHelper picks the text color from the pip value.
                signalResult.setTextColor(SignalsHelper.getPipsColor(view.context, it.pip))
                signalResult.text = SignalsHelper
                    .createHistoryPipsText(it.pip, info, signalResult.resources)
            }
        }

    }
}
