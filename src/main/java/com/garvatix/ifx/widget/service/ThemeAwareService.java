/*
 * Base for widget services: applies the application's locale, theme and white-label attributes,
 * and builds each widget's RemoteViews from a shared screen layout. Incoming intents go through
 * onStartCommand into handleIntent. That call tracks the known widget ids in currentWidgets,
 * creates default views for new ids, and drops deleted ones. When handleIntent returns true,
 * invalidate partially updates the widgets named in the extras. An optional Dialog is drawn into
 * the overlay area on each invalidate, and a configuration change rebuilds every tracked widget.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.garvatix.Log;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.ifx.widget.inflator.RViewInflater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

abstract public class ThemeAwareService extends JobIntentService implements BaseListener{
	/**
	 * Other actions of this class are built by adding a suffix to this value, so handleIntent
	 * compares it with equals while it checks the dialog and delete actions with contains.
	 */
	public static final String ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE"; 
	public static final String ACTION_PICK_ACTIVITY = "android.intent.action.PICKACTIVITY";

	protected static final String ACTION_DIALOG_SHOW = ACTION_UPDATE+".DIALOG_SHOW";
	protected static final String ACTION_DIALOG_HIDE = ACTION_UPDATE+".DIALOG_HIDE";
	protected static final String ACTION_DIALOG_SELECTED = ACTION_UPDATE+".DIALOG_SELECTED";

	public static final int MIN_UPDATE_TRESHOLD = 3000;
	public static final int UPDATE_TRESHOLD = 30000;

	protected final String TAG = getClass().getSimpleName();
	protected final Handler handler = new Handler(); 
	/**
	 * Starts true. It flips only when onStartCommand sees a mismatch with the application's
	 * background state.
	 */
	protected boolean isPaused = true;
	/**
	 * Ids seen by this service, kept without duplicates by checking before each add. Used to
	 * rebuild views on configuration change.
	 */
	private final List<Integer> currentWidgets = new ArrayList<Integer>();
	/**
	 * When non-null, every invalidate draws this dialog over the widget.
	 */
	protected Dialog dialog;
	private int themeId;
	private AppWidgetProviderInfo localProviderInfo;

	@Override
	public void onCreate() {
		Log.widget(TAG, "onCreate");
		super.onCreate();

		
		IntentFilter configFilter = new IntentFilter();
        configFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver,configFilter);
        
		applyTheme();
		setDefaultView();
	}

	public void onResume() {
		isPaused = false;		
		Log.widget(TAG, "onResume");
	}
	
	public void onPause() {
		isPaused = true;
		Log.widget(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(configReceiver);
		Log.widget(TAG, "onDestroy ");
	}

	//rebuilds the widget views after a configuration change (language, theme)
    public final BroadcastReceiver configReceiver = new BroadcastReceiver(){
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) 
    			{
    				// A snapshot is iterated so that changes to currentWidgets during the loop
    				// cannot break it.
    				Object [] currentWidgetIds = currentWidgets.toArray();
    				for(Object currentWidgetId: currentWidgetIds)
    				{
    					final int a = (Integer)currentWidgetId;
    					// Each widget waits one second on its own thread, then posts back through
    					// handler. The view rebuild and the widget-wide update therefore run on
    					// the handler's thread, once per tracked widget.
    					new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		    					handler.post(new Runnable() {
									@Override
									public void run() {
				    					setDefaultView(a);
				    					WidgetController.getInstance().updateWidgets(ThemeAwareService.this.getApplicationContext());
									}
								});
							}
						}).start();
    				}
    			} 
    		}
    	};
	

	/**
	 * Sets the default locale and theme, then pushes the locale into the resources. After that it
	 * reads the WhiteLabel attributes against the theme just set, hands them to the controller,
	 * and recycles the array once it has been used.
	 */
	protected void applyTheme() {
		TradingApplication application = (TradingApplication)getApplication();
		Locale applicationLocale = application.getApplicationLocale();
		if (applicationLocale!=null) Locale.setDefault(applicationLocale);
		
		this.themeId = application.getThemeId();
		setTheme(themeId);
		Configuration config = new Configuration();
		config.locale=applicationLocale;
		
		
		getBaseContext().getResources().updateConfiguration(config, 
		        getBaseContext().getResources().getDisplayMetrics() ); 
		
		TypedArray whiteLabel = obtainStyledAttributes(R.styleable.WhiteLabel);
		getController().setWhitelabeledParameters(whiteLabel);
		whiteLabel.recycle();
		
		onThemeApply();
	}

	/**
	 * Depends on themeId, which is set only by applyTheme.
	 */
	protected Context getThemedContext() {
		Context currentContext = getApplicationContext();
		ContextThemeWrapper themeWrapper = new ContextThemeWrapper(currentContext, themeId);
		return themeWrapper;
	}

	/**
	 * Looked up once and cached; synchronized so that concurrent callers share a single lookup
	 * result.
	 */
	protected synchronized AppWidgetProviderInfo getProviderInfo() {
		if (localProviderInfo == null)
			localProviderInfo = WidgetController.findAppWidgetProviderInfoForService(getApplicationContext(), this.getClass());
		return localProviderInfo;
	}

	protected ComponentName getProvider() {
		AppWidgetProviderInfo info = getProviderInfo();
		// Null when no provider info matches this service class; getWidgetsIds then reports no
		// widgets.
		return info != null && info.provider != null ? localProviderInfo.provider : null;
	}

	private void setDefaultView() {
		int containerNumbers[] = getWidgetsIds();
		if (containerNumbers == null || containerNumbers.length == 0) {
			Log.w(TAG, "Try to update widgets view, when no widgets present");
			return;
		}
		for (int containerId : containerNumbers) setDefaultView(containerId);
	}

	private  void setDefaultView(int containerId) {
		Log.widget(TAG, "Creating default view ... id:"+containerId);
		if(!this.currentWidgets.contains(containerId))
			this.currentWidgets.add(containerId);
		updateWidgetView(containerId, getDefaultScreenView(containerId));
	}

	abstract RemoteViews getDefaultView(int containerId); 
	
	/**
	 * Puts the subclass's default view inside the base screen, then lets setRemoteAdapter attach
	 * any list adapter.
	 */
	protected RemoteViews getDefaultScreenView(int containerId) {
		RemoteViews dView = getDefaultView(containerId);
		RemoteViews rView = getScreenView();
		rView.removeAllViews(R.id.roott);
		rView.addView(R.id.roott, dView);
		rView = setRemoteAdapter(rView, containerId);
		return rView;
	}


	private RemoteViews getScreenView() {
		return getInflater().inflate(R.layout.widget_base_screen);
	}

	private void updateWidgetView(int containerId, RemoteViews rView) {
		Log.widget(TAG, "Widget view updated id:"+containerId);
		AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
		mgr.updateAppWidget(containerId, rView);
	}

	/**
	 * A partial update merges these actions into the widget's current views instead of replacing
	 * them.
	 */
	private void partiallyUpdateWidget(int containerId, RemoteViews rView) {
		Log.widget(TAG, "Widget view partly updated id:"+containerId);
		AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
		mgr.partiallyUpdateAppWidget(containerId, rView);
	}

	/**
	 * With a dialog, the overlay area is shown and filled with the fade screen and the dialog.
	 * Without one, it is emptied and set to GONE so it takes no space.
	 */
	RemoteViews onWidgetViewUpdate(int containerId, RemoteViews updatedWidgetView) {
		if (dialog != null) {
			updatedWidgetView.setInt(R.id.altScreen, "setVisibility", View.VISIBLE);
			updatedWidgetView = buildDialog(containerId, updatedWidgetView);
		} else {
			updatedWidgetView.removeAllViews(R.id.altScreen);
			updatedWidgetView.setInt(R.id.altScreen, "setVisibility", View.GONE);
		}
		return updatedWidgetView;
	}

	/**
	 * Never returns null; with no provider, the array is empty.
	 */
	protected int[] getWidgetsIds() {
		if (getProvider() != null) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			return mgr.getAppWidgetIds(getProvider());
		}
		return new int[]{};
	}

	/**
	 * Merges the single-id and id-array extras, removing duplicates through a set; the order of
	 * the result is not defined. For example, EXTRA_APPWIDGET_ID 5 with EXTRA_APPWIDGET_IDS {5, 7}
	 * yields two ids, 5 and 7. Returns null for null extras or when no id is found.
	 */
	protected  static int[] getWidgetIds(Bundle extras) {
		if (extras == null) return null;
		Set<Integer> widgetIds = new HashSet<Integer>();
		if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) widgetIds.add(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
		if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
			int ids[] = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (ids != null && ids.length > 0) for (int id : ids) widgetIds.add(id);
		}

		if (widgetIds.size() == 0) return null;
		int i = 0;
		Iterator<Integer> it = widgetIds.iterator();
		int ids[] = new int[widgetIds.size()];
		while (it.hasNext()) {
			ids[i++] = it.next();
		}

		return ids;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent means the system restarted the sticky service without an intent to
		// redeliver.
		if(intent == null)
			return onServiceRestarted();
		
		Log.widget(TAG, "onStartCommand action "+intent.getAction());
		boolean backgroundApp = WidgetController.getInstance().isApplicationBackground(getApplicationContext());
		
		// Calls onResume while the application itself is in the background, and onPause once it is
		// in the foreground. Each is called only when isPaused disagrees with that state.
		if(isPaused && backgroundApp)
		{
			onResume();
		}
		else if(!isPaused && !backgroundApp)
		{
			onPause();
		}
		
		if(handleIntent(intent)) {
			int[] ids = getWidgetIds(intent.getExtras());
			if (ids != null && ids.length > 0) invalidate(ids);
			else Log.w(TAG, "No widget ids provided to handle action");
		}
		return getServiceMode();
	}
	
	/**
	 * Asks for all widgets to be refreshed, then stops the service and returns START_NOT_STICKY so
	 * the system does not restart it again.
	 */
	private int onServiceRestarted(){
		Log.widget(TAG, "onServiceRestart with null intent");
		WidgetController.getInstance().updateWidgets(getApplicationContext());
		stopSelf();
		return Service.START_NOT_STICKY;
	}
	
	public  int getServiceMode() {return Service.START_STICKY;}

	/**
	 * isNewWidget runs first for any intent with an action, so new ids already have default views
	 * before the action is matched. A delete action removes ids from tracking and still returns
	 * false, so no invalidate follows.
	 */
	protected boolean handleIntent(Intent intent) {
		if (intent == null || (intent.getAction() == null)) return false;

		isNewWidget(intent);
		Log.widget(TAG, "handleIntent(Intent intent) in super class");	
		if (intent.getAction().equals(ACTION_UPDATE)) {
			Log.widget(TAG, "Handled - update action");
			return true;
		} else if (intent.getAction().contains(ACTION_DIALOG_HIDE)) {
			dismissDialog();
			Log.widget(TAG, "Handled - hide dialog");
			return true;
		} else if (intent.getAction().contains(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			int ids[] = getWidgetIds(intent.getExtras());
			if (ids == null || ids.length == 0) return false;
			// The cast makes List.remove remove by value; with an int argument it would remove by
			// index.
			for (int id : ids) this.currentWidgets.remove((Object)id);
			Log.widget(TAG, "Handred - widgets removed ids - "+Arrays.toString(ids));
		}
		return false;
	}



	/**
	 * Only positive ids not yet tracked count as new. They are added to currentWidgets before
	 * onNewWidgetInit runs. Returns false only when the intent carries no ids.
	 */
	private boolean isNewWidget(Intent intent) {
		int widgetIds[] = getWidgetIds(intent.getExtras());
		if (widgetIds == null) {
			Log.w(TAG, "No widget ids provided");
			return false;
		}
		List<Integer> newWidgetIds = new ArrayList<Integer>();
		for (int containerId : widgetIds)
			if (!this.currentWidgets.contains(containerId) && containerId > 0) { 
				newWidgetIds.add(containerId);
				this.currentWidgets.add(containerId);
			}
		if (newWidgetIds.size() > 0) {
			int ids[] = new int[newWidgetIds.size()];
			for (int i = 0; i < ids.length; i++) ids[i] = newWidgetIds.get(i);
			Log.widget(TAG, "New widget detected "+Arrays.toString(ids));
			onNewWidgetInit(ids);
		}
		return true;
	}


	protected void onNewWidgetInit(int[] ids) {
		for (int id : ids) setDefaultView(id);
	}

	void invalidate(int containerId) {
		Log.widget(TAG, "Creating update view ... id:"+containerId);
		// A fresh base-screen view carries only the overlay actions, and the partial update
		// applies just those to the existing widget.
		RemoteViews updatedWidgetView = new RemoteViews(ThemeAwareService.this.getPackageName(), R.layout.widget_base_screen);
		updatedWidgetView = onWidgetViewUpdate(containerId, updatedWidgetView);
		partiallyUpdateWidget(containerId, updatedWidgetView);
	}

	void invalidate(final int[] widgetIds) {
		if (widgetIds == null || widgetIds.length == 0) { 
			Log.w(TAG, "Impossible invalidate widget without id");
			return;
		}
		Log.widget(TAG, "Widgets view invalidated ids:"+Arrays.toString(widgetIds));
		for (int containerId : widgetIds) invalidate(containerId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public ComponentName getServiceType() {
		return new ComponentName(getApplicationContext(), getClass());
	}

	public Controller getController() {
		return Controller.getInstance();
	}

	protected RViewInflater getInflater() {
		return new RViewInflater(getThemedContext());
	}

	protected RemoteViews setRemoteAdapter(RemoteViews rView, int containerId) {return rView;};

	protected void onThemeApply() {};

	/**
	 * A list-style popup drawn into the widget's overlay area. Rows are keyed by item text, so
	 * duplicate names share one row view.
	 */
	public class Dialog {
		private String header;
		private List<String> itemNames = new ArrayList<String>();
		private final Map<String, RemoteViews> items = new HashMap<String, RemoteViews>();
		/**
		 * Inflated once per Dialog and refilled on each getDialogView call.
		 */
		final RemoteViews dialog = getInflater().inflate(R.layout.widget_dialog);

		public void setHeader(String header) {
			this.header = header;
		}
		
		/**
		 * Replaces the list of names to show, while rows built by earlier calls stay in the map.
		 */
		public void addItems(List<String>itemNames) {
			this.itemNames=itemNames;
			for (int i = 0; i < itemNames.size(); i++) {
				RemoteViews item = getInflater().inflate(R.layout.widget_dialog_row);
				item.setTextViewText(R.id.text, itemNames.get(i));
				items.put(itemNames.get(i), item);
			}
		}

		/**
		 * Names that were never added are ignored.
		 */
		public void setAction(String item, PendingIntent pIntent) {
			if (!items.containsKey(item)) return;
			items.get(item).setOnClickPendingIntent(R.id.text, pIntent);
		}


		/**
		 * The container is cleared first so repeated builds do not stack rows. A row's separator
		 * is turned on only when another row follows it, so the last row added in a build gets no
		 * separator from that build.
		 */
		RemoteViews getDialogView() {
			dialog.removeAllViews(R.id.dialog);
			if (header != null) addHeader();
			RemoteViews prevItem = null;;
			for (int i = 0; i < itemNames.size(); i++) {
				if (prevItem != null) {
					enableSeparator(prevItem);
				}
				prevItem = this.items.get(itemNames.get(i));
				dialog.addView(R.id.dialog, prevItem);
			}
			return dialog;
		}
		
		private void addHeader() {
			if (header == null) return;
			RemoteViews headerItem = getInflater().inflate(R.layout.widget_dialog_header);
			headerItem.setTextViewText(R.id.header, this.header);
			dialog.addView(R.id.dialog, headerItem);
		}
		
		private void enableSeparator(RemoteViews item) {
			item.setInt(R.id.separator, "setVisibility", View.VISIBLE);
		}
		
	}

	/**
	 * Puts a fade screen behind the dialog. Tapping the fade screen sends ACTION_DIALOG_HIDE with
	 * the widget id back to this service, and handleIntent clears dialog when it receives it.
	 * Using the widget id as the request code keeps each widget's PendingIntent separate. Requires
	 * dialog to be non-null.
	 */
	protected RemoteViews buildDialog(int containerId, RemoteViews rView) {
		RemoteViews fadeScreen = getInflater().inflate(R.layout.widget_fade_screen);
		Intent intent = new Intent();
		intent.setComponent(getServiceType());
		intent.setAction(ThemeAwareService.ACTION_DIALOG_HIDE);		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, containerId);
		fadeScreen.setOnClickPendingIntent(R.id.fade_screen, PendingIntent.getService(getApplicationContext(), containerId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		rView.removeAllViews(R.id.altScreen);
		rView.addView(R.id.altScreen, fadeScreen);
		rView.addView (R.id.altScreen, dialog.getDialogView());
		Log.widget(TAG, "Dialog builded and added to widget view");
		return rView;
	}

	protected abstract int getLayoutId();

	protected void showDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	protected void dismissDialog() {
		this.dialog = null;		
	}
	
	@Override
	public void handleException(ApiException e, byte code) {} 

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onError(Throwable e) {}

	@Override
	public void showLatencyWarning() {}

	@Override
	public void logIn(int responseCode, String responseText) {}

}
