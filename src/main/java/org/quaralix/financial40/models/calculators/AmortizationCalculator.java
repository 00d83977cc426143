/*
 * Base for calculators that compound monthly. Subclasses create the apr, months and principal
 * fields, and the helpers turn them into a monthly rate, a growth factor and a level payment. Each
 * helper returns 0 when a field it needs was never created.
 */
package org.quaralix.financial40.models.calculators;

public abstract class AmortizationCalculator extends Fin40Calculator {

    protected Field apr;
    protected Field months;
    protected Field principal;

    public AmortizationCalculator(long id, String name, String output, int icon) {
        super(id, name, output, icon);
    }

    protected double r() {
        return apr == null ? 0 : apr.val / (12 * 100);
    }

    protected double i1n() {
        if (apr == null || months == null) return 0;
        return i1n(apr.val, months.val);
    }

    protected double end_value() {
        if (principal == null) return 0;
        return principal.val * i1n();
    }

    /**
     * E.g. 5000 at 5.5 for 36 months gives compounds ≈ 1.1789 and a payment of about 150.98. Rates
     * under 0.001 are split evenly instead, since compounds - 1 would be near zero.
     */
    protected double payment(double p, double interest, double months) {
        if (months < 1) return p;
        if (interest < .001) return p / months;
        double r = interest / 1200;
        double compounds = i1n(interest, months);
        return (p * r * compounds) / (compounds - 1);
    }

    protected double payment() {
        if (apr == null || months == null || principal == null) return 0;
        return payment(principal.val, apr.val, months.val);
    }

    //Compounded monthly
    protected double i1n(double apr, double months) {
        return Math.pow(1 + (apr/1200), months);
    }
}
