package com.garvatix.ifx.view.expandableRecyclerView;

import java.util.List;

/**
 * A parent row of an expandable list, holding the child items shown under it when expanded.
 *
 * @param <C> The class of the child items.
 */
public interface Parent<C> {

    /**
     * The children shown under this parent, in display order.
     */
    List<C> getChildList();

    /**
     * Whether the parent starts out expanded when it is first shown.
     */
    boolean isInitiallyExpanded();

    /**
     * Stable id of the parent, which keeps its expanded state across list updates.
     */
    int getId();
}
