/*
 * Applies whichever of layout manager, adapter and divider decoration are given; a null argument
 * leaves that setting unchanged, and the decoration is added rather than replaced.
 */
package com.garvatix.signals.utils.ext

import androidx.recyclerview.widget.RecyclerView
import com.garvatix.ifx.activity.recycle.DividerItemDecoration

fun RecyclerView.initializeWith(
    resAdapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>? = null,
    layout: RecyclerView.LayoutManager? = null,
    itemDecoration: DividerItemDecoration? = null
) {
    layout?.let { layoutManager = layout }
    resAdapter?.let { adapter = resAdapter }
    itemDecoration?.let { addItemDecoration(itemDecoration) }
}
