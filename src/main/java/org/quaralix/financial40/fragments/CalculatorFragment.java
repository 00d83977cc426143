/*
 * Screen for one calculator, whose class name is passed in the arguments. findData creates the
 * calculator by reflection, or aborts if that fails. drawCalculator adds one slider row per
 * calculator field. Each FieldHolder turns its slider position into the field's value and
 * recalculates the shared result text on every change.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.calculators.Fin40Calculator;
import org.quaralix.financial40.models.calculators.Fin40Calculator.Field;
import org.quaralix.financial40.utils.DebugModeLogger;
import org.quaralix.financial40.views.widgets.ImageOverlay;

public class CalculatorFragment extends Fin40Fragment
{
	public static final String KEY_CALCULATOR = "calculatorClass";

	private Fin40Calculator calculator;
	private TextView resultField;

	public Fin40Calculator getCalculator(Bundle b)
	{
		// The named class is loaded at runtime and needs a public no-argument constructor. Any
		// failure, including a missing key or a wrong type, is logged and returns null.
		String calCls = b.getString(CalculatorFragment.KEY_CALCULATOR);
		try
		{
			Class<?> cls = getClass().getClassLoader().loadClass(calCls);
			return (Fin40Calculator) cls.newInstance();
		}
		catch (Exception e)
		{
			DebugModeLogger.stacktrace(e);
		}
		return null;
	}

	@Override
	protected void findData()
	{
		Bundle b = getArguments();
		if (b != null)
		{
			calculator = getCalculator(b);
		}
		if (calculator == null)
		{
			abortFragment("Calculator not found");
		}
		else
		{
			drawCalculator();
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_calculator;
	}

	@Override
	public String getMenuTitle()
	{
		return null;
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState)
	{
	}

	private void drawCalculator()
	{
		((ImageOverlay) layoutRoot.findViewById(R.id.calculator_overlay)).setSubtitleText(calculator.name);
		((TextView) layoutRoot.findViewById(R.id.calculator_result_label)).setText(calculator.output_label);
		resultField = ((TextView) layoutRoot.findViewById(R.id.calculator_result));
		ViewGroup fieldLayout = (ViewGroup) layoutRoot.findViewById(R.id.calculator_fields);
		int i = 0;
		for (Field f : calculator.fields)
		{
			// Gives each slider a distinct view id, starting at 1.
			new FieldHolder(fieldLayout, f).slider.setId(++i);
		}
	}

	private void calculate()
	{
		resultField.setText(calculator.calculateOutput());
	}

	/**
	 * Ties one Field to its slider and value label. The slider works in whole steps from
	 * field.min.
	 */
	private class FieldHolder implements SeekBar.OnSeekBarChangeListener
	{

		private SeekBar slider;
		private TextView valueField;
		private Field field;

		public FieldHolder(ViewGroup fieldLayout, Field field)
		{
			this.field = field;
			View view = getLayoutInflater().inflate(R.layout.calculator_field, fieldLayout, false);
			valueField = (TextView) view.findViewById(R.id.field_value);
			slider = (SeekBar) view.findViewById(R.id.field_slider);
			// Counts the steps between min and max. For example, min 0, max 100 and step 5 give
			// 20, and a val of 35 starts the slider at progress 7.
			slider.setMax((int) Math.ceil((field.max - field.min) / field.step));
			slider.setProgress((int) ((field.val - field.min) / field.step));
			((TextView) view.findViewById(R.id.field_label)).setText(field.label);
			slider.setOnSeekBarChangeListener(this);
			// Called once by hand so the value label and result show before the user touches the
			// slider.
			onProgressChanged(slider, slider.getProgress(), false);
			fieldLayout.addView(view);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean userSwipe)
		{
			// The value moves in whole steps: progress 7 with min 0 and step 5 gives 35.
			field.val = field.min + field.step * progress;
			valueField.setText(field.displayValue());
			calculate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
		}

	}
}
