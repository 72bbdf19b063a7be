package com.garvatix.ifx.activity.recycle.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ifx.activity.recycle.holders.BaseViewHolder;
import com.garvatix.ifx.activity.recycle.utils.ForceArray;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Recycler adapter over a ForceArray of items keyed by id (order id, market id, alert id), with
 * footer views after the items. Footers are shown only while there are items, unless they are set
 * to be always visible. Row clicks and long clicks go to the listeners set here, unless the holder
 * handles clicks on its row itself.
 */
public abstract class BaseRecyclerAdapter<DataType, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH>
        implements IfxRecyclerView.IStateAdapter {

    /**
     * Full-row view types (see BaseSpanSizeLookup).
     */
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_FOOTER = -3;

    private final Context mContext;
    private final LayoutInflater mInflater;

    private final ForceArray<DataType> mItems = new ForceArray<>();
    private final ArrayList<View> mFooters = new ArrayList<>();

    private boolean isFooterAlwaysVisible = false;
    private boolean isAttached = false;
    private boolean isItemClickable = true;
    private boolean isItemLongClickable = true;

    private OnItemClickListener<DataType> mOnItemClickListener;
    private OnItemLongClickListener<DataType> mOnItemLongClickListener;

    public BaseRecyclerAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return mContext;
    }

    protected View inflate(ViewGroup parent, int layoutId) {
        return mInflater.inflate(layoutId, parent, false);
    }

    protected abstract VH createItemHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemHolder(VH viewHolder, DataType data, int getDataPosition, int getAdapterPosition);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return (VH) new FooterHolder(parent.getContext());
        }

        final VH holder = createItemHolder(parent, viewType);
        // A holder that already handles clicks on its whole row keeps its own listeners.
        if (!holder.itemView.hasOnClickListeners()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = holder.getAdapterPosition();
                    if (isItemClickable && mOnItemClickListener != null && position != RecyclerView.NO_POSITION
                            && position < getOriginCount()) {
                        mOnItemClickListener.onItemClick(v, getItem(position), position);
                    }
                }
            });
        }
        if (!holder.itemView.isLongClickable()) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int position = holder.getAdapterPosition();
                    return isItemLongClickable && mOnItemLongClickListener != null && position != RecyclerView.NO_POSITION
                            && position < getOriginCount()
                            && mOnItemLongClickListener.onItemLongClick(v, getItem(position), position);
                }
            });
        }
        holder.onCreate();
        return holder;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (holder.getItemViewType() == TYPE_FOOTER) {
            ((FooterHolder) holder).bind(mFooters.get(position - getOriginCount()));
            return;
        }

        holder.setId(getItemId(position));
        holder.setItemPosition(position);
        onBindItemViewHolder(holder, position);
    }

    /**
     * Binds the item at the given position; adapters whose rows are not the items one by one
     * (expandable lists) override this.
     */
    protected void onBindItemViewHolder(VH holder, int position) {
        bindItemHolder(holder, getItem(position), position, position);
    }

    @Override
    public int getItemCount() {
        final int count = getOriginCount();
        return (count > 0 || isFooterAlwaysVisible) ? count + mFooters.size() : count;
    }

    /**
     * Number of items, without footers.
     */
    public int getOriginCount() {
        return getItems().size();
    }

    @Override
    public final int getItemViewType(int position) {
        return position >= getOriginCount() ? TYPE_FOOTER : getOriginItemViewType(position);
    }

    public int getOriginItemViewType(int position) {
        return 0;
    }

    /**
     * The key the item was added under; -1 past the last item.
     */
    @Override
    public long getItemId(int position) {
        return getItems().keyAtPosition(position);
    }

    public ForceArray<DataType> getItems() {
        return mItems;
    }

    /**
     * Null past the last item.
     */
    public DataType getItem(int position) {
        return getItems().valueAtPosition(position);
    }

    public DataType getItemAtPosition(int position) {
        return getItem(position);
    }

    public DataType getItemById(long id) {
        return getItems().get(id);
    }

    public boolean contains(long id) {
        return getItems().containsKey(id);
    }

    /**
     * -1 when no item has this id.
     */
    public int getItemPosition(long id) {
        return getItems().indexOfKey(id);
    }

    /**
     * Adds the item under its id, or replaces the item already there. Does not notify.
     */
    public void add(DataType data, long id) {
        getItems().add(id, data);
    }

    /**
     * Removes the item with this id and reports it to onItemRemoved. Does not notify.
     */
    public boolean remove(long id) {
        final DataType removed = getItems().remove(id);
        if (removed != null) {
            onItemRemoved(removed);
            return true;
        }
        return false;
    }

    public void onItemRemoved(DataType data) {
    }

    public void clear() {
        getItems().clear();
        onClear();
        notifyDataSetChanged();
    }

    public void onClear() {
    }

    /**
     * Reorders the items; callers notify.
     */
    public void sort(Comparator<DataType> comparator) {
        getItems().sort(comparator);
    }

    public void addFooter(View footer) {
        if (footer != null && !mFooters.contains(footer)) {
            mFooters.add(footer);
            notifyDataSetChanged();
        }
    }

    public void removeFooter(View footer) {
        if (mFooters.remove(footer)) {
            notifyDataSetChanged();
        }
    }

    public void setFooterAlwaysVisible(boolean alwaysVisible) {
        if (isFooterAlwaysVisible != alwaysVisible) {
            isFooterAlwaysVisible = alwaysVisible;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener<DataType> listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<DataType> listener) {
        mOnItemLongClickListener = listener;
    }

    public void setItemClickable(boolean clickable) {
        isItemClickable = clickable;
    }

    public void setItemLongClickable(boolean longClickable) {
        isItemLongClickable = longClickable;
    }

    @Override
    public void onAttach() {
        isAttached = true;
    }

    @Override
    public void onDetach() {
        isAttached = false;
    }

    public boolean isAttached() {
        return isAttached;
    }

    public interface OnItemClickListener<DataType> {
        void onItemClick(View v, DataType item, int position);
    }

    public interface OnItemLongClickListener<DataType> {
        boolean onItemLongClick(View view, DataType item, int position);
    }

    /**
     * Full-width row that shows one footer view; the view is moved into whichever holder binds it.
     */
    private static class FooterHolder extends BaseViewHolder<Object> {
        private final FrameLayout mContainer;

        FooterHolder(Context context) {
            super(new FrameLayout(context));
            mContainer = (FrameLayout) itemView;
            mContainer.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void bind(View footer) {
            if (footer.getParent() == mContainer) {
                return;
            }
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            mContainer.removeAllViews();
            mContainer.addView(footer);
        }
    }
}
