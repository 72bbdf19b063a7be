/*
 * Keeps one mini candlestick chart per open position, keyed by position id, and tags each chart
 * with its market id. Each chart is created lazily on first request. Its colours come from the
 * current theme, with defaults for missing attributes. Streaming price updates go to every chart
 * whose market matches, so several positions on the same market all update. The market-keyed
 * lookup and historical-bar update inherited from the parent always throw here.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

public class PositionsMiniChartHelper extends MiniChartHelper {
	public PositionsMiniChartHelper(final Context context, final boolean transparentBackground) {
		// Uses the chart type configured on the controller.
		this(context, Controller.getInstance().getMiniChartType(), transparentBackground);
	}
	
	public PositionsMiniChartHelper(final Context context, final int chartType, final boolean transparentBackground) {
		super(context, chartType, transparentBackground);	
	}

	@Override
	public ChartCandleStickMini getChart(int marketId) {
		// Always throws. Charts here are keyed by position and are reached through
		// getChart(positionId, marketId).
		throw new IllegalStateException("Please, use extendet version for function");
	}
	
	public ChartCandleStickMini getChart(int positionId, int marketId) {
		// Creates and stores a chart only the first time a position id is seen. Later calls return
		// the stored chart even if a different market id is passed.
		if (chartMap.indexOfKey(positionId) < 0) {
			PositionChartCandleStickMini chart = (PositionChartCandleStickMini)createChart(context, chartType, transparentBackground);
			chart.setMarketId(marketId);
			chartMap.put(positionId, chart);
		}
		
		return chartMap.get(positionId);
	}
	
	public static ChartCandleStickMini createChart(Context context, int type, boolean transparentBackground) {
		final float widthDivider = 0.5f;
		// Halves the display density. For example, a density of 2.0 gives a width scaling factor
		// of 1.0.
		final float widthScalingFactor = context.getResources().getDisplayMetrics().density * widthDivider;
		ChartCandleStickMini rv = new PositionChartCandleStickMini(context, widthScalingFactor, type);
		
		// Get background color
		TypedArray styledAttributes = context.obtainStyledAttributes(R.styleable.Background);
		// Colours are read by attribute index, and the second argument is the fallback when the
		// theme does not define that attribute.
		int colorBackground = styledAttributes.getColor(1, 0xFF000000);
		// A TypedArray must be recycled after use, so it is recycled before the next
		// obtainStyledAttributes call reuses the variable.
		styledAttributes.recycle();
		
		// Get current price color
		styledAttributes = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
		int colorCurrentPrice = styledAttributes.getColor(26, Color.WHITE);
        styledAttributes.recycle();

		// A transparent background overrides the theme background colour.
		rv.setBackGroundColor(transparentBackground ? Color.TRANSPARENT : colorBackground);
		
		rv.setLineColor(colorCurrentPrice);
		

		styledAttributes = context
				.obtainStyledAttributes(R.styleable.CandleChartAttrs);
		rv.setCandleNegativeColor(styledAttributes.getColor(0, Color.RED));
		rv.setCandlePositiveColor(styledAttributes.getColor(2, Color.GREEN));
		rv.setCandleNeutralColor(styledAttributes.getColor(1, Color.rgb(0, 162, 229))) ;
		
		styledAttributes.recycle();
		return rv;
	}

	@Override
	public void updateHistoricalPrices(PriceBarDTO[] priceBars, PriceBarDTO priceBar, int marketId,
			PriceBarsInterval barsInterval) {
		// Always throws. Historical bars are not accepted through this parent entry point.
		throw new IllegalStateException("");
	}

	@Override
	public void marketUpdated(StreamingPriceDTO bean) {
		// Every stored chart is checked, because several positions can share one market.
		for(int i = 0; i < chartMap.size(); ++i) {
			PositionChartCandleStickMini chart = (PositionChartCandleStickMini)chartMap.valueAt(i);
			if(chart != null && chart.getMarketId() == bean.getMarketId())  {
				chart.setCurrentPrice(bean);
			}
		}
	}

}
