/*
 * Gson model of a chat's state, holding an optional compose state and a message list, with helpers
 * that drop null messages and reset composing to a stopped state.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.incoming.ComposeState;

import java.util.Collections;
import java.util.List;

final public class ChatSnapshot {
    @Nullable
    @SerializedName("compose")
    private ComposeState compose;
    @Nullable
    @SerializedName("messages")
    private List<ChatMessage> messages;

    @Nullable
    public ComposeState getCompose() {
        return compose;
    }

    @NonNull
    public List<ChatMessage> getMessages() {
        // Filters on every call without storing the result, and gives an empty list instead of
        // null when no messages were deserialized.
        return messages != null ? ChatMessage.filterNonNull(messages) : Collections.emptyList();
    }

    public void prepareMessages() {
        if (messages != null) {
            // Replaces the stored list, so later reads work on the filtered copy.
            messages = ChatMessage.filterNonNull(messages);
        }
    }

    public void resetCompose() {
        compose = ComposeState.createStop();
    }
}
