/*
 * Compares the total cost of financing a vehicle purchase with the total cost of a lease, and
 * reports the difference and the cheaper choice.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class PurchaseLeaseCalculator extends AmortizationCalculator {

    private Field leasePayment;
    private Field leaseTerm;
    private Field leaseDown;

    public PurchaseLeaseCalculator() {
        super(5, "Should I Purchase or Lease my Vehicle?",
                "You will save", R.string.calc_lease);

        principal = createField("Purchase Price", Field.Format.MONEY, 100, 20000, 1000, 100000);
        months = createField("Term (in months)", Field.Format.INT, 6, 36, 6, 120);
        apr = createField("Interest Rate (APR)", Field.Format.RATE, .01, 5.5, 1, 20);
        leasePayment = createField("Lease Monthly Payment", Field.Format.MONEY, 1, 500, 50, 5000);
        leaseTerm = createField("Lease Term (in months)", Field.Format.INT, 6, 36, 6, 120);
        leaseDown = createField("Lease Down Payment", Field.Format.MONEY, 1, 100, 0, 15000);
    }

    @Override
    public String calculateOutput() {
        // The purchase side is the level loan payment times the loan term, which is the price plus
        // interest.
        double paidPurchase = payment() * months.val;
        double paidLease = leaseDown.val + leasePayment.val * leaseTerm.val;

        double difference = Math.abs(paidLease - paidPurchase);
        // A tie reports "purchase". With the defaults, the purchase costs about 603.92 × 36 ≈
        // 21,741 and the lease costs 100 + 500 × 36 = 18,100, so the result is about $3,641 by
        // choosing to lease.
        String purLease = (paidLease < paidPurchase) ? "lease" : "purchase";
        return String.format("%s by choosing to %s your vehicle",
                moneyFormat.format(difference), purLease);
    }
}
