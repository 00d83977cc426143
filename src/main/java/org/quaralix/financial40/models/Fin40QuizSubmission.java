/*
 * Carries the answers chosen for the quiz identified by quizID.
 */
package org.quaralix.financial40.models;

import java.util.List;

public class Fin40QuizSubmission extends PersistModel {
    public long quizID;
    public List<Fin40QuizAnswer> answers;
}
