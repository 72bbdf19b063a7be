/*
 * Feeds a widget's remote list by forwarding each RemoteViewsFactory call to a list adapter held
 * by a bound local ThemeAwareListService. The service is bound lazily from onDataSetChanged, and
 * the ServiceConnection fills mLink once the binder arrives. Until then, and after onDestroy or a
 * disconnect, every getter falls back to a neutral value: 0, false or null. A widget id selects a
 * per-widget adapter; without one, the service's shared adapter is used.
 */
package com.garvatix.ifx.widget.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garvatix.Log;
import com.garvatix.ifx.widget.adapter.RemoteListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

class VirtualFactory implements RemoteViewsService.RemoteViewsFactory {
    
    private final String TAG = getClass().getSimpleName();
    
    private final Context mContext;    
    /**
     * -1 means no widget id was given, so getAdapter asks the service for its shared adapter
     * instead of a per-widget one.
     */
    private int mWidgetId = -1;
    /**
     * Written only by the connection callbacks and onDestroy. getAdapter copies it into a local
     * first, so a reset to null between the check and the call cannot throw.
     */
    private ThemeAwareListService mLink;
    
    /**
     * Set true as soon as bindService succeeds, before the connection callback runs, so repeated
     * onDataSetChanged calls do not bind a second time while waiting.
     */
    private final AtomicBoolean mBound = new AtomicBoolean(false);
    /**
     * The service class bound in bind(). Its binder must be a ThemeAwareListService.LocalBinder,
     * or the cast in onServiceConnected throws ClassCastException.
     */
    private final Class mBoundService;

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            com.garvatix.Log.widget(TAG, "Connected to update service: " + className.flattenToString());
            final ThemeAwareListService.LocalBinder binder = (ThemeAwareListService.LocalBinder) service;
            mLink = binder.getService();           
            mBound.set(true);            
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the link cleared, every getter returns its default until the service connects
            // again.
            mLink = null;
            Log.widget(TAG, "Disconnected from update service: " + className.flattenToString());
            mBound.set(false);
        }
    };

    VirtualFactory(Class boundService, Context context) {
        mBoundService = boundService;
        mContext = context;
    }
    
    VirtualFactory(Class boundService, Context context, int widgetId) {
        mWidgetId = widgetId;
        mBoundService = boundService;
        mContext = context;
    }

    @Override
    public int getCount() {
        int count = 0;
        RemoteListAdapter adapter = getAdapter();
        if (null != adapter) {
            count = adapter.getCount();        
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        long itemId = 0;
        RemoteListAdapter adapter = getAdapter();
        // Only the upper bound is checked. An unbound service or a position past the end yields id
        // 0.
        if (null != adapter && position < adapter.getCount()){
            itemId = adapter.getItemId(position);            
        }
        return itemId;
    }

    @Override
    public RemoteViews getLoadingView() {
        RemoteViews loadingView = null;
        final RemoteListAdapter adapter = getAdapter();
        if (null != adapter) {        
            loadingView = adapter.getLoadingView();
        }
        return loadingView;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = null;
        final RemoteListAdapter adapter = getAdapter();
        if (null != adapter && position < adapter.getCount()) {
            rv = adapter.getViewAt(position);
        }
        return rv;
    }

    @Override
    public int getViewTypeCount() {
        int vtc = 0;
        final RemoteListAdapter adapter = getAdapter();
        if (null != adapter) {
            vtc = adapter.getViewTypeCount();
        }
        return vtc;
    }

    @Override
    public boolean hasStableIds() {
        boolean sid = false;
        final RemoteListAdapter adapter = getAdapter();
        if (null != adapter) {
            sid = adapter.hasStableIds();
        }
        return sid;
    }

    @Override
    public void onCreate() {
        // do nothing here
    }

    @Override
    public void onDataSetChanged() {
        // The first call usually only starts binding, so counts stay 0 until the connection
        // arrives and the list data changes again.
        com.garvatix.Log.widget(TAG, "onDataSetChanged called. Binding to update service: " + mBoundService.getName());
        if (!mBound.get()) bind();
    }

    @Override
    public void onDestroy() {
        com.garvatix.Log.widget(TAG, "onDestroy called.");
        // mBound is left as it is, so a later onDataSetChanged does not rebind while it is still
        // true.
        mLink = null;
    }

    private RemoteListAdapter getAdapter() {
        RemoteListAdapter adapter = null;
        final ThemeAwareListService link = mLink;
        if (mWidgetId == -1) {
            if (null != link) {
                adapter = link.getListAdapter(); 
            }
        } else {
            if (null != link) {
                adapter = link.getListAdapter(mWidgetId);
            }
        }        
        return adapter;
    }

    void bind() {
        Log.w(TAG, "bind to position service");
        // BIND_WAIVE_PRIORITY keeps this binding from raising the service's process priority.
        // Without BIND_AUTO_CREATE, the bind does not create the service, so the connection
        // arrives only once it is running.
        final boolean bound = mContext.bindService(new Intent(mContext, mBoundService), mConnection,
                Context.BIND_WAIVE_PRIORITY);
        // A false result leaves mBound false, so the next onDataSetChanged tries again.
        mBound.set(bound);
        if (!bound) com.garvatix.Log.widget(TAG, "Can't bind to update service: " + mBoundService.getName());
    }

    void unBind() {
        // Guards unbindService, which throws IllegalArgumentException for a connection that is not
        // bound.
        if (mBound.get()) {
            mBound.set(false);
            mContext.unbindService(mConnection);
            Log.w(TAG, "unbind from position service");
        }
    }

}
