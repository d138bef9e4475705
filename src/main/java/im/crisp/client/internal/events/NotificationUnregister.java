/*
 * Outbound socket event named notification:unregister; its only payload is the given token,
 * written under the key token.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class NotificationUnregister extends OutboundEvent {
    @SerializedName("token")
    private final String token;

    public NotificationUnregister(String token) {
        eventName = "notification:unregister";
        this.token = token;
    }
}
