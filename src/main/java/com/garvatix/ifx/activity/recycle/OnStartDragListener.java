package com.garvatix.ifx.activity.recycle;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called from MarketsEditAdapter's row grip on ACTION_DOWN to begin a drag.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
