/*
 * Outbound session:join event whose only payload is the given session ID, written under the key
 * session_id.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class SessionJoin extends OutboundEvent {
    @SerializedName("session_id")
    private final String sessionId;

    public SessionJoin(String sessionId) {
        eventName = "session:join";
        this.sessionId = sessionId;
    }
}
