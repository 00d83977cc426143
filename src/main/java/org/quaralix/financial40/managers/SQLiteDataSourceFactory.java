/*
 * Builds a fresh SQLite source on each call, with a helper named after the class's simple name and
 * a Gson serializer, and passes itself as the factory given to the models' persist hooks.
 */
package org.quaralix.financial40.managers;

import android.content.Context;

import org.quaralix.financial40.models.PersistModel;

public class SQLiteDataSourceFactory implements DataSourceFactory {

    private Context context;

    public SQLiteDataSourceFactory(Context context) {
        this.context = context;
    }

    public <T extends PersistModel> DataSource<T> getForClass(Class<T> clazz) {
        SQLiteDataSource.OpenHelper openHelper = new SQLiteDataSource.OpenHelper(context, clazz.getSimpleName());
        DataSerializer<T> serializer = new GsonDataSerializer<>(clazz);
        return new SQLiteDataSource<>(openHelper, serializer, this);
    }
}
