/*
 * Contest content that embeds a quiz. Before storage, the quiz is replaced by an id-only reference
 * and stored on its own. After loading, that reference is swapped back for the stored quiz. A
 * contest is stored only when it has non-empty rules.
 */
package org.quaralix.financial40.models;

import org.quaralix.financial40.managers.DataSourceFactory;

public class Fin40Contest extends Fin40ContentStub {
    public String beforeText;
    public String contestRules;

    public Fin40Quiz quiz;

    public Fin40Contest() {
        contentType = ContentType.CONTEST;
    }

    @Override
    public void afterPersist(DataSourceFactory factory) {
        super.afterPersist(factory);
        this.quiz = resolveReference(this.quiz, factory);
    }

    @Override
    public void beforePersist(DataSourceFactory factory) {
        super.beforePersist(factory);
        // The quiz itself is written only if it has non-empty beforeText, but the id reference
        // replaces it either way.
        this.quiz = createReference(this.quiz, factory);
    }

    @Override
    public boolean shouldPersist() {
        return (null != contestRules) && !contestRules.isEmpty();
    }
}
