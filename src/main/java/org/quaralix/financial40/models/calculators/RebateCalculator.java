/*
 * Compares a dealer rebate, financed at the regular rate on the reduced price, with the full price
 * financed at a special rate, and reports the monthly and total saving.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class RebateCalculator extends AmortizationCalculator {

    private Field s_apr;
    private Field rebate;

    public RebateCalculator() {
        super(6, "Dealer Rebate Vs. Special Interest Rate",
                "You will save", R.string.calc_rebate);

        principal = createField("Purchase Price", Field.Format.MONEY, 100, 20000, 5000, 50000);
        months = createField("Loan Term (in months)", Field.Format.INT, 1, 36, 6, 120);
        apr = createField("Regular Interest Rate (APR)", Field.Format.RATE, .1, 5, 0, 30);
        s_apr = createField("Special Interest Rate (APR)", Field.Format.RATE, .1, 2, 0, 30);
        rebate = createField("Rebate Amount", Field.Format.MONEY, 100, 1000, 0, 10000);
    }

    @Override
    public String calculateOutput() {
        double rebatePayment = payment(principal.val - rebate.val, apr.val, months.val);
        // A special rate of 0 is allowed, and payment then splits the price evenly, e.g. 20000
        // over 36 months ≈ 555.56.
        double specialPayment = payment(principal.val, s_apr.val, months.val);
        double diff = Math.abs(rebatePayment - specialPayment);

        // The lower payment wins, and ties go to the rebate. The defaults give about 569.45 for
        // the rebate against 572.86, so the rebate saves roughly $3.41 a month and $123 overall.
        String benefit = rebatePayment > specialPayment ? "special interest rate" : "Rebate";

        String saved = moneyFormat.format(diff);
        return "You will save " + moneyFormat.format(diff * months.val) + " (" + saved + " per month)" +
                " by choosing the " + benefit;
    }
}
