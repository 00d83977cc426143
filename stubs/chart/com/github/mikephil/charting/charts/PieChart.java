package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieChart, written for this app: a view that draws one data set as
 * slices around a hole holding the centre text, labels each slice with its x value, and reports
 * taps on a slice to its listener. Without data it shows the no-data text.
 */
public class PieChart extends View {

	/** Which getPaint returns the paint of the no-data text. */
	public static final int PAINT_INFO = 7;
	/** Slices run clockwise from the top. */
	private static final float START_ANGLE = 270f;
	private static final float HOLE_RATIO = 0.5f;
	/** Share of the radius an unselected slice fills; the selected slice fills all of it. */
	private static final float SLICE_RATIO = 0.92f;

	private PieData data;
	private Highlight highlight;
	private OnChartValueSelectedListener listener;
	private Legend legend = new Legend();
	private String noDataText = "No chart data available.";
	private String centerText;
	private String description;

	private Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public PieChart(Context context) {
		super(context);
		init();
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		infoPaint.setColor(Color.GRAY);
		infoPaint.setTextSize(12 * density);
		infoPaint.setTextAlign(Paint.Align.CENTER);
		holePaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		centerTextPaint.setColor(Color.DKGRAY);
		centerTextPaint.setTextSize(14 * density);
		centerTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(PieData data) {
		this.data = data;
		highlight = null;
		invalidate();
	}

	public void setNoDataText(String text) {
		noDataText = text;
		invalidate();
	}

	public void setCenterText(String text) {
		centerText = text;
		invalidate();
	}

	/**
	 * @param description text drawn in the bottom right corner, or null for none
	 */
	public void setDescription(String description) {
		this.description = description;
		invalidate();
	}

	/**
	 * @return the paint of the no-data text for 7, otherwise null
	 */
	public Paint getPaint(int which) {
		return (PAINT_INFO == which) ? infoPaint : null;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the first of highs as the selected slice; null or none clears the selection. The
	 * listener is not told.
	 */
	public void highlightValues(Highlight[] highs) {
		highlight = (null == highs || 0 == highs.length) ? null : highs[0];
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!hasData()) return super.onTouchEvent(event);
		if (MotionEvent.ACTION_UP == event.getActionMasked()) {
			int index = sliceAt(event.getX(), event.getY());
			if (index < 0) {
				highlight = null;
				if (null != listener) listener.onNothingSelected();
			}
			else {
				Entry e = data.getDataSet().getEntries().get(index);
				Highlight h = new Highlight(e.getXIndex(), 0);
				// A second tap on the selected slice takes its highlight off again.
				highlight = isHighlighted(e) ? null : h;
				if (null != listener) listener.onValueSelected(e, 0, h);
			}
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasData()) {
			if (null != noDataText) drawLines(canvas, noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
			return;
		}
		PieDataSet set = data.getDataSet();
		List<Entry> entries = set.getEntries();
		float total = total();
		float radius = radius();
		float cx = centerX();
		float cy = centerY();

		float angle = START_ANGLE;
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			float sweep = sweep(e, total);
			float r = isHighlighted(e) ? radius : radius * SLICE_RATIO;
			oval.set(cx - r, cy - r, cx + r, cy + r);
			slicePaint.setColor(set.getColor(i));
			canvas.drawArc(oval, angle, sweep, true, slicePaint);
			angle += sweep;
		}
		canvas.drawCircle(cx, cy, radius * HOLE_RATIO, holePaint);

		labelPaint.setColor(set.getValueTextColor());
		labelPaint.setTextSize(set.getValueTextSize() * getResources().getDisplayMetrics().density);
		labelPaint.setTypeface(set.getValueTypeface());
		float labelRadius = radius * (HOLE_RATIO + SLICE_RATIO) / 2;
		angle = START_ANGLE;
		for (Entry e : entries) {
			float sweep = sweep(e, total);
			double middle = Math.toRadians(angle + sweep / 2);
			StringBuilder text = new StringBuilder();
			int x = e.getXIndex();
			if (x >= 0 && x < data.getXVals().size() && null != data.getXVals().get(x)) text.append(data.getXVals().get(x));
			if (set.isDrawValuesEnabled()) text.append(text.length() > 0 ? "\n" : "").append(String.format("%.1f", e.getVal()));
			if (sweep > 0) drawLines(canvas, text.toString(), cx + (float) (Math.cos(middle) * labelRadius), cy + (float) (Math.sin(middle) * labelRadius), labelPaint);
			angle += sweep;
		}

		if (null != centerText) drawLines(canvas, centerText, cx, cy, centerTextPaint);
		if (null != description) {
			canvas.drawText(description, getWidth() - getPaddingRight() - infoPaint.measureText(description) / 2, getHeight() - getPaddingBottom() - infoPaint.descent(), infoPaint);
		}
	}

	/**
	 * Draws text line by line, centred on x and y, with a centre-aligned paint.
	 */
	private void drawLines(Canvas canvas, String text, float x, float y, Paint paint) {
		String[] lines = text.split("\n");
		float lineHeight = paint.getFontSpacing();
		float baseline = y - lines.length * lineHeight / 2 - paint.ascent();
		for (String line : lines) {
			canvas.drawText(line, x, baseline, paint);
			baseline += lineHeight;
		}
	}

	/**
	 * @return the index in the data set's entries of the slice under x and y, or -1 where there is
	 * none (outside the pie or in its hole)
	 */
	private int sliceAt(float x, float y) {
		float dx = x - centerX();
		float dy = y - centerY();
		double distance = Math.sqrt(dx * dx + dy * dy);
		float radius = radius();
		if (distance > radius || distance < radius * HOLE_RATIO) return -1;

		// Screen y grows downwards, so this angle runs clockwise from 3 o'clock, as drawArc's does.
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		float fromStart = ((angle - START_ANGLE) % 360f + 360f) % 360f;
		List<Entry> entries = data.getDataSet().getEntries();
		float total = total();
		float end = 0;
		for (int i = 0; i < entries.size(); i++) {
			end += sweep(entries.get(i), total);
			if (fromStart < end) return i;
		}
		return -1;
	}

	private boolean hasData() {
		return null != data && null != data.getDataSet() && total() > 0;
	}

	private boolean isHighlighted(Entry e) {
		return null != highlight && highlight.getXIndex() == e.getXIndex();
	}

	/**
	 * @return the sum of the positive values; other values get no slice
	 */
	private float total() {
		float total = 0;
		for (Entry e : data.getDataSet().getEntries()) {
			if (e.getVal() > 0) total += e.getVal();
		}
		return total;
	}

	private float sweep(Entry e, float total) {
		return (e.getVal() > 0) ? e.getVal() / total * 360f : 0;
	}

	private float centerX() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
	}

	private float centerY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	private float radius() {
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}
}
