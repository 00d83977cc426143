package org.quaralix.financial40.models.budgetTracker;

import java.util.Date;

import org.quaralix.financial40.models.PersistModel;

public class Fin40Transaction extends PersistModel {
    public String description;
    public double amount;

    public long transactionDate;

    public Fin40Budget budget;

    /**
     * The stored value, in seconds, is converted through the inherited helpers.
     */
    public Date getDate() {
        return setTime(transactionDate);
    }
    public void setDate(Date date) {
        transactionDate = getTime(date);
    }

}
