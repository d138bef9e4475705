/*
 * Inbound message:compose:received event filled by Gson from type, from and stop_delay. createStop
 * builds a local stop state whose from is unset and whose stopDelay is zero, so isFromUser returns
 * false for it.
 */
package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.ErrorModel;

/**
 * Someone starts or stops typing. A start stands for stopDelay ms unless another one follows.
 */
public final class ComposeState extends ErrorModel {
    @SerializedName("type")
    private Type type;
    @SerializedName("from")
    private ChatMessage.Sender from;
    /**
     * Stays 0 when the payload has no stop_delay key.
     */
    @SerializedName("stop_delay")
    private long stopDelay;

    public ComposeState() {
        eventName = "message:compose:received";
    }

    public static ComposeState createStop() {
        ComposeState state = new ComposeState();
        state.type = Type.STOP;
        return state;
    }

    public Type getType() {
        return type;
    }

    public boolean isFromUser() {
        return from == ChatMessage.Sender.USER;
    }

    public long getStopDelay() {
        return stopDelay;
    }

    /**
     * Wire values are start and stop. Gson's enum handling reads any other value as null.
     */
    public enum Type {
        @SerializedName("start") START,
        @SerializedName("stop") STOP
    }
}
