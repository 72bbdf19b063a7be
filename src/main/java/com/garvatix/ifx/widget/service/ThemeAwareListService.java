/*
 * Keeps a scrollable list in each home-screen widget of the provider tied to its own adapter, and
 * turns that adapter's data changes into widget refreshes. Each widget id gets one lazily created
 * observer, which is registered on whichever adapter is currently set for that id. The observer
 * throttles refreshes and passes them to dataSetChange or to the base class's invalidate. A
 * refresh-button click, a bind or a resume calls requestData. The three UI flags are only stored
 * here, with getters for reading them back.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.widget.adapter.RemoteListAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class ThemeAwareListService extends ThemeAwareService {
	/**
	 * Written only by requestData and the public setters below, and read back through the matching
	 * getters.
	 */
	private boolean indicatorVisible = false;
	private boolean navPanelVisible = true;
	private boolean indicatorEmpty = false;

	public static final String ACTION_REFRESH = ACTION_UPDATE + ".REFRESH";
	private final AdapterHelper mAdapterHelper = new AdapterHelper(); 

	protected final IBinder mBinder = new LocalBinder();

	
    /**
     * Lets a client bound in the same process reach this service instance directly.
     */
    class LocalBinder extends Binder {
    	public ThemeAwareListService getService() {
            return ThemeAwareListService.this;
        }
    }
	
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.widget(TAG, "onBind");
		requestData(true);
		return mBinder;
	}


	@Override
	public boolean onUnbind(Intent intent) {
		Log.widget(TAG, "onUnbind");
		return super.onUnbind(intent);
	}


	@Override
	public synchronized void onDestroy() {
		int containerIds[] = getWidgetsIds();
		if (containerIds != null && containerIds.length > 0)
		for (int containerId : containerIds) {
			ListAdapter source = getListAdapter(containerId);
			if (source == null) {
				Log.w(TAG, "No adapter found for widget id:"+containerId+", impossible to unregister observer");
			} else {
				DataSetObserver observer = getDataObserver(containerId);
				if (observer != null)
					source.unregisterDataSetObserver(observer);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		requestData(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		requestData(false);
	}

	/**
	 * The base version ignores forceUpdate and only moves the flags into a loading state: empty
	 * view off, indicator on, navigation panel hidden.
	 */
	protected void requestData(boolean forceUpdate) {
		setEmptyView(false);
		setLoadingIndicatorVisible(true);
		setNavPanelVisible(false);
	}

	@Override
	RemoteViews getDefaultView(int containerId) {
		RemoteViews rView = getInflater().inflate(getLayoutId());
		Intent intent = new Intent(this, this.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(ACTION_REFRESH);
		
		AppWidgetManager mgr= AppWidgetManager.getInstance(getApplicationContext());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(getProvider()));
		
		// Using containerId as the request code keeps one PendingIntent per widget, so
		// FLAG_UPDATE_CURRENT does not overwrite another widget's intent.
		rView.setOnClickPendingIntent(R.id.WidgetRefreshButton, PendingIntent.getService(getApplicationContext(), containerId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		PendingIntent defWidgetActionIntent = getDefaultWidgetAction(containerId);
		rView.setOnClickPendingIntent(com.dralevan.investforex.R.id.indicator, defWidgetActionIntent);
		rView.setOnClickPendingIntent(android.R.id.empty, defWidgetActionIntent);

		rView.setPendingIntentTemplate(R.id.list, getPendingIntentTemplate(containerId));

		
		return rView;
	}

	protected void enableNavPanelIfPossible(RemoteViews rView) {
		// INVISIBLE rather than GONE keeps the panel's space in the layout while it is hidden.
		rView.setInt(R.id.navigationContainer, "setVisibility", isNavPanelVisible()?View.VISIBLE:View.INVISIBLE);
	} 

	public abstract PendingIntent getDefaultWidgetAction(int containerId);

	public abstract PendingIntent getWidgetAction(int containerId);
	
	@Override
	protected boolean handleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) return false;
		else if (ACTION_REFRESH.equals(intent.getAction())) {
			requestData(true);
			Log.widget(TAG, "Handled - widget refresh action "+intent.getAction());
			return true;
		}
		return super.handleIntent(intent);
	}
	
	

	@Override
	protected RemoteViews setRemoteAdapter(RemoteViews rView, int containerId) {
		// Connects the list view of widget containerId to the list service named by
		// getListViewIntent.
		rView.setRemoteAdapter(containerId, R.id.list, getListViewIntent(containerId));
		return rView;
	}

	Intent getListViewIntent(int containerId) {
		Intent intent = new Intent(getApplicationContext(), getProxyServiceClass());
		// Intents that differ only in extras count as equal, so the id is put into the action to
		// keep each widget's intent distinct. For example, id 12 gives ACTION_UPDATE + ".ID_12".
		intent.setAction(ACTION_UPDATE+".ID_"+containerId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, containerId);
		return intent;
	}
	
	protected abstract Class getProxyServiceClass();
	

	public synchronized RemoteListAdapter getListAdapter(int widgetId) {
		return mAdapterHelper.getListAdapter(widgetId);
	}

	/**
	 * Returns the adapter of the first widget id reported for the provider, or null when there are
	 * no widgets.
	 */
	public synchronized RemoteListAdapter getListAdapter() {
		return mAdapterHelper.getListAdapter();
	}

	public synchronized void setListAdapter(int widgetId, RemoteListAdapter adapter) {
		Log.widget(TAG, "Set adapter for widget "+widgetId);
		mAdapterHelper.setListAdapter(widgetId, adapter);
	}

	/**
	 * Marks both the root and the list views of the widget as changed so the host reloads their
	 * data; negative ids are refused.
	 */
	protected void dataSetChange(int widgetId) {
		if (widgetId < 0) {
			Log.w(TAG, "Impossible notify dataset change without widget id");
			return;
		}

		AppWidgetManager.getInstance(getApplicationContext()).notifyAppWidgetViewDataChanged(new int[]{widgetId}, R.id.root);
		AppWidgetManager.getInstance(getApplicationContext()).notifyAppWidgetViewDataChanged(new int[]{widgetId}, R.id.list);
		Log.widget(TAG, "Remote list notified - id:"+widgetId);
	}

	/**
	 * Holds one adapter and one observer per widget id. An observer is created once and then
	 * reused when a new adapter is set for the same id.
	 */
	private class AdapterHelper {
		private final Map<Integer, RemoteListAdapter> mAdapters = new HashMap<Integer, RemoteListAdapter>();
		private final Map<Integer, DataSetObserver> mObservers = new HashMap<Integer, DataSetObserver>();

		public synchronized RemoteListAdapter getListAdapter(int widgetId) {
			return mAdapters.get(widgetId);
		}

		public synchronized RemoteListAdapter getListAdapter() {
			int ids[] = getWidgetsIds();
			return ids.length == 0 ? null : mAdapters.get(ids[0]);
		}

		/**
		 * The widget's single observer is removed from the old adapter before it is registered on
		 * the new one, so it stays attached only to the current adapter. adapter must be non-null.
		 */
		public synchronized void setListAdapter(int widgetId, RemoteListAdapter adapter) {
			if (mAdapters.containsKey(widgetId)) {
				Log.widget(TAG, "Unregister observer from old data adapter");
				mAdapters.get(widgetId).unregisterDataSetObserver(getDataObserver(widgetId));
			}
			mAdapters.put(widgetId, adapter);
			Log.widget(TAG, "Register observer for new adapter");
			adapter.registerDataSetObserver(getDataObserver(widgetId));
		}

		DataSetObserver getDataObserver(int widgetId) {
			if (!mObservers.containsKey(widgetId)) {
				mObservers.put(widgetId, new RemoteViewsListObserver(widgetId));
				Log.widget(TAG, "Data observer created.");
			}
			return mObservers.get(widgetId);
		}
	}

	/**
	 * Throttles list refreshes. The wait between accepted changes starts at 0 and grows by 3000 ms
	 * after each accepted change, up to UPDATE_LIST_THRESHOLD. The wait only grows.
	 */
	private class RemoteViewsListObserver extends DataSetObserver {
		private static final int UPDATE_LIST_THRESHOLD = 30000;
		private long lastUpdateTime = 0;
		private int currentThreshold = 0;
		private final int widgetId; 

		
		RemoteViewsListObserver(int widgetId) {
			this.widgetId = widgetId;
		}
		

		@Override
		public void onChanged() {
			long now = System.currentTimeMillis();
			// With changes at 0 ms, 2000 ms and 3500 ms: the first passes and the wait becomes
			// 3000; the second falls inside 0+3000 and is dropped; the third passes and the wait
			// becomes 6000. A dropped change is not replayed later by this observer.
			if (now < (lastUpdateTime+currentThreshold)) return;
			if (currentThreshold < UPDATE_LIST_THRESHOLD) currentThreshold+=3000;
			lastUpdateTime = now;
			Log.widget(TAG, "Widget id:"+widgetId+" dataset change update at " + lastUpdateTime);
			ThemeAwareListService.this.dataSetChange(widgetId);
		}


		@Override
		public void onInvalidated() {
			// Invalidation triggers only a partial redraw of the widget's overlay area, with no
			// list reload.
			ThemeAwareListService.this.invalidate(widgetId);
		}
	}

	DataSetObserver getDataObserver(int containerNumber) {
		return mAdapterHelper.getDataObserver(containerNumber);
	}

	public SessionSettings getSessionSettings() {
		return getController().getApplication().getSessionSettings();
	}

	public void setLoadingIndicatorVisible(boolean visible) {
		Log.widget(TAG, "indicator "+(visible?"visible":"invisible"));
		this.indicatorVisible = visible;
	}

	public void setNavPanelVisible(boolean navPanelVisible) {
		this.navPanelVisible = navPanelVisible;
	}

	public void setEmptyView(boolean isEmpty) {
		this.indicatorEmpty = isEmpty;
	}

	public boolean isLoadingIndicatorVisible() {
		return indicatorVisible;
	}

	public boolean isNavPanelVisible() {
		return navPanelVisible;
	}

	public boolean isEmptyView() {
		return this.indicatorEmpty;
	}

	/**
	 * Supplies the click template that list rows fill in.
	 */
	protected PendingIntent getPendingIntentTemplate(int containerNumber) {
		// With request code 0 and an Intent limited to this package, every widget shares this same
		// template unless a subclass overrides it.
		return PendingIntent.getActivity(this, 0, new Intent().setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
	}


}
