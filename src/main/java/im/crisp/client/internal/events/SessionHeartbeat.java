package im.crisp.client.internal.events;

import im.crisp.client.internal.model.OutboundEvent;

/**
 * Outbound session:heartbeat event with no payload fields beyond its event name.
 */
public final class SessionHeartbeat extends OutboundEvent {
    public SessionHeartbeat() {
        eventName = "session:heartbeat";
    }
}
