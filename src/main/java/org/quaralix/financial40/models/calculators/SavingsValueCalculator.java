/*
 * Projects a savings balance from a starting amount compounded monthly plus a fixed deposit at the
 * end of each month.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class SavingsValueCalculator extends AmortizationCalculator {

    private Field payment;

    public SavingsValueCalculator() {
        super(9, "How much will my savings be worth?",
                "Ending value", R.string.calc_saving);

        principal = createField("Savings Amount", Field.Format.MONEY, 100, 500, 0, 1000000);
        months = createField("Months to Invest", Field.Format.INT, 1, 60, 1, 360);
        apr = createField("Dividend Rate", Field.Format.RATE, .01, 0.25, .01, 10);
        payment = createField("Monthly Deposit", Field.Format.MONEY, 1, 50, 0, 10000);
    }

    @Override
    public String calculateOutput() {

        double cpd = i1n();
        double r = apr.val / 1200;

        // Defaults: 500 × 1.01258 ≈ 506.29, plus 50 × 60.37 ≈ 3,018.50, for about $3,524.79.
        double p = (principal.val * cpd) + (payment.val * (cpd -1) / r);

        return moneyFormat.format(p);
    }
}
