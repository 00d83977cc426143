package org.quaralix.financial40.managers;

import java.util.List;

import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.PersistModel;

/**
 * Extension to the abstract {@link DataSource} which uses a secondary DataSource
 * to cache data. This class defers to the caching datasource whenever trying to
 * get/getList data, falling back to the primary datasource when no cache is set.
 * Put operations are deferred entirely to the primary datasource, while delete
 * operations only affect the caching datasource.
 *
 * @param <T> any class that implements {@link PersistModel}
 */
public class CachedDataSource<T extends PersistModel> implements DataSource<T> {

    /**
     * Writes that reach the primary source are never mirrored here. Only get() and cache() put
     * models into cacheSource; refreshList() puts whole lists into it.
     */
    public DataSource<T> primarySource;
    public DataSource<T> cacheSource;
    DataSource.OnErrorListener listener;
    public String modelName;

    /**
     * Takes two DataSources such as a sql-based cache datasource and a rest-based primary datasource.
     *
     * @param cache   sql-based or in-memory cache datasource
     * @param primary rest-based primary datasource
     */
    public CachedDataSource(DataSource<T> cache, DataSource<T> primary) {
        this.primarySource = primary;
        this.cacheSource = cache;
    }

    /**
     * Properties go to both sources so either one can serve the same request.
     */
    public void setProperty(String key, String value) {
        this.primarySource.setProperty(key, value);
        if (this.cacheSource != null)
            this.cacheSource.setProperty(key, value);
    }

    public synchronized T get(long id) {

        if (this.cacheSource == null) {
            return this.primarySource.get(id);
        }

        // On a cache miss the primary result is written back, so the next get for this id is
        // served from the cache.
        T result = cacheSource.get(id);

        if (result == null) {
            result = this.primarySource.get(id);
            this.cacheSource.put(result);
        }

        return result;
    }

    public synchronized void refreshList() {
        if (this.cacheSource == null) {
            return;
        }

        // Limit and offset of 0 ask the primary for everything; the whole list is then written
        // over the cache. Without a cache this does nothing.
        this.cacheSource.put(this.primarySource.getList(0, 0));
    }

    public synchronized List<T> getList(int limit, int offset, String... args) {
        // With a cache present, lists come only from the cache and never fall back to the primary.
        // They stay empty until refreshList() or cache() fills them.
        return (this.cacheSource == null ? this.primarySource : this.cacheSource).getList(limit, offset, args);
    }

    public synchronized Fin40Response put(T model) {
        return this.primarySource.put(model);
    }

    public synchronized Fin40Response put(List<T> models) {
        return this.primarySource.put(models);
    }

    public void setEndpointClass(Class<? extends PersistModel> clazz) {
        if (this.cacheSource != null)
            this.cacheSource.setEndpointClass(clazz);
        this.primarySource.setEndpointClass(clazz);
    }

    public Fin40Response delete(T model) {
        if (this.cacheSource == null) {
            // Without a cache, delete reports success and the primary is never asked to delete.
            return new Fin40Response("success");
        }
        return this.cacheSource.delete(model);
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        if (this.cacheSource != null)
            this.cacheSource.setOnErrorListener(l);
        this.primarySource.setOnErrorListener(l);
    }

    /**
     * Stores the model locally only; nothing is sent to the primary source.
     */
    synchronized public void cache(T model) {
        if (cacheSource != null) {
            cacheSource.put(model);
        }
    }
}
