/*
 * Lifecycle and reference helpers shared by stored models. beforePersist and afterPersist wrap the
 * stash hooks, so a subclass that calls super gets both. createReference stores an object through
 * its class's data source and returns a fresh instance holding only the id; resolveReference turns
 * such an instance back into the stored object. Models call the first in beforePersist and the
 * second in afterPersist. getTime and setTime convert between Date and whole epoch seconds.
 */
package org.quaralix.financial40.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quaralix.financial40.managers.DataSource;
import org.quaralix.financial40.managers.DataSourceFactory;

public abstract class PersistModel extends BaseModel {
    public void afterStash() {
    }

    public void beforeStash() {
    }

    public void beforePersist(DataSourceFactory factory) {
        // Subclasses that override this must call super so that beforeStash still runs.
        beforeStash();
    }

    public void afterPersist(DataSourceFactory factory) {
        afterStash();
    }

    public String getSortValue() {
        // Null means no sort key; subclasses that need ordering return one.
        return null;
    }

    public String getSearchText() {
        return null;
    }

    public boolean shouldPersist() {
        // createReference checks this to decide whether the referenced object itself is put into
        // its data source.
        return true;
    }

    protected <T extends PersistModel> T createReference(T object, DataSourceFactory factory) {
        PersistModel reference = null;

        // A null object or factory gives null rather than a reference.
        if ((null == object) || (null == factory)) {
            return null;
        }

        try {
            // newInstance needs an accessible no-argument constructor. The copy holds the id plus
            // whatever that constructor sets, such as the contentType of a Fin40Contest.
            reference = object.getClass().newInstance();
            reference.id = object.id;

            // The reference is returned even when shouldPersist is false and nothing is written. A
            // failure in put reaches the catch and gives null.
            if ((null != factory) && object.shouldPersist()) {
                ((DataSource<T>) factory.getForClass(object.getClass())).put(object);
            }
        } catch (Exception ignore) {
            // no reference on any error
            return null;
        }

        return (T)reference;
    }

    /**
     * The list form maps each element through the single-object form and drops elements that give
     * null, including null entries, so the result can be shorter than the input.
     */
    protected <T extends PersistModel> List<T> createReference(List<T> object, DataSourceFactory factory) {
        List<T> references = null;

        if ((null == object) || (null == factory)) {
            return null;
        }

        references = new ArrayList<>();
        for (T nextObject : object) {
            T nextReference = createReference(nextObject, factory);

            if (null != nextReference) {
                references.add(nextReference);
            }
        }

        return references;
    }

    /**
     * resolves a reference to a persisted object within the given factory
     */
    protected <T extends PersistModel> T resolveReference(T reference, DataSourceFactory factory) {
        T object = null;

        if ((null != reference) && (null != factory)) {
            // The data source is chosen by the reference's runtime class, the same class
            // createReference stored it under.
            DataSource datasource = factory.getForClass(reference.getClass());
            object = (T)datasource.get(reference.id);
        }

        return object;
    }

    /**
     * resolves a list of references to a persisted object within the given factory
     */
    protected <T extends PersistModel> List<T> resolveReference(List<T> reference, DataSourceFactory factory) {
        List<T> objects = null;

        if ((null != reference) && (null != factory)) {
            // A null list or factory gives null, while an empty list gives a new empty list.
            objects = new ArrayList<>();

            if (reference.isEmpty()) {
                return objects;
            }

            T sample = reference.get(0);
            // Leading null entries are removed from the caller's own list, so the list passed in
            // is changed.
            while ((null == sample) && !reference.isEmpty()) {
                reference.remove(0);
                sample = reference.isEmpty() ? null : reference.get(0);
            }

            if (null == sample) {
                return objects;
            }

            // One data source, chosen by the class of the first non-null element, serves every
            // element. Null entries and ids for which the source returns null are left out.
            DataSource datasource = factory.getForClass(sample.getClass());
            for (T next : reference) {
                if (null != next) {
                    T object = (T)datasource.get(next.id);
                    if (null != object) {
                        objects.add(object);
                    }
                }
            }
        }

        return objects;
    }

    public static long getTime(Date time) {
        // Integer division drops the milliseconds, so 1500999 ms becomes 1500 s.
        return time.getTime() / 1000L;
    }

    public static Date setTime(long epoch) {
        // Reverses getTime, except that the dropped milliseconds come back as zero.
        return new Date(1000L * epoch);
    }
}
