/*
 * One answer option, adding only its text to the inherited fields.
 */
package org.quaralix.financial40.models;

public class Fin40QuizAnswer extends BaseModel {
    public String answer;
}
