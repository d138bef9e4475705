package im.crisp.client.internal.outgoing;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

/**
 * Runs the bot scenario with the given name.
 */
public final class NamedAction extends OutboundEvent {
    /**
     * Serialized as "name": the scenario to run.
     */
    @SerializedName("name")
    private final String name;

    public NamedAction(String name) {
        eventName = "bot:scenario:run";
        this.name = name;
    }
}
