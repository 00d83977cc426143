/*
 * Holds a device token and whether it counts as registered, which is true by default.
 */
package org.quaralix.financial40.models;

public class Fin40NotificationToken extends PersistModel {
    public String deviceToken;
    public boolean isRegistered = true;
}
