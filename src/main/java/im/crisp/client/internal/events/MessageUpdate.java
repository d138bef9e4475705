/*
 * Outbound event replacing the content of the message with the given fingerprint. The content type
 * is looked up from the content's runtime class.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.OutboundEvent;

public final class MessageUpdate extends OutboundEvent {
    @SerializedName("fingerprint")
    private final long fingerprint;
    @SerializedName("type")
    private final ChatMessage.ContentType type;
    @SerializedName("content")
    private final MessageContent content;

    public MessageUpdate(long fingerprint, MessageContent content) {
        eventName = "message:update";
        this.fingerprint = fingerprint;
        // The exact runtime class is the key, so a subclass of a mapped content class does not
        // match its parent's entry.
        this.type = ChatMessage.ContentType.CLASS_TO_TYPE.get(content.getClass());
        this.content = content;
    }
}
