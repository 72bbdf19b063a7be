/*
 * Base for candlestick charts, holding the chart type codes, candle geometry converted from dip to
 * pixels, a shared stroke paint, the visible price range and the MarketData to draw. The
 * constructor scales the geometry by the dip factor, then creates the paint and an empty
 * MarketData.
 */
package com.garvatix.chart;

import android.graphics.Paint;

public class ChartCandleStickBase {
	/**
	 * A rectangle whose corners may come in any order; height and width are absolute differences,
	 * so swapping corners gives the same size.
	 */
	public class Bounds {
		float y1 = 0;
		float y2 = 0;
		float x1 = 0;
		float x2 = 0;

		void setBounds(float x1, float y1, float x2, float y2) {
			this.y1 = y1;
			this.y2 = y2;
			this.x1 = x1;
			this.x2 = x2;
		}

		public float getHeight() {
			return Math.abs(y2 - y1);
		}

		public float getWidth() {
			return Math.abs(x2 - x1);
		}

		public float getY1() {
			return y1;
		}

		public float getY2() {
			return y2;
		}

		public float getX1() {
			return x1;
		}

		public float getX2() {
			return x2;
		}
	}

	/**
	 * Multiplies each dip size by the factor; for example, a factor of 2 turns the 8 dip candle
	 * width into 16 pixels and the 4 dip padding into 8.
	 */
	private void dipToPixels(float dip) {
		this.candleWidthInPixels = CANDLE_STICK_WIDTH * dip;
		this.candlePaddingInPixels = CANDLE_STICK_PADDING * dip;
		this.candleMiddleInPixels = CANDLE_STICK_MIDDLE * dip;
		this.candleOvalRadius = CHART_OVAL_RADIUS * dip;
		this.CHART_OVAL_RADIUS = CHART_OVAL_RADIUS * dip;
	}
	final String TAG = this.getClass().getSimpleName();

	public static final int CHART_TYPE_CANDLE = 1;
	public static final int CHART_TYPE_BAR = 2;
	public static final int CHART_TYPE_LINE = 3;
    public static final int CHART_TYPE_MOUNTAIN = 4;

	final static float CANDLE_STICK_WIDTH = 8;
	final static float CANDLE_STICK_PADDING = 4;
	/**
	 * Middle spacing reuses the padding size.
	 */
	private final static float CANDLE_STICK_MIDDLE = CANDLE_STICK_PADDING;


    /**
     * Negative codes name indicator overlays and cannot collide with the positive chart type
     * codes.
     */
    final static int CHART_TYPE_MA50 = -1;
    final static int CHART_TYPE_MA20 = -2;
    final static int CHART_TYPE_MA10 = -3;
	final static int CHART_TYPE_RSI = -4;
	final static int CHART_TYPE_STOCHASTIC = -5;
	final static int CHART_TYPE_MACD = -6;
    final static int CHART_TYPE_BOLLINGERS = -7;
    final static int CHART_TYPE_PARABOLIC_SAR = -8;

    float minPrice = 0;
	float maxPrice = 0;

	final float CHART_LINE_WIDTH = 2;
	final float CHART_DIVIDER_LINE_WIDTH = 1;

	float candleWidthInPixels = 0;
	float candlePaddingInPixels = 0;
	float candleMiddleInPixels = 0;
	float candleOvalRadius = 0;
	private float CHART_OVAL_RADIUS = 0;

	final Paint mainPaint;

	MarketData marketData;

	public MarketData getMarketData() {
		return marketData;
	}

	ChartCandleStickBase(float chartDipFactor) {
		dipToPixels(chartDipFactor);
		mainPaint = new Paint();
		mainPaint.setStrokeWidth(CHART_LINE_WIDTH);
		this.marketData = new MarketData();
	}
}
