/*
 * Finds the monthly deposit needed by retirement. The target is the desired income less the yearly
 * SS benefit, inflated up to the retirement date and multiplied by the years of retirement.
 * Current savings, grown at the return rate, are subtracted before the annuity formula is solved
 * for the deposit.
 */
package org.quaralix.financial40.models.calculators;

import org.quaralix.financial40.R;

public class RetirementCalculator extends AmortizationCalculator {

    private Field c_inc;
    private Field r_inc;
    private Field saved;
    private Field years;    //Years
    private Field length;   //Years
    private Field inf;      //percent
    private Field ss;

    public RetirementCalculator() {
        super(11, "How much should I contribute to my retirement?",
                "Amount to save (per month)", R.string.calc_retire);

        c_inc = createField("Current Annual Income", Field.Format.MONEY,
                1000, 30000, 15000, 200000);
        r_inc = createField("Desired Annual Retirement Income", Field.Format.MONEY,
                1000, 30000, 15000, 200000);
        saved = createField("Current Savings", Field.Format.MONEY,
                1000, 0, 0, 1000000);

        years = createField("Years Until Retirement", Field.Format.INT, 1, 30, 1, 50);
        length = createField("Length of Retirement (years)", Field.Format.INT, 1, 20, 1, 50);
        inf = createField("Est. Rate of Inflation", Field.Format.RATE, .1, 3.1, .1, 10);

        apr = createField("Est. Rate of Return (APR)", Field.Format.RATE, .1, 8, .1, 20);
        ss = createField("Est. SS Benefit (monthly)", Field.Format.MONEY, 10, 1230, 0, 10000);
    }

    @Override
    public String calculateOutput() {
        // ss is monthly, so it is multiplied by 12 to match the annual income.
        double base = (r_inc.val - ss.val * 12);
        double yearly = base * Math.pow(1 + (inf.val / 100), years.val);
        // The need is a flat sum over the retirement years, with no growth or inflation after the
        // retirement date.
        double savings = yearly * length.val;
        double i = (apr.val / 1200);
        double compounds = i1n(apr.val, years.val * 12);

        // Defaults: 30000 − 14760 = 15240, times 1.031^30 ≈ 2.499 gives about 38,085, and times 20
        // about 761,700. With compounds = (1 + 8/1200)^360 ≈ 10.94, this comes to about $511 a
        // month.
        double principal = (savings - (compounds * saved.val)) * i / (compounds - 1);

        return moneyFormat.format(principal);
    }
}
