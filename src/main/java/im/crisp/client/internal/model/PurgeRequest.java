package im.crisp.client.internal.model;

/**
 * The server, or the app through Crisp, asks to clear the session.
 */
public final class PurgeRequest extends ErrorModel {
    /**
     * Carries only ErrorModel's fields; the event name alone identifies it.
     */
    public PurgeRequest() {
        eventName = "session:request:purge";
    }
}
