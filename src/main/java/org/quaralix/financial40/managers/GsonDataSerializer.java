package org.quaralix.financial40.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.quaralix.financial40.models.BaseModel;
import org.quaralix.financial40.utils.DebugModeLogger;

/**
 * Serializes models to and from JSON with one shared Gson instance.
 */
public class GsonDataSerializer<T extends BaseModel> implements DataSerializer<T> {

    /**
     * Enums are written as lower-case names and read back case-insensitively. The instance is
     * static, so every method locks on it.
     */
    private static final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Enum.class, new EnumTypeAdapter()).create();
    private Type type;
    private Class modelClass;

    public GsonDataSerializer(Class<T> c) {
        modelClass = c;
    }

    /**
     * Create a new serializer for the passed class
     */
    public static <S extends BaseModel> GsonDataSerializer<S> getForClass(Class<S> clazz) {
        return new GsonDataSerializer<>(clazz);
    }

    /**
     * Convert a model into a serialized string
     *
     * @return The string representation of the model
     */
    public String serialize(T model) {
        synchronized (gson) {
            return gson.toJson(model);
        }
    }

    /**
     * Convert a list of models into a serialized string
     *
     * @return The string representation of the list of models
     */
    public String serialize(List<T> models) {
        synchronized (gson) {
            return gson.toJson(models);
        }
    }

    /**
     * Deserialize a single model from a string
     *
     * @return a model built from the representation, or null if it can't be parsed
     */
    @SuppressWarnings("unchecked")
    public T deserialize(String str) {
        synchronized (gson) {
            try {
                // Any parse failure is logged and turned into null, so callers must check for null
                // instead of catching.
                return (T) gson.fromJson(str, modelClass);
            } catch (Exception e) {
                DebugModeLogger.log("BAD JSON: ", str);
                DebugModeLogger.stacktrace(e);
                return null;
            }
        }
    }

    /**
     * Deserialize a JSON array as a String into a list of models
     *
     * @return a list of models, or null if the string can't be parsed
     */
    public List<T> deserialize_array(String str) {

        // Non-array JSON yields an empty list. Only a failure to parse the text at all yields
        // null.
        List<T> models = new ArrayList<>();

        try {
            JsonElement json = new JsonParser().parse(str);

            if (json.isJsonArray()) {
                for (JsonElement e : (JsonArray) json) {

                    // Each element is parsed on its own, so a malformed element is dropped and the
                    // rest are still returned.
                    T model = deserialize(e.toString());
                    if (model != null) {
                        models.add(model);
                    }
                }
            }

            return models;
        } catch (Exception e) {
            return null;
        }
    }

    private static class EnumTypeAdapter implements JsonSerializer<Enum<?>>, JsonDeserializer<Enum<?>> {
        private static final JsonParser mParser = new JsonParser();

        @Override
        public Enum<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            try {
                // The value is upper-cased before lookup, so "savings" matches SAVINGS. Unknown
                // names become null instead of failing the whole model.
                return Enum.valueOf((Class<Enum>) typeOfT, json.getAsString().toUpperCase(Locale.US));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public JsonElement serialize(Enum<?> src, Type typeOfSrc, JsonSerializationContext context) {

            // Writes the lower-case name, so SAVINGS becomes savings, the inverse of deserialize.
            return mParser.parse(src.name().toLowerCase(Locale.US));
        }
    }
}
