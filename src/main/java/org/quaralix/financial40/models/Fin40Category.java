/*
 * Holds a category title, which also serves as its sort value, with square media.
 */
package org.quaralix.financial40.models;

public class Fin40Category extends MediaModel {
    public String title;

    @Override
    public String getSortValue() {
        return title;
    }

    @Override
    public String mediaSuffix() {
        return "m_square";
    }
}
