package org.quaralix.financial40.managers;

import android.content.Context;

/**
 * Provides a {@link CachedDataSourceFactory} that will automatically
 * connect to the rest server to get/put information.
 * <p/>
 * This class also will optionally cache the information from the original query.
 */
public class DataSourceFactoryManager {

    /**
     * Caching
     */
    protected boolean enableCache;

    /**
     * Initialize a new DataSourceFactoryManager.
     * If caching is enabled, the {@link CachedDataSource}s
     * returned from this factory will store all requested
     * information in a SQLite database.
     */
    public DataSourceFactoryManager(boolean enableCaching) {
        // Fixed at construction; every factory this manager hands out uses the same setting.
        this.enableCache = enableCaching;
    }

    /**
     * Get the correct {@link CachedDataSourceFactory} from this manager.
     * Sets up everything nessesary to transparently get/put data via the rest server.
     *
     * @param context used for making calls to the rest server
     * @return a {@link CachedDataSourceFactory} with a {@link RestDataSource} as the primary data source
     */
    public CachedDataSourceFactory getDataSourceFactory(Context context) {
        // Each call builds a new factory with its own per-class source map, so sources are not
        // shared between calls.
        return new CachedDataSourceFactory(
                context,
                new RestDataSourceFactory(context),
                this.enableCache
        );
    }
}
