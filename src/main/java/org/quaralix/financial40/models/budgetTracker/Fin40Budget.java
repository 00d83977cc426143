/*
 * Holds one budget category's monthly target and total, its label, icon and color, its income or
 * expense type and its status, and sorts budgets by label with case ignored. Icons are kept as
 * code points and turned into one-character strings; colors are stored without an alpha byte and
 * made opaque when read.
 */
package org.quaralix.financial40.models.budgetTracker;

import org.quaralix.financial40.models.PersistModel;

public class Fin40Budget extends PersistModel implements Comparable<Fin40Budget> {
    public static final int ICON_MIN = 0xE000;
    public static final int ICON_MAX = 0xE067;
    /**
     * 0xE067 - 0xE000 + 1 gives 104 icon code points, both ends included.
     */
    public static final int ICON_COUNT = ICON_MAX - ICON_MIN + 1;

    public enum BudgetType {
        INCOME, EXPENSE;

        // Capitalized form of the constant name, e.g. "Income"
        private String displayName = name().substring(0, 1) + name().toLowerCase().substring(1);

        @Override
        public String toString() {
            return displayName;
        }
    }

    public enum BudgetStatus { ACTIVE, ARCHIVE, DELETE }

    public double monthlyTarget;
    public double monthlyTotal;

    public String label;
    public int icon;
    public int color;

    public BudgetStatus status;
    public BudgetType budgetType;

    @Override
    public int compareTo(Fin40Budget budget) {
        return this.label.compareToIgnoreCase(budget.label);
    }

    public String iconString() {
        return iconString(icon);
    }

    /**
     * Any index outside the range, including the int default 0, gives an empty string rather than
     * a character.
     */
    public static String iconString(int iconIndex) {
        if (iconIndex < ICON_MIN || iconIndex > ICON_MAX) {
            return "";
        }
        return String.valueOf(Character.toChars(iconIndex));
    }

    public int opaqueColor() {
        return opaqueColor(color);
    }

    /**
     * Keeps only the low 24 RGB bits, e.g. 0x80123456 is stored as 0x123456, which opaqueColor
     * then returns as 0xFF123456.
     */
    public void setColor(int rgb) {
        color = storeColor(rgb);
    }

    public static int opaqueColor(int rgb) {
        return rgb | 0xff000000;
    }

    public static int storeColor(int rgb) {
        return rgb & 0x00ffffff;
    }
}
