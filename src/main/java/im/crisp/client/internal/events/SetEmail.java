/*
 * Outbound session:set_email event with two string payload fields, email and verify. Both are
 * stored as passed, with no checks or changes in this class.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class SetEmail extends OutboundEvent {
    @SerializedName("email")
    private final String email;
    @SerializedName("verify")
    private final String verify;

    public SetEmail(String email, String verify) {
        eventName = "session:set_email";
        this.email = email;
        this.verify = verify;
    }
}
