/*
 * Carries a question sent in by a user along with their email.
 */
package org.quaralix.financial40.models;

public class Fin40QuestionSubmission extends PersistModel {
    public String question;
    public String email;
}
