/*
 * Shows a grid of financial calculators, opens the tapped one, and lets other code look a
 * calculator up by id or by name. One static array and one map serve every instance.
 * initialize_calcs builds them once, and getCalc and findData both call it before use, so either
 * may run first. An inner adapter draws each grid cell and also handles its click. showCalc then
 * passes the chosen calculator's class name to a new CalculatorFragment through its arguments.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.calculators.CertificateCalculator;
import org.quaralix.financial40.models.calculators.CreditCardPayoffCalculator;
import org.quaralix.financial40.models.calculators.Fin40Calculator;
import org.quaralix.financial40.models.calculators.InterestSavingsCalculator;
import org.quaralix.financial40.models.calculators.LoanAffordCalculator;
import org.quaralix.financial40.models.calculators.LoanPaymentCalculator;
import org.quaralix.financial40.models.calculators.PurchaseLeaseCalculator;
import org.quaralix.financial40.models.calculators.RebateCalculator;
import org.quaralix.financial40.models.calculators.RetirementCalculator;
import org.quaralix.financial40.models.calculators.SavingsGoalCalculator;
import org.quaralix.financial40.models.calculators.SavingsValueCalculator;
import org.quaralix.financial40.models.calculators.StudentLoanCalculator;
import org.quaralix.financial40.utils.DebugModeLogger;

public class CalculatorsFragment extends Fin40Fragment {
	private static Fin40Calculator[] calculators;
	private static Map<String, Fin40Calculator> calculatorMap;
	/**
	 * Lowercases the name, turns spaces into underscores, then strips every non-word character, so
	 * "Loan Payment" becomes "loan_payment" and "Rebate?" becomes "rebate". A null name throws a
	 * NullPointerException at toLowerCase.
	 */
	public static String normalizeName(String name) {
		return name.toLowerCase().replace(' ', '_').replaceAll("\\W+", "");
	}
	/**
	 * Each calculator is stored under two keys: its id as text and its normalized name. If a later
	 * calculator yields the same key, it silently replaces the earlier entry.
	 */
	private static void addCalculator(Fin40Calculator calc) {
		calculatorMap.put("" + calc.id, calc);
		String name = normalizeName(calc.name);
		calculatorMap.put(name, calc);
	}
	private static void initialize_calcs() {
		// The null check on calculators makes the whole build happen once; later calls return at
		// once and reuse the same objects.
		if (calculators == null) {
			calculators = new Fin40Calculator[] {
				new CreditCardPayoffCalculator(),
				new RebateCalculator(),
				new PurchaseLeaseCalculator(),
				new LoanAffordCalculator(),
				new InterestSavingsCalculator(),
				new LoanPaymentCalculator(),
				new StudentLoanCalculator(),
				new SavingsValueCalculator(),
				new CertificateCalculator(),
				new SavingsGoalCalculator(),
				new RetirementCalculator()
			};
			// The map is filled from the array just built, so both hold the same calculator
			// instances.
			calculatorMap = new HashMap<>();
			for (Fin40Calculator calc : calculators) {
				addCalculator(calc);
			}
		}
	}
	public static Fin40Calculator getCalc(String name) {
		// The lookup key is normalized the same way the stored names were, so "Loan Payment" and
		// "loan_payment" both match. Digits survive normalizing, so an id string like "3" still
		// matches its id key. The method returns null when nothing matches.
		name = normalizeName(name);
		DebugModeLogger.log("Fin40Calc", "Looking up calcuclator " + name);
		initialize_calcs();
		return calculatorMap.get(name);
	}
	@Override
	protected void findData() {
		initialize_calcs();
		drawCalculators();
	}

	private void drawCalculators() {
		// The cast assumes layoutRoot is the GridView from fragment_calculators.
		GridView layout = (GridView)layoutRoot;
		CalculatorAdapter adapter = new CalculatorAdapter();
		layout.setAdapter(adapter);
		// One adapter also serves as the click listener, so a clicked position maps to the same
		// entry of calculators that getView drew.
		layout.setOnItemClickListener(adapter);
	}

	public static void showCalc(Fin40Activity activity, Fin40Calculator calc) {
		Fin40Fragment frag = new CalculatorFragment();
		Bundle args = new Bundle();
		// Only the calculator's class name goes into the arguments, under
		// CalculatorFragment.KEY_CALCULATOR; the fragment tag carries the display name.
		args.putString(CalculatorFragment.KEY_CALCULATOR, calc.getClass().getName());
		frag.setArguments(args);
		activity.showFragment(frag, "Calculator_" + calc.name);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_calculators;
	}
	private class CalculatorAdapter extends ArrayAdapter<Fin40Calculator> implements AdapterView.OnItemClickListener {
		private LayoutInflater inflater;
		private int[] colors;
		public CalculatorAdapter() {
			// The adapter is backed directly by the shared static array. The resource id is 0
			// because getView inflates calculator_item itself.
			super(CalculatorsFragment.this.activity, 0, calculators);
			inflater = getLayoutInflater();
			colors = getResources().getIntArray(R.array.zebra_colors);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.calculator_item, parent, false);
			}
			// The tag caches both TextViews on the view, so a recycled cell skips findViewById.
			CalculatorTag tag = (CalculatorTag)view.getTag();
			if (tag == null) {
				tag = new CalculatorTag(view);
				view.setTag(tag);
			}
			// Backgrounds cycle through zebra_colors by position: with two colors, positions 0, 2
			// and 4 get the first color and 1 and 3 get the second.
			int colorIndex = position % colors.length;
			view.setBackgroundColor(colors[colorIndex]);
			Fin40Calculator calc = getItem(position);
			tag.nameField.setText(calc.name);
			// calc.icon is a string resource id, so the icon is shown as text in iconField.
			tag.iconField.setText(getString(calc.icon));
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Fin40Calculator calc = getItem(position);
			showCalc(activity, calc);
		}
	}
	private static class CalculatorTag {
		private TextView nameField;
		private TextView iconField;
		public CalculatorTag(View view) {
			nameField = (TextView)view.findViewById(R.id.calculator_name);
			iconField = (TextView)view.findViewById(R.id.calculator_icon);
		}
	}

	@Override
	public String getMenuTitle() {
		return null;
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {

	}
}
