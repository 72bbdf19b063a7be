/*
 * Supplies an open RecyclerView view holder base that wraps a row view.
 */
package com.garvatix.signals.ui.list.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseSignalViewHolder(
    view: View
) : RecyclerView.ViewHolder(view)
