package org.quaralix.financial40.managers;

import java.util.List;

import org.quaralix.financial40.models.BaseModel;

/**
 * Interface for a generic serializer used to manage information back and forth from the rest server.
 *
 * @param <T> any class that extends {@link BaseModel}
 */
public interface DataSerializer<T extends BaseModel> {

    /**
     * Take a model and return a string result
     *
     * @param model an instantiated model
     * @return a string representation
     */
    public String serialize(T model);

    /**
     * Take a list of models and return a string result
     */
    public String serialize(List<T> models);

    /**
     * Take a string of raw data and return a model
     */
    public T deserialize(String data);

    /**
     * Take a string of raw data and return a list of models
     */
    public List<T> deserialize_array(String data);
}
