/*
 * Keeps a month's budgets in two lists, one for income and one for expenses.
 */
package org.quaralix.financial40.models.budgetTracker;

import java.util.List;

import org.quaralix.financial40.models.PersistModel;

public class Fin40Month extends PersistModel {
    public List<Fin40Budget> incomeBudgets;
    public List<Fin40Budget> expenseBudgets;

    public List<Fin40Budget> budgetsByType(Fin40Budget.BudgetType type) {
        // Only INCOME picks the income list; EXPENSE and null both return expenseBudgets, and
        // calling equals on the constant keeps null from throwing.
        return Fin40Budget.BudgetType.INCOME.equals(type) ? this.incomeBudgets : this.expenseBudgets;
    }
}
