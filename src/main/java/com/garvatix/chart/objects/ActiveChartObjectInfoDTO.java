package com.garvatix.chart.objects;

/**
 * What ChartSettings keeps of a drawn chart object so it can be drawn again on the market's chart:
 * its type (ActiveChartObject.TYPE_*), name and points.
 */
public class ActiveChartObjectInfoDTO {

	public int type;
	public String name;
	public ActivePointInfoDTO[] points;
}
