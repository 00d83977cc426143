package org.quaralix.financial40.managers;

import java.util.List;

import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.PersistModel;

/**
 * Generic interface for getting and putting data
 * <p/>
 * Typically implemented through {@link CachedDataSource}
 * with a primary and caching datasource
 *
 * @param <T> class that implements {@link PersistModel}
 */
public interface DataSource<T extends PersistModel> {

    /**
     * Update a property of this datasource.
     */
    public void setProperty(String key, String value);

    /**
     * Obtain a single instance of a class
     */
    public T get(long id);

    /**
     * Get a list of populated PersistModels
     */
    public List<T> getList(int limit, int offset, String... args);

    /**
     * Put (insert or update) a model in the datasource
     */
    public Fin40Response put(T model);

    /**
     * Put (insert or update) a list in the datasource
     */
    public Fin40Response put(List<T> models);

    /**
     * Set the rest endpoint on this datasource
     */
    public void setEndpointClass(Class<? extends PersistModel> clazz);

    /**
     * Delete a model from the datasource
     */
    public Fin40Response delete(T model);

    /**
     * Registers the callback that receives numeric error codes from failed operations.
     */
    public void setOnErrorListener(OnErrorListener l);


    /**
     * The code is an HTTP-style status. RestDataSource passes the server status, 499 for a failed
     * connection, 400 for a malformed URL and 404 for other I/O failures.
     */
    public static interface OnErrorListener {
        public void onError(int code);
    }
}
