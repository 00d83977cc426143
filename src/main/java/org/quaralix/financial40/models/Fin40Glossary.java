/*
 * A glossary entry sorted by term and searched by term and definition joined with a space, with
 * square media.
 */
package org.quaralix.financial40.models;

public class Fin40Glossary extends MediaModel {
    public String term;
    public String definition;

    @Override
    public String getSortValue() {
        return term;
    }

    @Override
    public String getSearchText() {
        return term + " " + definition;
    }

    @Override
    public String mediaSuffix() {
        return "m_square";
    }
}
