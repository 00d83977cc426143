/*
 * Inverts the payment formula to find the loan amount that a monthly payment can carry at the
 * given rate and term.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class LoanAffordCalculator extends AmortizationCalculator {

    /**
     * Because a field initializer runs before the constructor body, this input ends up first in
     * the list.
     */
    private Field payment = createField("Monthly Payment", Field.Format.MONEY, 10, 250, 50, 10000);

    public LoanAffordCalculator() {
        super(2, "How much loan can I afford?", "Loan Amount", R.string.calc_afford);

        months = createField("Term (in months)", Field.Format.INT, 6, 36, 6, 360);
        apr = createField("Interest Rate (APR)", Field.Format.RATE, .01, 5.5, 1, 20);
    }

    @Override
    public String calculateOutput() {
        double i = apr.val / 1200;
        double compounds = i1n();
        // The defaults (250 a month, 36 months, 5.5%) give about $8,279.
        double principal = (payment.val * (compounds - 1)) / (i * compounds);
        return moneyFormat.format(principal);
    }
}
