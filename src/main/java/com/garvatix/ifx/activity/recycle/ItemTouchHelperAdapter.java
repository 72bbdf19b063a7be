package com.garvatix.ifx.activity.recycle;

/**
 * Adapter side of SimpleItemTouchHelperCallback: rows are moved while dragged and the move is
 * committed when the drag ends.
 */
public interface ItemTouchHelperAdapter {

    /**
     * @param isDragging true for each step of a drag, false once when the dragged row is dropped
     * @return whether the move was accepted
     */
    boolean onItemMove(int fromPosition, int toPosition, boolean isDragging);

    void onItemDismiss(int position);
}
