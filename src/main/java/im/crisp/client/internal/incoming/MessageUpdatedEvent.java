/*
 * Inbound message:updated event holding a fingerprint, a content type and the new content. from
 * copies those three values out of an existing ChatMessage, and getMessageId and getContent read
 * two of them back.
 */
package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.ErrorModel;

/**
 * A message's new content, read as the class its type names.
 */
public final class MessageUpdatedEvent extends ErrorModel {
    @SerializedName("fingerprint")
    private long fingerprint;
    @SerializedName("type")
    private ChatMessage.ContentType type;
    /**
     * Declared as the abstract MessageContent. GsonProvider's content-field factory sets the
     * concrete object after the rest is read, and leaves this null when the type value matches no
     * known class.
     */
    @SerializedName("content")
    private MessageContent content;

    public MessageUpdatedEvent() {
        eventName = "message:updated";
    }

    public static MessageUpdatedEvent from(ChatMessage message) {
        MessageUpdatedEvent event = new MessageUpdatedEvent();
        event.fingerprint = message.getFingerprint();
        event.type = message.getType();
        event.content = message.getContent();
        return event;
    }

    public long getMessageId() {
        return fingerprint;
    }

    public MessageContent getContent() {
        return content;
    }
}
