package com.garvatix.ifx;

import com.garvatix.ifx.widget.BaseWidgetProvider;
import com.garvatix.ifx.widget.Widget;

/**
 * Provider of the news headlines widget, filled by NewsService while logged in.
 */
@Widget(service = "com.garvatix.ifx.widget.service.NewsService")
public class WidgetNewsProvider extends BaseWidgetProvider {
}
