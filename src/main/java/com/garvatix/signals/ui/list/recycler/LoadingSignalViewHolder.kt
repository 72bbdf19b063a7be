/*
 * Subclasses the base holder unchanged, giving rows a distinct holder type.
 */
package com.garvatix.signals.ui.list.recycler

import android.view.View

class LoadingSignalViewHolder(
    view: View
) : BaseSignalViewHolder(view)
