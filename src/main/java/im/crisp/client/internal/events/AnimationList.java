/*
 * Outbound event asking the server to list animations matching a search query, sent under the
 * "query" key.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

public final class AnimationList extends OutboundEvent {
    @SerializedName("query")
    private final String query;

    public AnimationList(String query) {
        eventName = "media:animation:list";
        this.query = query;
    }
}
