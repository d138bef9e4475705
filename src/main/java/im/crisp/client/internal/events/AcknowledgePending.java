/*
 * Outbound event marking a received message as pending. The message is identified by its
 * fingerprint and origin value, both copied from it when the event is built.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.OutboundEvent;

public final class AcknowledgePending extends OutboundEvent {
    @SerializedName("fingerprint")
    private final long fingerprint;
    @SerializedName("origin")
    private final String origin;

    public AcknowledgePending(ChatMessage message) {
        eventName = "message:acknowledge:pending";
        this.fingerprint = message.getFingerprint();
        this.origin = message.getOrigin().getValue();
    }
}
