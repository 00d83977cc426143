package org.quaralix.financial40.models;

/**
 * Base of every model: an id, and equality by class and id.
 */
public class BaseModel {
    public long id;

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((BaseModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
