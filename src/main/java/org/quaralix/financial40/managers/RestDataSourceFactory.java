/*
 * Creates a new RestDataSource on every call, sharing the one stored context; each source derives
 * its endpoint from the class passed in.
 */
package org.quaralix.financial40.managers;

import android.content.Context;

import org.quaralix.financial40.models.PersistModel;

public class RestDataSourceFactory implements DataSourceFactory {

    protected Context context;

    public RestDataSourceFactory(Context context) {
        this.context = context;
    }

    @Override
    public <T extends PersistModel> DataSource<T> getForClass(Class<T> clazz) {
        return new RestDataSource<>(context, clazz);
    }
}
