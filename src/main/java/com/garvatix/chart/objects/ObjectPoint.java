package com.garvatix.chart.objects;

/**
 * A chart object's point in chart terms: candle index and price value. A point made with no
 * arguments is empty until one of its coordinates is set.
 */
public class ObjectPoint {

	private int index = -1;
	private float value;
	private boolean empty = true;

	public ObjectPoint() {
	}

	public ObjectPoint(int index, float value) {
		this.index = index;
		this.value = value;
		this.empty = false;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
		this.empty = false;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
		this.empty = false;
	}

	public boolean isEmpty() {
		return empty;
	}
}
