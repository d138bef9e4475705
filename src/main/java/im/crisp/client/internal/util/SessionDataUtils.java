package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Helpers for the session data object, a flat JSON object of keys and values.
 */
public final class SessionDataUtils {

    public static boolean isEmpty(@NonNull JsonObject data) {
        return data.size() == 0;
    }

    /**
     * Removes every property, keeping the same object.
     */
    public static void clear(@NonNull JsonObject data) {
        // Iterates over a copy of the keys. Removing while iterating the live key set would throw
        // ConcurrentModificationException.
        for (String key : new ArrayList<>(data.keySet())) {
            data.remove(key);
        }
    }

    /**
     * Copies the properties of one object into another; a property already there takes the new
     * value.
     */
    public static void merge(@NonNull JsonObject from, @NonNull JsonObject into) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            // A key present in both takes the value from "from". Keys only in "into" stay.
            into.add(entry.getKey(), entry.getValue());
        }
    }
}
