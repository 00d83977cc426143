/*
 * Projects a certificate's ending balance by compounding the starting balance monthly over the
 * term.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class CertificateCalculator extends AmortizationCalculator {
    public CertificateCalculator() {
        super(10, "How much will my certificate be worth?",
                "Your certificate will be worth", R.string.calc_certificate);

        principal = createField("Starting Balance", Field.Format.MONEY, 1, 500, 50, 5000);
        apr = createField("Interest Rate (APY)", Field.Format.RATE, .01, .5, .01, 5);
        months = createField("Term (in months)", Field.Format.INT, 1, 12, 3, 60);
    }

    @Override
    public String calculateOutput() {
        // With the defaults, 500 × (1 + 0.5/1200)^12 ≈ $502.51.
        return moneyFormat.format(end_value());
    }
}
