/*
 * Turns JSON text into the plain collections older code expects by converting Gson's parse tree
 * recursively, and serializes values back through the shared Gson from GsonProvider.
 */
package json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * JSON as the library's older code handles it: objects as Hashtables, arrays as ArrayLists.
 */
public class JsonUtils {

    /** The JSON text as Hashtable, ArrayList, String, Boolean or a number (Long or Double). */
    public static Object parse(String json) {
        // Null text gives null rather than a parse error.
        return json == null ? null : toObject(JsonParser.parseString(json));
    }

    public static String toJson(Object value) {
        return GsonProvider.getGson().toJson(value);
    }

    private static Object toObject(JsonElement element) {
        if (element.isJsonObject()) {
            Hashtable<String, Object> table = new Hashtable<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                // Hashtable forbids null values, so null members are dropped: {"a":null,"b":1}
                // becomes a table holding only b.
                if (!entry.getValue().isJsonNull()) {
                    table.put(entry.getKey(), toObject(entry.getValue()));
                }
            }
            return table;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                // Arrays keep null items in place, so [1,null] stays two items long.
                list.add(item.isJsonNull() ? null : toObject(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            // The number's text decides its type: 3 becomes Long 3, while 3.0 and 1e2 become
            // Doubles.
            return text.contains(".") || text.contains("e") || text.contains("E") ? (Object) primitive.getAsDouble() : (Object) primitive.getAsLong();
        }
        return primitive.getAsString();
    }
}
