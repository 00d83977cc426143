/*
 * Compares the current loan with a refinance at a new rate and term, using each option's level
 * payment and total paid, and says whether the new loan wins monthly, overall or both.
 */
package org.quaralix.financial40.models.calculators;

import java.util.Locale;

import org.quaralix.financial40.R;

public class InterestSavingsCalculator extends AmortizationCalculator {

    private Field new_term;
    private Field new_apr;


    public InterestSavingsCalculator() {
        super(7, "How much interest will I save?", "Savings", R.string.calc_interest);

        principal = createField("Amount Remaining", Field.Format.MONEY, 25, 5000, 500, 100000);
        months = createField("Months Remaining", Field.Format.INT, 1, 24, 1, 360);
        apr = createField("Current Rate (APR)", Field.Format.RATE, .01, 9.99, 1, 30);
        new_term = createField("New Term (in months)", Field.Format.INT, 6, 36, 6, 360);
        new_apr = createField("New Rate (APR)", Field.Format.RATE, .01, 4.9, 1, 30);
    }

    @Override
    public String calculateOutput() {
        double payment = payment(principal.val, apr.val, months.val);
        double newPayment = payment(principal.val, new_apr.val, new_term.val);
        double total = payment * months.val;
        double nT = newPayment * new_term.val;

        // The current loan wins only when both its payment and its total are lower; ties fall to
        // the branches below.
        if (payment < newPayment && total < nT) {
            return "Your current loan is a better deal";
        }
        // Absolute values keep both amounts positive; the wording of each branch supplies the
        // direction.
        String savingStr = moneyFormat.format(Math.abs( total - nT));
        String monthSave = moneyFormat.format(Math.abs( payment - newPayment));
        //New is better monthly, but not over life of loan
        if (total < nT) {
            return String.format(Locale.US, "You will pay %s less per month, but %s more over the life of your loan",
                    monthSave, savingStr);
            //New is better for life of loan, but not monthly
        } else if ( payment < newPayment) {
            return String.format(Locale.US, "You will save %s over the life of your loan, but pay %s more per month",
                    savingStr, monthSave);
        //New is better for both
        } else {
            // The defaults give about $231 against $150 a month and $5,537 against $5,387 in
            // total, so this branch reports roughly $81 per month and $150 saved.
            return String.format(Locale.US, "You will save %s per month and %s over the life of your loan",
                    monthSave, savingStr);
        }
    }
}
