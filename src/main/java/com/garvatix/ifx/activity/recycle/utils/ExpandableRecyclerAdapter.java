package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.base.BasePositionsAdapter;
import com.garvatix.ifx.activity.recycle.delegates.BaseDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.view.expandableRecyclerView.ChildViewHolder;
import com.garvatix.ifx.view.expandableRecyclerView.Parent;
import com.garvatix.ifx.view.expandableRecyclerView.ParentViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Positions adapter whose items are parents (amalgamated positions) that expand to show their
 * children (the single positions). The rows are a flat list rebuilt from the parents: each parent,
 * followed by its children while it is expanded. Expanded states are kept by parent id, so they
 * survive reloads of the positions, and are saved with the instance state.
 */
public abstract class ExpandableRecyclerAdapter<P extends Parent<C>, C, PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends BasePositionsAdapter<BaseMarketViewHolder> {

    public static final int TYPE_PARENT = 0;
    public static final int TYPE_CHILD = 1;

    private static final String EXPANDED_STATE_MAP = "ExpandableRecyclerAdapter.ExpandedStateMap";

    private final List<Row> mFlatItemList = new ArrayList<>();
    private final HashMap<Integer, Boolean> mExpansionStateMap = new HashMap<>();

    private ChangeFieldHolder mFieldHolder;

    private final ParentViewHolder.ParentViewHolderExpandCollapseListener mExpandCollapseListener =
            new ParentViewHolder.ParentViewHolderExpandCollapseListener() {
                @Override
                public void onParentExpanded(int flatParentPosition) {
                    updateExpandedState(flatParentPosition, true);
                }

                @Override
                public void onParentCollapsed(int flatParentPosition) {
                    updateExpandedState(flatParentPosition, false);
                }
            };

    public ExpandableRecyclerAdapter(Context context, int[] marketIds, boolean grid, boolean amalgamatedMode) {
        super(context, marketIds, grid, amalgamatedMode);
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup, int viewType);

