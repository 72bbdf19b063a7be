/*
 * Supplies the list rows of positions widgets through a factory bound to PositionService.
 */
package com.garvatix.ifx.widget.service;

public class PositionsListProxyService extends BaseProxyService {

    @Override
    protected VirtualFactory getFactory(int widgetId) {
        return new VirtualFactory(PositionService.class, getApplicationContext());
    }
}
