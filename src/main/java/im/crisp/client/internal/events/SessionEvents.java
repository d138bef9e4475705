/*
 * Outbound session:events event whose payload is the given list of SessionEvent values under the
 * key events. The list is kept by reference, not copied.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.internal.model.OutboundEvent;

import java.util.List;

public final class SessionEvents extends OutboundEvent {
    @SerializedName("events")
    private final List<SessionEvent> events;

    public SessionEvents(List<SessionEvent> events) {
        eventName = "session:events";
        this.events = events;
    }
}
