/*
 * Login data: an access token, a username and a remember-login flag that starts false.
 */
package org.quaralix.financial40.models.budgetTracker;

import org.quaralix.financial40.models.PersistModel;

public class Fin40Login extends PersistModel {
    public String accessToken;
    public String username;

    public boolean rememberLogin = false;
}
