/*
 * Shows one row per SignalPerformanceDTO, with a name line and a hit-rate line. updateItems
 * replaces the backing list. Each row's click listener looks up its item in that list at click
 * time and passes it to onItemClick.
 */
package com.garvatix.signals.ui.pefomance.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvatix.ifx.R
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.garvatix.signals.data.entity.SignalPerformanceDTO
import com.garvatix.signals.utils.SignalsHelper

class SignalsPerformanceAdapter : RecyclerView.Adapter<SignalsPerformanceAdapter.PerformanceViewHolder>() {

  /**
   * Set by the caller. It can receive null when the clicked row has no current adapter position.
   */
  var onItemClick: ((SignalPerformanceDTO?) -> Unit)? = null
  /**
   * Owned by the adapter and changed only through updateItems.
   */
  private val performanceList = mutableListOf<SignalPerformanceDTO>()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PerformanceViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.item_market_performance_history, parent, false)
    return PerformanceViewHolder(view)
  }

  override fun getItemCount(): Int = performanceList.size

  override fun onBindViewHolder(holder: PerformanceViewHolder, position: Int) {
    holder.onBind(performanceList.getOrNull(position))
  }

  /**
   * Copies the items into the owned list and redraws every row, because no per-item change is
   * worked out.
   */
  fun updateItems(items: List<SignalPerformanceDTO>) {
    performanceList.clear()
    performanceList.addAll(items)
    notifyDataSetChanged()
  }

  inner class PerformanceViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private val performanceMarketName = view.findViewById<TextView>(R.id.performanceMarketName)
    private val performanceHitRate = view.findViewById<TextView>(R.id.performanceHitRate)

    init {
      view.setOnClickListener {
        // adapterPosition is -1 while the row waits for layout after a change, and getOrNull turns
        // that into null instead of throwing.
        onItemClick?.invoke(performanceList.getOrNull(adapterPosition))
      }
    }

    fun onBind(item: SignalPerformanceDTO?) {
      // A null item leaves whatever text the recycled row last showed.
      item?.let {
        performanceMarketName.text = "${it.underlyingName} ${it.sessionDuration.toString()}"
        performanceHitRate.text = calcHitRateText(it.availableSignals)
      }
    }

    /**
     * The positive count from SignalsHelper and the history size become the two format arguments,
     * for example 7 and 10.
     */
    private fun calcHitRateText(lastHistory: List<PerformanceAvailableSignalsDTO>) =
      SignalsHelper.calculatePerformancePositiveCount(lastHistory).run {
        view.resources.getString(
          R.string.signals_wins_format,
          toString(),
          lastHistory.size.toString()
        )
      }
  }
}
