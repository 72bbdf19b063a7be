package com.garvatix.ifx.view.expandableRecyclerView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ifx.activity.recycle.PositionsAdapterNew;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.utils.ExpandableRecyclerAdapter;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

/**
 * A {@link RecyclerView.ViewHolder} for a parent row that can be expanded to show its children
 * and collapsed again; the adapter learns of each toggle through its expand/collapse listener.
 * A tap on the row goes to the holder's {@link View.OnClickListener#onClick}.
 *
 * @param <P> The class of the parent item.
 * @param <C> The class of the parent's children.
 */
public abstract class ParentViewHolder<P extends Parent<C>, C> extends BaseMarketViewHolder<OpenPositionsAdapterDTO, PositionsAdapterNew>
        implements View.OnClickListener {

    /**
     * Told when the user expands or collapses the parent of this holder.
     */
    public interface ParentViewHolderExpandCollapseListener {
        /**
         * @param flatParentPosition the adapter position of the parent row
         */
        void onParentExpanded(int flatParentPosition);

        /**
         * @param flatParentPosition the adapter position of the parent row
         */
        void onParentCollapsed(int flatParentPosition);
    }

    /**
     * The {@code P} that this ViewHolder is bound to.
     */
    public P mParent;

    /**
     * The reference to the {@link ExpandableRecyclerAdapter} this parent is bound to.
     */
    public ExpandableRecyclerAdapter mExpandableAdapter;

    private ParentViewHolderExpandCollapseListener mExpandCollapseListener;
    private boolean mExpanded;
    private boolean mExpandable;

    public ParentViewHolder(View itemView, PositionsAdapterNew adapter) {
        super(itemView, adapter);
        itemView.setOnClickListener(this);
    }

    public P getParent() {
        return mParent;
    }

    public void setParentViewHolderExpandCollapseListener(ParentViewHolderExpandCollapseListener listener) {
        mExpandCollapseListener = listener;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Sets the expanded state without notifying the adapter, e.g. when the row is bound.
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public boolean isExpandable() {
        return mExpandable;
    }

    /**
     * Whether the parent has children to show; a row that is not expandable is never toggled.
     */
    public void setExpandable(boolean expandable) {
        mExpandable = expandable;
    }

    /**
     * Called on each toggle made through the row.
     *
     * @param expanded whether the parent was expanded before this toggle
     */
    public void onExpansionToggled(boolean expanded) {
    }

    protected void expandView() {
        if (!mExpandable) {
            return;
        }
        setExpanded(true);
        onExpansionToggled(false);
        if (mExpandCollapseListener != null) {
            mExpandCollapseListener.onParentExpanded(getAdapterPosition());
        }
    }

    protected void collapseView() {
        if (!mExpandable) {
            return;
        }
        setExpanded(false);
        onExpansionToggled(true);
        if (mExpandCollapseListener != null) {
            mExpandCollapseListener.onParentCollapsed(getAdapterPosition());
        }
    }
}
