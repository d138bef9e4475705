/*
 * Outbound session:set_segments event sending the given segment names along with the overwrite
 * flag. The flag is a primitive boolean, so Gson always writes it, including when it is false.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

import java.util.List;

public final class SetSegments extends OutboundEvent {
    @SerializedName("segments")
    private final List<String> segments;
    @SerializedName("overwrite")
    private final boolean overwrite;

    public SetSegments(List<String> segments, boolean overwrite) {
        eventName = "session:set_segments";
        this.segments = segments;
        this.overwrite = overwrite;
    }
}
