package org.quaralix.financial40.managers;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.quaralix.financial40.models.PersistModel;

/**
 * Class that implements the {@link DataSourceFactory} interface
 * and creates a {@link CachedDataSource} through its {@link #getForClass(Class)} method.
 */
public class CachedDataSourceFactory implements DataSourceFactory {

    /**
     * Holds one CachedDataSource per model class, so repeated lookups share the same instance. The
     * map is not synchronized.
     */
    private Map<Class, CachedDataSource> sources;
    private Context context;
    public final DataSourceFactory primaryFactory;
    public final DataSourceFactory cacheFactory;

    /**
     * Takes a context and a {@link DataSourceFactory} that will obtain the primary backend data source
     * and creates a cache data source (if enabled) from a {@link SQLiteDataSourceFactory}
     *
     * @param context        Context used to connect to the cache database
     * @param primaryFactory Factory used to create the backend data source
     * @param enableCache    Whether or not to cache retrieved data. This adds an
     *                       extra step of writing/reading from the cache
     */
    public CachedDataSourceFactory(Context context, DataSourceFactory primaryFactory, boolean enableCache) {
        this.context = context;
        this.primaryFactory = primaryFactory;
        // A null cacheFactory gives every source a null cache, so all reads go straight to the
        // primary.
        cacheFactory = enableCache ? new SQLiteDataSourceFactory(this.context) : null;
        sources = new HashMap<>();
    }

    /**
     * Takes a subclass of {@link PersistModel} which defines the table in the cache database.
     * This table will have the same name as the passed model's class name.
     * Data sources are created once per class and reused afterwards.
     *
     * @param clazz subclass of {@link PersistModel}
     * @param <T>   any subclass of {@link PersistModel}
     * @return a data source specifically for the requested model
     */
    @SuppressWarnings("unchecked")
    public <T extends PersistModel> CachedDataSource<T> getForClass(Class<T> clazz) {

        // The unchecked cast holds because each entry is stored under its own class key.
        CachedDataSource<T> tds = sources.get(clazz);
        DataSource<T> cache;

        if (tds == null) {
            cache = cacheFactory == null ? null : cacheFactory.getForClass(clazz);
            tds = new CachedDataSource<>(
                    cache,
                    primaryFactory.getForClass(clazz));
            // The model name is the simple class name, the same name the cache database uses.
            tds.modelName = clazz.getSimpleName();
            sources.put(clazz, tds);
        }

        return tds;
    }
}
