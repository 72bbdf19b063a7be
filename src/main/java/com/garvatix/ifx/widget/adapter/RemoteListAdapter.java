package com.garvatix.ifx.widget.adapter;

import android.widget.ListAdapter;
import android.widget.RemoteViews;

/**
 * List adapter of a widget collection: rows are built as RemoteViews, which a widget's
 * RemoteViewsFactory (VirtualFactory) hands to the widget host.
 */
public interface RemoteListAdapter extends ListAdapter {

    RemoteViews getViewAt(int position);

    /**
     * The row shown while a row is not ready yet.
     */
    RemoteViews getLoadingView();

    void onCreate();

    void onDestroy();
}
