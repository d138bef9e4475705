/*
 * Outbound session:set_data event carrying the given JSON object as is under the key data, so its
 * keys and values go out as built.
 */
package im.crisp.client.internal.events;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class SetData extends OutboundEvent {
    @SerializedName("data")
    private final JsonObject data;

    public SetData(JsonObject data) {
        eventName = "session:set_data";
        this.data = data;
    }
}
