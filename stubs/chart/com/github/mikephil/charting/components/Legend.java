package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend, written for this app, which only switches it off. The
 * stand-in chart draws no legend.
 */
public class Legend {

	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
