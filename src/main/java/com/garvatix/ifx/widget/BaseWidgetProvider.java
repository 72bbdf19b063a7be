/*
 * Receives app widget broadcasts and turns them into service work. Updates and deletions go to a
 * login service or to the widget's own service, chosen by login state; enable and disable register
 * or unregister receivers through WidgetSupportedService. The widget's service name comes from the
 * @Widget annotation on the concrete subclass or one of its superclasses. Incoming ids are merged
 * from both id extras, and for updates they are filtered against the ids the AppWidgetManager
 * currently holds for this provider before onUpdate runs.
 */
package com.garvatix.ifx.widget;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvatix.Log;
import com.garvatix.ifx.widget.service.LoginService;
import com.garvatix.ifx.widget.service.NewsService;
import com.garvatix.ifx.widget.service.PositionService;
import com.garvatix.ifx.widget.service.SinglePositionService;
import com.garvatix.ifx.widget.service.WidgetSupportedService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Widget base provider; classes extending it act as receivers and
 * should be declared in the manifest with a <receiver > tag.
 */
public abstract class BaseWidgetProvider extends BroadcastReceiver
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Receive action and call onEnable,onDisables,onDelete,onUpdate methods correspond action
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent is ignored.
        if (intent == null)
        {
            return;
        }

        Log.widget(TAG, "onReceive action " + intent.getAction());
        String action = intent.getAction();
        
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
        {
            // Example: extras with id 5 and ids [5, 7] give {5, 7}. If the manager holds [7, 9]
            // for this provider, only 7 reaches onUpdate, and nothing is sent when the
            // intersection is empty.
            int[] receivedIds = getWidgetIds(intent.getExtras());
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] validIds = getValidIds(receivedIds, getAllWidgetId(mgr));
            if (validIds.length > 0)
            {
               onUpdate(context, validIds);
            }
        }
        else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            int[] deletedids = getWidgetIds(intent.getExtras()); 
            // Unlike updates, deleted ids are not checked against the manager's current list
            // before being forwarded.
            if ( deletedids == null || deletedids.length != 0)
            {
                onDeleted(context, deletedids);
            }
        }
        else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action))
        {
            onEnabled(context);
        }
        else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action))
        {
            onDisabled(context);
        }
    }
    
    
    /**
     * Provide widget ids, which is valid, compared to widget list from a widget manager  
     * 
     * @param receivedIds
     * @param providerIds
     * @return
     */
    private int[] getValidIds(int[] receivedIds, int[] providerIds)
    {
        // Returns the intersection of both arrays as a new array. The set removes duplicates, and
        // the order is whatever the HashSet iteration gives. A null or empty input on either side
        // is logged and yields an empty array, never null.
        if(receivedIds != null && receivedIds.length != 0)
        {
            if(providerIds != null && providerIds.length != 0)
            {
                Set<Integer> idSet = new HashSet<Integer>();
            
                for(int provid : providerIds)
                {
                    for (int recid : receivedIds)
                    {
                        if(provid == recid)
                        {
                            idSet.add(recid);
                        }
                    }
                }
                
                // Copies the set into a primitive array because onUpdate and the AppWidgetManager
                // calls take int[].
                int[] ids = new int[idSet.size()];
                int i = 0;
                Iterator<Integer> iter = idSet.iterator();
                while(iter.hasNext())
                {
                ids[i++] = iter.next();
                }
                Log.d(TAG, "Valid ids to update " + Arrays.toString(ids));
                return ids;
            }
            else
            {
                Log.w(TAG, "No widget find for this provider");
                return new int[]{};
            }
        }
        else
        {
            Log.e(TAG, "Set widget ids to intent, impossible update widget with no id detected");
            return new int[]{};
        }
        
        
    }
    
    private int[] getAllWidgetId(AppWidgetManager mgr)
    {
        // Built from the runtime subclass, so each provider subclass gets only its own widget ids.
        ComponentName componentName = new ComponentName(getClass().getPackage().getName(), getClass().getName());
        return mgr.getAppWidgetIds(componentName);
    }
    
    /**
     * @param context
     * @return true if service is running, false otherwise
     */
    private boolean isServiceRunning(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans all running services and compares each class name with the annotated service name
        // from getService.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (getService().equals(info.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
    

    
    /**
     * Merges the single EXTRA_APPWIDGET_ID and the EXTRA_APPWIDGET_IDS array into one deduplicated
     * array. It returns null, not an empty array, when the bundle is null or holds no ids, and
     * getValidIds treats that as no ids.
     */
    private int[] getWidgetIds(Bundle exra)
    {
        if(exra == null)
            return null;
        
        Set<Integer> ids = new HashSet<Integer>();
        
        if(exra.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
        {
            int id = exra.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            ids.add(id);
        }
        if (exra.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        {
            int[] appwidgetIds =exra.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if(appwidgetIds != null && appwidgetIds.length > 0)
            {
                for (int id : appwidgetIds)
                {
                    ids.add(id);
                }
            }
        }
        
        if(ids.size() == 0)
            return null;
        
        int[] data = new int[ids.size()];
        int i = 0;
        Iterator<Integer> iter = ids.iterator();
        while(iter.hasNext())
        {
            data[i++] = iter.next();
        }
        Log.d(TAG, "Extracted widget ids from intent " + Arrays.toString(data));
        return data;
    }
    
    
    /**
     * Runs on ACTION_APPWIDGET_ENABLED and asks WidgetSupportedService to register receivers.
     */
    public void onEnabled(Context context)
    {
        Log.widget(TAG, "onEnabled");
        registerReceiver(context);
    }
    
    /**
     * Unregisters receivers first, then stops the widget's own service only if it is currently
     * running.
     */
    public void onDisabled(Context context)
    {
        Log.widget(TAG, "onDisabled");
        unregisterReceiver(context);
        
        if (isServiceRunning(context))
        {
            stopService(context, new ComponentName(context, getService()));
        }
    }
    
    private void registerReceiver(Context context)
    {
        startSupportedService(context, "action.receivers.register");
    }
    
    private void unregisterReceiver(Context context)
    {
        startSupportedService(context, "action.receivers.unregister");
    }
    
    /**
     * Hands the action to WidgetSupportedService through enqueueWork, passing this provider's
     * flattened component name in the customInfo extra.
     */
    private void startSupportedService(Context context, String action)
    {
        ComponentName component = new ComponentName(getClass().getPackage().getName(), getClass().getName());
        Intent intent = new Intent(context, WidgetSupportedService.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("customInfo", component.flattenToString());
        intent = intent.setComponent(component);

        WidgetSupportedService.enqueueWork(context,intent);
    }
    
    /**
     * Action on widget update
     * 
     * @param context actual context
     * @param widgetId  widget id for update
     */
    public void onUpdate(Context context, int[] widgetId)
    {
        Log.widget(TAG, "onUpdate");
        // Guards direct calls that pass an empty array; a null array would throw
        // NullPointerException here.
        if (widgetId.length == 0)
        {
            return;
        }
        // Receivers are registered on every update as well, not only in onEnabled.
        startService(context, widgetId, AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
        registerReceiver(context);
    }
    
    /**
     * Action on widget delete
     * 
     * @param context actual context
     * @param widgedId widget id for delete
     */
    public void onDeleted(Context context, int[] widgedId)
    {
        Log.widget(TAG, "onDeleted");
        startService(context, widgedId, AppWidgetManager.ACTION_APPWIDGET_DELETED);
    }
    
    /**
     * Start service depends onto actual state of application
     * 
     * @param context
     * @param widgedId
     * @param appWidgetUpdate
     */
    public void startService(Context context, int[] widgedId, String appWidgetUpdate )
    {
        // Sends the action and ids to LoginService when no user is logged in, otherwise to the
        // service named by @Widget, and afterwards stops the other of the two services.
        Intent intent = new Intent();
        if (!WidgetController.getInstance().isLoggedIn())
        {
            intent.setAction(appWidgetUpdate);
            intent.setComponent(getDefault(context));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgedId);
            try
            {
                context.startService(intent);
            }
            catch(Exception e)
            {
                // If the direct start throws, the same intent is queued through
                // LoginService.enqueueWork instead.
                Log.e(TAG, "Can't start service, application is dead " + e.toString());
                LoginService.enqueueWork(context,intent.setComponent(getDefault(context)));
            }
            
            Log.widget(TAG, "Service started " + intent.getComponent().getShortClassName());
            stopService(context, new ComponentName(context, getService()));
        }
        else
        {
           ComponentName name = new ComponentName(context, getService());
           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           intent.setAction(appWidgetUpdate);
           intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgedId);
           intent.setComponent(name);
           try
            {
               context.startService(intent);
            }
            catch(Exception e)
            {
                Log.e(TAG, "Can't start service, application is dead " + e.toString());
                // The fallback picks the matching service class's enqueueWork by class name and
                // returns, so LoginService is not stopped in that case. An unlisted class name
                // falls through to logging and stopping LoginService without the work being
                // queued.
                switch(name.getClassName())
                {
                    case "com.garvatix.ifx.widget.service.NewsService":
                        NewsService.enqueueWork(context,intent.setComponent(name));
                        return;
                    case "com.garvatix.ifx.widget.service.SinglePositionService":
                        SinglePositionService.enqueueWork(context,intent.setComponent(name));
                        return;
                    case "com.garvatix.ifx.widget.service.PositionService":
                        PositionService.enqueueWork(context,intent.setComponent(name));
                        return;
                    default:
                        break;
                }
            }
            
            Log.widget(TAG, "Service started " + intent.getComponent().getShortClassName());
            stopService(context, getDefault(context));
        }  
    }
    
    /**
     * Stop the given service
     * @param context
     * @param service
     */
    private void stopService(Context context, ComponentName service)
    {
        Intent intent = new Intent();
        intent.setComponent(service);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.stopService(intent);
        Log.widget(TAG, "Service stopped " + service);
    }

    /**
     * Protected so a subclass can name a different fallback; by default this is LoginService in
     * the application's package.
     */
    protected ComponentName getDefault(Context context)
    {
        return new ComponentName(context.getPackageName(), LoginService.class.getName());
    }
    
    
    /**
     * Return service, where this widget is used, use for start and stop this service
     * 
     * @return service class name
     */
    protected String getService()
    {
        // Returns an empty string when no class in the hierarchy carries @Widget.
        Widget widget = WidgetController.getWidgetAnnotation(getClass());
        return widget != null ?  widget.service() : "";
    }

}
