package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieDataSet, written for this app: the slices' values, their
 * colours and how their labels are drawn.
 */
public class PieDataSet {

	private List<Entry> entries;
	private List<Integer> colors = new ArrayList<>();
	private float valueTextSize = 13f; //in dp
	private Typeface valueTypeface;
	private int valueTextColor = Color.BLACK;
	private boolean drawValues = true;

	/**
	 * @param label names the set in a legend, which this stand-in does not draw
	 */
	public PieDataSet(List<Entry> entries, String label) {
		this.entries = (null == entries) ? new ArrayList<Entry>() : entries;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public void setColors(List<Integer> colors) {
		this.colors = (null == colors) ? new ArrayList<Integer>() : colors;
	}

	/**
	 * @return the colour of the slice at index, reusing the colours in turn when there are fewer
	 * colours than slices
	 */
	public int getColor(int index) {
		return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
	}

	/**
	 * @param size text size of the slice labels and values, in dp
	 */
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	public void setValueTypeface(Typeface typeface) {
		valueTypeface = typeface;
	}

	public Typeface getValueTypeface() {
		return valueTypeface;
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
	}

	public int getValueTextColor() {
		return valueTextColor;
	}

	/**
	 * @param enabled whether each slice shows its value under its label
	 */
	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}
}
