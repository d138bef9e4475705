package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.ErrorModel;

/**
 * Inbound message:removed event. getMessageId returns the fingerprint field, which stays 0 when
 * the payload lacks it.
 */
public final class MessageRemovedEvent extends ErrorModel {
    @SerializedName("fingerprint")
    private long fingerprint;

    public MessageRemovedEvent() {
        eventName = "message:removed";
    }

    public long getMessageId() {
        return fingerprint;
    }
}
