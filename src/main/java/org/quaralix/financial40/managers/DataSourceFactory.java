package org.quaralix.financial40.managers;

import org.quaralix.financial40.models.PersistModel;

/**
 * Provides a single interface method that returns an
 * instance of a {@link DataSource} fully setup for a specific class
 */
public interface DataSourceFactory {
    /**
     * Takes a subclass of {@link PersistModel} and returns a DataSource
     *
     * @param <T> any subclass of {@link PersistModel}
     */
    public abstract <T extends PersistModel> DataSource<T> getForClass(Class<T> clazz);
}
