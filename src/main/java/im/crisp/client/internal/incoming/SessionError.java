package im.crisp.client.internal.incoming;

import im.crisp.client.internal.model.ErrorModel;

/**
 * A session failure; it carries only its error.
 */
public final class SessionError extends ErrorModel {
    /**
     * Declares no fields; the failure is read from ErrorModel.
     */
    public SessionError() {
        eventName = "session:error";
    }
}
