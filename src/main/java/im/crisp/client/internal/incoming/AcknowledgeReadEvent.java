/*
 * Inbound message:acknowledge:read:send event. Gson fills fingerprints from the payload, and
 * getMessageIds returns that list itself, or null when the key is missing.
 */
package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.ErrorModel;

import java.util.List;

/**
 * The operator read the user's messages with these fingerprints.
 */
public final class AcknowledgeReadEvent extends ErrorModel {
    @SerializedName("fingerprints")
    private List<Long> fingerprints;

    public AcknowledgeReadEvent() {
        eventName = "message:acknowledge:read:send";
    }

    public List<Long> getMessageIds() {
        return fingerprints;
    }
}
