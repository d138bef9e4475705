/*
 * Outbound event registering the device's push notification token with the server, sent under
 * "token".
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class NotificationRegister extends OutboundEvent {
    @SerializedName("token")
    private final String token;

    public NotificationRegister(String token) {
        eventName = "notification:register";
        this.token = token;
    }
}
