/*
 * Outbound session:set_nickname event; its only payload is the given nickname string, sent under
 * the key nickname as passed.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class SetNickname extends OutboundEvent {
    @SerializedName("nickname")
    private final String nickname;

    public SetNickname(String nickname) {
        eventName = "session:set_nickname";
        this.nickname = nickname;
    }
}
