/*
 * Describes an author by name, title and bio. Sorting uses the name, and search text joins the
 * name and title with a space. Media uses the square suffix.
 */
package org.quaralix.financial40.models;

import org.quaralix.financial40.managers.DataSourceFactory;

public class Fin40Author extends MediaModel {
    public String name;
    public String title;
    public String bio;

    @Override
    public String getSortValue() {
        return name;
    }

    @Override
    public String getSearchText() {
        return name + " " + title;
    }

    @Override
    public boolean shouldPersist() {
        return (bio != null) && (0 < bio.length());
    }

    @Override
    public void beforePersist(DataSourceFactory factory) {
        super.beforePersist(factory);
    }

    @Override
    public void afterPersist(DataSourceFactory factory) {
        super.afterPersist(factory);
    }

    @Override
    public String mediaSuffix() {
        return "m_square";
    }
}
