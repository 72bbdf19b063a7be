/*
 * Proxy service whose per-widget factory is a new VirtualFactory built for NewsService with the
 * application context.
 */
package com.garvatix.ifx.widget.service;

public class NewsListProxyService extends BaseProxyService {

    @Override
    protected VirtualFactory getFactory(int widgetId) {
        return new VirtualFactory(NewsService.class, getApplicationContext());
    }
}
