package com.garvatix.ifx.activity.recycle.utils;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BaseSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final RecyclerView mList;

    public BaseSpanSizeLookup(RecyclerView list) {
        mList = list;
    }

    /**
     * View types -2 and -3 take the full row. Every other type takes one span, as do all items
     * when the manager is not a grid.
     */
    @Override
    public int getSpanSize(int position) {
        RecyclerView.LayoutManager layoutManager = mList.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gm = (GridLayoutManager) layoutManager;
            int vt = mList.getAdapter().getItemViewType(position);
            // these view types take the whole row
            if (vt == -2 || vt == -3) {
                return gm.getSpanCount();
            } else {
                return 1;//just a normal view, return span size as default
            }
        }
        return 1;//not grid manager list view as default
    }
}
