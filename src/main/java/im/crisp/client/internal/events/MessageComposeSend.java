/*
 * Outbound event reporting that the user started or stopped composing, together with an excerpt of
 * the draft. The Type value serializes as "start" or "stop".
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class MessageComposeSend extends OutboundEvent {
    @SerializedName("type")
    private final Type type;
    @SerializedName("excerpt")
    private final String excerpt;

    public MessageComposeSend(String excerpt, Type type) {
        eventName = "message:compose:send";
        this.type = type;
        this.excerpt = excerpt;
    }

    public enum Type {
        @SerializedName("start") START,
        @SerializedName("stop") STOP
    }
}
