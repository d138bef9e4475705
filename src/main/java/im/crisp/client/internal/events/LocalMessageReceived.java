package im.crisp.client.internal.events;

import com.google.gson.annotations.JsonAdapter;

import im.crisp.client.internal.data.ChatMessage;

/**
 * Tells the server about a message shown locally (not sent by the user), with the same payload as
 * {@link MessageSend}.
 */
@JsonAdapter(MessageSend.Serializer.class)
public final class LocalMessageReceived extends MessageSend {
    private LocalMessageReceived(ChatMessage message) {
        // Passes a null session ID, so session_id is written as JSON null and dropped unless nulls
        // are serialized.
        super("message:received:local", message, null);
    }

    public static LocalMessageReceived from(ChatMessage message) {
        return new LocalMessageReceived(message);
    }
}
