/*
 * Outbound storage:sync:update event that fills exactly one of its two payload fields. The private
 * constructor is reached only through the three factories: fromState passes null messages, and
 * fromMessages passes a null state. fromMessage wraps a single message and then delegates to
 * fromMessages.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatState;
import im.crisp.client.internal.model.OutboundEvent;

import java.util.Collections;
import java.util.List;

/**
 * Stores either the session state or some messages on the server.
 */
public final class StorageSyncUpdate extends OutboundEvent {
    @SerializedName("state")
    private final ChatState state;
    @SerializedName("messages")
    private final List<ChatMessage> messages;

    private StorageSyncUpdate(ChatState state, List<ChatMessage> messages) {
        eventName = "storage:sync:update";
        this.state = state;
        this.messages = messages;
    }

    public static StorageSyncUpdate fromState(ChatState state) {
        return new StorageSyncUpdate(state, null);
    }

    public static StorageSyncUpdate fromMessage(ChatMessage message) {
        // The singleton list cannot be changed afterwards. A null message gives a list holding one
        // null element.
        return fromMessages(Collections.singletonList(message));
    }

    public static StorageSyncUpdate fromMessages(List<ChatMessage> messages) {
        return new StorageSyncUpdate(null, messages);
    }
}
