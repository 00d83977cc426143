/*
 * Shows the level monthly payment for a loan amount, term and rate.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class LoanPaymentCalculator extends AmortizationCalculator {
    /**
     * Lets a caller reuse the same three inputs and formula under another id, name and icon; the
     * no-argument constructor uses id 1.
     */
    public LoanPaymentCalculator(long id, String name, int icon) {
        super(id, name, "Monthly Payment", icon);
        principal = createField("Loan Amount", Field.Format.MONEY, 100, 5000, 100, 50000);
        months = createField("Loan Term (in months)", Field.Format.INT, 6, 36, 6, 360);
        apr = createField("Interest Rate (APR)", Field.Format.RATE, .01, 5.5, 1, 20);
    }

    public LoanPaymentCalculator() {
        this(1, "What will my loan payments be?", R.string.calc_payment);
    }

    @Override
    public String calculateOutput() {
        // The defaults (5000, 36 months, 5.5%) give about $150.98.
        return moneyFormat.format(payment());
    }

}
