/*
 * Footer row of the detail list; binding leaves its inflated view unchanged.
 */
package com.garvatix.signals.ui.pefomance.detail.recycler

import android.view.View

class FooterViewHolder(view: View) : BaseSignalPerformanceViewHolder(view) {

    override fun onBindViewHolder(performance: HistoryAdapterItem?, position: Int) {
    }
}
