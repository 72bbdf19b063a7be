package com.garvatix.ifx;

import com.garvatix.ifx.widget.BaseWidgetProvider;
import com.garvatix.ifx.widget.Widget;

/**
 * Provider of the single position widget, filled by SinglePositionService while logged in. The
 * position is picked in WidgetChoosePositionsActivity, the widget's configure activity.
 */
@Widget(service = "com.garvatix.ifx.widget.service.SinglePositionService")
public class WidgetSinglePositionProvider extends BaseWidgetProvider {
}
