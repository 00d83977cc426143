/*
 * Persistable holder for a list of integer color values.
 */
package org.quaralix.financial40.models.budgetTracker;

import java.util.List;

import org.quaralix.financial40.models.PersistModel;

public class Fin40BudgetOptions extends PersistModel {
    public List<Integer> colors;
}