    public abstract void onBindParentViewHolder(ParentViewHolder parentViewHolder, int flatPosition, P parent);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int flatPosition, int childPosition, C child);

    @Override
    protected void initialize() {
        super.initialize();
        // The holders are built here rather than by createHolder, so they get their change fields
        // from here too.
        mFieldHolder = getChangeFieldKey() != null ? createChangeFieldHolder() : null;
    }

    /**
     * Rebuilds the rows from the parents and their expanded states.
     */
    public void initAdapterValues() {
        mFlatItemList.clear();
        final ForceArray parents = getItems();
        for (int i = 0; i < parents.size(); i++) {
            final P parent = (P) parents.valueAtPosition(i);
            mFlatItemList.add(new Row(parent, null, i, -1));
            if (isExpanded(parent)) {
                final List<C> children = parent.getChildList();
                for (int j = 0; children != null && j < children.size(); j++) {
                    mFlatItemList.add(new Row(parent, children.get(j), i, j));
                }
            }
        }
    }

    private boolean isExpanded(P parent) {
        final Boolean expanded = mExpansionStateMap.get(parent.getId());
        return expanded != null ? expanded : parent.isInitiallyExpanded();
    }

    private void updateExpandedState(int flatParentPosition, boolean expanded) {
        if (flatParentPosition < 0 || flatParentPosition >= mFlatItemList.size()) {
            return;
        }
        final Row row = mFlatItemList.get(flatParentPosition);
        if (!row.isParent() || isExpanded(row.parent) == expanded) {
            return;
        }
        mExpansionStateMap.put(row.parent.getId(), expanded);
        final List<C> children = row.parent.getChildList();
        final int childCount = children != null ? children.size() : 0;
        initAdapterValues();
        if (expanded) {
            notifyItemRangeInserted(flatParentPosition + 1, childCount);
        } else {
            notifyItemRangeRemoved(flatParentPosition + 1, childCount);
        }
    }

    @Override
    public int getItemCount() {
        // The parents may have changed since the last count (positions added, closed or reloaded).
        initAdapterValues();
        return super.getItemCount();
    }

    @Override
    public int getOriginCount() {
        return mFlatItemList.size();
    }

    @Override
    public int getOriginItemViewType(int flatPosition) {
        return mFlatItemList.get(flatPosition).isParent() ? TYPE_PARENT : TYPE_CHILD;
    }

    /**
     * The parent or child shown at this row; null past the last row.
     */
    @Override
    public OpenPositionsAdapterDTO getItem(int flatPosition) {
        if (flatPosition < 0 || flatPosition >= mFlatItemList.size()) {
            return null;
        }
        final Row row = mFlatItemList.get(flatPosition);
        return (OpenPositionsAdapterDTO) (row.isParent() ? row.parent : row.child);
    }

    /**
     * Index, among the parents, of the parent of the row at this position.
     */
    public int getNearestParentPosition(int flatPosition) {
        return mFlatItemList.get(flatPosition).parentPosition;
    }

    /**
     * Index of the child at this position among its parent's children.
     */
    public int getChildPosition(int flatPosition) {
        return mFlatItemList.get(flatPosition).childPosition;
    }

    @Override
    protected BaseMarketViewHolder createItemHolder(ViewGroup parent, int viewType) {
        final BaseMarketViewHolder holder;
        if (viewType == TYPE_PARENT) {
            final PVH parentHolder = onCreateParentViewHolder(parent, viewType);
            parentHolder.setParentViewHolderExpandCollapseListener(mExpandCollapseListener);
            parentHolder.mExpandableAdapter = this;
            holder = parentHolder;
        } else {
            final CVH childHolder = onCreateChildViewHolder(parent, viewType);
            childHolder.mExpandableAdapter = this;
            holder = childHolder;
        }
        holder.setChangeFieldHolder(mFieldHolder);
        getHolders().add(holder);

        for (BaseDelegate delegate : getDelegates()) {
            delegate.onHolderCreate(holder, viewType);
        }
        return holder;
    }

    @Override
    protected void onBindItemViewHolder(BaseMarketViewHolder holder, int flatPosition) {
        final Row row = mFlatItemList.get(flatPosition);
        if (row.isParent()) {
            final PVH parentHolder = (PVH) holder;
            parentHolder.mParent = row.parent;
            parentHolder.setExpanded(isExpanded(row.parent));
            onBindParentViewHolder(parentHolder, flatPosition, row.parent);
        } else {
            final CVH childHolder = (CVH) holder;
            childHolder.mChild = row.child;
            onBindChildViewHolder(childHolder, flatPosition, row.childPosition, row.child);
        }
    }

    protected void bindParentItemHolder(PVH holder, P parent, int flatPosition, int itemPosition) {
        bindRow(holder, (OpenPositionsAdapterDTO) parent, flatPosition, itemPosition);
    }

    protected void bindChaildItemHolder(CVH holder, C child, int childPosition, int itemPosition) {
        bindRow(holder, (OpenPositionsAdapterDTO) child, childPosition, itemPosition);
    }

    /**
     * Same binding as BaseMarketAdapter.bindItemHolder, with the market taken from the row's own
     * position rather than from the item at the adapter position.
     */
    private void bindRow(BaseMarketViewHolder holder, OpenPositionsAdapterDTO data, int position, int itemPosition) {
        final ApiMarketInformationDTO market = getMarketInfo(data.getMarketId());
        final StreamingPriceDTO price = (market != null) ? getPrices().get(market.getMarketId()) : null;

        holder.setMarket(market);
        holder.setPrice(price);
        holder.setData(data);

        holder.applyMarket(market);
        holder.applyData(data);
        holder.applyPrice(price);

        for (BaseDelegate delegate : getDelegates()) {
            delegate.onHolderBind(holder, data, position, itemPosition);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putSerializable(EXPANDED_STATE_MAP, mExpansionStateMap);
        }
    }

    /**
     * Takes back the expanded states saved by onSaveInstanceState; a null bundle or one without
     * them changes nothing.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(EXPANDED_STATE_MAP)) {
            return;
        }
        final HashMap<Integer, Boolean> saved = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable(EXPANDED_STATE_MAP);
        mExpansionStateMap.clear();
        if (saved != null) {
            mExpansionStateMap.putAll(saved);
        }
        notifyDataSetChanged();
    }

    /**
     * One row of the list: a parent (child null) or one of its children.
     */
    private class Row {
        final P parent;
        final C child;
        final int parentPosition;
        final int childPosition;

        Row(P parent, C child, int parentPosition, int childPosition) {
            this.parent = parent;
            this.child = child;
            this.parentPosition = parentPosition;
            this.childPosition = childPosition;
        }

        boolean isParent() {
            return child == null;
        }
    }
}
