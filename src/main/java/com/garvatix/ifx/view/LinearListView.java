/*
 * Shows every item of an Adapter as a direct child of a LinearLayout, with no scrolling or
 * recycling beyond the current children. The Observer rebuilds the children whenever the adapter
 * reports a change, and the empty view is shown only while the adapter has no items. setAdapter
 * registers the observer and runs a first build at once.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A View combining the functionality of {@link android.widget.ListView} with the simplicity
 * of {@link LinearLayout}.
 */
public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        super(context);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    class Observer extends DataSetObserver {
        
        /**
         * The list view that this observer updates. It reads the list's adapter and empty view on
         * each change.
         */
        final LinearListView context;
        
        public Observer(LinearListView context) {
            this.context = context;
        }

        @Override
        public void onChanged() {
            final Adapter adapter = context.adapter;
            final View emptyView = context.emptyView;
            if (emptyView != null) {
                context.emptyView.setVisibility(adapter.getCount() > 0 ? 
                    View.GONE : View.VISIBLE);
            }
            // When the child count matches, each child is passed back to getView and rebound in
            // place. The views getView returns are ignored, so this path relies on the adapter
            // filling in the child it is given.
            if (context.getChildCount() == adapter.getCount()) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getView(i, context.getChildAt(i), context);
                }
            }
            else {
                // The current children are copied before removeAllViews, so each can be offered in
                // order as a convertView to the item at the same index. Children left over are
                // dropped.
                final List<View> views = new ArrayList<View>(context.getChildCount());
                for (int i = 0; i < context.getChildCount(); i++) {
                    views.add(context.getChildAt(i));
                }
                final Iterator<View> iterator = views.iterator();
                context.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    View view = adapter.getView(i, iterator.hasNext() ? iterator.next() : null, context);
                    context.addView(view);
                }
            }
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            // An invalidated adapter leaves no children. The empty view is not changed here.
            context.removeAllViews();
            super.onInvalidated();
        }
    };
    
    protected Observer createObserver() {
        return new Observer(this);
    }

    Adapter adapter;
    /**
     * createObserver runs during field initialisation, before any subclass constructor body or
     * subclass field initialisers have run, so an override cannot rely on the subclass's own
     * fields yet.
     */
    final Observer observer = createObserver();
    View emptyView = null;

    /**
     * Set the adapter used to populate this LinearListView
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
        // Builds the children right away instead of waiting for the adapter's first notification.
        observer.onChanged();
    }

    /**
     * Sets the view to show if the adapter is empty
     */
    public void setEmptyView(View emptyView) {
        // The view is only stored here. Its visibility is updated on the next onChanged, for
        // example the next setAdapter call.
        this.emptyView = emptyView;
    }
}
