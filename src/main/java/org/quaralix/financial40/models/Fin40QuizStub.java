/*
 * A quiz summary whose constructor tags it with the QUIZ content type.
 */
package org.quaralix.financial40.models;

public class Fin40QuizStub extends Fin40ContentStub {
    public Fin40QuizStub() {
        contentType = ContentType.QUIZ;
    }
}
