/*
 * Wraps a GridView adapter so that header and footer views can take full rows above and below the
 * adapter's items, and forwards attach and detach events to adapters that implement StateAdapter.
 * setAdapter wraps the adapter in HFViewGridAdapter only when a header or footer list is
 * non-empty. onMeasure passes the measured column count to that wrapper, which maps every grid
 * position to a header cell, a footer cell, an invisible placeholder or an item of the wrapped
 * adapter. Each visible fixed view takes one cell and mNumColumns - 1 placeholders, so it fills a
 * whole row.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

public class HFGridView extends GridView {
    private static final String TAG = "HFGridView";
    
    /**
     * Passed by reference into each wrapper that setAdapter creates, so the wrapper reads these
     * same lists rather than a snapshot of them.
     */
    private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
    private final ArrayList<FixedViewInfo> mFooterViewInfos = new ArrayList<FixedViewInfo>();
    /**
     * Set when the view leaves its window, so that onAttachedToWindow calls onAttach only after a
     * matching onDetach. setAdapter clears it because setAdapter has already attached the new
     * adapter.
     */
    private boolean mAdapterDetached;
            
    public HFGridView(Context context) {
        super(context);
        
        initHeaderGridView();
    }
    
    public HFGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        initHeaderGridView();
    }
    
    public HFGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        initHeaderGridView();
    }
    
    private void initHeaderGridView() {
        // Calls super directly because this class's own setClipChildren ignores every call, which
        // keeps clipping off for the life of the view.
        super.setClipChildren(false);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The column count can only be read here, after super.onMeasure has resolved it.
        // setNumColumns notifies observers only when the count really changes, so a measure pass
        // that leaves the count alone causes no extra refresh.
        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof HFViewGridAdapter) {
            ((HFViewGridAdapter) adapter).setNumColumns(getNumColumns());
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAdapterDetached) {
            mAdapterDetached = false;
            ensureAttach(getAdapter());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // A StateAdapter gets onDetach when the view leaves its window, and onAttach again when
        // the view returns to a window.
        ensureDetach(getAdapter());
        mAdapterDetached = true;
    }    

    @Override
    public void setClipChildren(final boolean clipChildren) {
        // ignored so that the grid view's clipChildren flag stays disabled
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // The outgoing adapter, which may be the wrapper, gets onDetach before it is replaced, so
        // each onAttach it received is paired with a detach.
        ensureDetach(getAdapter());
        
        // If no headers and/or footers are added to this GridView, go ahead and
        // set the
        // GridView's adapter to the one passed in. HFViewGridAdapter is used to
        // Wrap
        // the real adapter and manage the headers and/or footers.
        if (mHeaderViewInfos.size() > 0 || mFooterViewInfos.size() > 0) {
            final HFViewGridAdapter hfGrid = new HFViewGridAdapter(mHeaderViewInfos, mFooterViewInfos,
                    adapter, this);

            final int numColumns = getNumColumns();
            // Before the first measure, getNumColumns may not be a real count. Values of 1 or less
            // are skipped because setNumColumns throws below 1, and the wrapper already starts at
            // 1. onMeasure supplies the real count later.
            if (numColumns > 1) {
                hfGrid.setNumColumns(numColumns);
            }

            super.setAdapter(hfGrid);
        } else {
            super.setAdapter(adapter);
        }
        
        // getAdapter now returns the wrapper when one was made, and the wrapper forwards onAttach
        // to the wrapped adapter.
        ensureAttach(getAdapter());
        mAdapterDetached = false;
    }

    private void ensureAttach(final Adapter adapter) {
        if (adapter instanceof StateAdapter) {
            ((StateAdapter) adapter).onAttach();
        }
    }

    private void ensureDetach(final Adapter adapter) {
        if (adapter instanceof StateAdapter) {
            ((StateAdapter) adapter).onDetach();
        }
    }
    
    /**
     * A class that represents a fixed view in a list, for example a header at
     * the top or a footer at the bottom.
     */
    private static class FixedViewInfo {
        /** The view to add to the grid */
        public View view;
        /**
         * Returned by the wrapper's getView for the cell in column 0 of this fixed view's row.
         * Only the visibility of the view field decides whether the entry is counted.
         */
        ViewGroup viewContainer;
        /**
         * The data backing the view. This is returned from
         * {@link ListAdapter#getItem(int)}.
         */
        public Object data;
        /**
         * <code>true</code> if the fixed view should be selectable in the grid
         */
        boolean isSelectable;
    }

    /**
     * Implemented by adapters that must know when their grid enters or leaves a window. HFGridView
     * calls onAttach after setAdapter and on reattach, and calls onDetach on replacement and on
     * window detach.
     */
    public static interface StateAdapter {
        void onAttach();
        void onDetach();
    }

    /**
     * ListAdapter used when headers or footers are added to a HFGridView. This
     * adapter wraps another ListAdapter and places the fixed views around its
     * items.
     */
    private static class HFViewGridAdapter implements WrapperListAdapter, Filterable, StateAdapter {
        private final ListAdapter mAdapter;
        private int mNumColumns = 1;
        ArrayList<FixedViewInfo> mHeaderViewInfos;
        ArrayList<FixedViewInfo> mFooterViewInfos;
        /**
         * Computed once in the constructor, so selectability changes made to the fixed-view
         * entries later are not seen by areAllItemsEnabled.
         */
        boolean mAreAllFixedViewsSelectable;
        private final boolean mIsFilterable;
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final HFGridView mGridView;

        HFViewGridAdapter(final ArrayList<FixedViewInfo> headerViewInfos,
                final ArrayList<FixedViewInfo> footerViewinfos, final ListAdapter adapter, final HFGridView gridView) {
            mAdapter = adapter;
            mIsFilterable = adapter instanceof Filterable;
            mGridView = gridView;

            // Only the header list is checked here. A null footer list passes
            // areAllListInfosSelectable, which treats null as all selectable.
            if (headerViewInfos == null) {
                throw new IllegalArgumentException("headerViewInfos cannot be null");
            }
            mHeaderViewInfos = headerViewInfos;
            mFooterViewInfos = footerViewinfos;
            mAreAllFixedViewsSelectable = areAllListInfosSelectable(mHeaderViewInfos)
                    && areAllListInfosSelectable(mFooterViewInfos);
        }

        int getHeadersCount() {
            int headers = 0;
            for (final FixedViewInfo info : mHeaderViewInfos) {
                if (info.view != null && info.view.getVisibility() == View.VISIBLE) {
                    headers++;
                }
            }

            return headers;
        }

        int getFootersCount() {
            int footers = 0;
            for (final FixedViewInfo info : mFooterViewInfos) {
                if (info.view != null && info.view.getVisibility() == View.VISIBLE) {
                    footers++;
                }
            }
            return footers;
        }

        /**
         * The index counts only entries whose view is non-null and VISIBLE. With A visible, B gone
         * and C visible, index 1 returns C. An index past the last visible entry throws.
         */
        private FixedViewInfo getVisibleInfo(final ArrayList<FixedViewInfo> infos, final int index) {
            int visible = 0;
            for (final FixedViewInfo info : infos) {
                if (info.view != null && info.view.getVisibility() == View.VISIBLE) {
                    if (visible == index) {
                        return info;
                    }
                    visible++;
                }
            }
            throw new ArrayIndexOutOfBoundsException(index);
        }

        @Override
        public boolean isEmpty() {
            // True only when there are no adapter items and no visible header or footer, so a grid
            // holding only fixed views is not reported as empty.
            return (mAdapter == null || mAdapter.isEmpty()) && getHeadersCount() == 0
                    && getFootersCount() == 0;
        }

        void setNumColumns(final int numColumns) {
            if (numColumns < 1) {
                throw new IllegalArgumentException("Number of columns must be 1 or more");
            }
            // Observers are notified only on a change, so repeated calls from onMeasure with the
            // same count do not trigger a relayout loop.
            if (mNumColumns != numColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private boolean areAllListInfosSelectable(final ArrayList<FixedViewInfo> infos) {
            if (infos != null) {
                for (final FixedViewInfo info : infos) {
                    if (!info.isSelectable) {
                        return false;
                    }
                }
            }
            return true;
        }

        public int getCount() {
            if (mAdapter != null) {
                // With 2 visible headers, 1 visible footer, 3 columns and 7 items, this gives 2*3
                // + 1*3 + 7 = 16 positions.
                return getHeadersCount() * mNumColumns + getFootersCount() * mNumColumns
                        + mAdapter.getCount();
            } else {
                return getHeadersCount() * mNumColumns + getFootersCount() * mNumColumns;
            }
        }

        public boolean areAllItemsEnabled() {
            // With more than one column, any fixed view brings disabled placeholder cells, so not
            // every item can be enabled.
            if (mNumColumns > 1 && (getHeadersCount() > 0 || getFootersCount() > 0)) {
                return false;
            }
            if (mAdapter != null) {
                return mAreAllFixedViewsSelectable && mAdapter.areAllItemsEnabled();
            } else {
                return true;
            }
        }

        public boolean isEnabled(final int position) {
            // Header (negative positions will throw an
            // ArrayIndexOutOfBoundsException)
            final int numHeadersAndPlaceholders = getHeadersCount() * mNumColumns;
            // With 3 columns and 2 visible headers, positions 0 to 5 are header cells. Position 3
            // is column 0 of row 1, so it maps to visible header index 1. Position 4 gives 4 % 3 =
            // 1 and is a disabled placeholder.
            if (position < numHeadersAndPlaceholders) {
                // check for header placeholder
                if (position % mNumColumns != 0) {
                    // non-header placeholders are disabled
                    return false;
                }

                return ((getVisibleInfo(mHeaderViewInfos, position / mNumColumns)).isSelectable);
            }

            // Footer (off-limits positions will throw an
            // ArrayIndexOutOfBoundsException)
            if (mAdapter != null && position > getItemCountBeforeFooter()) {
                // do not check for footer placeholder
                return ((getVisibleInfo(mFooterViewInfos, getFooterArrayPosition(position))).isSelectable);
            }

            // Adapter
            final int adjPosition = position - numHeadersAndPlaceholders;
            int adapterCount = 0;
            if (mAdapter != null) {
                adapterCount = mAdapter.getCount();
                if (adjPosition < adapterCount) {
                    return mAdapter.isEnabled(adjPosition);
                }
            }

            throw new ArrayIndexOutOfBoundsException(position);
        }

        public Object getItem(final int position) {
            final int numHeadersAndPlaceholders = getHeadersCount() * mNumColumns;
            // Header (negative positions will throw an
            // ArrayIndexOutOfBoundsException)
            if (position < numHeadersAndPlaceholders) {
                // if it's a placeholder, return null
                if (position % mNumColumns != 0) {
                    // Placeholder cells have no backing data.
                    return null;
                }

                // A header's position divided by the column count is its index among the visible
                // headers.
                return (getVisibleInfo(mHeaderViewInfos, position / mNumColumns)).data;
            }

            // Footer (off-limits positions will throw an
            // ArrayIndexOutOfBoundsException)
            if (mAdapter != null && position > getItemCountBeforeFooter()) {
                return (getVisibleInfo(mFooterViewInfos, getFooterArrayPosition(position))).data;
            }

            // Adapter
            final int adjPosition = position - numHeadersAndPlaceholders;
            int adapterCount = 0;
            if (mAdapter != null) {
                adapterCount = mAdapter.getCount();
                if (adjPosition < adapterCount) {
                    return mAdapter.getItem(adjPosition);
                }
            }

            throw new ArrayIndexOutOfBoundsException(position);
        }

        public long getItemId(final int position) {
            final int numHeadersAndPlaceholders = getHeadersCount() * mNumColumns;
            // Only positions inside the wrapped adapter's range get a real id. Headers, footers
            // and placeholders all return -1.
            if (mAdapter != null && (position >= numHeadersAndPlaceholders
                    && position <= getItemCountBeforeFooter())) {
                final int adjPosition = position - numHeadersAndPlaceholders;
                if (adjPosition < mAdapter.getCount()) {
                    return mAdapter.getItemId(adjPosition);
                }
            }
            return -1;
        }

        public boolean hasStableIds() {
            if (mAdapter != null) {
                return mAdapter.hasStableIds();
            }
            return false;
        }

        public View getView(final int position, View convertView, final ViewGroup parent) {
            final int numHeadersAndPlaceholders = getHeadersCount() * mNumColumns;
            // Header (negative positions will throw an
            // ArrayIndexOutOfBoundsException)
            if (position < numHeadersAndPlaceholders) {
                // In column 0 the header's container itself is returned. Other columns get a
                // spacer, reused from convertView when the grid offers one.
                @SuppressWarnings("all")
                final View headerViewContainer = (getVisibleInfo(mHeaderViewInfos, position / mNumColumns)).viewContainer;
                if (position % mNumColumns == 0) {
                    return headerViewContainer;
                } else {
                    if (convertView == null) {
                        convertView = new View(parent.getContext());
                    }
                    // We need to do this because GridView uses the height of
                    // the view at a given position to determine the height of
                    // the row. The height of each item in the row should be the
                    // same as the height of the tallest.
                    convertView.setVisibility(View.INVISIBLE);
                    // Sizing the spacer to the header container keeps the row as tall as the
                    // header.
                    convertView.setMinimumHeight(headerViewContainer.getHeight());
                    return convertView;
                }

            }

            // Footer (off-limits positions will throw an
            // ArrayIndexOutOfBoundsException)
            if (position > getItemCountBeforeFooter()) {
                final View footerViewContainer = (getVisibleInfo(mFooterViewInfos, getFooterArrayPosition(position))).viewContainer;
                if (position % mNumColumns == 0) {
                    return footerViewContainer;
                } else {
                    if (convertView == null) {
                        convertView = new View(parent.getContext());
                    }
                    // We need to do this because GridView uses the height of
                    // the view at a given position to determine the height of
                    // the row. The height of each item in the row should be the
                    // same as the height of the tallest.
                    convertView.setVisibility(View.INVISIBLE);
                    // For positions within one row after the last adapter cell, the spacer takes
                    // its minimum height from the grid's first on-screen child instead of from the
                    // footer container.
                    if (mNumColumns > 1 //
                            && position < (getItemCountBeforeFooter() + mNumColumns)//
                            && mGridView.getChildAt(0) != null) {
                        // use the height of the grid's first child as the
                        // minimum height
                        convertView.setMinimumHeight(mGridView.getChildAt(0).getHeight());
                    } else {
                        convertView.setMinimumHeight(footerViewContainer.getHeight());
                    }
                    
                    
                    return convertView;
                }
            }

            // Adapter
            final int adjPosition = position - numHeadersAndPlaceholders;
            int adapterCount = 0;
            if (mAdapter != null) {
                adapterCount = mAdapter.getCount();
                if (adjPosition < adapterCount) {
                    return mAdapter.getView(adjPosition, convertView, parent);
                }
            }

            throw new ArrayIndexOutOfBoundsException(position);
        }

        /**
         * Returns the position of the last adapter cell, so footers begin at this value plus one.
         * With 7 items and 6 header cells it is 6 + 6 = 12.
         */
        private int getItemCountBeforeFooter() {

            return (mAdapter != null ? mAdapter.getCount() - 1 : 0) //
                    + (getHeadersCount() * mNumColumns);
        }

        private int getFooterArrayPosition(final int position) {
            // With the last adapter cell at 12 and 3 columns, position 13 maps to footer 0 and
            // position 16 maps to footer 1, counting only visible footers.
            return (position - getItemCountBeforeFooter() - 1) / mNumColumns;
        }

        public int getItemViewType(final int position) {
            int adjPosition;
            int adapterCount;
            // Header (negative positions will throw an
            // ArrayIndexOutOfBoundsException)
            final int numHeadersAndPlaceholders = getHeadersCount() * mNumColumns;
            // Header placeholders use the extra type that getViewTypeCount adds, which is the
            // first number after the wrapped adapter's own types.
            if (position < numHeadersAndPlaceholders && (position % mNumColumns != 0)) {
                // Placeholders get the last view type number
                return (mAdapter != null ? mAdapter.getViewTypeCount() : 1);
            }

            if (mAdapter != null && position >= numHeadersAndPlaceholders) {
                adjPosition = position - numHeadersAndPlaceholders;
                adapterCount = mAdapter.getCount();
                if (adjPosition < adapterCount) {
                    return mAdapter.getItemViewType(adjPosition);
                }
            }
            // We will return -2 for fixed views
            return -2;
        }

        public int getViewTypeCount() {
            if (mAdapter != null) {
                // The wrapped adapter's types plus one type for placeholders. With no adapter
                // there are two types, and placeholders use type 1.
                return mAdapter.getViewTypeCount() + 1;
            }
            return 2;
        }

        public void registerDataSetObserver(final DataSetObserver observer) {
            // Each observer is registered both here and on the wrapped adapter. It then hears the
            // wrapped adapter's data changes directly, and this wrapper's own notifications such
            // as a column-count change.
            mDataSetObservable.registerObserver(observer);
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(observer);
            }
        }

        public void unregisterDataSetObserver(final DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);

            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(observer);
            }
        }

        public Filter getFilter() {
            // Returns null when the wrapped adapter is not Filterable. That was decided once in
            // the constructor.
            if (mIsFilterable) {
                return ((Filterable) mAdapter).getFilter();
            }

            return null;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public void onAttach() {
            // The wrapper only relays attach and detach. It has no attach state of its own.
            if (mAdapter instanceof StateAdapter) {
                ((StateAdapter) mAdapter).onAttach();
            }
        }

        @Override
        public void onDetach() {
            if (mAdapter instanceof StateAdapter) {
                ((StateAdapter) mAdapter).onDetach();
            }
        }

        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }
    }
}
