/*
 * Inbound session:created event. getSessionId returns the session_id string Gson read, or null
 * when the payload has none.
 */
package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.ErrorModel;

public final class SessionCreated extends ErrorModel {
    @SerializedName("session_id")
    private String sessionId;

    public SessionCreated() {
        eventName = "session:created";
    }

    public String getSessionId() {
        return sessionId;
    }
}
