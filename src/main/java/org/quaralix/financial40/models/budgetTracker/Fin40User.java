/*
 * Login data extended with the user's name, email, level and a list of challenges held as badges.
 */
package org.quaralix.financial40.models.budgetTracker;

import java.util.List;

public class Fin40User extends Fin40Login {
    public String name;
    public String email;

    public Fin40Level level;
    public List<Fin40Challenge> badges;
}
