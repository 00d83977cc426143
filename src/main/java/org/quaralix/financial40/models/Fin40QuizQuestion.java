/*
 * One quiz question with its text and its list of answer options.
 */
package org.quaralix.financial40.models;

import java.util.List;

public class Fin40QuizQuestion extends BaseModel {
    public String question;
    public List<Fin40QuizAnswer> answers;
}
