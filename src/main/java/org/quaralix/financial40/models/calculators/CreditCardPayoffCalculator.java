/*
 * Estimates how long a card balance takes to pay off. New purchases and one twelfth of the annual
 * fee are taken out of each payment first, and the result is reported in years and months along
 * with the total paid.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class CreditCardPayoffCalculator extends AmortizationCalculator {

    private Field payment;
    private Field charge;
    private Field fee;

    public CreditCardPayoffCalculator() {
        super(4, "How long will it take to pay off my credit card?",
                "Time until paid off:", R.string.calc_cc);

        principal = createField("Amount Owed", Field.Format.MONEY, 1, 100, 100, 10000);
        payment = createField("Current Monthly Payment", Field.Format.MONEY, 1, 50, 15, 10000);
        charge = createField("New Purchases Each Month", Field.Format.MONEY, 1, 0, 0, 10000);
        apr = createField("Interest Rate (APR)", Field.Format.RATE, .01, 5, 1, 30);
        fee = createField("Annual Fee", Field.Format.MONEY, 1, 0, 0, 500);
    }

    @Override
    public String calculateOutput() {
        double r = apr.val / 1200;
        double a = fee.val / 12;
        // Net amount that reaches the balance each month; zero or less means the balance can never
        // go down.
        double p = payment.val - (charge.val + a);
        if (p <= 0) return "Never\n";
        // Interest alone meets or exceeds the payment, so the balance never shrinks
        if (principal.val * r >= p) return "Never\n";
        // Solves the annuity formula for the number of months; the defaults (100 owed, 50 paid,
        // 5%) give n ≈ 2.01, rounded up to 3.
        double n = (-1 * Math.log(1 - (principal.val * r) / p)) / Math.log(r + 1);
        StringBuilder str = new StringBuilder("");
        int nInt = (int)Math.ceil(n);
        if (nInt >= 12) {
            int years = nInt / 12;
            String append = years > 1 ? "s" : "";
            str.append("  ").append(years).append(" Year").append(append);
            nInt = nInt % 12;
        }

        if (nInt > 0) {
            String append = nInt == 1 ? "" : "s";
            str.append(", ").append(nInt).append(" Month").append(append);
        }
        // Each part begins with two separator characters, which substring(2) strips, so ", 3
        // Months" becomes "3 Months". The total multiplies the fractional n by the full payment,
        // giving about $100.63 for the defaults.
        return str.append("\nTotal Paid: ").append(moneyFormat.format(n * payment.val)).substring(2);
    }
}
