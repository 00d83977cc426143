/*
 * Bundles a status message, the user and the current month.
 */
package org.quaralix.financial40.models.budgetTracker;

import org.quaralix.financial40.models.PersistModel;

public class Fin40Overview extends PersistModel {

    public String statusMessage;

    public Fin40User user;

    public Fin40Month currentMonth;

    /**
     * The hook sets currentMonth to null and leaves statusMessage and user alone.
     */
    @Override
    public void beforeStash() {
        currentMonth = null;
    }
}
