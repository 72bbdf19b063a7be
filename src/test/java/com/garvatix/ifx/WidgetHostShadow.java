package com.garvatix.ifx;

import android.appwidget.AppWidgetManager;
import android.database.DataSetObservable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowRemoteViewsAdapter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix for widget tests (@Config(shadows = {WidgetHostShadow.class, WidgetHostShadow.RemoteList.class})): the
 * home screen's part that Robolectric's AppWidgetManager leaves out, as no widget service is behind it. As a host
 * does, on its main thread: a partial update is applied to the widget's view, and a change of a widget's list reaches
 * the list's adapter.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {

	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		for (int id : appWidgetIds)
			new Handler(Looper.getMainLooper()).post(() -> {
				if (getViewFor(id) != null)
					views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
			});
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		partiallyUpdateAppWidget(new int[]{appWidgetId}, views);
	}

	@Implementation
	protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
		for (int id : appWidgetIds)
			new Handler(Looper.getMainLooper()).post(() -> {
				View list = getViewFor(id) == null ? null : getViewFor(id).findViewById(viewId);
				if (list instanceof AdapterView && ((AdapterView<?>) list).getAdapter() instanceof BaseAdapter)
					((BaseAdapter) ((AdapterView<?>) list).getAdapter()).notifyDataSetChanged();
			});
	}

	/**
	 * A widget list's adapter as a device's: it counts the loading row's view type besides its factory's, a change
	 * reaches its factory (onDataSetChanged) and then its list, and its rows are collection items, whose fill-in
	 * intents a tap sends through the list's template. Robolectric's does none of these (a factory of no view types
	 * made the list throw).
	 */
	@Implements(className = "android.widget.RemoteViewsAdapter", isInAndroidSdk = false)
	public static class RemoteList extends ShadowRemoteViewsAdapter {

		@RealObject
		private BaseAdapter real;

		@Implementation
		@Override
		protected int getViewTypeCount() {
			return super.getViewTypeCount() + 1;
		}

		@Implementation
		@Override
		protected void notifyDataSetChanged() {
			if (factory() != null)
				factory().onDataSetChanged();
			super.notifyDataSetChanged();
			ReflectionHelpers.<DataSetObservable>getField(real, "mDataSetObservable").notifyChanged();
		}

		@Implementation
		@Override
		protected View getView(int position, View convertView, ViewGroup parent) {
			RemoteViews row = factory().getViewAt(position);
			row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			return row.apply(parent.getContext(), parent);
		}

		private RemoteViewsService.RemoteViewsFactory factory() {
			Object adapter = ReflectionHelpers.getField(this, "adapter");
			return adapter == null ? null : ReflectionHelpers.getField(adapter, "val$remoteViewsFactory");
		}
	}
}
