package im.crisp.client.internal.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.json.GsonProvider;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {
    /**
     * Because this field is transient, Gson skips it, so it is never written to or read from JSON.
     */
    @SerializedName("eventName") protected transient String eventName;

    /**
     * @return The event name.
     */
    public final String getEventName() {
        return eventName;
    }

    /**
     * Translate this model to a JSON object using the default {@link Gson} configuration.
     */
    public JSONObject toJsonObject() {
        // Returns null when Gson output cannot be parsed as a JSONObject. Callers must handle that
        // case.
        JSONObject object = null;

        try {
            final Gson gson = GsonProvider.getGson();
            final String json = gson.toJson(JsonModel.this);
            object = new JSONObject(json);
        } catch (final JSONException e) {
            Crisp.logException("Crisp", e);
        }

        return object;
    }

    /**
     * Translate this model to a JSON object using the alternate {@link Gson} configuration.
     */
    public JSONObject toJsonObjectAlt() {
        // Identical to toJsonObject except that it uses the alternate Gson instance, so the output
        // can differ in naming or in which fields are included.
        JSONObject object = null;

        try {
            final Gson gson = GsonProvider.getGsonAlt();
            final String json = gson.toJson(JsonModel.this);
            object = new JSONObject(json);
        } catch (final JSONException e) {
            Crisp.logException("Crisp", e);
        }

        return object;
    }

    /**
     * Translate a JSON object to an instance of the given class.
     */
    public static <T> T fromJsonObject(final JSONObject object, final Class<T> classOfT) {
        final Gson gson = GsonProvider.getGson();
        // Round-trips through a string. A null object throws NullPointerException here.
        return gson.fromJson(object.toString(), classOfT);
    }
}
