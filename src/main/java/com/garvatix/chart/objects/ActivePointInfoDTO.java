package com.garvatix.chart.objects;

/**
 * A chart object's point kept apart from any chart window: the candle's time instead of its index.
 */
public class ActivePointInfoDTO {

	public long time;
	public double value;

	public ActivePointInfoDTO(long time, double value) {
		this.time = time;
		this.value = value;
	}
}
