/*
 * RecyclerView that keeps an optional empty view in step with its adapter, showing it while there
 * is no adapter or the adapter reports zero items and hiding it otherwise. One observer registered
 * on the current adapter re-runs that check when data changes. Adapters implementing IStateAdapter
 * are told when they become the list's adapter, when they are replaced and when the list leaves
 * the window.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class IfxRecyclerView extends RecyclerView {
    private RecyclerView.Adapter mAdapter;

    /**
     * to show when empty
     */
    private View mEmptyView;

    private ChangeObserver mObserver;

    public IfxRecyclerView(Context context) {
        super(context);
    }

    public IfxRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IfxRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ensureDetach(mAdapter);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // mAdapter still holds the previous adapter here, so that one is detached and
        // unregistered; setting the same adapter again unregisters and then re-registers the
        // observer, so it is never registered twice.
        ensureDetach(mAdapter);
        if (mAdapter != null && mObserver != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }

        mAdapter = adapter;
        if (mAdapter != null) {
            // One observer is created on first use and reused for every later adapter.
            if (mObserver == null)
                mObserver = new ChangeObserver();

            mAdapter.registerAdapterDataObserver(mObserver);
        }
        ensureAttach(adapter);
        ensureEmptyView();
    }

    /**
     * @param emptyView to show when list empty
     */
    public void setEmptyView(View emptyView) {
        this.mEmptyView = emptyView;
        if (emptyView != null) {
            if (emptyView.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
                emptyView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        ensureEmptyView();
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    private void ensureEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mAdapter == null || mAdapter.getItemCount() == 0 ? VISIBLE
                    : GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible recomputes the empty view from the item count; any other visibility is
        // copied to the empty view so it hides along with the list.
        if (visibility == View.VISIBLE)
            ensureEmptyView();
        else if (mEmptyView != null) {
            mEmptyView.setVisibility(visibility);
        }
    }

    private void ensureAttach(Adapter adapter) {
        if (adapter instanceof IStateAdapter) {
            ((IStateAdapter) adapter).onAttach();
        }
    }

    private void ensureDetach(Adapter adapter) {
        if (adapter instanceof IStateAdapter) {
            ((IStateAdapter) adapter).onDetach();
        }

    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Full data-set changes and item-range insertions or removals re-evaluate the empty view.
     */
    private class ChangeObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            ensureEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            ensureEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            ensureEmptyView();
        }
    }


    /**
     * Adapter hooks: onAttach runs from setAdapter, onDetach when the adapter is replaced or the
     * list is detached from the window.
     */
    public interface IStateAdapter {
        void onAttach();

        void onDetach();
    }
}
