package com.garvatix.ifx.activity.recycle;

/**
 * Holder side of SimpleItemTouchHelperCallback: told when its row is picked up for a drag.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();
}
