/*
 * Carries one event registration: the registration and event ids, a name and an email.
 */
package org.quaralix.financial40.models;

public class Fin40EventRegistration extends PersistModel {
    public long registrationID;
    public long eventID;
    public String name;
    public String email;
}
