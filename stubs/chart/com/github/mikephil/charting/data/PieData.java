package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieData, written for this app: a pie's data set and the label of
 * each slice, looked up by the entry's x index.
 */
public class PieData {

	private List<String> xVals;
	private PieDataSet dataSet;

	public PieData(List<String> xVals, PieDataSet dataSet) {
		this.xVals = (null == xVals) ? new ArrayList<String>() : xVals;
		this.dataSet = dataSet;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public PieDataSet getDataSet() {
		return dataSet;
	}
}
