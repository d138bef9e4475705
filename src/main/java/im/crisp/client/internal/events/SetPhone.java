/*
 * Outbound session:set_phone event; its only payload is the given phone string, sent under the key
 * phone as passed.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class SetPhone extends OutboundEvent {
    @SerializedName("phone")
    private final String phone;

    public SetPhone(String phone) {
        eventName = "session:set_phone";
        this.phone = phone;
    }
}
