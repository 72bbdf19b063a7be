package com.garvatix.chart;

/**
 * Drives the controls that scroll and zoom to the order labels of a chart.
 */
public interface IOrderControlsListener {

	/** The chart's width and the offset from the bottom at which the order controls sit. */
	void layoutUpdate(int chartWidth, int ordersBottomOffset);

	/** How many orders lie below and above the visible price range. */
	void ordersOutOfBounds(int countOfOrdersToTheBottom, int countOfOrdersToTheUpper);

	/** Whether order labels are hidden to the left or to the right. */
	void ordersOutOfScroll(boolean leftScroll, boolean rightScroll);
}
