package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart's Highlight, written for this app: which entry of which data set a
 * chart shows as selected.
 */
public class Highlight {

	private int xIndex;
	private int dataSetIndex;

	public Highlight(int xIndex, int dataSetIndex) {
		this.xIndex = xIndex;
		this.dataSetIndex = dataSetIndex;
	}

	public int getXIndex() {
		return xIndex;
	}

	public int getDataSetIndex() {
		return dataSetIndex;
	}
}
