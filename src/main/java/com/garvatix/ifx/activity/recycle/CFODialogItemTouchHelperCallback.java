/*
 * Limits drags in the CFO list so that header rows never move and rows only swap with rows of the
 * same view type. It tags analytics events when a row crosses the second header and passes every
 * accepted move to the adapter as a drag.
 */
package com.garvatix.ifx.activity.recycle;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ga.LocalyticsUtils;

public class CFODialogItemTouchHelperCallback extends SimpleItemTouchHelperCallback {
    private final ItemTouchHelperAdapter mAdapter;

    public CFODialogItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        super(adapter);
        this.mAdapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A refused move returns false, so ItemTouchHelper keeps both rows where they are.
        if (source.getItemViewType() != target.getItemViewType()
                || source.getAdapterPosition() == CFOAdapter.TYPE_HEADER_FIRST_POSITIONS
                || source.getAdapterPosition() == CFOAdapter.TYPE_HEADER_SECOND_POSITIONS
                || target.getAdapterPosition() == CFOAdapter.TYPE_HEADER_FIRST_POSITIONS
                || target.getAdapterPosition() == CFOAdapter.TYPE_HEADER_SECOND_POSITIONS) {
            return false;
        } else if (source.getAdapterPosition() == CFOAdapter.LAST_VISIBLE_ITEM_POSITION && target.getAdapterPosition() == CFOAdapter.FIRST_HIDDEN_ITEM_POSITION
                || source.getAdapterPosition() == CFOAdapter.FIRST_HIDDEN_ITEM_POSITION &&
                target.getAdapterPosition() == CFOAdapter.LAST_VISIBLE_ITEM_POSITION) {
            LocalyticsUtils.tagCFOHiddenEvent(((CFOAdapter) mAdapter).getDataItemNameByPosition(CFOAdapter.LAST_VISIBLE_ITEM_POSITION));
            LocalyticsUtils.tagCFOVisibleEvent(((CFOAdapter) mAdapter).getDataItemNameByPosition(CFOAdapter.FIRST_HIDDEN_ITEM_POSITION));
        }
        mAdapter.onItemMove(source.getAdapterPosition(),
                target.getAdapterPosition(), true);
        return true;
    }
}
