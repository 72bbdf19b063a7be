package com.garvatix.ifx.view.expandableRecyclerView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ifx.activity.recycle.PositionsAdapterNew;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.utils.ExpandableRecyclerAdapter;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

/**
 * A basic {@link RecyclerView.ViewHolder} subclass
 * that is aware of its parent and corresponding list item.
 *
 * @param <C> The class of your data model that represents a list item.
 */
public class ChildViewHolder<C> extends BaseMarketViewHolder<OpenPositionsAdapterDTO, PositionsAdapterNew> {

    /**
     * The {@code C} that this ViewHolder is bound to.
     */
    public C mChild;

    /**
     * The reference to the {@link ExpandableRecyclerAdapter} this child
     * is bound to. Used to resolve parent and child positions from the
     * flat adapter position.
     */
    public ExpandableRecyclerAdapter mExpandableAdapter;

    /**
     * Constructs a ChildViewHolder.
     *
     * @param itemView the itemView hosting {@code View}'s
     */
    public ChildViewHolder(View itemView, PositionsAdapterNew adapter) {
        // The holder's generic C is independent of the BaseMarketViewHolder types; only
        // OpenPositionsAdapterDTO and PositionsAdapterNew are fixed by the superclass.
        super(itemView, adapter);
    }

    /**
     * Returns the {@code C} that this ChildViewHolder is bound to.
     *
     * @return The {@code C} that this ChildViewHolder is bound to.
     */
    public C getChild() {
        // Null until a caller assigns mChild; the constructor never sets it.
        return this.mChild;
    }

    /**
     * Returns the parent adapter position of the {@code P} that the {@code C}
     * this ChildViewHolder is currently bound to.
     *
     * @return The adapter position of the {@code P} associated with the currently
     * bound {@code C}.  Will return {@link RecyclerView#NO_POSITION}
     * if the adapter position of this ViewHolder is
     * {@code RecyclerView.NO_POSITION} or no adapter is set
     */
    public int getParentAdapterPosition() {
        // The position is read once, so the check and the lookup both use the same value even if
        // the holder is rebound or removed meanwhile.
        final int adapterPosition = getAdapterPosition();
        if (mExpandableAdapter != null && adapterPosition != RecyclerView.NO_POSITION) {
            // Maps the flat position to the position of the nearest parent row at or before it.
            return mExpandableAdapter.getNearestParentPosition(adapterPosition);
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Returns the child adapter position of the {@code C} that this
     * ChildViewHolder is currently bound to, relative to only other children
     * within its parent.
     *
     * @return The child adapter position of the {@code C} that this
     * ChildViewHolder is currently bound to.  Will return {@link RecyclerView#NO_POSITION}
     * if the position of this ViewHolder is
     * {@code RecyclerView.NO_POSITION} or no adapter is set
     */
    public int getChildAdapterPosition() {
        final int adapterPosition = getAdapterPosition();
        if (mExpandableAdapter != null && adapterPosition != RecyclerView.NO_POSITION) {
            // Unlike getParentAdapterPosition, this index counts only siblings under the same
            // parent.
            return mExpandableAdapter.getChildPosition(adapterPosition);
        }
        return RecyclerView.NO_POSITION;
    }
}
