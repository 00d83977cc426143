/*
 * The result of a request: a status string, a message, a title and an optional recap of quiz
 * answers. The shorter constructors each chain to the three-argument one and fill the missing
 * values with null. Callers read the outcome through isFailed and isSuccess rather than comparing
 * status directly.
 */
package org.quaralix.financial40.models;

import java.util.List;

public class Fin40Response extends PersistModel {
    public static final String ERROR_DEFAULT = "There was an error processing your request. Please try again.";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILED = "failed";

    public String status;
    public String message;
    public String title;
    public List<QuizCorrectAnswer> recap;

    public Fin40Response(String status, String message, String title) {
        this.status = status;
        this.message = message;
        this.title = title;
    }

    public Fin40Response(String status, String message) {
        this(status, message, null);
    }

    public Fin40Response(String status) {
        this(status, null);
    }

    public Fin40Response() {
        this(null);
    }

    public boolean isFailed() {
        // Failure is the default. A null or empty status, or failed in any letter case, counts as
        // failed.
        return (null == this.status) || this.status.isEmpty() || STATUS_FAILED.equalsIgnoreCase(this.status);
    }

    public boolean isSuccess() {
        // Only success in any letter case counts. Any other non-empty status, such as pending, is
        // neither success nor failed.
        return (null != this.status) && STATUS_SUCCESS.equalsIgnoreCase(this.status);
    }

    /**
     * One recap entry, comparing the user's answer with the correct answer for a numbered
     * question.
     */
    public class QuizCorrectAnswer {
        public int question_number;
        public String your_answer;
        public String correct_answer;
        public String question_text;
    }
}
