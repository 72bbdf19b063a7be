package com.garvatix.ifx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.app.JobIntentService;

import com.android.internal.widget.IRemoteViewsFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsListView;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The test as the home screen that hosts the app's widgets and as the system that runs the services the app starts,
 * stops, binds and enqueues work for. Robolectric only records those requests, keeps no partial widget updates, drops
 * a JobIntentService's work and connects no widget list to its RemoteViewsService: the shadows below (for a test
 * class's @Config) do what the home screen and the system do there.
 */
public final class WidgetHost {

	private WidgetHost() {
	}

	/** Widget ids, new for each widget: RemoteViewsService keeps a list's factory per widget for the process. */
	private static int lastWidgetId = 1000;
	/** The app's running services by component (one instance each, as on a device), and their binders by intent. */
	private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private static final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
	/** Work enqueued for a JobIntentService: its component and the work's intent. */
	private static final List<Object[]> enqueuedWork = new ArrayList<>();
	private static int startId;
	/** Widget lists the home screen connects to their services once the system has run them. */
	private static final List<RemoteList> connecting = new ArrayList<>();

	/** The user presses Home: screen pauses and stops, and the launcher is the top task (the app is in the background). */
	public static void pressHome(ActivityController<? extends Activity> screen) {
		screen.pause().stop();
		ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
		launcher.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(List.of(launcher));
	}

