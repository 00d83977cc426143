/*
 * Caches models in a local SQLite database, one row per model keyed by its id, holding the model's
 * JSON plus a sort value and search text. The database file and its single table share one name,
 * the model's simple class name, so setEndpointClass just swaps in a helper for another name. Each
 * call opens a database, works on it and closes it again. Rows read back are deserialized and
 * passed to afterPersist with the factory, while writes run beforePersist first.
 */
package org.quaralix.financial40.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.PersistModel;

/**
 * Generic class that pulls information from a local SQLite database
 * to access information without having to query the rest server.
 * This should be wrapped in a {@link CachedDataSource}
 * to ensure the proper data is being pulled from the SQLite database.
 */
public class SQLiteDataSource<T extends PersistModel> implements DataSource<T> {

    private final static String COLUMN_ID = "_id";
    private final static String COLUMN_SERIALIZED = "serialized_data";
    private final static String COLUMN_SORT = "sort_column";
    private final static String COLUMN_SEARCH = "search_column";
    protected DataSerializer<T> serializer;
    protected DataSourceFactory factory;
    protected OpenHelper openHelper;
    protected String dbName;
    protected OnErrorListener listener;

    /**
     * Construct a new datasource from an open helper
     */
    public SQLiteDataSource(OpenHelper openHelper, DataSerializer<T> serializer, DataSourceFactory factory) {
        this.openHelper = openHelper;
        dbName = this.openHelper.getDatabaseName();
        this.serializer = serializer;
        this.factory = factory;
    }

    public void setProperty(String key, String value) {
    }

    public List<T> getList(int limit, int offset, String... args) {

        // Adding 0 orders numeric-looking values by number, then breaks ties by text, so "9" sorts
        // before "10", which a plain text order would reverse.
        String querySortExpr = "sort_column + 0, sort_column";
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String qLimit = limit > 0 ? limit + "" : null;
        if (qLimit != null && offset > 0) {
            // Offset counts pages of limit rows: limit 20 with offset 2 gives "20 OFFSET 40". With
            // a limit of 0 or below, no LIMIT is applied and offset is ignored.
            qLimit += " OFFSET " + offset * limit;
        }
        Cursor c = db.query(dbName,
                new String[]{COLUMN_ID, COLUMN_SERIALIZED},
                null, null, null, null, querySortExpr, qLimit);

        // An empty result returns null, not an empty list.
        if (c.getCount() <= 0) {
            c.close();
            db.close();
            return null;
        }
        List<T> results = new ArrayList<>(c.getCount());
        c.moveToFirst();

        do {
            T result = serializer.deserialize(c.getString(1));
            // Rows whose JSON cannot be parsed are skipped rather than failing the whole list.
            if (result != null) {
                result.afterPersist(factory);
                results.add(result);
            }
        } while (c.moveToNext());

        c.close();
        db.close();

        return results;
    }

    public T get(long id) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // id is a long, so concatenating it yields a plain numeric literal.
        Cursor c = db.query(dbName, new String[]{COLUMN_ID, COLUMN_SERIALIZED},
                COLUMN_ID + " = " + id, null, null, null, null);
        T result;

        // No matching row yields null.
        if (!c.moveToFirst() || c.isAfterLast()) {
            result = null;
        } else {
            result = serializer.deserialize(c.getString(1));
            if (result != null) {
                result.afterPersist(factory);
            }
        }

        c.close();
        db.close();

        return result;
    }

    public Fin40Response put(T model) {
        // Models without a positive id are not stored and get null back.
        if (model == null || model.id <= 0) {
            return null;
        }

        //Work on a copy so beforePersist doesn't change the caller's model
        T newModel = serializer.deserialize(serializer.serialize(model));
        newModel.beforePersist(factory);

        SQLiteDatabase db = openHelper.getWritableDatabase();

        long inserted = writeToDB(newModel, db);

        db.close();
        // insertWithOnConflict returns the row id, which for an integer primary key equals _id, so
        // a successful write matches model.id; its error value of -1 gives null.
        return inserted == model.id ? new Fin40Response() : null;
    }

    protected long writeToDB(T model, SQLiteDatabase db) {
        // CONFLICT_REPLACE overwrites an existing row with the same _id, so a put acts as
        // insert-or-update.
        return db.insertWithOnConflict(dbName, null, openHelper.getValues(model, serializer.serialize(model)), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Fin40Response put(List<T> models) {
        if (models != null && !models.isEmpty()) {

            SQLiteDatabase db = openHelper.getWritableDatabase();

            for (T model : models) {
                if (model.id > 0) {
                    // Unlike the single put, beforePersist runs on the caller's own objects;
                    // models without a positive id are skipped, and the result is a fresh
                    // Fin40Response either way.
                    model.beforePersist(this.factory);
                    writeToDB(model, db);
                }
            }

            db.close();
        }
        return new Fin40Response();
    }

    public void setEndpointClass(Class<? extends PersistModel> clazz) {
        // Reuses the old helper's context, and the class name becomes both the database file and
        // the table name.
        openHelper = new OpenHelper(openHelper.getContext(), clazz.getSimpleName());
        dbName = openHelper.getDatabaseName();
    }

    public Fin40Response delete(T model) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Fin40Response res = new Fin40Response();

        // Reports success only when exactly one row with the model's id was removed.
        res.status = db.delete(dbName, "_id = ? ", new String[]{model.id + ""}) == 1 ? "success" : "failed";
        db.close();
        return res;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        this.listener = l;
    }

    public static class OpenHelper extends SQLiteOpenHelper {
        private Context context;

        public OpenHelper(Context context, String name) {
            // The schema version comes from a resource; raising it triggers onUpgrade.
            super(context, name, null, context.getResources().getInteger(R.integer.sqlite_version));
            this.context = context;
        }

        public Context getContext() {
            return this.context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + getDatabaseName() + " (_id integer primary key, serialized_data text, sort_column text, search_column text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table and recreates it empty, discarding every cached row.
            db.execSQL("DROP TABLE IF EXISTS " + getDatabaseName());
            onCreate(db);
        }

        /**
         * Fills all four columns, and the model id doubles as the row id.
         */
        public ContentValues getValues(PersistModel model, String serialized) {
            ContentValues values = new ContentValues(3);
            values.put(COLUMN_ID, model.id);
            values.put(COLUMN_SORT, model.getSortValue());
            values.put(COLUMN_SERIALIZED, serialized);
            values.put(COLUMN_SEARCH, model.getSearchText());
            return values;
        }
    }
}
