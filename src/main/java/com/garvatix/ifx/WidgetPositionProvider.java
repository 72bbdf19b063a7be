package com.garvatix.ifx;

import com.garvatix.ifx.widget.BaseWidgetProvider;
import com.garvatix.ifx.widget.Widget;

/**
 * Provider of the open positions list widget, filled by PositionService while logged in.
 */
@Widget(service = "com.garvatix.ifx.widget.service.PositionService")
public class WidgetPositionProvider extends BaseWidgetProvider {
}
