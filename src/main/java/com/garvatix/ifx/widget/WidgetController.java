/*
 * Holds a lazily created singleton and static helpers for the widget providers. They list this
 * application's installed widget providers, find each provider's service through its @Widget
 * annotation, broadcast updates, stop services and size text to fit a width. Most methods start
 * from getAppWidgetProviders, which keeps only providers whose package equals the application's
 * package.
 */
package com.garvatix.ifx.widget;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;

import com.garvatix.Log;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WidgetController
{
    protected static final String TAG = "WidgetController";
    
    /**
     * Created on the first getInstance call and then reused from this static field.
     */
    private static WidgetController instance;
    
    /**
     * Starting font size for getFontSize, which only shrinks from this value.
     */
    private final static float TEXT_SIZE_MAX = 11.0f;
    
    private WidgetController()
    {
    }
    
    public static WidgetController getInstance()
    {
        if (instance == null)
        {
            instance = new WidgetController();
        }
        return instance;

    }
    
    /**
     * @return <i>true</i> if user is logged in, <i>false</i> otherwise
     */
    public boolean isLoggedIn()
    {
        // Login state comes from the application's Controller singleton;
        // BaseWidgetProvider.startService uses it to choose between the login service and the
        // widget's own service.
        return Controller.getInstance().isUserLoggedIn();
    }
    
    /**
     * Send for all app widgets update
     * 
     * @param context
     */
    public void updateWidgets(Context context)
    {
        // For each provider with at least one placed widget, sends an explicit
        // ACTION_APPWIDGET_UPDATE broadcast carrying all of its ids. Providers with no ids get no
        // broadcast.
        for (AppWidgetProviderInfo provider : getAppWidgetProviders(context))
        {
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider.provider);
            if (ids != null && ids.length != 0)
            {
                Intent i = new Intent();
                i.setComponent(provider.provider);
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(i);
                Log.d(TAG, "Widget updated for ids " + Arrays.toString(ids));
            }
        }
    }
    
    /**
     * Check app is background or not
     * 
     * @param context
     * @return
     */
    public boolean isApplicationBackground(Context context)
    {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // Checks only the top task: the app counts as background when the top activity belongs to
        // another package, and an empty task list counts as foreground.
        return !taskInfo.isEmpty() && !taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }
    
    public void stopServices(Context context)
    {
        // Stop all active widget services
        Log.widget(TAG, "Stop all widget services");
        {
            // Service names come from the @Widget annotations of this application's providers, so
            // a provider without one has no service stopped here.
            for (String service : getAppWidgetServices(context))
            {
                Intent i = new Intent();
                i.setClassName(context, service);
                context.stopService(i);
            }
        }
    }
    
    public static List<AppWidgetProviderInfo> getAppWidgetProviders(Context context)
    {
        List<AppWidgetProviderInfo> providers = new ArrayList<AppWidgetProviderInfo>();
        // add providers for my package only
        for (AppWidgetProviderInfo provider : AppWidgetManager.getInstance(context).getInstalledProviders())
        {
            if (context.getPackageName().equals(provider.provider.getPackageName()))
            {
                providers.add(provider);
            }
        }
        return providers;
    }
    
    public static List<String> getAppWidgetServices(Context context)
    {
        List<String> services = new ArrayList<String>();
        for (AppWidgetProviderInfo provider : getAppWidgetProviders(context))
        {
            if (provider.provider.getPackageName().equals(context.getPackageName()))
            {
                try
                {
                    // Loads the provider class by name to read its annotation. A missing class or
                    // a missing or empty service is logged and skipped.
                    Widget widget = WidgetController.getWidgetAnnotation(Class.forName(provider.provider.getClassName()));
                    if (widget != null && !TextUtils.isEmpty(widget.service()))
                    {
                        services.add(widget.service());
                    } else
                    {
                        Log.widget(TAG, "Provider with name " + provider.provider.getClassName()
                                + " using without @Widget annotation");
                    }
                } catch (ClassNotFoundException e)
                {
                    Log.widget(TAG, "Provider with name " + provider.provider.getClassName() + " not found");
                }
            }
        }
        return services;
    }
    
    /**
     * Find provider, based into given service
     * 
     * @param context
     * @param service
     * @return
     */
    public static AppWidgetProviderInfo findAppWidgetProviderInfoForService(Context context, Class<?> service)
    {
        // Returns the first provider whose @Widget service equals the given class name, or null
        // when none matches.
        for (AppWidgetProviderInfo provider : getAppWidgetProviders(context))
        {
            try
            {
                Widget widget = WidgetController.getWidgetAnnotation(Class.forName(provider.provider.getClassName()));
                if (widget != null && service.getName().equals(widget.service()))
                {
                    return provider;
                } else
                {
                    Log.widget(TAG, "Provider with name " + provider.provider.getClassName()
                            + " using witout @Widget annotation");
                }
            } catch (ClassNotFoundException e)
            {
                Log.widget(TAG, "Provider with name " + provider.provider.getClassName() + " not found");
            }
        }
        
        return null;
    }
    
    /**
     * Iterate through all super class and fetch first, which contain @Widget annotation
     * 
     * @param clazz the exactly clazz with widget annotation or one of super class
     * @return @Widget result if ething is found, <i>null</i> if not
     */
    static Widget getWidgetAnnotation(Class<?> clazz)
    {
        // Walks up the superclass chain, so a subclass uses the nearest ancestor's annotation. The
        // recursion ends when getSuperclass returns null above Object.
        if (clazz != null)
        {
            if (clazz.isAnnotationPresent(Widget.class))
            {
                return clazz.getAnnotation(Widget.class);
            } else
            {
                return getWidgetAnnotation(clazz.getSuperclass());
            }
        }

        return null;
    }

    public static float getFontSize(Context context, String text, int width){
        float textSize = TEXT_SIZE_MAX;
        boolean foundSize = true;
        Paint textPaint = new Paint();
        Rect bounds = new Rect();

        // The available width minus about 2dp in pixels. Example: at density 2 with width 100, 2dp
        // is 4px, minus 0.5 gives 3.5, which truncates to 3, so the result is 97.
        int textPixel = width - (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, context.getResources().getDisplayMetrics()) - 0.5f);

        // Tries sizes 11, 10, 9 and so on, stopping at the first whose measured bounds width,
        // after the same dip conversion, is below the available width. If no size fits, the loop
        // ends at 0 and 0 is returned.
        while (foundSize && textSize > 0) {
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text,0,text.length(),bounds);
            int textBounds = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,bounds.width(), context.getResources().getDisplayMetrics()) + 0.5f);
            if ( textBounds < textPixel) {
                foundSize = false;
            } else {
                textSize--;
            }
        }

        return textSize;
    }
    
    
    public static Set<Integer> getActiveWidgetIds(Context context)
    {
        // Union of the widget ids of every provider in this application, with duplicates removed
        // by the set.
        Set<Integer> ids = new HashSet<Integer>();
        for (AppWidgetProviderInfo provider : getAppWidgetProviders(context))
        {
            int[] providerIds = AppWidgetManager.getInstance(context).getAppWidgetIds(provider.provider);
            for (int id : providerIds)
            {
                ids.add(id);
            }
        }
        return ids;
    }
}
