package parsing;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonHelper {

    /** The JSON parsed to the class, or null when it is null or not valid. */
    public static <T> T fromJson(Gson gson, String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        // Malformed JSON also yields null, so callers can't tell it from a null input.
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
