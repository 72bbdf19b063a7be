/*
 * Base for the detail list's view holders, each binding a history item by adapter position.
 */
package com.garvatix.signals.ui.pefomance.detail.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseSignalPerformanceViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {
    abstract fun onBindViewHolder(performance: HistoryAdapterItem?, position: Int)

}
