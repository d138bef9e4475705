/*
 * Outbound event marking several messages as read at once. It carries them as a list of
 * fingerprints, serialized as passed under "fingerprints".
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

import java.util.List;

public final class AcknowledgeRead extends OutboundEvent {
    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public AcknowledgeRead(List<Long> fingerprints) {
        eventName = "message:acknowledge:read";
        this.fingerprints = fingerprints;
    }
}
