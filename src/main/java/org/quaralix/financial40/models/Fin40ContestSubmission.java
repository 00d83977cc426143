/*
 * Carries one contest entry: the contest id, an email and the quiz answers.
 */
package org.quaralix.financial40.models;

public class Fin40ContestSubmission extends PersistModel {
    public long contestID;
    public String email;
    public Fin40QuizSubmission quiz;
}
