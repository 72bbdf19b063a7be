/*
 * Computes Bollinger bands for each price in a market: a middle simple moving average of closes
 * over the configured period, with upper and lower bands at the configured number of population
 * standard deviations. bollingersList runs parallel to the price list, and recalculateAll walks it
 * from index 0 so each rolling average builds on the entry before it.
 */
package com.garvatix.chart;

import java.util.Vector;

public class BollingerBands extends Indicators
{
	public static class Bollingers
	{
		public float	middle	= 0;
		public float	upper	= 0;
		public float	lower	= 0;	
	}
	
	private final Vector<Bollingers>	bollingersList	= new Vector<Bollingers>();

	/**
	 * Keeps the list the same length as the price list; new entries start with all bands at 0, and
	 * shrinking drops the tail.
	 */
	private void resizeMVList(int pricesSize)
	{
		if (bollingersList.size() == pricesSize)
		{
			return;
		}
		if (bollingersList.size() > pricesSize)
		{
			// shrink the list
			bollingersList.setSize(pricesSize);
		}
		for (int i = bollingersList.size(); i < pricesSize; i++)
		{
			// grow the list using 0's!!!	
			bollingersList.add(new Bollingers());
		}
	}

	@Override
	protected void recalculateAll(Market mkt)
	{
		final int pricesSize = mkt.getPriceList().size();
		resizeMVList(pricesSize);
		for (int i = 0; i < pricesSize; i++)
		{
			update(mkt, i);
		}
	}
	
	@Override
	protected void update(Market mkt, int index)
	{
		Market.PriceList pl = mkt.getPriceList();
		resizeMVList(pl.size());

		if (index > bollingersList.size() - 1)
		{
			return;
		}
		MarketDetail md = pl.elementAt(index);
		
		Bollingers b1 = bollingersList.get(index);
		Bollingers b2 = b1;
		if (index > 0) {b2 = bollingersList.get(index - 1);}
		
		ChartSettings chartSettings = ChartSettings.getInstance();
		
		// Period is clamped to at least 2 and deviations to at least 1, and both are read again on
		// every call.
		int period = (chartSettings.getBollingerBandsPeriod() < 2) ? 2 : chartSettings.getBollingerBandsPeriod();
		int deviations = (chartSettings.getBollingerBandsDeviations() < 1) ? 1 : chartSettings.getBollingerBandsDeviations();

		// the first full period seeds the moving average with a plain sum
		if (index == period - 1)
		{
			float sum = 0;
			for (int i = 0; i < period; i++)
			{
				sum += pl.elementAt(index - i).getClose();
			}
			b1.middle = sum / period;
		}
		else if (index >= period)
		{
			b1.middle = calculateUsingPrevValue(b2.middle, md.getClose(), period, pl.elementAt(index - period).getClose());
		}
		else
		{
			// Indexes before the first full window have no average, so their bands stay 0.
			b1.middle = 0;
			b1.upper = 0;
			b1.lower = 0;
			return;
		}	
		
		double sum = 0;
		
		for (int i = 0; i < period; i++)
		{
			sum += Math.pow(pl.elementAt(index - i).getClose() - b1.middle, 2);
		}
		
		// For example, with period 2 and closes 1 then 3 at index 1, middle is 2 and the squared
		// deviations sum to 2, so stdev is 1 and one deviation gives lower 1 and upper 3.
		double stdev = Math.sqrt(sum / period);
		
		b1.lower = (float) (b1.middle - deviations * stdev);
		b1.upper = (float) (b1.middle + deviations * stdev);
	}	
	
	public Vector<Bollingers> getBollingersList()
	{
		return bollingersList;
	}
	
	private float calculateUsingPrevValue(float prevValue, float currentClose, int period, float periodAgoClose)
	{
	    // rolling SMA: add the new close and drop the one that left the window
		float priceChange = currentClose - periodAgoClose;
        return prevValue + priceChange / period;
	}	
}
