/*
 * Outbound event that sends a chat message. Subclasses reuse it with another event name through
 * the protected constructor, as LocalMessageReceived does. The message and session ID are
 * transient, so default serialization skips them, and the Serializer builds the payload from them
 * instead.
 */
package im.crisp.client.internal.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.OutboundEvent;

import java.lang.reflect.Type;

/**
 * Sends a message. The payload is the message's own JSON, with the session ID beside its keys
 * when one is given.
 */
@JsonAdapter(MessageSend.Serializer.class)
public class MessageSend extends OutboundEvent {
    /**
     * transient keeps Gson's default field serialization from emitting these as nested keys.
     */
    private final transient ChatMessage message;
    private final transient String sessionId;

    protected MessageSend(String eventName, ChatMessage message, String sessionId) {
        this.eventName = eventName;
        this.message = message;
        this.sessionId = sessionId;
    }

    public static MessageSend from(ChatMessage message, String sessionId) {
        return new MessageSend("message:send", message, sessionId);
    }

    public static final class Serializer implements JsonSerializer<MessageSend> {
        @Override
        public JsonElement serialize(MessageSend src, Type typeOfSrc, JsonSerializationContext context) {
            // getAsJsonObject throws if the message does not serialize to a JSON object.
            JsonObject object = context.serialize(src.message).getAsJsonObject();
            // A null session ID, as LocalMessageReceived passes, is stored as a JSON null entry. A
            // "session_id" key already present in the message's JSON would be replaced.
            object.addProperty("session_id", src.sessionId);
            return object;
        }
    }
}
