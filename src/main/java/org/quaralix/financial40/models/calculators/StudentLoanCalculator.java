/*
 * Student loan version of the loan payment calculator. It sets default APR and term values, adds a
 * minimum payment field, and reports the monthly payment, raised to that minimum when it falls
 * below it.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class StudentLoanCalculator extends LoanPaymentCalculator {

    protected Field minPayment;

    public StudentLoanCalculator() {
        super(3, "What will my student loan payments be?", R.string.calc_student);
        apr.val = 8.25;
        months.val = 120;
        minPayment = createField("Minimum Payment", Field.Format.MONEY,
                1d, 50d, 0d, 100d);
    }

    @Override
    public String calculateOutput() {
        double payment = payment();
        // Example: a computed payment of 42.10 against a minimum of 50 returns 50 formatted as
        // money.
        if (payment < minPayment.val) {
            return moneyFormat.format(minPayment.val);
        } else {
            return moneyFormat.format(payment);
        }
    }

}
