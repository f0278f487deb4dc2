/*
 * Converts JSON text, or an org.json object, into a model instance with one shared Gson, and turns
 * every failure into null.
 */
package app.util;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Maps JSON onto model classes with Gson, by field name.
 */
public class JsonUtil {

    private static final Gson gson = new Gson();

    /**
     * Returns null when json is null or does not fit the class.
     */
    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        // The object is turned back into text so both overloads share one parsing path.
        return fromJson(json.toString(), cls);
    }

    /**
     * Returns null when the text is empty, not JSON, or does not fit the class.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            // Gson throws JsonSyntaxException, a RuntimeException, on bad text; catching
            // RuntimeException covers other mapping errors too.
            return gson.fromJson(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
