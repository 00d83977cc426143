/*
 * Describes a challenge tied to a budget: its target and running total, start and end times, days
 * left, point reward, text fields, status and an image handed to the media base class. persistCopy
 * builds a reduced copy that carries only identifiers and the budget's monthly target.
 */
package org.quaralix.financial40.models.budgetTracker;

import java.util.Date;

import org.quaralix.financial40.models.Fin40Media;
import org.quaralix.financial40.models.MediaModel;

public class Fin40Challenge extends MediaModel {
    public enum Status {ACTIVE, PASS, FAIL, INACTIVE}

    public double target;
    public double total;
    public long startDate;
    public long endDate;
    public int daysLeft;
    public int pointReward;

    public String label;
    public String description;
    public String rules;
    public String longTitle;

    public Status status;

    public Fin40Budget budget;

    public void setStart(Date date) {
        // The Date goes through the inherited getTime conversion rather than being stored as is.
        startDate = getTime(date);
    }

    @Override
    protected Fin40Media getMedia() {
        return image;
    }

    public Fin40Media image;

    /**
     * Only id is copied, plus the budget's id and monthlyTarget when a budget is set; every other
     * field of the copy stays at its default.
     */
    public Fin40Challenge persistCopy() {
        Fin40Challenge challenge = new Fin40Challenge();
        challenge.id = this.id;
        if (budget != null) {
            challenge.budget = new Fin40Budget();
            challenge.budget.id = budget.id;
            challenge.budget.monthlyTarget = budget.monthlyTarget;
        }
        return challenge;
    }

    @Override
    public String mediaSuffix() {
        return "m_square";
    }
}
