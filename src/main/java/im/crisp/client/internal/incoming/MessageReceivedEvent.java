package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.ErrorModel;

/**
 * Inbound message:received event wrapping one ChatMessage. Gson fills it from the message key,
 * while from builds the same event locally around an existing message, keeping the reference
 * rather than a copy.
 */
public final class MessageReceivedEvent extends ErrorModel {
    @SerializedName("message")
    private ChatMessage message;

    public MessageReceivedEvent() {
        eventName = "message:received";
    }

    public static MessageReceivedEvent from(ChatMessage message) {
        MessageReceivedEvent event = new MessageReceivedEvent();
        event.message = message;
        return event;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