	/**
	 * As the home screen when the user places a widget of provider: binds a new id to it, then opens the configure
	 * activity its provider info (the manifest's xml) names, which makes the first update, or else asks the provider to
	 * draw it; the id.
	 */
	public static int addWidget(Class<? extends BroadcastReceiver> provider) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager host = shadowOf(manager);
		// a full update replaces the widget's view, as on a home screen (whose view is attached to its host view)
		host.setAlwaysRecreateViewsDuringUpdate(true);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		XmlResourceParser xml = app.getResources().getXml(app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA)
				.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
		info.configure = configure == null ? null : new ComponentName(app, configure);
		if (manager.getInstalledProviders().stream().noneMatch(p -> info.provider.equals(p.provider)))
			host.addInstalledProvider(info);
		int id = ++lastWidgetId;
		host.bindAppWidgetId(id, info.provider);
		if (info.configure != null)
			app.startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		else
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		return id;
	}

	/** The widget's view as the home screen shows it now (a full update makes a new one), after the system ran the app's services. */
	public static View widgetView(int id) {
		runServices();
		View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
		if (view != null) {
			view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 1000, 800);
			preDraw(view);
		}
		return view;
	}

	/**
	 * Host fix: the pre-draw pass a home screen's window runs on its views before it draws them (a single-line text
	 * brings its text into view there); the widget's views here are in no window, so each keeps its listeners.
	 */
	private static void preDraw(View view) {
		view.getViewTreeObserver().dispatchOnPreDraw();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			preDraw(((ViewGroup) view).getChildAt(i));
	}

	/** The first view under a widget's view root, shown there (it and its parents visible), whose whole text matches regex; or null. */
	public static View shownText(View root, String regex) {
		if (root == null || root.getVisibility() != View.VISIBLE)
			return null;
		if (AppHost.text(root).matches(regex))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = shownText(((ViewGroup) root).getChildAt(i), regex);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The row of the widget's list (R.id.list) that shows all texts (regexes), or null. */
	public static View listRow(int widget, String... texts) {
		View view = widgetView(widget);
		ListView list = view == null ? null : view.findViewById(R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			boolean all = true;
			for (String t : texts)
				all &= shownText(row, t) != null;
			if (all)
				return row;
		}
		return null;
	}

	/**
	 * The system's part, to call while waiting: stops, starts (onStartCommand) and creates the app's own services as the
	 * app asked, connects the home screen's new widget lists, and runs the work enqueued for a JobIntentService (in a
	 * service created for it unless it runs). Robolectric also lists a bindService among the started services: an
	 * intent without an action, which is no start.
	 */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; )
			stop(stop.getComponent());
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
			ComponentName component = start.getComponent();
			boolean running = services.containsKey(component);
			if (start.getAction() == null || service(component, start) == null)
				continue;
			services.get(component).withIntent(start).startCommand(0, ++startId);
			// what binds to it gets its binder
			Intent bind = new Intent().setComponent(component);
			IBinder binder = running ? null : bind(bind);
			if (binder != null)
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
		}
		while (!connecting.isEmpty())
			connecting.remove(0).refresh();
		while (!enqueuedWork.isEmpty()) {
			Object[] work = enqueuedWork.remove(0);
			boolean running = services.containsKey((ComponentName) work[0]);
			try {
				java.lang.reflect.Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
				onHandleWork.setAccessible(true);
				onHandleWork.invoke(service((ComponentName) work[0], (Intent) work[1]), work[1]);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			if (!running)
				stop((ComponentName) work[0]);
		}
	}

	/**
	 * The app's services end: as on Android 8 and later a minute after the app left the screen, when the system stops
	 * the services it started, and the home screen unbinds its idle widget lists, which ends theirs. Also for @After.
	 */
	public static void stopServices() {
		runServices();
		for (ComponentName component : new ArrayList<>(services.keySet()))
			stop(component);
	}

	private static void stop(ComponentName component) {
		ServiceController<? extends Service> s = services.remove(component);
		if (s == null)
			return;
		if (s.get() instanceof RemoteViewsService)
			s.unbind();
		s.destroy();
		binders.keySet().removeIf(i -> component.equals(i.getIntent().getComponent()));
	}

	/** The running service of component (created for intent if it is not running), or null for a service the manifest doesn't declare. */
	private static Service service(ComponentName component, Intent intent) {
		ServiceController<? extends Service> s = services.get(component);
		if (s == null) {
			if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(new Intent().setComponent(component), 0) == null)
				return null;
			try {
				s = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(component, s);
		}
		return s.get();
	}

	/** Binds intent's service as the system does: one onBind for each distinct intent. */
	private static IBinder bind(Intent intent) {
		Intent.FilterComparison key = new Intent.FilterComparison(intent);
		if (!binders.containsKey(key))
			binders.put(key, service(intent.getComponent(), intent).onBind(intent));
		return binders.get(key);
	}

	/**
	 * Host fix: a home screen merges a partial update into the widget's view and refreshes a list when told its data
	 * changed, on its main thread (the app's threads tell it).
	 */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			for (int id : ids)
				new Handler(Looper.getMainLooper()).post(() -> {
					if (getViewFor(id) != null)
						views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
				});
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
			partiallyUpdateAppWidget(new int[]{id}, views);
		}

		@Implementation
		protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
			for (int id : ids)
				new Handler(Looper.getMainLooper()).post(() -> {
					View list = getViewFor(id) == null ? null : getViewFor(id).findViewById(viewId);
					// a list not connected yet loads once it is
					if (list instanceof AbsListView && ((AbsListView) list).getAdapter() instanceof RemoteList
							&& ((RemoteList) ((AbsListView) list).getAdapter()).connected)
						((RemoteList) ((AbsListView) list).getAdapter()).refresh();
				});
		}

		@Implementation
		protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
			notifyAppWidgetViewDataChanged(new int[]{id}, viewId);
		}
	}

	/**
	 * Host fix: a widget's list gets its rows from the RemoteViewsService its RemoteViews name, as a home screen's list
	 * does (HostListView is the same for a ListView, whose shadow must be one too).
	 */
	@Implements(AbsListView.class)
	public static class HostList extends ShadowAbsListView {

		@RealObject
		private AbsListView list;

		@Implementation
		protected void setRemoteViewsAdapter(Intent intent, boolean isAsync) {
			RemoteList rows = new RemoteList(intent);
			list.setAdapter(rows);
			// the home screen loads the list once it has connected to the list's service: after the services started
			connecting.add(rows);
		}
	}

	@Implements(ListView.class)
	public static class HostListView extends HostList {
	}

	/** A widget list's rows: the RemoteViews its service's factory gave at the last load, applied as the home screen does. */
	private static class RemoteList extends BaseAdapter {
		private final Intent service;
		private boolean connected;
		private final List<RemoteViews> rows = new ArrayList<>();

		RemoteList(Intent service) {
			this.service = service;
		}

		/** Loads the rows from the list's service, bound (again, if it ended) as a home screen binds it to load. */
		void refresh() {
			connected = true;
			try {
				IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(bind(service));
				factory.onDataSetChanged();
				rows.clear();
				for (int i = 0; i < factory.getCount(); i++)
					rows.add(factory.getViewAt(i));
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout row = new FrameLayout(parent.getContext());
			if (rows.get(position) != null)
				row.addView(rows.get(position).apply(parent.getContext(), row));
			return row;
		}
	}

	/** Host fix: keeps the work a JobIntentService enqueues (Robolectric's JobScheduler drops it) for runServices. */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

		@Implementation
		@Override
		public int enqueue(JobInfo job, JobWorkItem work) {
			enqueuedWork.add(new Object[]{job.getService(), work.getIntent()});
			return super.enqueue(job, work);
		}
	}
}
