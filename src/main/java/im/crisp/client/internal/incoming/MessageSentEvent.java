package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.ErrorModel;

/**
 * Inbound message:sent event wrapping one ChatMessage. Gson fills it from the message key, while
 * from wraps an existing message locally, keeping the same reference rather than a copy.
 */
public final class MessageSentEvent extends ErrorModel {
    @SerializedName("message")
    private ChatMessage message;

    public MessageSentEvent() {
        eventName = "message:sent";
    }

    public static MessageSentEvent from(ChatMessage message) {
        MessageSentEvent event = new MessageSentEvent();
        event.message = message;
        return event;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
