/*
 * Supplies list rows through a factory bound to SinglePositionService and the requesting widget
 * id.
 */
package com.garvatix.ifx.widget.service;

public class SinglePositionProxyService extends BaseProxyService {

    @Override
    protected VirtualFactory getFactory(int widgetId) {
        return new VirtualFactory(SinglePositionService.class, getApplicationContext(), widgetId);
    }
}
