package com.garvatix.ifx.activity.recycle.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of a BaseRecyclerAdapter. setData only stores the item, applyData calls the attach
 * or empty hook, and forceSetData does both. The adapter sets the id (the item's key) and the item
 * position each time it binds the row.
 */
public abstract class BaseViewHolder<DataType> extends RecyclerView.ViewHolder {

    public final View ItemView;

    private DataType mData;
    private long mId = RecyclerView.NO_ID;
    private int mItemPosition = RecyclerView.NO_POSITION;

    public BaseViewHolder(View itemView) {
        super(itemView);
        ItemView = itemView;
    }

    /**
     * Called once, right after the adapter has created the holder.
     */
    public void onCreate() {
    }

    public void setData(DataType data) {
        mData = data;
    }

    public void applyData(DataType data) {
        if (data == null) {
            onEmptyDataAttach();
        } else {
            onDataAttach(data);
        }
    }

    public void forceSetData(DataType data) {
        setData(data);
        applyData(data);
    }

    public DataType getAttachedData() {
        return mData;
    }

    public void onDataAttach(DataType data) {
    }

    public void onEmptyDataAttach() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getItemPosition() {
        return mItemPosition;
    }

    public void setItemPosition(int itemPosition) {
        mItemPosition = itemPosition;
    }
}
