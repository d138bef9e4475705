/*
 * Outbound session:set_avatar event sending the given URL under the key avatar; Gson's built-in
 * URL adapter writes it as a string.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

import java.net.URL;

public final class SetAvatar extends OutboundEvent {
    @SerializedName("avatar")
    private final URL avatar;

    public SetAvatar(URL avatar) {
        eventName = "session:set_avatar";
        this.avatar = avatar;
    }
}
