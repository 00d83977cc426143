/*
 * A notification is a plain content stub with no extra fields.
 */
package org.quaralix.financial40.models;

public class Fin40Notification extends Fin40ContentStub {
}
