/*
 * Outbound session:set_company event whose payload is the given Company object under the key
 * company, serialized by Gson from that class's own fields.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.model.OutboundEvent;

public final class SetCompany extends OutboundEvent {
    @SerializedName("company")
    private final Company company;

    public SetCompany(Company company) {
        eventName = "session:set_company";
        this.company = company;
    }
}
