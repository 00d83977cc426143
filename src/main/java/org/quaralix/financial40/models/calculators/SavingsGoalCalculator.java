/*
 * Finds the monthly deposit that, together with current savings growing at the given rate, reaches
 * the goal by the end of the term.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class SavingsGoalCalculator extends AmortizationCalculator {

    private Field goal;

    public SavingsGoalCalculator() {
        super(8, "How much should I save to reach my goal?",
                "Amount to deposit (per month)", R.string.calc_goal);

        principal = createField("Current Savings", Field.Format.MONEY, 1, 0, 0, 100000);
        goal = createField("Savings Goal", Field.Format.MONEY, 1, 5000, 0, 100000);
        months = createField("Months to Save", Field.Format.INT, 1, 60, 1, 360);
        apr = createField("Interest Rate (APY)", Field.Format.RATE, .01, 0.25, .01, 10);
    }

    @Override
    public String calculateOutput() {

        double cpd = i1n();
        double r = apr.val / 1200;
        // Only a balance strictly above the goal gets this message; an equal balance goes on and
        // yields $0.00.
        if (principal.val > goal.val) {
            return "You have already met your goal";
        }
        double p = (goal.val - (principal.val * cpd)) * r / (cpd -1);
        // Grown savings can pass the goal even when the balance starts below it, hence the floor
        // at 0. The defaults give 5000 × 0.000208 / 0.01258 ≈ $82.82.
        if (p < 0) p = 0;

        return moneyFormat.format(p);
    }
}
