// Stand-in for MPAndroidChart's ComponentBase: only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A part of a chart that can be shown or hidden and has a text colour. */
public abstract class ComponentBase {
	private boolean enabled = true;
	private int textColor = Color.BLACK;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
}
