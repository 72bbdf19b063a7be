/*
 * Base RemoteViewsService that asks its subclass for a VirtualFactory per widget id and keeps it
 * in a static map. Later bind and unbind calls of the service are forwarded to that factory. The
 * widget id comes from the intent extras through ThemeAwareService.getWidgetIds, and only the
 * first id is used. Bind and unbind reach a factory only after onGetViewFactory has stored one for
 * that id.
 */
package com.garvatix.ifx.widget.service;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

import com.garvatix.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseProxyService extends RemoteViewsService {

    /**
     * Keyed by widget id. Being static, it is shared by every subclass and outlives individual
     * service instances.
     */
    private static final Map<Integer, VirtualFactory> factories = new HashMap<>();
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d(TAG, "Intent - " + intent.getAction() + " " + intent);
        int[] widgetIds = ThemeAwareService.getWidgetIds(intent.getExtras());

        if (widgetIds == null || widgetIds.length == 0) {
            Log.e(TAG, "Can't create adapter without widget id");
            return null;
        }

        // Only logged; the first id is still used.
        if(widgetIds.length > 1) {
            Log.e(TAG, "More then one widget try to create adapter");
        }

        VirtualFactory factory = getFactory(widgetIds[0]);
        // Replaces any factory stored earlier for the same widget id.
        factories.put(widgetIds[0], factory);

        return factory;
    }

    protected abstract VirtualFactory getFactory(int widgetId);

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = super.onBind(intent);
        int[] widgetIds = ThemeAwareService.getWidgetIds(intent.getExtras());

        if (widgetIds != null && widgetIds.length > 0) {
            Log.d(TAG, "onBind to proxy for widget id " + widgetIds[0]);
            int widgetId = widgetIds[0];

            // The lookup runs after super.onBind, so it finds the factory that serves this bind.
            if (factories.containsKey(widgetId)) {
                VirtualFactory factory = factories.get(widgetId);
                factory.bind();
            }
        }


        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        int[] widgetIds = ThemeAwareService.getWidgetIds(intent.getExtras());

        if (widgetIds != null && widgetIds.length > 0) {
            Log.d(TAG, "onUnbind from proxy for widget id " + widgetIds[0]);
            int widgetId = widgetIds[0];

            if (factories.containsKey(widgetId)) {
                VirtualFactory factory = factories.get(widgetId);
                factory.unBind();

            }
        }

        // Factories stay in the map after unbind, so a later bind for the same widget reuses the
        // same factory.
        return super.onUnbind(intent);
    }
}
