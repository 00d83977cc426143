package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's Entry, written for this app: one value of a chart, its position
 * in the x-value labels and an object of the caller's that rides along.
 */
public class Entry {

	private float val;
	private int xIndex;
	private Object data;

	public Entry(float val, int xIndex, Object data) {
		this.val = val;
		this.xIndex = xIndex;
		this.data = data;
	}

	public float getVal() {
		return val;
	}

	public int getXIndex() {
		return xIndex;
	}

	public Object getData() {
		return data;
	}
}
