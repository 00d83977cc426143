package org.quaralix.financial40.models.calculators;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Each calculator's formula at its defaults and at other points, against figures worked out by
 * hand from the textbook formulas: with r = APR / 1200 a month, payment P r / (1 - (1 + r)^-n),
 * present value M (1 - (1 + r)^-n) / r, growth (1 + r)^n.
 */
public class FormulaTest {
    /** The calculator's output after setting its first fields, in the order it lists them. */
    private static String at(Fin40Calculator calc, double... values) {
        for (int i = 0; i < values.length; i++) {
            calc.fields.get(i).val = values[i];
        }
        return calc.calculateOutput();
    }

    @Test
    public void creditCardPayoff() {
        // owed, payment, purchases, APR, fee. Months n = -ln(1 - B r / M) / ln(1 + r), paid n M.
        // 100 at 5%, 50 a month: -ln(1 - .41667 / 50) / ln(1.0041667) = 2.0126 -> 3 months, $100.63
        assertEquals("3 Months\nTotal Paid: $100.63", new CreditCardPayoffCalculator().calculateOutput());
        // 1000 at 18%, 60 a month: -ln(1 - 15 / 60) / ln(1.015) = 19.32 -> 20 = 1 year 8 months, $1,159.34
        assertEquals("1 Year, 8 Months\nTotal Paid: $1,159.34", at(new CreditCardPayoffCalculator(), 1000, 60, 0, 18));
        // purchases eat the whole payment; interest 10000 * .025 = 250 outruns 50 a month
        assertEquals("Never\n", at(new CreditCardPayoffCalculator(), 100, 50, 50));
        assertEquals("Never\n", at(new CreditCardPayoffCalculator(), 10000, 50, 0, 30));
    }

    @Test
    public void rebateOrSpecialRate() {
        // price, months, regular APR, special APR, rebate
        // rebate: 19000 at 5% over 36 = 569.45; special: 20000 at 2% = 572.85; 3.40 a month, 36 x = 122.56
        assertEquals("You will save $122.56 ($3.40 per month) by choosing the Rebate",
                new RebateCalculator().calculateOutput());
        // regular 8%: 19000 over 36 = 595.39 against 572.85; 22.54 a month, 811.42 in all
        assertEquals("You will save $811.42 ($22.54 per month) by choosing the special interest rate",
                at(new RebateCalculator(), 20000, 36, 8));
    }

    @Test
    public void purchaseOrLease() {
        // price, months, APR, lease payment, lease months, lease down
        // purchase: 20000 at 5.5% over 36 = 603.918 x 36 = 21741.05; lease 100 + 500 x 36 = 18100
        assertEquals("$3,641.05 by choosing to lease your vehicle", new PurchaseLeaseCalculator().calculateOutput());
        // lease at 700: 100 + 25200 = 25300 - 21741.05 = 3558.95
        assertEquals("$3,558.95 by choosing to purchase your vehicle",
                at(new PurchaseLeaseCalculator(), 20000, 36, 5.5, 700));
    }

    @Test
    public void loanAffordAndPayments() {
        // payment, months, APR: 250 (1 - 1.0045833^-36) / .0045833 = 8279.27; 500 at 6% over 60 = 25862.78
        assertEquals("$8,279.27", new LoanAffordCalculator().calculateOutput());
        assertEquals("$25,862.78", at(new LoanAffordCalculator(), 500, 60, 6));
        // amount, months, APR: 5000 at 5.5% over 36 = 150.98; 10000 at 6% over 60 = .005 x 10000 / .25863 = 193.33
        assertEquals("$150.98", new LoanPaymentCalculator().calculateOutput());
        assertEquals("$193.33", at(new LoanPaymentCalculator(), 10000, 60, 6));
        // student loan defaults 5000 at 8.25% over 120 = 61.33; 3000 gives 36.80, under the 50 minimum
        assertEquals("$61.33", new StudentLoanCalculator().calculateOutput());
        assertEquals("$50.00", at(new StudentLoanCalculator(), 3000));
    }

