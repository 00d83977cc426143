/*
 * A full quiz with a type, beforeText and questions. The pass and fail constants name result
 * statuses. Only quizzes with non-empty beforeText are stored.
 */
package org.quaralix.financial40.models;

import java.util.List;

public class Fin40Quiz extends Fin40QuizStub {
    public static final String STATUS_PASS = "pass";
    public static final String STATUS_FAIL = "fail";

    public String type;
    public String beforeText;
    public List<Fin40QuizQuestion> questions;

    @Override
    public boolean shouldPersist() {
        return (null != beforeText) && !beforeText.isEmpty();
    }
}
