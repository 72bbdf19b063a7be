/*
 * Draws values as dots, sending those keyed UP_TREND to a green dot drawer and those keyed
 * DOWN_TREND to a red one.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;

public class ParabolicSARIndicatorDrawer extends CompositeIndicatorElementDrawerBase {
        public static final int UP_TREND = 0;
        public static final int DOWN_TREND = 1;

        public ParabolicSARIndicatorDrawer() {
                this.add(UP_TREND, new DotDrawer());
                this.get(UP_TREND).setStrokeColor(Color.GREEN);
                this.add(DOWN_TREND, new DotDrawer());
                this.get(DOWN_TREND).setStrokeColor(Color.RED);
        }

        /**
         * Ignoring this call stops the composite from overwriting both children's colours with a
         * single colour.
         */
        @Override
        public void setStrokeColor(int color) {
              //do nothing, use defaults
        }

}