    @Test
    public void interestSavings() {
        // amount, months, APR, new months, new APR. Now 5000 at 9.99% over 24 = 230.70, 5536.84 in all
        // new 36 at 4.9%: 149.63, 5386.68 -> 81.07 a month and 150.15 less
        assertEquals("You will save $81.07 per month and $150.15 over the life of your loan",
                new InterestSavingsCalculator().calculateOutput());
        // new 60 at 8%: 101.38, 6082.92 -> 129.32 less a month, 546.08 more
        assertEquals("You will pay $129.32 less per month, but $546.08 more over the life of your loan",
                at(new InterestSavingsCalculator(), 5000, 24, 9.99, 60, 8));
        // new 12 at 4.9%: 427.81, 5133.70 -> 403.14 saved, 197.11 more a month
        assertEquals("You will save $403.14 over the life of your loan, but pay $197.11 more per month",
                at(new InterestSavingsCalculator(), 5000, 24, 9.99, 12, 4.9));
        // new 24 at 20%: 254.48 a month and 6107.50 in all, both dearer
        assertEquals("Your current loan is a better deal", at(new InterestSavingsCalculator(), 5000, 24, 9.99, 24, 20));
    }

    @Test
    public void savingsGrowth() {
        // amount, months, APR, deposit. g = 1.00020833^60 = 1.012577:
        // 500 g + 50 (g - 1) / .00020833 = 506.29 + 3018.51 = 3524.80
        assertEquals("$3,524.80", new SavingsValueCalculator().calculateOutput());
        // 1000 at 6% for 12 with 100 a month: g = 1.061678, 1061.68 + 100 x 12.33556 = 2295.23
        assertEquals("$2,295.23", at(new SavingsValueCalculator(), 1000, 12, 6, 100));
        // certificate (balance, rate, months), compounded monthly: 500 x 1.00041667^12 = 502.51;
        // 1000 at 5% for 60: 1.0041667^60 = 1.283359
        assertEquals("$502.51", new CertificateCalculator().calculateOutput());
        assertEquals("$1,283.36", at(new CertificateCalculator(), 1000, 5, 60));
    }

    @Test
    public void savingsGoal() {
        // current, goal, months, APR. Deposit (goal - current g) r / (g - 1):
        // 5000 x .00020833 / .012577 = 82.82; 1000 to 5000 in 24 at 6%: g = 1.127160, 3872.84 x .005 / .12716 = 152.28
        assertEquals("$82.82", new SavingsGoalCalculator().calculateOutput());
        assertEquals("$152.28", at(new SavingsGoalCalculator(), 1000, 5000, 24, 6));
        assertEquals("You have already met your goal", at(new SavingsGoalCalculator(), 6000, 5000));
        // exactly at the goal: growth alone gets there, so nothing more is needed
        assertEquals("$0.00", at(new SavingsGoalCalculator(), 5000, 5000));
    }

    @Test
    public void retirement() {
        // income, wanted, saved, years, length, inflation, APR, SS a month.
        // (30000 - 12 x 1230) x 1.031^30 x 20 = 15240 x 2.49896 x 20 = 761684.15;
        // r = .0066667, g = (1 + r)^360 = 10.93573, deposit 761684.15 r / (g - 1) = 511.07
        assertEquals("$511.07", new RetirementCalculator().calculateOutput());
        // want 40000, 50000 saved, 20 years, 25 long, 2%, 6%, SS 1000:
        // 28000 x 1.02^20 x 25 = 1040163.18; g = 1.005^240 = 3.310204; (1040163.18 - 165510.22) x .005 / 2.310204 = 1893.02
        assertEquals("$1,893.02", at(new RetirementCalculator(), 30000, 40000, 50000, 20, 25, 2, 6, 1000));
    }
}
