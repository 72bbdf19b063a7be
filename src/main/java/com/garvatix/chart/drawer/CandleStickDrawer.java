/*
 * Draws each candle as a rounded body between the open and close prices, with a low-to-high wick
 * through its centre, using the direction colours inherited from the bar drawer.
 */
package com.garvatix.chart.drawer;

import android.graphics.RectF;

import com.garvatix.chart.MarketDetail;

public class CandleStickDrawer extends BarDrawer {

  /**
   * Corner radius in pixels, used for both the x and the y rounding.
   */
  private float candleOvalRadius = 1;

  @Override
  public void drawElement(float x, MarketDetail marketRate) {
    float right = x + elementWidth;

    if (!marketRate.getIsEmptyCandle()) {
      float open;
      float close;

      // In every branch the local "open" ends up holding the higher price and "close" the lower
      // one, so with a positive scale the rect's top maps to the smaller pixel y. Equal prices
      // give a zero-height body, which drawRoundRect draws as a flat line.
      if (marketRate.getOpen() == marketRate.getClose()) {
        mainPaint.setColor(elementNeutralColor);
        open = marketRate.getClose();
        close = open;
      } else if (marketRate.getOpen() < marketRate.getClose()) {
        mainPaint.setColor(elementPositiveColor);
        open = marketRate.getClose();
        close = marketRate.getOpen();
      } else {
        mainPaint.setColor(elementNegativeColor);
        open = marketRate.getOpen();
        close = marketRate.getClose();
      }
      RectF rect = new RectF(x, open, right, close);
      drawRoundRect(rect, candleOvalRadius, candleOvalRadius, mainPaint);
      float center = x + elementWidth / 2;
      drawLine(center, marketRate.getLow(), center, marketRate.getHigh(),
          mainPaint);
    }
  }

  public void setCandleOvalRadius(float radius) {
    candleOvalRadius = radius;
  }

}
